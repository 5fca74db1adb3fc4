/*
 * Edits one constant channel through three controls: an enable toggle, an address spinner, and a
 * value entered as either an 8-bit or a 16-bit number. initialize wires all of them to the
 * injected view model. The view model stores a single 16-bit value, and two local spinner
 * properties are kept in step with it. Only the spinner that matches the chosen resolution is
 * shown. Disabling the channel sets the model's isNull, which greys out every other control.
 */
package com.melsavia.gafferscontrol.gui.fixtureeditor;

import com.melsavia.gafferscontrol.helpers.CheckedBindings;
import com.melsavia.gafferscontrol.helpers.ViewHelpers;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleButton;

public class ConstantEditorView implements FxmlView<ChannelEditorViewModel> {

    @InjectViewModel
    private ConstantEditorViewModel viewModel;

    @FXML
    private ToggleButton enableSwitch;
    @FXML
    private ToggleButton resolutionSwitch;
    @FXML
    private Spinner<Integer> addressSpinner;
    @FXML
    private Spinner<Integer> value8Spinner, value16Spinner;

    @FXML
    private Label resolutionLabel;

    public void initialize() {

        // Update enable/disable
        enableSwitch.selectedProperty().addListener((observable, oldValue, newValue) -> viewModel.isNull.set(!newValue));
        viewModel.isNull.addListener((observable, oldValue, newValue) -> enableSwitch.setSelected(!newValue));
        addressSpinner.disableProperty().bind(viewModel.isNull);
        resolutionSwitch.disableProperty().bind(viewModel.isNull);
        value8Spinner.disableProperty().bind(viewModel.isNull);
        value16Spinner.disableProperty().bind(viewModel.isNull);
        enableSwitch.textProperty().bind(Bindings.createStringBinding(
                () -> enableSwitch.isSelected() ? "Enabled " : "Disabled",
                enableSwitch.selectedProperty())
        );
        resolutionSwitch.textProperty().bind(Bindings.createStringBinding(
                () -> resolutionSwitch.isSelected() ? "16" : " 8 ",
                resolutionSwitch.selectedProperty())
        );
        resolutionLabel.textProperty().bind(Bindings.createStringBinding(
                () -> viewModel.is16BitProperty.get() ? "(16-bit)" : "(8-bit)",
                viewModel.is16BitProperty)
        );
        // The binding is bidirectional, so toggling the switch flips is16BitProperty and a loaded
        // channel's resolution moves the switch. The resolution label above follows the same
        // property.
        resolutionSwitch.selectedProperty().bindBidirectional(viewModel.is16BitProperty);

        // Initialize spinners
        ViewHelpers.initializeIntegerSpinner(addressSpinner, viewModel.addressProperty, 1, 255);
        // Binding managed as well as visible means the hidden spinner takes no layout space,
        // leaving one value spinner in its place.
        value8Spinner.visibleProperty().bind(viewModel.is16BitProperty.not());
        value8Spinner.managedProperty().bind(viewModel.is16BitProperty.not());
        value16Spinner.visibleProperty().bind(viewModel.is16BitProperty);
        value16Spinner.managedProperty().bind(viewModel.is16BitProperty);

        // Initialize spinner value properties
        IntegerProperty value8Property = new SimpleIntegerProperty();
        IntegerProperty value16Property = new SimpleIntegerProperty();
        ViewHelpers.initializeIntegerSpinner(value8Spinner, value8Property, 0, 255);
        ViewHelpers.initializeIntegerSpinner(value16Spinner, value16Property, 0, 65535);
        // The stored value is always on the 16-bit scale, and 65535/255 is exactly 257. An 8-bit
        // entry v is therefore stored as v*257, so 255 becomes 65535 and 1 becomes 257. A stored
        // value maps back as round(value/257), so 32768 becomes 128. Both spinner properties are
        // set on every stored change, whichever spinner is visible.
        CheckedBindings.bindtridirectional(viewModel.valueProperty, (observable, oldValue, newValue) -> {
            // Update value16 and value8 from change to constantValue
            value16Property.set(newValue.intValue());
            value8Property.set(Math.round(newValue.floatValue() * 255 / 65535));
        }, value16Property, (observable, oldValue, newValue) -> {
            // Update constantValue from change to value16
            viewModel.valueProperty.set(newValue.intValue());
        }, value8Property, (observable, oldValue, newValue) -> {
            // Update constantValue from change to value8
            viewModel.valueProperty.set(Math.round(newValue.floatValue() * 65535 / 255));
        });
    }

}
