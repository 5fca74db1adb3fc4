/*
 * Publishes local libraries, fixtures or lookup tables to the remote repository together with
 * everything they reference. call first resolves each hash through the matching manager singleton.
 * It then widens the selection downward: libraries pull in their fixtures, and fixtures pull in
 * the tables their mapped channels use. It POSTs tables, then fixtures, then libraries, so each
 * model reaches the server after the models it refers to. The first missing hash or rejected
 * request ends the task with false.
 */
package com.melsavia.gafferscontrol.repository;

import com.melsavia.gafferscontrol.state.Channel;
import com.melsavia.gafferscontrol.state.Fixture;
import com.melsavia.gafferscontrol.state.Library;
import com.melsavia.gafferscontrol.state.Table;
import com.melsavia.gafferscontrol.state.converters.JsonWriter;
import com.melsavia.gafferscontrol.state.storage.FixtureManager;
import com.melsavia.gafferscontrol.state.storage.LibraryManager;
import com.melsavia.gafferscontrol.state.storage.TableManager;
import com.melsavia.gafferscontrol.tools.ApiConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javafx.concurrent.Task;

import org.json.JSONObject;

/**
 * Uploads the list of models, along with all dependencies, to the repository.
 */
public class RepoUploadTask extends Task<Boolean> {

    private ApiConnection apiConnection;
    private RepoModelType modelType;
    /**
     * Hashes are only looked up locally and never sent as such; one unknown hash fails the task
     * before anything is uploaded.
     */
    private List<String> hashes;
    /**
     * Written into every uploaded model's JSON as its "public" flag, including dependencies that
     * were pulled in automatically.
     */
    private boolean makePublic;


    /**
     * Sets up the task, but does not start it.
     * @param apiConnection API Connection Instance
     * @param modelType Fixture, Library, or Lookup-Table
     * @param hashes Hashes of the models to upload
     * @param makePublic True to mark as public, or false for private
     */
    public RepoUploadTask(ApiConnection apiConnection, RepoModelType modelType, List<String> hashes, boolean makePublic) {
        this.apiConnection = apiConnection;
        this.modelType = modelType;
        this.hashes = hashes;
        this.makePublic = makePublic;
    }


    /**
     * Grabs the dependencies for the list hashes of the given model
     * type and uploads each model as the appropriate type.
     * @return true if succesful
     */
    @Override
    protected Boolean call() {

        // TreeSets order and de-duplicate by the models' natural ordering, so a fixture shared by
        // two libraries, or a table used by several channels, is uploaded only once.
        Set<Library> libraries = new TreeSet<>();
        Set<Fixture> fixtures = new TreeSet<>();
        Set<Table> tables = new TreeSet<>();

        // Gather list of models and their dependencies
        switch (modelType) {
            case LIBRARY:
                LibraryManager libraryManager = LibraryManager.instance();
                for (String hash : hashes) {
                    Library library = libraryManager.find(hash);
                    if (library != null) {
                        libraries.add(library);
                    } else {
                        updateMessage("Cannot find library: \r\n" + hash);
                        failed();
                        return false;
                    }
                }
                // Replaces the empty fixtures set with every non-null fixture of the chosen
                // libraries, and tables are then derived from those fixtures. For example,
                // libraries L1 and L2 both holding fixture F, whose channels use table T twice,
                // give fixtures {F} and tables {T}.
                fixtures = getLibraryDependencies(new ArrayList<>(libraries));
                tables = getFixtureDependencies(new ArrayList<>(fixtures));
                break;

            case FIXTURE:
                FixtureManager fixtureManager = FixtureManager.instance();
                for (String hash : hashes) {
                    Fixture fixture = fixtureManager.find(hash);
                    if (fixture != null) {
                        fixtures.add(fixture);
                    } else {
                        updateMessage("Cannot find fixture: \r\n" + hash);
                        failed();
                        return false;
                    }
                }
                // Tables come only from the selected fixtures' mapped channels; channels without a
                // table add nothing.
                tables = getFixtureDependencies(new ArrayList<>(fixtures));
                break;

            case LOOKUP_TABLE:
                TableManager tableManager = TableManager.instance();
                for (String hash : hashes) {
                    Table table = tableManager.find(hash);
                    if (table != null) {
                        tables.add(table);
                    } else {
                        updateMessage("Cannot find lookup table: \r\n" + hash);
                        failed();
                        return false;
                    }
                }
                break;

            default:
                updateMessage("Invalid Model Type");
                failed();
                return false;
        }

        // Upload tables
        updateMessage("Uploading lookup tables");
        // Tables go first because fixtures point to them, and a null response from requestData
        // counts as a rejected upload. Models already posted before a failure are not withdrawn by
        // this task.
        for (Table table : tables) {
            JSONObject tableJson = JsonWriter.createLookupTable(table);
            tableJson.put("public", makePublic);
            // The model travels under a "data" key, the same wrapper the download and search tasks
            // read back from responses.
            JSONObject wrapperJson = new JSONObject();
            wrapperJson.put("data", tableJson);
            if (apiConnection.requestData("POST", "lookup-tables", wrapperJson) == null) {
                updateMessage("Uploading table failed: \r\n" + table.getHash());
                failed();
                return false;
            }
        }

        // A table-only upload stops here, and its fixture and library sets stay empty.
        if (modelType != RepoModelType.LOOKUP_TABLE) {

            // Upload fixtures
            updateMessage("Uploading fixtures");
            for (Fixture fixture : fixtures) {
                JSONObject fixtureJson = JsonWriter.createFixture(fixture);
                fixtureJson.put("public", makePublic);
                JSONObject wrapperJson = new JSONObject();
                wrapperJson.put("data", fixtureJson);
                if (apiConnection.requestData("POST", "fixtures", wrapperJson) == null) {
                    updateMessage("Uploading fixture failed: \r\n" + fixture.getHash());
                    failed();
                    return false;
                }
            }

            // Fixtures chosen directly have no parent libraries to send, so libraries are posted
            // only for LIBRARY.
            if (modelType != RepoModelType.FIXTURE) {
                // Upload libraries
                updateMessage("Uploading libraries");
                for (Library library : libraries) {
                    JSONObject libraryJson = JsonWriter.createLibrary(library);
                    libraryJson.put("public", makePublic);
                    JSONObject wrapperJson = new JSONObject();
                    wrapperJson.put("data", libraryJson);
                    if (apiConnection.requestData("POST", "libraries", wrapperJson) == null) {
                        updateMessage("Uploading library failed: \r\n" + library.getHash());
                        failed();
                        return false;
                    }
                }
            }
        }

        updateMessage("Finished");
        // Progress is set only here, as 1 of 1; the upload loops update the message but report no
        // intermediate progress.
        updateProgress(1,1);
        succeeded();
        return true;
    }

    // Generates a set of unique fixtures used by each library.
    private Set<Fixture> getLibraryDependencies (List<Library> libraries) {
        Set<Fixture> fixtures = new TreeSet<>();
        for (Library library : libraries) {
            for(Fixture fixture : library.getFixtures()) {
                if (fixture != null) {
                    fixtures.add(fixture);
                }
            }
        }
        return fixtures;
    }

    // Generates a set of unique lookup-tables used by each fixture.
    private Set<Table> getFixtureDependencies (List<Fixture> fixtures) {
        Set<Table> tables = new TreeSet<>();
        for (Fixture fixture : fixtures) {
            for (Channel channel : fixture.getMappedChannels()) {
                if (channel != null && channel.getTable() != null) {
                    tables.add(channel.getTable());
                }
            }
        }
        return tables;
    }
}
