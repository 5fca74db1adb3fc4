/*
 * Holds the state and commands behind the repository search screen. The view supplies its live
 * selection and filter lists, and a listener on the selection fills the detail properties for a
 * single selected result. The search command runs a RepoSearchTask on a background thread and
 * publishes results to the observable list on the JavaFX thread. The download command turns the
 * selected results into a list of hashes for a RepoDownloadTask. Entering the screen starts a
 * search and leaving it cancels the search and empties the list.
 */
package com.melsavia.gafferscontrol.gui.reposearch;

import com.melsavia.gafferscontrol.gui.ApplicationScope;
import com.melsavia.gafferscontrol.gui.SubViewModel;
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
	 * Supplies the API connection used by every command and the toast messages shown on success or
	 * failure.
	 */
	@InjectScope
	ApplicationScope appScope;

	/**
	 * The list the view shows; the search command clears and fills it only through
	 * Platform.runLater, while exit() clears it directly.
	 */
	private final ObservableList<RepoSearchTask.Result> repositoryResults = FXCollections.observableArrayList();

	/**
	 * Defaults to LIBRARY, the same value the view preselects in its dropdown.
	 */
	private final ObjectProperty<RepoModelType> modelType = new SimpleObjectProperty<>(RepoModelType.LIBRARY);
	private final StringProperty searchQuery = new SimpleStringProperty();
	/**
	 * Both wrap no list until the view calls the setters in its initialize; after that they follow
	 * the list view's selection and the filter's checked items.
	 */
	private final ListProperty<RepoSearchTask.Result> selectedResults = new SimpleListProperty<>();
	private final ListProperty<RepoSearchTask.RepoSearchFilter> selectedFilters = new SimpleListProperty<>();

	/**
	 * Detail-panel values, read-only in the view through one-way bindings.
	 */
	private final StringProperty selectedItemName = new SimpleStringProperty();
	private final StringProperty selectedItemUser = new SimpleStringProperty();
	private final StringProperty selectedItemDate = new SimpleStringProperty();
	private final StringProperty selectedItemHash = new SimpleStringProperty();

	private final BooleanProperty selectedItemMarkedPublic = new SimpleBooleanProperty();
	private final BooleanProperty selectedItemMarkedVerified = new SimpleBooleanProperty();
	private final BooleanProperty selectedItemMarkedDeprecated = new SimpleBooleanProperty();

	private final StringProperty selectedItemNotesArea = new SimpleStringProperty();

	public void initialize(){

		// Fires on every change to the selection, whether rows are added, removed or the wrapped
		// list is replaced.
		selectedResults.addListener((ListChangeListener<RepoSearchTask.Result>) c -> {

			// Only one selected row fills the panel; with zero or, say, three rows the else branch
			// shows " -- " in every text field and clears all three checkboxes.
			if(selectedResults.size() == 1) {

				RepoSearchTask.Result result = selectedResults.get(0);

				selectedItemHash.set(result.getHash());
				selectedItemName.set(result.getTitle());
				selectedItemUser.set(result.getAuthor());

				// Format the creation date for display
				selectedItemDate.set(StringUtils.formatDate(result.getDateCreated()));

				selectedItemMarkedPublic.set(result.isPublic());
				selectedItemMarkedVerified.set(result.isVerified());
				selectedItemMarkedDeprecated.set(result.isDeprecated());

				selectedItemNotesArea.set(result.getAuthorNotes());

			}
			else {

				// Display empty defaults unless exactly one item is selected
				String text = " -- ";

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

	// ---------------------------------------------------------------------------------------------
	// Bindable observable properties:
	// ---------------------------------------------------------------------------------------------

	ObservableList<RepoSearchTask.Result> repositoryResults() { return repositoryResults; }
	/**
	 * Store the view's own observable lists, so the ListProperty tracks them directly instead of
	 * holding a snapshot.
	 */
	void setSelectedResults(ObservableList<RepoSearchTask.Result> selected) { selectedResults.setValue(selected); }
	void setSelectedFilters(ObservableList<RepoSearchTask.RepoSearchFilter> selected) { selectedFilters.setValue(selected); }

	ObjectProperty<RepoModelType> modelTypeProperty() { return modelType; }
	StringProperty searchQueryProperty() { return searchQuery; }

	public ListProperty<RepoSearchTask.Result> selectedResultsProperty() { return selectedResults; }
	public ListProperty<RepoSearchTask.RepoSearchFilter> selectedFiltersProperty() { return selectedFilters; }

	public StringProperty selectedItemNameProperty() { return selectedItemName; }
	public StringProperty selectedItemHashProperty() { return selectedItemHash; }
	public StringProperty selectedItemUserProperty() { return selectedItemUser; }
	public StringProperty selectedItemDateProperty() { return selectedItemDate; }

	public BooleanProperty selectedItemMarkedPublicProperty() { return selectedItemMarkedPublic; }
	public BooleanProperty selectedItemMarkedVerifiedProperty() { return selectedItemMarkedVerified; }
	public BooleanProperty selectedItemMarkedDeprecatedProperty() { return selectedItemMarkedDeprecated; }

	public StringProperty selectedItemNotesAreaProperty() { return selectedItemNotesArea; }

	// ---------------------------------------------------------------------------------------------
	// Bindable commands:
	// ---------------------------------------------------------------------------------------------

	DelegateCommand getUpdateSearchCommand() { return updateSearchCommand; }
	/**
	 * The true flag runs the action on a background thread, which is why list updates go through
	 * Platform.runLater.
	 */
	private final DelegateCommand updateSearchCommand = new DelegateCommand(() -> new Action() {
		@Override
		protected void action() {

			// Clear the current list of results and initialize a new search:
			Platform.runLater(repositoryResults::clear);

			// The filters and query are read when the action starts; a change made later needs a
			// new execution, which the view's refresh provides.
			RepoSearchTask searchTask = new RepoSearchTask(appScope.getApiConnection(), modelType.get(), selectedFilters.get(), searchQuery.get());

			// Run the task directly on the command's thread
			searchTask.run();

			// Publish the results on the JavaFX thread
			Platform.runLater(() -> {

				// A search cancelled by a newer one or by leaving the screen publishes nothing.
				if(isCancelled()) {
					return;
				}

				try {

					// The task has already run to completion on this thread, so get() does not
					// wait here.
					List<RepoSearchTask.Result> searchResults = searchTask.get();

					if(searchResults != null) {
						// A null result list is read as a failed connection rather than as zero
						// matches.
						repositoryResults.setAll(searchResults);
					}
					else {
						appScope.showToast("Repository", "Could not connect to repository", true);
					}

				}
				catch (InterruptedException | ExecutionException e) {
					// On a failed search the list stays cleared and the user is told.
					e.printStackTrace();
					appScope.showToast("Repository", "Could not connect to repository", true);
				}

			});

		}

	}, true);

	DelegateCommand getDownloadCommand() { return downloadCommand; }
	/**
	 * The isNotEqualTo(0) condition enables the command only while at least one result is
	 * selected; the last true runs it in the background.
	 */
	private final DelegateCommand downloadCommand = new DelegateCommand(() -> new Action() {

		@Override
		protected void action(){

			List<String> hashes = new LinkedList<>();
			for(RepoSearchTask.Result selectedResult : selectedResults){
				// Hashes are collected in the order of the selection list, for example two
				// selected rows give a list of two hashes.
				hashes.add(selectedResult.hash);
			}

			// Create and run the download task
			RepoDownloadTask downloadTask = new RepoDownloadTask(appScope.getApiConnection(), modelType.get(), hashes);

			// Update our Command status with progress and messages from the download task
			downloadTask.progressProperty().addListener((observable, oldValue, newValue) -> {
				// Task progress is a fraction with a maximum of 1, so it is passed on as-is; 0.5
				// puts the status bar at half.
				updateProgress((double) newValue, 1);
			});

			downloadTask.messageProperty().addListener((observable, oldValue, newValue) -> {
				updateMessage(newValue);
			});

			// These handlers are set before run() so the finished or failed toast is shown for
			// this download.
			downloadTask.setOnSucceeded(event -> {
				appScope.showToast("Repository", "Download finished", false);
			});

			downloadTask.setOnFailed(event -> {
				appScope.showToast("Repository", "Download failed", true);
			});

			// The download runs on the command's own background thread, so the action ends only
			// when the download task finishes.
			downloadTask.run();

		}

	}, selectedResults.sizeProperty().isNotEqualTo(0), true);

	DelegateCommand getLogoutCommand() { return logoutCommand; }
	private final DelegateCommand logoutCommand = new DelegateCommand(() -> new Action() {

		@Override
		protected void action(){

			// Clear the bearer token and refresh the search results
			appScope.getApiConnection().setBearerToken("");
			// Runs the search again, now with an empty bearer token, so the list reflects the
			// logged-out state.
			updateSearchCommand.execute();

		}

	});

	// ---------------------------------------------------------------------------------------------
	// Declare SubViewModel methods:
	// ---------------------------------------------------------------------------------------------

	@Override
	public void open(String key){

		// Maps a key to a model type; any other key leaves the type unchanged. A change reaches
		// the view's dropdown listener, which starts a new search.
		switch (key){

			case "library" : modelType.set(RepoModelType.LIBRARY); break;
			case "fixture" : modelType.set(RepoModelType.FIXTURE); break;
			case "table" : modelType.set(RepoModelType.LOOKUP_TABLE); break;

		}

	}

	@Override
	public void reload(){

	}

	@Override
	public void save(boolean removePrevious){

	}

	@Override
	public void close(){

	}

	@Override
	public boolean isDirty(){
		// The screen holds nothing to save, so it never reports unsaved changes.
		return false;
	}

	// ---------------------------------------------------------------------------------------------
	// App navigation:
	// ---------------------------------------------------------------------------------------------

	@Override
	public void enter(){

		// Execute a search unless we are currently waiting for results
		if(updateSearchCommand.isNotRunning()) {
			// Skipped while a search is running, so re-entering the screen does not start a second
			// search.
			updateSearchCommand.execute();
		}

	}

	@Override
	public void exit(){

		// Cancel any pending search and clear the repository result collection
		if(updateSearchCommand.isRunning()){
			// After cancel, the pending publish step sees isCancelled and leaves the list alone,
			// so the clear below is not undone by late results.
			updateSearchCommand.cancel();
		}

		repositoryResults.clear();

	}

}
