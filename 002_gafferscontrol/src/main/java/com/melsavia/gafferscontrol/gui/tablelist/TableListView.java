/*
 * Shows the lookup tables as a multi-select list that can be filtered by name, with a details pane
 * for the current selection and a toolbar of commands. The list's selection model is handed to
 * TableListViewModel, so the details pane and the commands' enabled state follow whatever the user
 * selects. The view model's available-table set, wrapped by ListViewSetAdapter and a FilteredList,
 * supplies the rows. Double-clicking a row runs the same edit command as the Edit button. The view
 * also contributes one navigation button for its own application state.
 */
package com.melsavia.gafferscontrol.gui.tablelist;

import com.jfoenix.controls.JFXButton;
import com.melsavia.gafferscontrol.gui.ApplicationScope;
import com.melsavia.gafferscontrol.gui.SubView;
import com.melsavia.gafferscontrol.gui.components.CustomListCell;
import com.melsavia.gafferscontrol.gui.libraryeditor.TableListCell;
import com.melsavia.gafferscontrol.helpers.CommandBindings;
import com.melsavia.gafferscontrol.helpers.ListViewSetAdapter;
import com.melsavia.gafferscontrol.helpers.ViewHelpers;
import com.melsavia.gafferscontrol.state.Table;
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

public class TableListView implements SubView<TableListViewModel> {
    /**
     * The application state this view stands for; getNavMenu uses it to style and route its
     * navigation button.
     */
    public static final ApplicationScope.AppState appState = ApplicationScope.AppState.TABLE_LIST;

    @InjectViewModel
    private TableListViewModel viewModel;

    // Toolbar
    @FXML
    private ListView<Table> tableList;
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

    // Details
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

    // Initialization

    public void initialize() {
        // Toolbar

        CommandBindings.createButtonBinding(viewModel.getNewCommand(), newButton);
        CommandBindings.createButtonBinding(viewModel.getEditCommand(), editButton);
        CommandBindings.createButtonBinding(viewModel.getDeleteCommand(), deleteButton);
        CommandBindings.createButtonBinding(viewModel.getUploadCommand(), uploadButton);
        // The FilteredList starts with no predicate, so every table shows until the filter field
        // is first edited.
        FilteredList<Table> tablesFiltered = new FilteredList<>(new ListViewSetAdapter<Table>(viewModel.getAvailableTables()));

        // Properties

        viewModel.setSelectedTables(tableList.getSelectionModel().getSelectedItems());

        // List view

        tableList.setCellFactory(listView -> new TableListCell());
        // Multiple selection lets delete and upload act on several tables, while edit stays
        // enabled only when exactly one is selected.
        tableList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tableList.setItems(tablesFiltered);
        // Each edit replaces the predicate with one that captures the new text. For example, "dim"
        // or "DIM" both keep a table named "Dimmer Curve", because the match is a lowercase
        // substring test.
        filterField.textProperty().addListener((observable, oldValue, newValue) -> {
            String filter = newValue;
            tablesFiltered.setPredicate(table -> {
                // Clearing the field shows all tables again.
                if (filter == null || filter.isEmpty()) {
                    return true;
                }
                String filterLowerCase = filter.toLowerCase();
                return (table.getName().toLowerCase().contains(filterLowerCase));
            });
        });
        // Mouse clicks are routed to handleListClicked, which opens the editor on a double-click.
        tableList.setOnMouseClicked(event -> this.handleListClicked(event));

        // Details

        selectedNameLabel.textProperty().bind(viewModel.selectedItemNameProperty());
        selectedHashLabel.textProperty().bind(viewModel.selectedItemHashProperty());
        selectedDateLabel.textProperty().bind(viewModel.selectedItemDateProperty());
        selectedItemsList.setItems(viewModel.getSelectedItemItems());
        selectedUsageList.setItems(viewModel.getSelectedItemUsage());
    }

    private void handleListClicked(MouseEvent event) {
        if (event.getButton() != MouseButton.PRIMARY || event.getClickCount() != 2) {
            // only double clicks on left mouse button trigger
            return;
        }
        // Only clicks that land on a cell's text or its padding count, so a double-click on empty
        // list space does not open the editor.
        if (!(event.getTarget() instanceof LabeledText) && !(event.getTarget() instanceof CustomListCell.Padding)) {
            return;
        }

        DelegateCommand command = viewModel.getEditCommand();
        // The edit command is executable only when exactly one table is selected, so a
        // double-click with several rows selected does nothing.
        if (command.isExecutable()) {
            command.execute();
        }
    }

    /**
     * Builds a single button with a table glyph at font size 20, then lets ViewHelpers attach its
     * active styling and its click handler for this view's state.
     */
    @Override
    public Node[] getNavMenu(ApplicationScope appScope) {
        JFXButton menuButton = new JFXButton("Lookup Table");
        Glyph glyph = new Glyph("FontAwesome", FontAwesome.Glyph.TABLE);
        glyph.setFontSize(20);
        menuButton.setGraphic(glyph);
        ViewHelpers.addNavMenuActiveStyle(menuButton, appState, appScope);
        ViewHelpers.addNavButtonActionHandler(menuButton, appState, appScope);
        return new Node[] {menuButton};
    }
}
