/*
 * Hosts the repository search screen. Setup populates the filter and model-type controls, hands
 * the list view's selection and the filter's checked items to the view model as live lists, and
 * binds labels, buttons and the status bar to view-model properties and commands. Changing the
 * model type, changing a filter check or pressing Enter in the search field all go through
 * refresh, which restarts the view model's search command. The model-type dropdown and the view
 * model's model type are synced by two listeners, one in each direction.
 */
package com.melsavia.gafferscontrol.gui.reposearch;

import com.jfoenix.controls.JFXButton;
import com.melsavia.gafferscontrol.gui.ApplicationScope;
import com.melsavia.gafferscontrol.gui.SubView;
import com.melsavia.gafferscontrol.helpers.CommandBindings;
import com.melsavia.gafferscontrol.helpers.ViewHelpers;
import com.melsavia.gafferscontrol.repository.RepoModelType;
import com.melsavia.gafferscontrol.repository.RepoSearchTask;

import de.saxsys.mvvmfx.InjectViewModel;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.StatusBar;
import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

public class RepoSearchView implements SubView<RepoSearchViewModel> {

	/**
	 * The navigation state this screen belongs to; getNavMenu passes it to the helpers so the menu
	 * button styles itself and switches to this state.
	 */
	public static final ApplicationScope.AppState appState = ApplicationScope.AppState.REPO_SEARCH;

	// ---------------------------------------------------------------------------------------------
	// View model injection:
	// ---------------------------------------------------------------------------------------------

	@InjectViewModel
	private RepoSearchViewModel viewModel;

	// ---------------------------------------------------------------------------------------------
	// Field declarations:
	// ---------------------------------------------------------------------------------------------

	@FXML
	private ListView<RepoSearchTask.Result> searchResultList;

	// Main panel:
	@FXML
	private CheckComboBox<RepoSearchTask.RepoSearchFilter> filterSelector;
	@FXML
	private ComboBox<RepoModelType> modelTypeSelector;
	@FXML
	private TextField searchField;
	@FXML
	private Button searchButton;
	@FXML
	private ProgressIndicator searchProgress;
	@FXML
	private Label searchPlaceholder;
	@FXML
	private Button downloadButton;
	@FXML
	private StatusBar downloadStatus;

	@FXML
	private Button logoutButton;

	// Selected item panel:
	@FXML
	private Label selectedNameLabel;
	@FXML
	private Label selectedUserLabel;
	@FXML
	private Label selectedDateLabel;
	@FXML
	private Label selectedHashLabel;
	@FXML
	private CheckBox selectedMarkedPublic;
	@FXML
	private CheckBox selectedMarkedVerified;
	@FXML
	private CheckBox selectedMarkedDeprecated;
	@FXML
	private TextArea selectedNotesArea;

	public void initialize() {

		// ---------------------------------------------------------------------------------------------
		// Setup result list and selection mode
		// ---------------------------------------------------------------------------------------------

		searchResultList.setCellFactory(listView -> new RepoSearchCell());
		// Multiple selection lets several results be downloaded at once; the view model fills the
		// detail panel only when exactly one row is selected.
		searchResultList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

		// ---------------------------------------------------------------------------------------------
		// Populate and initialize UI controls
		// ---------------------------------------------------------------------------------------------

		// Search filter options and model type dropdowns:
		filterSelector.getItems().setAll(RepoSearchTask.RepoSearchFilter.values());
		// PUBLIC and PRIVATE are checked before the refresh listener on the checked indices is
		// added further down, so these defaults start no search.
		filterSelector.getCheckModel().check(RepoSearchTask.RepoSearchFilter.PUBLIC);
		filterSelector.getCheckModel().check(RepoSearchTask.RepoSearchFilter.PRIVATE);
		// The custom skin is given the label "Filters" to show on the combo box.
		filterSelector.setSkin(new CustomCheckComboBoxSkin<>(filterSelector, "Filters"));

		modelTypeSelector.getItems().setAll(RepoModelType.values());
		// LIBRARY is selected before any selection listener exists, so this neither sets the view
		// model nor starts a search; it matches the view model's own default.
		modelTypeSelector.getSelectionModel().select(RepoModelType.LIBRARY);

		// ---------------------------------------------------------------------------------------------
		// Bind UI to the view-model properties and set up listeners
		// ---------------------------------------------------------------------------------------------

		searchResultList.setItems(viewModel.repositoryResults());

		// Both lists are passed live, so later checks and row selections reach the view model's
		// ListProperty listeners without further calls here.
		viewModel.setSelectedFilters(filterSelector.getCheckModel().getCheckedItems());
		viewModel.setSelectedResults(searchResultList.getSelectionModel().getSelectedItems());

		// Bidirectional, so typing updates the query the search command reads, and a query set in
		// the view model shows in the field.
		searchField.textProperty().bindBidirectional(viewModel.searchQueryProperty());
		searchProgress.visibleProperty().bind(viewModel.getUpdateSearchCommand().runningProperty());
		// The spinner and the placeholder are bound to opposite states, so exactly one of them is
		// visible at a time.
		searchPlaceholder.visibleProperty().bind(viewModel.getUpdateSearchCommand().runningProperty().not());

		downloadStatus.progressProperty().bind(viewModel.getDownloadCommand().progressProperty());
		downloadStatus.textProperty().bind(viewModel.getDownloadCommand().messageProperty());
		downloadStatus.visibleProperty().bind(viewModel.getDownloadCommand().runningProperty());
		// Binding managed as well as visible makes the status bar take no layout space while no
		// download is running.
		downloadStatus.managedProperty().bind(viewModel.getDownloadCommand().runningProperty());

		// ---------------------------------------------------------------------------------------------
		// Use utility method to bind buttons to related commands in the view-model
		// ---------------------------------------------------------------------------------------------

		CommandBindings.createButtonBinding(viewModel.getUpdateSearchCommand(), searchButton);
		CommandBindings.createButtonBinding(viewModel.getDownloadCommand(), downloadButton);
		// The utility ties each button to its command; the download button is enabled only while
		// at least one result is selected, since that is the command's condition.
		CommandBindings.createButtonBinding(viewModel.getLogoutCommand(), logoutButton);

		// ---------------------------------------------------------------------------------------------
		// Add listeners for the model type dropdown menu
		// ---------------------------------------------------------------------------------------------

		// When viewModel value is updated, update the model type dropdown to match
		viewModel.modelTypeProperty().addListener((observable, oldValue, newValue) -> {
			// A null model type clears the dropdown instead of selecting null; selecting a value
			// that is already selected fires no further change, so the two listeners do not loop.
			if (newValue == null) { modelTypeSelector.getSelectionModel().clearSelection(); }
			else { modelTypeSelector.getSelectionModel().select(newValue); }
		});

		// When dropdown value is updated, update the viewModel value to match
		modelTypeSelector.getSelectionModel().selectedItemProperty() .addListener((observable, oldValue, newValue) -> {
			// This listener is added before the refresh listener at the next section, so the view
			// model already holds the new type when refresh runs.
			viewModel.modelTypeProperty().set(newValue);
		});

		// ---------------------------------------------------------------------------------------------
		// Add listeners for search controls
		// ---------------------------------------------------------------------------------------------

		searchField.setOnAction(event -> refresh());
		// A model-type change from either side ends here, including open() in the view model, so
		// each type switch starts a new search.
		modelTypeSelector.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> { refresh(); });
		// Any check or uncheck restarts the search; the cast picks the ListChangeListener overload
		// of addListener.
		filterSelector.getCheckModel().getCheckedIndices().addListener((ListChangeListener<? super Integer>) c -> refresh());

		// ---------------------------------------------------------------------------------------------
		// Add listeners for search result selector
		// ---------------------------------------------------------------------------------------------

		// Bind the selected items info panel:
		selectedNameLabel.textProperty().bind(viewModel.selectedItemNameProperty());
		selectedHashLabel.textProperty().bind(viewModel.selectedItemHashProperty());
		selectedDateLabel.textProperty().bind(viewModel.selectedItemDateProperty());
		selectedUserLabel.textProperty().bind(viewModel.selectedItemUserProperty());

		selectedMarkedPublic.selectedProperty().bind(viewModel.selectedItemMarkedPublicProperty());
		selectedMarkedVerified.selectedProperty().bind(viewModel.selectedItemMarkedVerifiedProperty());
		selectedMarkedDeprecated.selectedProperty().bind(viewModel.selectedItemMarkedDeprecatedProperty());

		selectedNotesArea.textProperty().bind(viewModel.selectedItemNotesAreaProperty());

	}

	// Helper for use in lambda expressions:
	private void refresh(){

		DelegateCommand updateCommand = viewModel.getUpdateSearchCommand();

		// Cancel a running search before starting a new one
		if (updateCommand.isRunning()) {
			// Cancelling first means a slow earlier search cannot publish its results after the
			// newer one, because the view model's publish step returns when its action is
			// cancelled.
			updateCommand.cancel();
		}

		updateCommand.execute();

	}

	@Override
	public Node[] getNavMenu(ApplicationScope appScope) {

		// Builds the single navigation button for this screen, with a cloud glyph sized at 20.
		JFXButton menuButton = new JFXButton("Repository");
		Glyph glyph = new Glyph("FontAwesome", FontAwesome.Glyph.CLOUD);
		glyph.setFontSize(20);
		menuButton.setGraphic(glyph);

		// Add handlers for styling and screen transitions
		ViewHelpers.addNavMenuActiveStyle(menuButton, appState, appScope);
		// The action handler switches the application to the repository search state when the
		// button is pressed.
		ViewHelpers.addNavButtonActionHandler(menuButton, appState, appScope);

		return new Node[]{ menuButton };

	}

}
