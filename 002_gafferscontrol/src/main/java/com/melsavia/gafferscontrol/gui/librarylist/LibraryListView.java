/*
 * Wires the library list screen to its view model. The list shows the view model's library set
 * through an adapter. Its multi-selection is handed to the view model, and the buttons, info
 * labels and fixture list are bound to the view model's commands and properties. Selection changes
 * therefore flow into the view model, which drives the labels, the fixture list and which buttons
 * are enabled. getNavMenu supplies the navigation button that switches to this screen.
 */
package com.melsavia.gafferscontrol.gui.librarylist;

import com.jfoenix.controls.JFXButton;
import com.melsavia.gafferscontrol.gui.ApplicationScope;
import com.melsavia.gafferscontrol.gui.SubView;
import com.melsavia.gafferscontrol.gui.components.CustomListCell;
import com.melsavia.gafferscontrol.gui.libraryeditor.FixtureListCell;
import com.melsavia.gafferscontrol.helpers.CommandBindings;
import com.melsavia.gafferscontrol.helpers.ListViewSetAdapter;
import com.melsavia.gafferscontrol.helpers.ViewHelpers;
import com.melsavia.gafferscontrol.state.Fixture;
import com.melsavia.gafferscontrol.state.Library;
import com.sun.javafx.scene.control.skin.LabeledText;

import de.saxsys.mvvmfx.InjectViewModel;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.MouseButton;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

/**
 * Displays and allows access to device libraries in the local library collection.
 */
public class LibraryListView implements SubView<LibraryListViewModel> {

    /**
     * Screen state this view belongs to; getNavMenu uses it both to style the navigation button as
     * active and to navigate here when the button is pressed.
     */
    public final static ApplicationScope.AppState appState = ApplicationScope.AppState.LIBRARY_LIST;

    @InjectViewModel
    private LibraryListViewModel viewModel;

    // === Left Section ===

    // List of libraries

    @FXML
    private ListView<Library> libraryList;

    // Buttons

    @FXML
    private Button newButton;

    @FXML
    private Button editButton;

    @FXML
    private Button deleteButton;

    @FXML
    private Button uploadButton;

    @FXML
    private Button sendButton;

    // === Right section ===

    // Info panel

    @FXML
    private Label selectedNameLabel;

    @FXML
    private Label selectedHashLabel;

    @FXML
    private Label selectedDateLabel;

    @FXML
    private ListView<Fixture> selectedFixturesList;

    public void initialize() {
        // Selection List
        libraryList.setCellFactory(param -> new LibraryListCell());
        // Multiple selection lets delete and upload act on several libraries at once, while edit
        // and send are only executable when exactly one library is selected.
        libraryList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Add the view model list as an adapter to maintain two-way sync
        libraryList.setItems(new ListViewSetAdapter<>(viewModel.getAvailableLibraries()));

        libraryList.setOnMouseClicked(event -> {
            // A double-click counts only when it lands on a cell's text or padding node, so
            // double-clicks elsewhere in the list do not open the editor; the executable check
            // keeps edit from running unless exactly one library is selected.
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2
                    && (event.getTarget() instanceof LabeledText || event.getTarget() instanceof CustomListCell.Padding)) {
                // Double clicking initiates edit command
                if (viewModel.getEditLibraryCommand().isExecutable()) {
                    viewModel.getEditLibraryCommand().execute();
                }
            }
        });
        // Set up selected libraries binding
        viewModel.setSelectedLibraries(libraryList.getSelectionModel().getSelectedItems());

        // Bind the buttons to the view model commands
        CommandBindings.createButtonBinding(viewModel.getNewLibraryCommand(), newButton);
        CommandBindings.createButtonBinding(viewModel.getEditLibraryCommand(), editButton);
        CommandBindings.createButtonBinding(viewModel.getDeleteLibraryCommand(), deleteButton);
        CommandBindings.createButtonBinding(viewModel.getUploadCommand(), uploadButton);
        CommandBindings.createButtonBinding(viewModel.getSendDeviceCommand(), sendButton);

        // Info panel
        selectedNameLabel.textProperty().bind(viewModel.selectedLibraryNameProperty());
        selectedHashLabel.textProperty().bind(viewModel.selectedLibraryHashProperty());
        selectedDateLabel.textProperty().bind(viewModel.selectedLibraryDateProperty());

        // Fixtures list
        selectedFixturesList.setCellFactory(param -> new FixtureListCell());
        // The view model refills this list with the fixtures of a single selected library and
        // empties it for no selection or several.
        selectedFixturesList.setItems(viewModel.getSelectedLibraryFixtures());
    }

    @Override
    public Node[] getNavMenu(final ApplicationScope appScope) {
        // Create menu item representing this option
        final JFXButton menuButton = new JFXButton("Libraries");
        final Glyph glyph = new Glyph("FontAwesome", FontAwesome.Glyph.BOOK);
        glyph.setFontSize(20);
        menuButton.setGraphic(glyph);
        // Add default style and action handlers
        ViewHelpers.addNavMenuActiveStyle(menuButton, appState, appScope);
        ViewHelpers.addNavButtonActionHandler(menuButton, appState, appScope);
        // The screen contributes a single navigation entry, a button with the book glyph as its
        // icon.
        return new Node[] { menuButton };
    }

}
