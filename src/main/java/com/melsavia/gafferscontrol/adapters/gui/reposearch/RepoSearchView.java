/*
 * Builds the repository search screen on top of its view model: a results list, filter and
 * model-type pickers, a search field, download and logout buttons, and a detail panel for the
 * selected result. Initialize first sets the defaults. It then hands the live filter and selection
 * lists to the view model and binds the progress, status and detail widgets to its commands and
 * properties. Pressing Enter in the query field, changing the model type or changing the checked
 * filters calls refresh, which cancels any running search before starting a new one. The model
 * type is mirrored both ways between the selector and the view model.
 */
package com.melsavia.gafferscontrol.adapters.gui.reposearch;

import com.jfoenix.controls.JFXButton;
import com.melsavia.gafferscontrol.adapters.gui.ApplicationScope;
import com.melsavia.gafferscontrol.adapters.gui.SubView;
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
     * Identifies this screen to the navigation helpers that style and wire its menu button.
     */
    public final static ApplicationScope.AppState appState = ApplicationScope.AppState.REPO_SEARCH;

    @InjectViewModel
    private RepoSearchViewModel viewModel;

    @FXML
    private ListView<RepoSearchTask.Result> searchResultList;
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

        searchResultList.setCellFactory(param -> new RepoSearchCell());
        // Multiple selection lets one download cover several results, while the detail panel only
        // fills in when exactly one result is selected.
        searchResultList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // Filters. Initialize selector values with Public and Private checked
        filterSelector.getItems().setAll(RepoSearchTask.RepoSearchFilter.values());
        // Checked before the change listener further down is added, so these defaults start no
        // search.
        filterSelector.getCheckModel().check(RepoSearchTask.RepoSearchFilter.PUBLIC);
        filterSelector.getCheckModel().check(RepoSearchTask.RepoSearchFilter.PRIVATE);
        filterSelector.setSkin(new CustomCheckComboBoxSkin<>(filterSelector, "Filters"));

        // Initialize Model Type Selector values
        modelTypeSelector.getItems().setAll(RepoModelType.values());
        // Also set before any listener exists; the view model's type already starts as LIBRARY, so
        // both sides agree.
        modelTypeSelector.getSelectionModel().select(RepoModelType.LIBRARY);

        searchResultList.setItems(viewModel.repositoryResults());
        // The view model keeps these live lists, so later checks and selections reach it without
        // further calls. The selection list drives its detail panel and the download command's
        // enabled state.
        viewModel.setSelectedFilters(filterSelector.getCheckModel().getCheckedItems());
        viewModel.setSelectedResults(searchResultList.getSelectionModel().getSelectedItems());

        // 2-Way data bind the search field so we can access it from View and ViewModel
        searchField.textProperty().bindBidirectional(viewModel.searchQueryProperty());

        // Show progress indicator if search is Running
        searchProgress.visibleProperty().bind(viewModel.getUpdateSearchCommand().runningProperty());
        // Spinner and placeholder are never visible together: a running search shows the spinner,
        // otherwise the placeholder shows.
        searchPlaceholder.visibleProperty().bind(viewModel.getUpdateSearchCommand().runningProperty().not());

        // Download Progress listeners
        downloadStatus.progressProperty().bind(viewModel.getDownloadCommand().progressProperty());
        downloadStatus.textProperty().bind(viewModel.getDownloadCommand().messageProperty());
        downloadStatus.visibleProperty().bind(viewModel.getDownloadCommand().runningProperty());
        // Binding managed as well as visible lets the status bar give up its layout space while no
        // download runs.
        downloadStatus.managedProperty().bind(viewModel.getDownloadCommand().runningProperty());

        CommandBindings.createButtonBinding(viewModel.getUpdateSearchCommand(), searchButton);
        CommandBindings.createButtonBinding(viewModel.getDownloadCommand(), downloadButton);
        CommandBindings.createButtonBinding(viewModel.getLogoutCommand(), logoutButton);

        // Pushes view model changes, such as those made by open, into the selector. Setting the
        // same value back fires no change, so this listener and the next one do not loop.
        viewModel.modelTypeProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null) {
                modelTypeSelector.getSelectionModel().clearSelection();
            } else {
                modelTypeSelector.getSelectionModel().select(newValue);
            }
        });

        // Added before the refresh listener on the same property, so the view model already holds
        // the new type when refresh builds the search.
        modelTypeSelector.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            viewModel.modelTypeProperty().set(newValue);
        });

        // Pressing Enter in the search field, choosing a new model type and every check or uncheck
        // of a filter each restart the search.
        searchField.setOnAction(event -> refresh());
        modelTypeSelector.getSelectionModel().selectedItemProperty().addListener((obs, oldValue, newValue) -> refresh());
        filterSelector.getCheckModel().getCheckedIndices().addListener((ListChangeListener) c -> refresh());

        selectedNameLabel.textProperty().bind(viewModel.selectedItemNameProperty());
        selectedHashLabel.textProperty().bind(viewModel.selectedItemHashProperty());
        selectedDateLabel.textProperty().bind(viewModel.selectedItemDateProperty());
        selectedUserLabel.textProperty().bind(viewModel.selectedItemUserProperty());
        selectedMarkedPublic.selectedProperty().bind(viewModel.selectedItemMarkedPublicProperty());
        selectedMarkedVerified.selectedProperty().bind(viewModel.selectedItemMarkedVerifiedProperty());
        selectedMarkedDeprecated.selectedProperty().bind(viewModel.selectedItemMarkedDeprecatedProperty());
        selectedNotesArea.textProperty().bind(viewModel.selectedItemNotesAreaProperty());
    }

    /**
     * Cancelling first marks the old search so that its action skips publishing results; the new
     * run then reads the current query, type and filters.
     */
    private void refresh() {
        DelegateCommand updateCommand = viewModel.getUpdateSearchCommand();
        if (updateCommand.isRunning()){
            // Cancel the running command
            updateCommand.cancel();
        }
        // execute new command
        updateCommand.execute();
    }

    /**
     * Supplies one cloud-icon button; the helpers style it as active and give it its click action
     * based on this screen's appState.
     */
    @Override
    public Node[] getNavMenu(ApplicationScope appScope) {
        // Nav button
        JFXButton menuButton = new JFXButton("Repository");

        // Nav button icon
        Glyph menuIcon = new Glyph(("FontAwesome"), FontAwesome.Glyph.CLOUD);
        menuIcon.setFontSize(20.0);
        menuButton.setGraphic(menuIcon);
        ViewHelpers.addNavMenuActiveStyle(menuButton, appState, appScope);
        ViewHelpers.addNavButtonActionHandler(menuButton, appState, appScope);

        return new Node[] {menuButton};
    }
}
