/*
 * Downloads one or more items from the remote repository on a background task and stores each one
 * locally through BeanConfiguration's save use cases. call walks the hash list in order and
 * fetches JSON for the model type. For a library it saves lookup tables first, then fixtures, then
 * the library, whose command is built from the fixture models collected in that pass. hashIndex is
 * shared between the loop and the two progress helpers, which scale per-item steps into one
 * overall bar. In standalone mode the updateMessage and updateProgress overrides drop every
 * update.
 */
package com.melsavia.gafferscontrol.repository;

import com.melsavia.gafferscontrol.application.library.usecase.save.SaveDownloadedLibraryCommand;
import com.melsavia.gafferscontrol.application.lookup.usecase.save.SaveDownloadedLookupTableCommand;
import com.melsavia.gafferscontrol.application.lookup.usecase.save.SaveLookupTableCommand;
import com.melsavia.gafferscontrol.application.lookup.usecase.save.SaveTableValueCommand;
import com.melsavia.gafferscontrol.main.BeanConfiguration;
import com.melsavia.gafferscontrol.state.FixtureModel;
import com.melsavia.gafferscontrol.state.LibraryModel;
import com.melsavia.gafferscontrol.state.LookupTableModel;
import com.melsavia.gafferscontrol.state.converters.JsonReader;
import com.melsavia.gafferscontrol.tools.ApiConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.concurrent.Task;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that is responsible for handling asynchronous downloads from Gaffer's
 * Remote Repository.
 */
public class RepoDownloadTask extends Task<Boolean> {

  private static final Logger logger = LoggerFactory.getLogger(RepoDownloadTask.class);

  /**
   * Instance of the Api Connection to Gaffer's Remote Repository.
   */
  private ApiConnection apiConnection;

  /**
   * Number of the currently downloaded item in the bulk (from 0).
   */
  private int hashIndex;

  /**
   * Type of the model to download.
   */
  private RepoModelType modelType;

  /**
   * List of the hashes of the files that need to be downloaded.
   */
  private List<String> hashes;

  /**
   * If task is in standalone mode, it does not update its own message and
   * progress.
   */
  private boolean standalone;

  /**
   * Class constructor.
   *
   * @param apiConnection instance of Api Connection to Gaffer's Remote
   * Repository
   * @param modelType type of the model to download
   * @param hashes list of hashes of the bulk to download
   * @param standalone if task is in stand-alone mode
   */
  public RepoDownloadTask(ApiConnection apiConnection, RepoModelType modelType, List<String> hashes, boolean standalone) {
    this.apiConnection = apiConnection;
    this.modelType = modelType;
    this.hashes = hashes;
    this.standalone = standalone;
  }

  @Override
  protected Boolean call() {

    // hashIndex starts at 0 and advances only after a hash is fully handled; an empty list skips
    // the loop and the task goes straight to Finished.
    for (String hash : hashes) {
      try {
        switch (modelType) {
          case LIBRARY:
            updateMessageLocal("Fetching library");
            // A library takes six steps; with 3 hashes and hashIndex 1, step 2 reports 1*6+2 = 8
            // of 3*6 = 18.
            updateProgressLocal(0, 6);
            JSONObject libraryJson = apiConnection.requestData("GET", "v2/libraries/" + hash, null).getJSONObject("data");

            updateMessageLocal("Fetching fixtures");
            updateProgressLocal(1, 6);
            JSONArray fixturesJson = apiConnection.requestData("GET", "v2/libraries/" + hash + "/fixtures", null).getJSONArray("data");

            updateMessageLocal("Fetching lookup tables");
            updateProgressLocal(2, 6);
            JSONArray tablesJson = apiConnection.requestData("GET", "v2/libraries/" + hash + "/lookup-tables", null).getJSONArray("data");

            updateMessageLocal("Storing lookup tables");
            updateProgressLocal(3, 6);
            // Array entries that are not JSONObject are skipped without a message.
            for (Object o : tablesJson) {
              if (o instanceof JSONObject) {
                LookupTableModel model = JsonReader.createTable(((JSONObject) o));
                BeanConfiguration.saveDownloadedLookupTableUseCase().apply(
                    new SaveDownloadedLookupTableCommand(
                        model.getName(),
                        model.isSymmetric(),
                        model.getValues().stream().map(t -> new SaveTableValueCommand(
                            t.getText(),
                            t.getValue())).collect(Collectors.toList()),
                        model.getDateCreated()
                    )
                );
              }
            }

            updateMessageLocal("Storing fixtures");
            updateProgressLocal(4, 6);
            // Collects the models saved here so the library command below is built from the same
            // fixtures.
            List<FixtureModel> fixtureModels = new ArrayList<>();
            for (Object o : fixturesJson) {
              if (o instanceof JSONObject) {
                FixtureModel model = JsonReader.createFixture((JSONObject) o);
                BeanConfiguration.saveDownloadedFixtureUseCase().apply(model.toSaveDownloadedCommand());
                fixtureModels.add(model);
              }
            }

            updateMessageLocal("Storing library");
            updateProgressLocal(5, 6);
            LibraryModel model = JsonReader.createLibrary(libraryJson);
            // The library is stored last; each collected fixture is turned into a save command
            // through toSaveCommand, with null entries kept as null.
            BeanConfiguration.saveDownloadedLibraryUseCase().apply(
                new SaveDownloadedLibraryCommand(
                    model.getName(),
                    fixtureModels.stream().map(f -> f == null ? null : f.toSaveCommand()).collect(Collectors.toList()),
                    model.getDateCreated()
                )
            );
            break;
          case FIXTURE:
            updateMessageLocal("Fetching fixture");
            updateProgressLocal(0, 4);
            JSONObject fixtureJson = apiConnection.requestData("GET", "v2/fixtures/" + hash, null).getJSONObject("data");

            updateMessageLocal("Fetching lookup tables");
            updateProgressLocal(1, 4);
            JSONArray tables = apiConnection.requestData("GET", "v2/fixtures/" + hash + "/lookup-tables", null).getJSONArray("data");

            updateMessageLocal("Storing lookup tables");
            updateProgressLocal(2, 4);
            for (Object o : tables) {
              if (o instanceof JSONObject) {
                LookupTableModel table = JsonReader.createTable(((JSONObject) o));
                // Tables downloaded with a fixture use the plain save use case with a trailing
                // null argument, not the downloaded-save used for a library's tables.
                BeanConfiguration.saveLookupTableUseCase().apply(
                    new SaveLookupTableCommand(
                        table.getName(),
                        table.isSymmetric(),
                        table.getValues().stream().map(t -> new SaveTableValueCommand(
                            t.getText(),
                            t.getValue())).collect(Collectors.toList()),
                        table.getDateCreated(), null
                    )
                );
              }
            }

            updateMessageLocal("Storing fixture");
            updateProgressLocal(3, 4);
                // The fixture is saved only after all of its lookup tables have been stored.
                FixtureModel fixture = JsonReader.createFixture(fixtureJson);
                BeanConfiguration.saveDownloadedFixtureUseCase().apply(fixture.toSaveDownloadedCommand());
            break;
          case LOOKUP_TABLE:
            updateMessageLocal("Fetching lookup table");
            updateProgressLocal(0, 2);
            // A single lookup table takes two steps: fetch at 0 of 2, store at 1 of 2.
            JSONObject tableJson = apiConnection.requestData("GET", "v2/lookup-tables/" + hash, null).getJSONObject("data");

            updateMessageLocal("Storing lookup table");
            updateProgressLocal(1, 2);
                LookupTableModel table = JsonReader.createTable(tableJson);
                BeanConfiguration.saveLookupTableUseCase().apply(
                    new SaveLookupTableCommand(
                        table.getName(),
                        table.isSymmetric(),
                        table.getValues().stream().map(t -> new SaveTableValueCommand(
                            t.getText(),
                            t.getValue())).collect(Collectors.toList()),
                        table.getDateCreated(), null
                    )
                );
            break;
          default:
            // Any model type not listed above sets an error message, marks the task failed and
            // returns false, so the remaining hashes are not processed.
            updateMessageLocal("Invalid model type");
            logger.error("Invalid model type {}", modelType);
            failed();
            return false;
        }
      } catch (NullPointerException ex) {
        // Only NullPointerException is handled here; it is logged and shown with the bulk
        // position, then thrown on, while other exceptions leave call without this message.
        logger.error("Failed to download from the remote repository", ex);
        updateMessageLocal("Error during request");
        // Thrown on, so the task fails and its failure handlers run.
        throw ex;
      }
      // Advancing here moves progress to the start of the next hash's slice.
      hashIndex++;
    }
    // Uses plain updateMessage, so the final message has no bulk prefix; standalone mode still
    // suppresses it.
    updateMessage("Finished");
    updateProgress(1, 1);
    succeeded();
    return true;
  }

  /**
   * Updates task message, with additional information about bulk position.
   *
   * @param message new message to assign.
   */
  private void updateMessageLocal(String message) {
    // Adds a 1-based position, so with hashIndex 0 and 4 hashes, "Fetching fixture" becomes "1/4:
    // Fetching fixture".
    updateMessage("" + (hashIndex + 1) + "/" + hashes.size() + ": " + message);
  }

  /**
   * Updates task progress value, with additional math to reflect the bulk
   * position.
   *
   * @param progress value to update task progress to.
   * @param steps maximum value of progress bar.
   */
  private void updateProgressLocal(int progress, int steps) {
    // Each hash owns a slice of steps units out of hashes.size()*steps; a FIXTURE bulk of 2 hashes
    // at hashIndex 1, progress 3, reports 7 of 8.
    updateProgress(hashIndex * steps + progress, hashes.size() * steps);
  }

  @Override
  protected void updateMessage(final String message) {
    // Standalone tasks suppress every message, including the error and Finished messages.
    if (!standalone) {
      super.updateMessage(message);
    }
  }

  @Override
  protected void updateProgress(final long workDone, final long max) {
    // Standalone tasks also suppress every progress update, so the bar stays wherever the owner of
    // the task sets it.
    if (!standalone) {
      super.updateProgress(workDone, max);
    }
  }

}
