/*
 * Uploads libraries, fixtures or lookup tables, chosen by hash, to a remote API as a JavaFX
 * background task that returns true on success. call() first resolves every requested hash through
 * use cases obtained from BeanConfiguration. For libraries and fixtures it also gathers the
 * fixtures and lookup tables they reference into sorted sets. It then posts tables, then fixtures,
 * then libraries, so each item is sent after the items it refers to. The first missing hash, null
 * API response or exception ends the task with false and a status message, and the standalone flag
 * silences message and progress updates.
 */
package com.melsavia.gafferscontrol.repository;

import com.melsavia.gafferscontrol.application.fixture.usecase.query.ChannelQueryResponse;
import com.melsavia.gafferscontrol.application.fixture.usecase.query.FixtureQueryResponse;
import com.melsavia.gafferscontrol.application.library.usecase.query.FindLibraryByIdUseCase;
import com.melsavia.gafferscontrol.application.library.usecase.query.LibraryQueryResponse;
import com.melsavia.gafferscontrol.application.lookup.usecase.query.LookupTableQueryResponse;
import com.melsavia.gafferscontrol.main.BeanConfiguration;
import com.melsavia.gafferscontrol.state.converters.JsonWriter;
import com.melsavia.gafferscontrol.tools.ApiConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import javafx.concurrent.Task;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepoUploadTask extends Task<Boolean> {

    private static final Logger logger = LoggerFactory.getLogger(RepoUploadTask.class);

    /**
     * Connection used for every POST; a null result from requestData is treated as a failed
     * upload.
     */
    private ApiConnection apiConnection;

    /**
     * Decides what is resolved and uploaded: LIBRARY uploads all three kinds, FIXTURE uploads
     * fixtures and tables, and LOOKUP_TABLE uploads tables only.
     */
    private RepoModelType modelType;

    /**
     * Hashes of the items of modelType to upload; an empty list uploads nothing and the task still
     * ends with true.
     */
    private List<String> hashes;

    /**
     * Written as the "public" field of every uploaded JSON object, dependencies included.
     */
    private boolean makePublic;

    /**
     * When true, updateMessage and updateProgress do nothing; only the package-private constructor
     * can set it.
     */
    private boolean standalone = false;


    public RepoUploadTask(ApiConnection apiConnection, RepoModelType modelType, List<String> hashes, boolean makePublic) {
        this.apiConnection = apiConnection;
        this.modelType = modelType;
        this.hashes = hashes;
        this.makePublic = makePublic;
    }

    /**
     * Same as the public constructor but also sets standalone; it is visible only within this
     * package.
     */
    RepoUploadTask(ApiConnection apiConnection, RepoModelType modelType, List<String> hashes, boolean makePublic, boolean standalone) {
        this(apiConnection, modelType, hashes, makePublic);
        this.standalone = standalone;
    }

    /**
     * Works in two phases: every lookup finishes before the first POST, so a missing hash means
     * nothing was sent. If a later POST fails, this code does not withdraw anything posted before
     * it.
     */
    @Override
    protected Boolean call() {

        try {

            // TreeSets keep items in natural order and hold each item once, so a fixture shared by
            // two libraries, or a table used by several channels, is uploaded a single time.
            Set<LibraryQueryResponse> libraries = new TreeSet<>();
            Set<FixtureQueryResponse> fixtures = new TreeSet<>();
            Set<LookupTableQueryResponse> tables = new TreeSet<>();

            switch (modelType) {
                case LIBRARY:

                    FindLibraryByIdUseCase findlibraryUseCase = BeanConfiguration.findLibraryUseCase();

                    for (String hash : hashes) {

                        Optional<LibraryQueryResponse> library = findlibraryUseCase.apply(hash);

                        if (library.isPresent()) {
                            libraries.add(library.get());
                        } else {
                            updateMessage("Cannot find library: \r\n" + hash);
                            failed();
                            return false;
                        }
                    }

                    // Only libraries that were found reach here; their fixtures, and then those
                    // fixtures' tables, become the dependencies to upload.
                    fixtures = getLibraryDependencies(new ArrayList<>(libraries));
                    tables = getFixtureDependencies(new ArrayList<>(fixtures));

                    break;
                case FIXTURE:

                    for (String hash : hashes) {

                        Optional<FixtureQueryResponse> fixture = BeanConfiguration.findFixtureUseCase().apply(hash);

                        if (fixture.isPresent()) {
                            fixtures.add(fixture.get());
                        } else {
                            updateMessage("Cannot find fixture: \r\n" + hash);
                            failed();
                            return false;
                        }
                    }

                    tables = getFixtureDependencies(new ArrayList<>(fixtures));

                    break;
                case LOOKUP_TABLE:

                    for (String hash : hashes) {

                        // This use case signals absence with null rather than with an empty
                        // Optional.
                        LookupTableQueryResponse table = BeanConfiguration.getLookupTableUseCase().apply(hash);

                        if (table != null) {
                            tables.add(table);
                        } else {
                            updateMessage("Cannot find lookup table: \r\n" + hash);
                            failed();
                            return false;
                        }
                    }

                    break;
                // Reached only for a model type not handled above; nothing is uploaded.
                default:
                    updateMessage("Invalid Model Type");
                    failed();
                    return false;
            }

            updateMessage("Uploading lookup tables");

            for (LookupTableQueryResponse table : tables) {

                // Each request body has the form {"data": {...}}, where the inner object is the
                // JsonWriter output plus the public flag.
                JSONObject tableJson = JsonWriter.createLookupTable(table);
                tableJson.put("public", makePublic);

                JSONObject tableWrapperJson = new JSONObject();
                tableWrapperJson.put("data", tableJson);

                // A null response aborts at once, so later tables, fixtures and libraries are not
                // sent.
                if (apiConnection.requestData("POST", "v2/lookup-tables", tableWrapperJson) == null) {
                    updateMessage("Uploading table failed: \r\n" + table.getHash());
                    failed();
                    return false;
                }
            }

            //upload fixtures and libraries

            if (modelType != RepoModelType.LOOKUP_TABLE) {

                // Reached for LIBRARY and FIXTURE only, after every table has been posted.
                updateMessage("Uploading fixtures");

                for (FixtureQueryResponse fixture : fixtures) {

                    JSONObject fixtureJson = JsonWriter.createFixture(fixture);
                    fixtureJson.put("public", makePublic);

                    JSONObject fixtureWrapperJson = new JSONObject();
                    fixtureWrapperJson.put("data", fixtureJson);

                    if (apiConnection.requestData("POST", "v2/fixtures", fixtureWrapperJson) == null) {
                        updateMessage("Uploading fixture failed: \r\n" + fixture.getHash());
                        failed();
                        return false;
                    }
                }

                // Libraries are posted only for LIBRARY, after every fixture they contain.
                if (modelType != RepoModelType.FIXTURE) {

                    updateMessage("Uploading libraries");

                    for (LibraryQueryResponse library : libraries) {

                        JSONObject libraryJson = JsonWriter.createLibrary(library);
                        libraryJson.put("public", makePublic);

                        JSONObject libraryWrapperJson = new JSONObject();
                        libraryWrapperJson.put("data", libraryJson);

                        if (apiConnection.requestData("POST", "v2/libraries", libraryWrapperJson) == null) {
                            updateMessage("Uploading library failed: \r\n" + library.getHash());
                            failed();
                            return false;
                        }

                    }
                }
            }

            updateMessage("Finished");
            // Progress is reported only here, as complete; no partial progress is published during
            // the loops.
            updateProgress(1, 1);
            succeeded();

        } catch (Exception e) {
            // Any exception from lookup, JSON building or a request ends the task with false and
            // this fixed message, whatever the model type.
            e.printStackTrace();
            updateMessage("Uploading library failed");
            failed();
            return false;
        }


        return true;
    }

    /**
     * Collects every non-null fixture of the given libraries into one sorted set, so a fixture
     * found in two libraries appears once.
     */
    private Set<FixtureQueryResponse> getLibraryDependencies(List<LibraryQueryResponse> libraries) {

        Set<FixtureQueryResponse> fixtures = new TreeSet<>();

        for (LibraryQueryResponse library : libraries) {
            for (FixtureQueryResponse fixture : library.getFixtures()) {
                if (fixture != null) {
                    fixtures.add(fixture);
                }
            }
        }

        return fixtures;
    }

    /**
     * Collects the lookup table of each mapped channel, skipping null channel slots and channels
     * without a table; the set merges tables shared across fixtures.
     */
    private Set<LookupTableQueryResponse> getFixtureDependencies(List<FixtureQueryResponse> fixtures) {

        Set<LookupTableQueryResponse> tables = new TreeSet<>();

        for (FixtureQueryResponse fixture : fixtures) {
            for (ChannelQueryResponse channel : fixture.getMappedChannels()) {

                if (channel != null && channel.getTable() != null) {
                    tables.add(channel.getTable());
                }
            }
        }

        return tables;
    }


    /**
     * Forwards to the Task message only when not standalone, so call() can run without touching
     * the JavaFX message property.
     */
    @Override
    protected void updateMessage(String message) {

        if (!standalone) {
            super.updateMessage(message);
        }
    }

    /**
     * Forwards progress only when not standalone, matching updateMessage.
     */
    @Override
    protected void updateProgress(long workDone, long max) {

        if (!standalone) {
            super.updateProgress(workDone, max);
        }
    }
}
