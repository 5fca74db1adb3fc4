/*
 * Controller for the fixture list screen: it wires the view model's commands to the four buttons
 * and shows the model's fixture set through a filtered list whose predicate follows the filter
 * field. The list's live selection is handed to the model, which recomputes the detail labels and
 * lists bound here, and a double-click on a row runs the edit command. getNavMenu builds the
 * navigation button that leads to this screen. initialize expects the injected view model and the
 * FXML fields to be present.
 */
package com.melsavia.gafferscontrol.gui.fixturelist;

import com.jfoenix.controls.JFXButton;
import com.melsavia.gafferscontrol.gui.ApplicationScope;
import com.melsavia.gafferscontrol.gui.SubView;
import com.melsavia.gafferscontrol.gui.components.CustomListCell;
import com.melsavia.gafferscontrol.gui.libraryeditor.FixtureListCell;
import com.melsavia.gafferscontrol.helpers.CommandBindings;
import com.melsavia.gafferscontrol.helpers.ListViewSetAdapter;
import com.melsavia.gafferscontrol.helpers.ViewHelpers;
import com.melsavia.gafferscontrol.state.Fixture;
import com.sun.javafx.scene.control.skin.LabeledText;

import de.saxsys.mvvmfx.InjectViewModel;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

public class FixtureListView implements SubView<FixtureListViewModel> {

    /**
     * State passed to the navigation helpers so the menu button both marks itself active and
     * switches to this screen.
     */
    public static final ApplicationScope.AppState appState = ApplicationScope.AppState.FIXTURE_LIST;

    @InjectViewModel
    private FixtureListViewModel viewModel;

    @FXML
    private ListView<Fixture> fixtureList;

    @FXML
    private Button newButton;
    @FXML
    private Button editButton;
    @FXML
    private Button deleteButton;
    @FXML
    private Button uploadButton;

    @FXML
    private TextField filterField;

    @FXML
    private Label selectedManufacturerLabel;
    @FXML
    private Label selectedNameLabel;
    @FXML
    private Label selectedHashLabel;
    @FXML
    private Label selectedDateLabel;
    @FXML
    private ListView<String> selectedItemsList;
    @FXML
    private ListView<String> selectedUsageList;


    /**
     * The model needs no extra wiring here because it receives the selected-items list itself and
     * reacts to its changes.
     */
    @SuppressWarnings("unchecked")
    public void initialize() {
        // Bind buttons to commands
        CommandBindings.createButtonBinding(viewModel.getNewCommand(), newButton);
        CommandBindings.createButtonBinding(viewModel.getEditCommand(), editButton);
        CommandBindings.createButtonBinding(viewModel.getDeleteCommand(), deleteButton);
        CommandBindings.createButtonBinding(viewModel.getUploadCommand(), uploadButton);

        // Prepare the list of fixtures that supports filtering
        FilteredList<Fixture> fixturesFiltered = new FilteredList<>(
                new ListViewSetAdapter<>(viewModel.getAvailableFixtures())
        );

        // Bind to the list selection
        viewModel.setSelectedFixtures(fixtureList.getSelectionModel().getSelectedItems());

        // Associate list contents and set specific cell factory
        fixtureList.setCellFactory(listView -> new FixtureListCell());
        // Multiple selection lets delete and upload act on several fixtures, while edit stays
        // disabled unless exactly one is chosen.
        fixtureList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // The list view shows only fixtures passing the current predicate; changes to the model's
        // set reach it through the set adapter.
        fixtureList.setItems(fixturesFiltered);

        // Define filtering using the fixture filter field
        filterField.textProperty().addListener((ob, ov, filter) -> {
            // A fresh predicate replaces the old one on each keystroke; matching is a
            // case-insensitive substring test on name or manufacturer, so "par" matches a fixture
            // named "LED PAR 64", and null or empty text shows everything.
            fixturesFiltered.setPredicate(fixture -> {
                // Process filter text
                if (filter == null || filter.isEmpty()) {
                    return true;
                }
                String filterLowerCase = filter.toLowerCase();

                // Match on name or manufacturer
                return (fixture.getName().toLowerCase().contains(filterLowerCase)) ||
                        fixture.getManufacturer().toLowerCase().contains(filterLowerCase);
            });
        });

        // Dbl click list event handler
        fixtureList.setOnMouseClicked(event -> handleListClicked(event));

        // Selected item details
        selectedManufacturerLabel.textProperty().bind(viewModel.selectedItemManufacturerProperty());
        selectedNameLabel.textProperty().bind(viewModel.selectedItemNameProperty());
        selectedHashLabel.textProperty().bind(viewModel.selectedItemHashProperty());
        selectedDateLabel.textProperty().bind(viewModel.selectedItemDateProperty());
        selectedItemsList.setItems(viewModel.getSelectedItemItems());
        selectedUsageList.setItems(viewModel.getSelectedItemUsage());
    }

    private void handleListClicked(MouseEvent event) {
        // Only a primary double-click on a cell's text or its padding node opens the editor, so
        // clicks on other nodes don't.
        if (event.getButton() == MouseButton.PRIMARY &&
            event.getClickCount() == 2 &&
            (event.getTarget() instanceof LabeledText || event.getTarget() instanceof CustomListCell.Padding)) {
            DelegateCommand command = viewModel.getEditCommand();

            // The edit command is only executable with exactly one fixture selected, so
            // double-clicks during a multi-selection do nothing.
            if (command.isExecutable()) {
                command.execute();
            }
        }
    }

    @Override
    public Node[] getNavMenu(ApplicationScope appScope) {
        // Returns a single button with a light bulb glyph at size 20; the helpers add its active
        // styling and the action that navigates to this screen.
        JFXButton menuButton = new JFXButton(" Fixtures");
        Glyph glyph = new Glyph("FontAwesome", FontAwesome.Glyph.LIGHTBULB_ALT);
        glyph.setFontSize(20);
        menuButton.setGraphic(glyph);
        ViewHelpers.addNavMenuActiveStyle(menuButton, appState, appScope);
        ViewHelpers.addNavButtonActionHandler(menuButton, appState, appScope);

        return new Node[] { menuButton };
    }
}
