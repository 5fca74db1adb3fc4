/*
 * Wires the lookup-table editor's view model to its FXML controls. initialize reads viewModel, so
 * the view model and all FXML fields must be injected before it runs. Edits flow through property
 * bindings and table-cell commits into the view model's row list; list changes in turn drive the
 * index labels, the debug slider's range and its preview labels. The debug slider picks one row
 * and shows its value as a percentage, as 8-bit and as 16-bit. getNavMenu builds a separate
 * navigation button whose text, visibility and close action follow the view model's dirty, name
 * and opened state.
 */
package com.melsavia.gafferscontrol.gui.tableeditor;

import com.jfoenix.controls.JFXButton;
import com.melsavia.gafferscontrol.gui.ApplicationScope;
import com.melsavia.gafferscontrol.gui.SubView;
import com.melsavia.gafferscontrol.gui.components.ButtonTableCell;
import com.melsavia.gafferscontrol.gui.fixtureeditor.control.GaffersSlider;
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

/**
 * GUI FXML Controller class
 */
public class TableEditorView implements SubView<TableEditorViewModel> {

    /**
     * The view model's close compares the current application state with this value to tell
     * whether the editor is on screen.
     */
    public static final ApplicationScope.AppState appState = ApplicationScope.AppState.TABLE_EDIT;

    @InjectViewModel
    private TableEditorViewModel viewModel;

    @FXML
    private HiddenSidesPane hiddenSidesPane;

    @FXML
    private Button saveButton;
    @FXML
    private Button saveNewButton;
    @FXML
    private Button reloadButton;

    @FXML
    private TextField nameField;
    @FXML
    private ToggleButton symmetricButton;

    @FXML
    private TableView<TableEditorViewModel.Value> tableValueTable;

    @FXML
    private ToggleButton importPinButton;
    @FXML
    private TextArea importExportTextArea;
    @FXML
    private ToggleButton importResolutionSwitch;

    @FXML
    private GaffersSlider debugSlider;
    @FXML
    private Label debugText;
    @FXML
    private Label debugPercent;
    @FXML
    private Label debug8Bit;
    @FXML
    private Label debug16Bit;

    public void initialize() {
        // The three command buttons follow their commands' executable state, which the view model
        // ties to the dirty flag.
        CommandBindings.createButtonBinding(viewModel.getSaveCommand(), saveButton);
        CommandBindings.createButtonBinding(viewModel.getSaveNewCommand(), saveNewButton);
        CommandBindings.createButtonBinding(viewModel.getReloadCommand(), reloadButton);

        TableColumn<TableEditorViewModel.Value,String> indexCol = new TableColumn<>("Index");
        // This value is never displayed, because TableEditorIndexCell binds its own text to the
        // row position.
        indexCol.setCellValueFactory(new PropertyValueFactory<>("text"));
        // Each cell gets the shared symmetric and size properties, so the whole column renumbers
        // after an insert, a removal or a mode toggle.
        indexCol.setCellFactory(column -> new TableEditorIndexCell<>(viewModel.symmetricProperty(), viewModel.getTableValues().sizeProperty()));
        indexCol.setEditable(false);
        indexCol.setSortable(false);
        indexCol.setResizable(false);
        indexCol.setMinWidth(75);
        indexCol.setMaxWidth(75);
        indexCol.setPrefWidth(75);

        TableColumn<TableEditorViewModel.Value,String> labelCol = new TableColumn<>("Display Text");
        labelCol.setCellValueFactory(new PropertyValueFactory<>("text"));
        // PropertyValueFactory finds Value.textProperty(), and the column's default commit handler
        // writes an edited string back into that property.
        labelCol.setCellFactory(TextFieldTableCell.forTableColumn());
        labelCol.setEditable(true);
        labelCol.setSortable(false);

        TableColumn<TableEditorViewModel.Value,Integer> valueCol = new TableColumn<>("16-bit Value");
        valueCol.setCellValueFactory(new PropertyValueFactory<>("value"));
        // Committed numbers go through Value's listener, which clamps them into 0..65535.
        valueCol.setCellFactory(TextFieldTableCell.forTableColumn(new IntegerStringConverter()));
        valueCol.setEditable(true);
        valueCol.setSortable(false);

        // 16-bit value scaled to the 0..255 range (1 / 257)
        TableColumn<TableEditorViewModel.Value,Integer> value8BitCol = new TableColumn<>("8-bit Value");
        value8BitCol.setCellValueFactory(new PropertyValueFactory<>("value"));
        // This column and the percent column read and write the same value property as the 16-bit
        // column, so only the converter changes how the number is shown and parsed.
        value8BitCol.setCellFactory(TextFieldTableCell.forTableColumn(new MultipliedIntegerStringConverter(0.0038910506f)));
        value8BitCol.setEditable(true);
        value8BitCol.setSortable(false);

        // 16-bit value scaled to the 0..100 range (100 / 65535)
        TableColumn<TableEditorViewModel.Value,Integer> valuePercentCol = new TableColumn<>("Percent Value");
        valuePercentCol.setCellValueFactory(new PropertyValueFactory<>("value"));
        valuePercentCol.setCellFactory(TextFieldTableCell.forTableColumn(new MultipliedIntegerStringConverter(0.0015259022f)));
        valuePercentCol.setEditable(true);
        valuePercentCol.setSortable(false);

        TableColumn<TableEditorViewModel.Value,TableEditorViewModel.Value> actionCol = new TableColumn<>("Actions");
        // The cell value is the row object itself, so the buttons act on that exact row.
        actionCol.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue()));
        // Remove passes a one-element list to the view model. Add inserts a new row at the index
        // the cell reports, which pushes the existing row down.
        actionCol.setCellFactory(column -> new ButtonTableCell<>(value -> viewModel.removeRows(Collections.singletonList(value)), index -> viewModel.addRow(index)));
        actionCol.setEditable(false);
        actionCol.setSortable(false);
        actionCol.setResizable(false);
        actionCol.setMinWidth(75);
        actionCol.setMaxWidth(75);
        actionCol.setPrefWidth(75);

        tableValueTable.setItems(viewModel.getTableValues());
        // Multiple selection lets handleDel remove several rows in one call.
        tableValueTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // setAll replaces any columns declared in the FXML.
        tableValueTable.getColumns().setAll(indexCol, labelCol, valueCol, value8BitCol, valuePercentCol, actionCol);

        nameField.textProperty().bindBidirectional(viewModel.nameProperty());
        // Toggling this also moves the debug slider, through the view model's symmetric listener.
        symmetricButton.selectedProperty().bindBidirectional(viewModel.symmetricProperty());

        importPinButton.selectedProperty().bindBidirectional(viewModel.importPinnedProperty());
        importResolutionSwitch.selectedProperty().bindBidirectional(viewModel.importResolutionProperty());
        // Only changes are handled; unpinning passes null so the side pane hides again.
        viewModel.importPinnedProperty().addListener((observable, oldValue, newValue) -> hiddenSidesPane.setPinnedSide(newValue ? Side.RIGHT : null));
        // Selected means 16-bit, matching the view model's importResolution flag.
        importResolutionSwitch.textProperty().bind(Bindings.createStringBinding(() -> importResolutionSwitch.isSelected() ? "16-bit" : " 8-bit ", importResolutionSwitch.selectedProperty()));

        debugSlider.valueProperty().bindBidirectional(viewModel.debugSliderValue());
        debugSlider.symmetricProperty().bind(viewModel.symmetricProperty());
        // The maximum is the last row index, floored at 0 so an empty list cannot give a negative
        // maximum; for example, 10 rows give 9.
        debugSlider.maxProperty().bind(Bindings.createIntegerBinding(() -> Math.max(0, viewModel.getTableValues().getSize() - 1), viewModel.getTableValues().sizeProperty()));
        debugSlider.setOnScroll(event -> {
            // Only purely vertical scrolling steps the slider, by one block increment in the
            // wheel's direction. Horizontal or mixed events pass through.
            if (event.getDeltaX() == 0 && event.getDeltaY() != 0) {
                debugSlider.setValue(debugSlider.getValue() + Math.signum(event.getDeltaY()) * debugSlider.getBlockIncrement());
                // Consuming stops the scroll from also reaching parent containers.
                event.consume();
            }
        });
        debugSlider.valueProperty().addListener((observable, oldValue, newValue) -> updateSliderLabels());
        // The labels refresh when the list changes, not when a row's fields are edited.
        viewModel.getTableValues().addListener((observable, oldValue, newValue) -> updateSliderLabels());
        // Fills the labels once, before any change event has fired.
        updateSliderLabels();
    }

    /**
     * Previews the row picked by the slider. The cast truncates the slider value to a row index,
     * and any index outside the list lands in the catch with placeholder text. Example: a value of
     * 32768 shows 50%, 128 / 255 and 32768 / 65535.
     */
    private void updateSliderLabels() {
        try {
            TableEditorViewModel.Value tableValue = viewModel.getTableValues().get((int) debugSlider.getValue());
            int value = tableValue.getValue();
            debugText.setText(tableValue.getText());
            debugPercent.setText(Math.round((value / (float) 0xffff) * 100) + "%");
            debug8Bit.setText(Math.round((value / (float) 0xffff) * 255) + " / " + 0xff);
            debug16Bit.setText(value + " / " + 0xffff);
        }
        catch (IndexOutOfBoundsException ex) {
            debugText.setText("------");
            debug8Bit.setText("-- / " + 0xff);
            debug16Bit.setText("-- / " + 0xffff);
            debugPercent.setText("-- %");
        }
    }

    @FXML
    private void handleSave() {
        // true goes to the view model as removePrevious; the save-as handler passes false.
        viewModel.save(true);
    }
    @FXML
    private void handleSaveAs() {
        viewModel.save(false);
    }
    @FXML
    private void handleReload() {
        viewModel.reload();
    }
    @FXML
    private void handleAdd() {
        // With a selection, the new row is inserted at the first entry of the selected indices.
        // Without one, it is appended.
        List<Integer> indexes = tableValueTable.getSelectionModel().getSelectedIndices();
        if (indexes.size() == 0) {
            viewModel.addRow();
        }
        else {
            viewModel.addRow(indexes.get(0));
        }
    }
    public void handleDel() {
        // Passes the selection's live item list to the view model.
        viewModel.removeRows(tableValueTable.getSelectionModel().getSelectedItems());
    }


    @FXML
    private void handleImportOpen() {
        // Clears the area and pins the right side pane open through the bound pinned property.
        importExportTextArea.clear();
        viewModel.importPinnedProperty().set(true);
    }
    @FXML
    private void handleExportValues() {
        // The export format follows the current 8/16-bit switch.
        importExportTextArea.setText(viewModel.exportText());
    }
    @FXML
    public void handleImportClear() {
        importExportTextArea.clear();
    }
    @FXML
    private void handleImportValues() {
        // If any line is malformed, the view model leaves the rows unchanged and shows a toast.
        viewModel.importText(importExportTextArea.getText());
    }




    /**
     * @inheritDoc
     */
    @Override
    @SuppressWarnings("unchecked")
    public Node[] getNavMenu(ApplicationScope appScope) {
        JFXButton displayButton = new JFXButton();
        JFXButton closeButton = new JFXButton();
        // The close button is the display button's graphic, so both appear as one navigation
        // entry.
        displayButton.setGraphic(closeButton);
        displayButton.getStyleClass().add("sublevel");
        // Joins an optional prefix driven by the dirty flag with the table name.
        displayButton.textProperty().bind(Bindings.concat(StringUtils.optionalStringBinding(viewModel.dirtyProperty(), "* "), viewModel.nameProperty()));
        closeButton.setGraphic(new Glyph("FontAwesome", FontAwesome.Glyph.TIMES_CIRCLE));
        ViewHelpers.addNavMenuActiveStyle(displayButton, appState, appScope);
        ViewHelpers.addNavButtonActionHandler(displayButton, appState, appScope);
        // Binding managed as well as visible means the hidden button takes no layout space while
        // no table is open.
        displayButton.visibleProperty().bind(viewModel.openedProperty());
        displayButton.managedProperty().bind(viewModel.openedProperty());
        // Consuming stops the action event from bubbling to the enclosing display button.
        closeButton.setOnAction(event -> { viewModel.close(); event.consume(); });
        return new Node[] { displayButton };
    }
}
