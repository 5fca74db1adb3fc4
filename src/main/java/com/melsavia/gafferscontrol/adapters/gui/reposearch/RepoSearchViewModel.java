/*
 * Holds the state behind the repository search screen and runs its search, download and logout
 * commands. The view hands in its live filter and selection lists and binds to the results list,
 * the query, the model type and the selected-item properties. Searches and downloads run as
 * background command actions that build repository tasks from the current connection and state.
 * Search results are published to the list on the FX thread unless the command was cancelled.
 * Entering the screen starts a search if none is running, and leaving it cancels the search and
 * empties the list.
 */
package com.melsavia.gafferscontrol.adapters.gui.reposearch;

import com.melsavia.gafferscontrol.adapters.gui.ApplicationScope;
import com.melsavia.gafferscontrol.adapters.gui.SubViewModel;
import com.melsavia.gafferscontrol.helpers.StringUtils;
import com.melsavia.gafferscontrol.repository.RepoDownloadTask;
import com.melsavia.gafferscontrol.repository.RepoModelType;
import com.melsavia.gafferscontrol.repository.RepoSearchTask;

import de.saxsys.mvvmfx.InjectScope;
import de.saxsys.mvvmfx.utils.commands.Action;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

public class RepoSearchViewModel implements SubViewModel {

    /**
     * Supplies the API connection and toasts; only the command actions read it, so it is used
     * after injection.
     */
    @InjectScope
    ApplicationScope appScope;

    /**
     * Backs the view's results list; the search changes it only through Platform.runLater, and
     * exit clears it.
     */
    private final ObservableList<RepoSearchTask.Result> repositoryResults = FXCollections.observableArrayList();
    private final ObjectProperty<RepoModelType> modelType = new SimpleObjectProperty<>(RepoModelType.LIBRARY);
    private final StringProperty searchQuery = new SimpleStringProperty();

    /**
     * Holds no list until the view passes its selection in, so its size reads zero and the
     * download command stays disabled until then.
     */
    private final ListProperty<RepoSearchTask.Result> selectedResults = new SimpleListProperty<>();
    /**
     * The view's live checked-filter list; its current contents are passed to each new search
     * task.
     */
    private final ListProperty<RepoSearchTask.RepoSearchFilter> selectedFilters = new SimpleListProperty<>();

    private final StringProperty selectedItemName = new SimpleStringProperty();
    private final StringProperty selectedItemUser = new SimpleStringProperty();
    private final StringProperty selectedItemDate = new SimpleStringProperty();
    private final StringProperty selectedItemHash = new SimpleStringProperty();

    private final BooleanProperty selectedItemMarkedPublic = new SimpleBooleanProperty();
    private final BooleanProperty selectedItemMarkedVerified = new SimpleBooleanProperty();
    private final BooleanProperty selectedItemMarkedDeprecated = new SimpleBooleanProperty();
    private final StringProperty selectedItemNotesArea = new SimpleStringProperty();


    public void initialize() {

        selectedResults.addListener((ListChangeListener<? super RepoSearchTask.Result>) change -> {
            String text;

            // Exactly one selected result fills the detail panel. None, or several (for example
            // two rows picked for a download), show the placeholder text and clear all three
            // flags.
            if (selectedResults.size() == 1) {
                // display attributes of the selected result
                final RepoSearchTask.Result entry = selectedResults.get(0);
                selectedItemHash.set(entry.getHash());
                selectedItemName.set(entry.getTitle());
                selectedItemUser.set(entry.getAuthor());
                selectedItemDate.set(StringUtils.formatDate(entry.getDateCreated()));
                selectedItemMarkedPublic.set(entry.isPublic());
                selectedItemMarkedVerified.set(entry.isVerified());
                selectedItemMarkedDeprecated.set(entry.isDeprecated());
                selectedItemNotesArea.set(entry.getUserNotes());

            } else {
                text = " -- ";
                selectedItemHash.set(text);
                selectedItemName.set(text);
                selectedItemUser.set(text);
                selectedItemDate.set(text);
                selectedItemMarkedPublic.set(false);
                selectedItemMarkedVerified.set(false);
                selectedItemMarkedDeprecated.set(false);
                selectedItemNotesArea.set(text);
            }
        });
    }

    ObservableList<RepoSearchTask.Result> repositoryResults() {
        return repositoryResults;
    }

    /**
     * Wraps the view's selection list so that later selection changes reach the listener set up in
     * initialize.
     */
    void setSelectedResults(ObservableList<RepoSearchTask.Result> selected) {
        selectedResults.setValue(selected);
    }

    void setSelectedFilters(ObservableList<RepoSearchTask.RepoSearchFilter> selected) {
        selectedFilters.setValue(selected);
    }

    ObjectProperty<RepoModelType> modelTypeProperty() {
        return modelType;
    }

    StringProperty searchQueryProperty() {
        return searchQuery;
    }

    public ListProperty<RepoSearchTask.Result> selectedResultsProperty() {
        return selectedResults;
    }

    public ListProperty<RepoSearchTask.RepoSearchFilter> selectedFiltersProperty() {
        return selectedFilters;
    }

    public StringProperty selectedItemNameProperty() {
        return selectedItemName;
    }

    public StringProperty selectedItemHashProperty() {
        return selectedItemHash;
    }

    public StringProperty selectedItemUserProperty() {
        return selectedItemUser;
    }

    public StringProperty selectedItemDateProperty() {
        return selectedItemDate;
    }

    public BooleanProperty selectedItemMarkedPublicProperty() {
        return selectedItemMarkedPublic;
    }

    public BooleanProperty selectedItemMarkedVerifiedProperty() {
        return selectedItemMarkedVerified;
    }

    public BooleanProperty selectedItemMarkedDeprecatedProperty() {
        return selectedItemMarkedDeprecated;
    }

    public StringProperty selectedItemNotesAreaProperty() {
        return selectedItemNotesArea;
    }

    DelegateCommand getUpdateSearchCommand() {
        return updateSearchCommand;
    };

    /**
     * Our Command for refreshing the search page
     */
    private final DelegateCommand updateSearchCommand = new DelegateCommand(() -> new Action() {

        @Override
        protected void action() {

            // Posted before the search runs; runLater keeps order, so this clear lands before the
            // results posted below.
            Platform.runLater(repositoryResults::clear);

            // The task takes the type, filters and query as they are when the action starts.
            final RepoSearchTask searchTask = new RepoSearchTask(appScope.getApiConnection(), modelType.get(), selectedFilters.get(), searchQuery.get());
            // Set before the task runs, so a failed search shows its toast.
            searchTask.setOnFailed(event -> {
                appScope.showToast("Repository", "Could not connect to repository", true );
            });
            // run() executes the task on this background thread, so by the time it returns the
            // task is finished and get() below does not wait.
            searchTask.run();
            // Publish the results on the FX thread
            Platform.runLater(() -> {
                // A search cancelled by a newer one or by leaving the screen publishes nothing.
                if (isCancelled()) {
                    return;
                }
                try {
                    // A failed task throws ExecutionException here; it is only printed, and the
                    // user sees the onFailed toast instead.
                    List<RepoSearchTask.Result> searchResults = searchTask.get();
                    // A null result leaves the list empty after the earlier clear.
                    if (searchResults != null) {
                        repositoryResults.setAll(searchResults);
                    }
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
            });
        }
    }, true);

    DelegateCommand getDownloadCommand() {
        return downloadCommand;
    };

    /**
     * Enabled only while at least one result is selected. selectedResults is declared above, so it
     * exists when this initializer reads its size.
     */
    private final DelegateCommand downloadCommand = new DelegateCommand(() -> new Action() {

        @Override
        protected void action() {

            List<String> hashes = new LinkedList<>();
            // Each selected result contributes its hash, in the selection list's order.
            for(RepoSearchTask.Result selectedResult: selectedResults) {
                hashes.add(selectedResult.hash);
            }

            final RepoDownloadTask downloadTask = new RepoDownloadTask(appScope.getApiConnection(), modelType.get(), hashes, false);
            // Forwards the task's progress and message to this command, which the view binds to
            // its status bar. Progress is a fraction over a maximum of 1, so a task at 0.25 shows
            // 0.25.
            downloadTask.progressProperty().addListener((observable, oldValue, newValue) -> {
                updateProgress((double)newValue, 1.0d);
            });

            downloadTask.messageProperty().addListener((observable, oldValue, newValue) -> {
                updateMessage(newValue);
            });

            downloadTask.setOnSucceeded(event -> {
              appScope.showToast("Repository", "Download finished",  false);
            });

            downloadTask.setOnFailed(event -> {
                appScope.showToast("Repository", "Download failed",true);
            });

            // Runs on this background thread; the toasts come from the task's succeeded or failed
            // handlers.
            downloadTask.run();

        }

    }, selectedResults.sizeProperty().isNotEqualTo(0), true);


    DelegateCommand getLogoutCommand() {
        return logoutCommand;
    };

    /**
     * Has no background flag, so its action runs on the calling thread.
     */
    private final DelegateCommand logoutCommand = new DelegateCommand(() -> new Action() {

        @Override
        protected void action() {
            // Replaces the connection's bearer token with an empty string, then starts a fresh
            // search with that connection.
            appScope.getApiConnection().setBearerToken("");
            updateSearchCommand.execute();
        }

    });

    /**
     * Selects the model type matching the given key
     */
    @Override
    public void open(String key) {
        // Keys other than these three leave the type unchanged, and a null key throws
        // NullPointerException. A change reaches the view's selector, whose listener then reruns
        // the search.
        switch(key) {
            case "library":
                modelType.set(RepoModelType.LIBRARY);
                break;
            case "fixture":
                modelType.set(RepoModelType.FIXTURE);
                break;
            case "table":
                modelType.set(RepoModelType.LOOKUP_TABLE);
                break;
        }
    }

    /**
     * Nothing on this screen is edited or saved, so these hooks do nothing and isDirty reports
     * false.
     */
    @Override
    public void reload() {
        // pass
    }

    @Override
    public void save(boolean removePrevious) {
        // pass
    }

    @Override
    public void close() {
        // pass
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public void enter() {
        // Re-entering while a search runs keeps that search rather than starting another.
        if (updateSearchCommand.isNotRunning()) {
            updateSearchCommand.execute();
        }
    }

    @Override
    public void exit() {
        // The cancelled search sees isCancelled in its publish step and adds nothing, so the list
        // stays empty after the clear below.
        if (updateSearchCommand.isRunning()){
            updateSearchCommand.cancel();
        }
        repositoryResults.clear();
    }
}
