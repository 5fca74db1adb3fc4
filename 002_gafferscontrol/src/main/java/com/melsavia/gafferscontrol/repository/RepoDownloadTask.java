package com.melsavia.gafferscontrol.repository;

import com.melsavia.gafferscontrol.state.Fixture;
import com.melsavia.gafferscontrol.state.Library;
import com.melsavia.gafferscontrol.state.Table;
import com.melsavia.gafferscontrol.state.converters.JsonReader;
import com.melsavia.gafferscontrol.state.storage.FixtureManager;
import com.melsavia.gafferscontrol.state.storage.LibraryManager;
import com.melsavia.gafferscontrol.state.storage.TableManager;
import com.melsavia.gafferscontrol.tools.ApiConnection;

import java.util.List;

import javafx.concurrent.Task;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task used to populate the user's local models with remote models.
 */
public class RepoDownloadTask extends Task<Boolean> {

    private ApiConnection apiConnection;
    private RepoModelType modelType;
    private List<String> hashes;
    /**
     * Zero-based index of the hash being processed; it is used for both the "n/total" message and
     * the progress value.
     */
    private int hashIndex;

    /**
     * Sets up the task, but does not start downloading.
     * @param apiConnection API Connection Instance
     * @param modelType Fixture, Library, or Lookup-Table
     * @param hashes Hashes of the models to download
     */
    public RepoDownloadTask(ApiConnection apiConnection, RepoModelType modelType, List<String> hashes) {
        this.apiConnection = apiConnection;
        this.modelType = modelType;
        this.hashes = hashes;
    }

    /**
     * Loops through each hash one at a time, downloads the data and stores
     * it in the appropriate Manager.
     *
     * This function will download and store all dependencies required by
     * each model given by the selected hashes.
     * @return true on success
     */
    @Override
    protected Boolean call() {

        // Hashes are processed in list order and the first failure returns at once, so models
        // saved for earlier hashes stay stored. An empty list skips the loop and reports Finished
        // at 1/1.
        for (String hash : hashes) {

            // Cleared when a model of this hash could not be stored.
            boolean stored = true;
            try {
                switch (modelType) {

                    case LIBRARY:

                        updateMessageLocal("Fetching library");
                        // A library takes six steps. For example, with 3 hashes and the second
                        // hash at step 2, progress is (1*6+2)/(3*6) = 8/18.
                        updateProgressLocal(0,6);
                        // Get Library
                        JSONObject libraryJson = apiConnection
                                .requestData("GET",
                                        "libraries/" + hash,
                                        null)
                                .getJSONObject("data");

                        updateMessageLocal("Fetching fixtures");
                        updateProgressLocal(1,6);
                        // Get Fixtures
                        JSONArray fixturesJson = apiConnection
                                .requestData("GET",
                                        "libraries/" + hash + "/fixtures",
                                        null)
                                .getJSONArray("data");

                        updateMessageLocal("Fetching lookup tables");
                        updateProgressLocal(2,6);
                        // Get Lookup Tables
                        JSONArray tablesJson = apiConnection
                                .requestData("GET",
                                        "libraries/" + hash + "/lookup-tables",
                                        null)
                                .getJSONArray("data");

                        // Storage follows dependency order: lookup tables first, then the fixtures
                        // that use them, then the library that lists those fixtures.
                        updateMessageLocal("Storing lookup tables");
                        updateProgressLocal(3,6);
                        // Store Lookup Tables
                        for (Object obj : tablesJson) {
                            // Entries in the data array that are not JSON objects are skipped
                            // without any message.
                            if (obj instanceof JSONObject) {
                                Table tableModel = JsonReader.createTable((JSONObject) obj);
                                stored &= TableManager.instance().save(tableModel);
                            }
                        }

                        updateMessageLocal("Storing fixtures");
                        updateProgressLocal(4,6);
                        // Store Fixtures
                        for (Object obj : fixturesJson) {
                            if (obj instanceof JSONObject) {
                                Fixture fixtureModel = JsonReader.createFixture((JSONObject) obj);
                                stored &= FixtureManager.instance().save(fixtureModel);
                            }
                        }

                        updateMessageLocal("Storing library");
                        updateProgressLocal(5,6);
                        Library libraryModel = JsonReader.createLibrary(libraryJson);
                        stored &= LibraryManager.instance().save(libraryModel);

                        break;



                    case FIXTURE:

                        updateMessageLocal("Fetching fixture");
                        updateProgressLocal(0,4);
                        // Get Fixture
                        JSONObject fixtureJson = apiConnection
                                .requestData("GET",
                                        "fixtures/" + hash,
                                        null)
                                .getJSONObject("data");

                        updateMessageLocal("Fetching lookup tables");
                        updateProgressLocal(1,4);
                        // Get Lookup Tables
                        tablesJson = apiConnection
                                .requestData("GET",
                                        "fixtures/" + hash + "/lookup-tables",
                                        null)
                                .getJSONArray("data");

                        updateMessageLocal("Storing lookup tables");
                        updateProgressLocal(2,4);
                        // Store Lookup Tables
                        for (Object obj : tablesJson) {
                            if (obj instanceof JSONObject) {
                                Table tableModel = JsonReader.createTable((JSONObject) obj);
                                stored &= TableManager.instance().save(tableModel);
                            }
                        }

                        updateMessageLocal("Storing fixture");
                        updateProgressLocal(3,4);
                        // Store Fixture
                        Fixture fixtureModel = JsonReader.createFixture(fixtureJson);
                        stored &= FixtureManager.instance().save(fixtureModel);

                        break;


                    case LOOKUP_TABLE:

                        updateMessageLocal("Fetching lookup table");
                        updateProgressLocal(0,2);
                        // Get Table
                        JSONObject tableJson = apiConnection
                                .requestData("GET",
                                        "lookup-tables/" + hash,
                                        null)
                                .getJSONObject("data");

                        updateMessageLocal("Storing lookup table");
                        updateProgressLocal(1,2);
                        // Store Table
                        Table tableModel = JsonReader.createTable(tableJson);
                        stored &= TableManager.instance().save(tableModel);

                        break;


                    // A null modelType never reaches this branch. The switch itself throws
                    // NullPointerException, which the catch below reports as a request error.
                    default:
                        updateMessageLocal("Invalid model type");
                        failed();
                        return false;
                }

            } catch (NullPointerException ex) {
                updateMessageLocal("Error during request");
                failed();
                return false;
            }

            if (!stored) {
                updateMessageLocal("Error storing models");
                failed();
                return false;
            }

            // Incremented only after a hash's models are all stored, so messages and progress
            // refer to the hash in progress.
            hashIndex++;
        }

        // The final progress is set to 1/1, whatever the per-model step count.
        updateMessage("Finished");
        updateProgress(1,1);
        succeeded();
        return true;
    }


    /**
     * Updates the progress message to a millage counter and
     * appends the given message.
     * @param message task message to append
     */
    private void updateMessageLocal(String message) {
        // For example, "2/5: Fetching fixtures" while the second of five hashes is being
        // processed.
        updateMessage((hashIndex + 1) + "/" + hashes.size() + ": " + message);
    }

    /**
     * Updates the progress as a metric out of the total number of models
     * times the total number of model requests done for each.
     * @param progress model request number
     * @param steps total model requests per model
     */
    private void updateProgressLocal(int progress, int steps) {
        // Each hash owns a block of `steps` units. With 4 hashes at FIXTURE step 3 of hash index
        // 2, progress is (2*4+3)/(4*4) = 11/16.
        updateProgress((hashIndex * steps) + progress, hashes.size() * steps);
    }
}
