/*
 * Wires the library editor screen to its view model. Buttons run view-model commands, and two
 * multi-select lists show library and device fixtures through filtered wrappers. Labels mirror the
 * selected fixture and how full the library is. initialize reads both the FXML-injected fields and
 * the injected viewModel, so both must be set before it runs. One filter field drives both lists'
 * predicates, a double click in the available list runs the edit command, and getNavMenu builds a
 * navigation button that is visible only while the editor is opened.
 */
package com.melsavia.gafferscontrol.adapters.gui.libraryeditor;

import com.jfoenix.controls.JFXButton;
import com.melsavia.gafferscontrol.adapters.gui.ApplicationScope;
import com.melsavia.gafferscontrol.adapters.gui.SubView;
import com.melsavia.gafferscontrol.adapters.gui.components.CustomListCell;
import com.melsavia.gafferscontrol.helpers.CommandBindings;
import com.melsavia.gafferscontrol.helpers.ListViewSetAdapter;
import com.melsavia.gafferscontrol.helpers.ViewHelpers;
import com.melsavia.gafferscontrol.state.FixtureModel;
import com.sun.javafx.scene.control.LabeledText;

import de.saxsys.mvvmfx.InjectViewModel;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import javafx.beans.binding.Bindings;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

public class LibraryEditorView implements SubView<LibraryEditorViewModel> {

    /**
     * Passed to ViewHelpers in getNavMenu, which uses it for the nav button's active style and its
     * action handler.
     */
    public static final ApplicationScope.AppState appState = ApplicationScope.AppState.LIBRARY_EDIT;

    @InjectViewModel
    private LibraryEditorViewModel viewModel;

    @FXML private ListView<FixtureModel> availableFixtureList;
    @FXML private ListView<FixtureModel> libraryFixtureList;
    @FXML private Button newButton;
    @FXML private Button editButton;
    @FXML private Button deleteButton;
    @FXML private Button uploadButton;
    @FXML private Button rightButton;
    @FXML private Button leftButton;
    @FXML private Button saveButton;
    @FXML private Button saveNewButton;
    @FXML private Button reloadButton;
    @FXML private Button sendButton;
    @FXML private TextField libraryNameField;
    @FXML private TextField filterField;
    @FXML private ProgressBar libraryFilledProgressBar;
    @FXML private Label libraryFilledProgressLabel;
    @FXML private Label selectedManufacturerLabel;
    @FXML private Label selectedNameLabel;
    @FXML private Label selectedHashLabel;
    @FXML private Label selectedDateLabel;
    @FXML private ListView<String> selectedItemsList;
    @FXML private ListView<String> selectedUsageList;

    public void initialize() {

        CommandBindings.createButtonBinding(viewModel.getNewCommand(), newButton);
        CommandBindings.createButtonBinding(viewModel.getEditCommand(), editButton);
        CommandBindings.createButtonBinding(viewModel.getDeleteCommand(), deleteButton);
        CommandBindings.createButtonBinding(viewModel.getUploadCommand(), uploadButton);
        CommandBindings.createButtonBinding(viewModel.getAddToDeviceCommand(), rightButton);
        CommandBindings.createButtonBinding(viewModel.getRemoveFromDeviceCommand(), leftButton);
        CommandBindings.createButtonBinding(viewModel.getSaveCommand(), saveButton);
        CommandBindings.createButtonBinding(viewModel.getSaveNewCommand(), saveNewButton);
        CommandBindings.createButtonBinding(viewModel.getReloadCommand(), reloadButton);
        CommandBindings.createButtonBinding(viewModel.getSendDeviceCommand(), sendButton);
        // The binding is bidirectional, so typing updates the view model and values set by the
        // view model appear in the field.
        libraryNameField.textProperty().bindBidirectional(viewModel.libraryNameProperty());

        availableFixtureList.setCellFactory(listView -> new FixtureListCell());
        libraryFixtureList.setCellFactory(listView -> new FixtureListCell());

        availableFixtureList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        libraryFixtureList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // ListViewSetAdapter wraps the view model's fixture collections so a FilteredList can sit
        // on top. The list views show the filtered views rather than the sources.
        FilteredList<FixtureModel> availableFixturesFiltered = new FilteredList<>(new ListViewSetAdapter<>(viewModel.getAvailableLibraryFixtures()));
        FilteredList<FixtureModel> libraryFixturesFiltered = new FilteredList<>(new ListViewSetAdapter<>(viewModel.getAvailableDeviceFixtures()));
        availableFixtureList.setItems(availableFixturesFiltered);
        libraryFixtureList.setItems(libraryFixturesFiltered);

        // These are the selection models' own observable lists, so later selection changes reach
        // the view model without extra listeners.
        viewModel.setSelectedLibraryFixtures(availableFixtureList.getSelectionModel().getSelectedItems());
        viewModel.setSelectedDeviceFixtures(libraryFixtureList.getSelectionModel().getSelectedItems());

        // Filter on search text field
        filterField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Both predicates are replaced on every text change, each capturing the new text. The
            // match is a case-insensitive substring test on name, then manufacturer; for example,
            // "par" matches a fixture named "LED Par 64".
            availableFixturesFiltered.setPredicate(fixture -> {
                // If filter text is empty then display all fixtures.
                if (newValue == null || newValue.isEmpty()) {
                    // Clearing the field shows every row again. Before the first change the lists
                    // have no predicate and also show all rows.
                    return true;
                }

                // Compare name and manufacturer with filter text.
                String filterLowerCase = newValue.toLowerCase();

                if (fixture.getName().toLowerCase().contains(filterLowerCase)) {
                    return true; // Filter matches name.
                } else if (fixture.getManufacturer().toLowerCase().contains(filterLowerCase)) {
                    return true; // Filter matches manufacturer.
                } else {
                    return false; // Does not match.
                }
            });
            // Same test as above, applied to the device list, so one search narrows both columns.
            libraryFixturesFiltered.setPredicate(fixture -> {
                // If filter text is empty then display all fixtures.
                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }

                // Compare name and manufacturer with filter text.
                String filterLowerCase = newValue.toLowerCase();

                if (fixture.getName().toLowerCase().contains(filterLowerCase)) {
                    return true; // Filter matches name.
                } else if (fixture.getManufacturer().toLowerCase().contains(filterLowerCase)) {
                    return true; // Filter matches manufacturer.
                } else {
                    return false; // Does not match.
                }
            });
        });

        // Only the available list gets double-click editing; the device list has no click handler.
        availableFixtureList.setOnMouseClicked(this::handleListClicked);

        // A ratio above 1 is clamped so the bar stays full, while the label still shows the
        // unclamped percentage. For example, 1.2 gives a full bar and "120% Full ", and 0.456
        // rounds to "46% Full ".
        libraryFilledProgressBar.progressProperty().bind(Bindings.min(viewModel.libraryUsageRatioProperty(), 1.0));
        libraryFilledProgressLabel.textProperty().bind(Bindings.createStringBinding(
                () -> Math.round(viewModel.libraryUsageRatioProperty().get() * 100) + "% Full ",
                viewModel.libraryUsageRatioProperty()));

        selectedManufacturerLabel.textProperty().bind(viewModel.selectedItemManufacturerProperty());
        selectedNameLabel.textProperty().bind(viewModel.selectedItemNameProperty());
        selectedHashLabel.textProperty().bind(viewModel.selectedItemHashProperty());
        selectedDateLabel.textProperty().bind(viewModel.selectedItemDateProperty());
        selectedItemsList.setItems(viewModel.getSelectedItemItems());
        selectedUsageList.setItems(viewModel.getSelectedItemUsage());

    }

    /**
     * Only a primary-button double click whose target is a cell's text node or its padding counts,
     * so clicks elsewhere in the list do nothing. isExecutable is checked so a disabled command is
     * never run.
     */
    private void handleListClicked(MouseEvent event) {
        if (event.getButton() == MouseButton.PRIMARY
                && event.getClickCount() == 2
                && (event.getTarget() instanceof LabeledText
                || event.getTarget() instanceof CustomListCell.Padding)) {

            DelegateCommand command = viewModel.getEditCommand();

            if (command.isExecutable()) {
                command.execute();
            }
        }
    }

    @Override
    public Node[] getNavMenu(ApplicationScope appScope) {
        JFXButton displayButton = new JFXButton();
        JFXButton closeButton = new JFXButton();

        // closeButton becomes displayButton's graphic, so returning only displayButton still puts
        // the close control in the menu.
        displayButton.setGraphic(closeButton);

        displayButton.getStyleClass().add("sublevel");
        displayButton.textProperty().bind(viewModel.displayTextProperty());
        closeButton.setGraphic(new Glyph("FontAwesome", FontAwesome.Glyph.TIMES_CIRCLE));

        ViewHelpers.addNavMenuActiveStyle(displayButton, appState, appScope);
        ViewHelpers.addNavButtonActionHandler(displayButton, appState, appScope);

        // Binding managed as well as visible takes the button out of layout while the editor is
        // closed, leaving no gap.
        displayButton.visibleProperty().bind(viewModel.openedProperty());
        displayButton.managedProperty().bind(viewModel.openedProperty());

        CommandBindings.createButtonBinding(viewModel.getCloseCommand(), closeButton);

        return new Node[] {displayButton};
    }

}
