/*
 * Connects the FXML table-editor screen to its view model. Command bindings drive the save and
 * reload buttons. A six-column table edits the view model's value list, showing each 16-bit value
 * in three scales. Two-way bindings keep the name, symmetry and import toggles in sync. A debug
 * slider walks the row indexes while labels show that row's text and value, FXML handlers pass
 * add, delete, save, reload and import/export text to the view model, and getNavMenu builds a
 * title button with a close icon. initialize reads the injected fields and view model, so it must
 * run after both are injected.
 */
package com.melsavia.gafferscontrol.adapters.gui.tableeditor;

import com.jfoenix.controls.JFXButton;
import com.melsavia.gafferscontrol.adapters.gui.ApplicationScope;
import com.melsavia.gafferscontrol.adapters.gui.SubView;
import com.melsavia.gafferscontrol.adapters.gui.components.ButtonTableCell;
import com.melsavia.gafferscontrol.adapters.gui.fixtureeditor.control.GaffersSlider;
import com.melsavia.gafferscontrol.helpers.CommandBindings;
import com.melsavia.gafferscontrol.helpers.MultipliedIntegerStringConverter;
import com.melsavia.gafferscontrol.helpers.StringUtils;
import com.melsavia.gafferscontrol.helpers.ViewHelpers;

import de.saxsys.mvvmfx.InjectViewModel;

import java.util.Collections;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.converter.IntegerStringConverter;

import org.controlsfx.control.HiddenSidesPane;
import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

public class TableEditorView implements SubView<TableEditorViewModel> {
    /**
     * Identifies this screen to the navigation helpers in getNavMenu, both for the active style
     * and for the action that switches to it.
     */
    public static final ApplicationScope.AppState appState = ApplicationScope.AppState.TABLE_EDIT;

    @InjectViewModel
    private TableEditorViewModel viewModel;

    @FXML
    private HiddenSidesPane hiddenSidesPane;

    @FXML
    private Button saveButton, saveNewButton, reloadButton;

    // general

    @FXML
    private TextField nameField;

    @FXML
    private ToggleButton symmetricButton;

    @FXML
    private TableView<TableEditorViewModel.Value> tableValueTable;

    // importer

    @FXML
    private ToggleButton importPinButton;

    @FXML
    private TextArea importExportTextArea;

    @FXML
    private ToggleButton importResolutionSwitch;

    // debugger

    @FXML
    private GaffersSlider debugSlider;

    @FXML
    private Label debugText, debugPercent, debug8Bit, debug16Bit;

    /**
     * Runs once after injection; each binding and listener made here lives as long as the view.
     */
    public void initialize() {
        // binding save buttons
        CommandBindings.createButtonBinding(
                viewModel.getSaveCommand(),
                saveButton
        );
        CommandBindings.createButtonBinding(
                viewModel.getSaveNewCommand(),
                saveNewButton
        );
        CommandBindings.createButtonBinding(
                viewModel.getReloadCommand(),
                reloadButton
        );

        // table configuration

        // general
        TableColumn<TableEditorViewModel.Value, String> indexCol = new TableColumn<>("Index");
        // TableEditorIndexCell binds its own text from its row index, so this factory only
        // supplies the item and empty state. In symmetric mode with 5 rows, indexes 0..4 show
        // round(i - 2.5): -2, -1, 0, 1, 2. Otherwise they show i + 1. Empty rows show an empty
        // string.
        indexCol.setCellValueFactory(new PropertyValueFactory<>("text"));
        indexCol.setCellFactory(column -> new TableEditorIndexCell<>(viewModel.symmetricProperty(), viewModel.getTableValues().sizeProperty()));
        indexCol.setEditable(false);
        indexCol.setSortable(false);
        indexCol.setResizable(false);
        indexCol.setMinWidth(75);
        indexCol.setMaxWidth(75);
        indexCol.setPrefWidth(75);

        TableColumn<TableEditorViewModel.Value, String> labelCol = new TableColumn<>("Display Text");
        labelCol.setCellValueFactory(new PropertyValueFactory<>("text"));
        labelCol.setCellFactory(TextFieldTableCell.forTableColumn());
        labelCol.setEditable(true);
        labelCol.setSortable(false);

        TableColumn<TableEditorViewModel.Value, Integer> valueCol = new TableColumn<>("16-bit Value");
        valueCol.setCellValueFactory(new PropertyValueFactory<>("value"));
        valueCol.setCellFactory(TextFieldTableCell.forTableColumn(new IntegerStringConverter()));
        valueCol.setEditable(true);
        valueCol.setSortable(false);

        TableColumn<TableEditorViewModel.Value, Integer> value8BitCol = new TableColumn<>("8-bit Value");
        value8BitCol.setCellValueFactory(new PropertyValueFactory<>("value"));
        // All three value columns edit the same "value" property. The factor 1/257 maps the 16-bit
        // maximum 65535 to 255.
        value8BitCol.setCellFactory(TextFieldTableCell.forTableColumn(new MultipliedIntegerStringConverter(1f/257f)));
        value8BitCol.setEditable(true);
        value8BitCol.setSortable(false);

        TableColumn<TableEditorViewModel.Value, Integer> valuePercentCol = new TableColumn<>("Percent Value");
        valuePercentCol.setCellValueFactory(new PropertyValueFactory<>("value"));
        // 1/655.35 maps 65535 to 100, so this column shows the 16-bit value as a percent.
        valuePercentCol.setCellFactory(TextFieldTableCell.forTableColumn(new MultipliedIntegerStringConverter(1f/655.35f)));
        valuePercentCol.setEditable(true);
        valuePercentCol.setSortable(false);

        TableColumn<TableEditorViewModel.Value, TableEditorViewModel.Value> actionCol = new TableColumn<>("Actions");
        // Hands each action cell its whole row object, so the remove callback can pass that row to
        // removeRows as a one-element list, while the add callback receives a row index.
        actionCol.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue()));
        actionCol.setCellFactory(column -> new ButtonTableCell<>(
            (value) -> viewModel.removeRows(Collections.singletonList(value)),
            (index) -> viewModel.addRow(index))
        );
        actionCol.setEditable(false);
        actionCol.setSortable(false);
        actionCol.setResizable(false);
        actionCol.setMinWidth(75);
        actionCol.setMaxWidth(75);
        actionCol.setPrefWidth(75);

        // The table shows the view model's list directly, and the same list's size drives the
        // index labels and the slider maximum, so row edits reach all three.
        tableValueTable.setItems(viewModel.getTableValues());
        // Multiple selection lets handleDel remove every selected row at once.
        tableValueTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tableValueTable.getColumns().setAll(
            indexCol,
            labelCol,
            valueCol, value8BitCol, valuePercentCol,
            actionCol
        );

        // bindings
        nameField.textProperty().bindBidirectional(viewModel.nameProperty());
        symmetricButton.selectedProperty().bindBidirectional(viewModel.symmetricProperty());

        importPinButton.selectedProperty().bindBidirectional(viewModel.importPinnedProperty());
        importResolutionSwitch.selectedProperty().bindBidirectional(viewModel.importResolutionProperty());

        // Fires only on changes, so pinning reflects the initial value only if that value is later
        // changed. true pins the import panel to the right side; null unpins it.
        viewModel.importPinnedProperty().addListener((observable, oldValue, newValue) -> {
            hiddenSidesPane.setPinnedSide(newValue ? Side.RIGHT : null);
        });
        importResolutionSwitch.textProperty().bind(
            Bindings.createStringBinding(
                () -> importResolutionSwitch.isSelected() ? "16-bit" : " 8-bit ",
                importResolutionSwitch.selectedProperty()
            )
        );

        debugSlider.valueProperty().bindBidirectional(viewModel.debugSliderValue());
        debugSlider.symmetricProperty().bind(viewModel.symmetricProperty());
        // The slider maximum is the last row index, kept at least 0: 10 rows give a maximum of 9,
        // and an empty list gives 0 instead of -1.
        debugSlider.maxProperty().bind(Bindings.createIntegerBinding(
            () -> Math.max(0, viewModel.getTableValues().getSize() - 1),
            viewModel.getTableValues().sizeProperty())
        );

        // vertical scrolling steps the slider by its block increment
        debugSlider.setOnScroll(event -> {
            // only events with exclusively non-zero deltaY are handled
            if (event.getDeltaX() == 0.0 && event.getDeltaY() != 0.0) {
                // A scroll with positive deltaY moves the slider up by one block increment, and a
                // negative deltaY moves it down.
                debugSlider.setValue(
                    debugSlider.getValue() +
                    Math.signum(event.getDeltaY()) * debugSlider.getBlockIncrement()
                );
                // Only handled scrolls are consumed; horizontal or mixed scrolls keep propagating.
                event.consume();
            }
        });

        // Labels are refreshed when either the slider position or the list content changes.
        debugSlider.valueProperty().addListener((observable, oldValue, newValue) -> updateSliderLabels());
        viewModel.getTableValues().addListener((observable, oldValue, newValue) -> updateSliderLabels());
        // Listeners only react to later changes, so the labels are filled once here.
        updateSliderLabels();
    }

    private void updateSliderLabels() {
        try {
            // The cast truncates the slider value to a row index (3.7 becomes 3). If that index
            // falls outside the list, including when the list is empty, get throws and the catch
            // shows placeholders.
            TableEditorViewModel.Value tableValue = viewModel.getTableValues().get((int) debugSlider.getValue());
            int value = tableValue.getValue();
            this.debugText.setText(tableValue.getText());
            // Example: 32768 / 65535 × 100 = 50.0008, shown as 50%; × 255 gives 127.50, shown as
            // 128 / 255.
            this.debugPercent.setText((Math.round(((value / 65535f) * 100))) + "%");
            this.debug8Bit.setText((Math.round(((value / 65535f) * 255))) + " / 255");
            this.debug16Bit.setText(value + " / 65535");
        } catch (IndexOutOfBoundsException ex) {
            this.debugText.setText("------");
            this.debug8Bit.setText("-- / 255");
            this.debug16Bit.setText("-- / 65535");
            this.debugPercent.setText("-- %");
        }
    }

    // main editor actions

    @FXML
    private void handleSave() {
        this.viewModel.save(true);
    }

    @FXML
    private void handleSaveAs() {
        this.viewModel.save(false);
    }

    @FXML
    private void handleReload() {
        this.viewModel.reload();
    }

    @FXML
    private void handleAdd() {
        List<Integer> indexes = tableValueTable.getSelectionModel().getSelectedIndices();
        // With no selection, the no-argument addRow is used; otherwise the first entry of the
        // selected-index list is passed.
        if(indexes.size() == 0) {
            this.viewModel.addRow();
        } else {
            this.viewModel.addRow(indexes.get(0));
        }
    }

    public void handleDel() {
        // Passes the table's selected-items list for the view model to remove.
        this.viewModel.removeRows(tableValueTable.getSelectionModel().getSelectedItems());
    }

    // import/export actions

    @FXML
    private void handleImportOpen() {
        // Clears any earlier text before opening; pinning goes through the view model property,
        // which the listener above turns into a pinned right side.
        importExportTextArea.clear();
        this.viewModel.importPinnedProperty().set(true);
    }

    @FXML
    private void handleExportValues() {
        this.importExportTextArea.setText(viewModel.exportText());
    }

    @FXML
    public void handleImportClear() {
        this.importExportTextArea.clear();
    }

    @FXML
    private void handleImportValues() {
        this.viewModel.importText(importExportTextArea.getText());
    }

    @Override
    public Node[] getNavMenu(ApplicationScope appScope) {
        JFXButton displayButton = new JFXButton();
        JFXButton closeButton = new JFXButton();

        // add to parent and style title button
        displayButton.setGraphic(closeButton);
        displayButton.getStyleClass().add("sublevel");
        // The title joins the dirty-flag string binding with the name, so it updates when either
        // changes.
        displayButton.textProperty().bind(Bindings.concat(
                StringUtils.optionalStringBinding(viewModel.dirtyProperty(), "* "),
                viewModel.nameProperty()
        ));

        // icon for close button
        closeButton.setGraphic(new Glyph("FontAwesome", FontAwesome.Glyph.TIMES_CIRCLE));

        ViewHelpers.addNavMenuActiveStyle(displayButton, appState, appScope);
        ViewHelpers.addNavButtonActionHandler(displayButton, appState, appScope);

        // show title button only while a table is opened
        displayButton.visibleProperty().bind(viewModel.openedProperty());
        // Binding managed as well as visible stops the hidden title button from taking space in
        // the nav layout.
        displayButton.managedProperty().bind(viewModel.openedProperty());

        closeButton.setOnAction(event -> {
            this.viewModel.close();
            // Consuming the action keeps it from bubbling to the enclosing title button, which
            // would otherwise also react to the click.
            event.consume();
        });

        return new Node[]{
                displayButton
        };
    }

}
