package com.melsavia.gafferscontrol.adapters.gui.fixtureeditor;

import com.melsavia.gafferscontrol.helpers.ViewHelpers;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleButton;

/**
 * Provides the address, value, and resolution of a constant channel.
 */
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
    private Spinner<Integer> value16Spinner;
    @FXML
    private Label resolutionLabel;

    /**
     * The switch is synced before its listener exists, so this first update does not write back
     * into isNull.
     */
    public void initialize()
    {
        // Format UI elements for current settings
        enableSwitch.setSelected(!viewModel.isNull.getValue());

        // Set up listeners for UI elements
        enableSwitch.selectedProperty().addListener((observable, oldValue, newValue) ->
            viewModel.isNull.set(!newValue));
        // If viewModel is set to null, update the switch to reflect that change
        viewModel.isNull.addListener((observable, oldValue, newValue) -> {
            // Each side mirrors the other. The loop stops because setting a property to its
            // current value fires no change.
            enableSwitch.setSelected(!newValue);
        });

        // Bind interactivity of control elements to viewModel
        addressSpinner.disableProperty().bind(viewModel.isNull);
        resolutionSwitch.disableProperty().bind(viewModel.isNull);
        // Address, resolution and value stay disabled while the constant channel is off.
        value16Spinner.disableProperty().bind(viewModel.isNull);

        // Update the toggle switches to display the current state. Format them for when these change
        enableSwitch.textProperty().bind(Bindings.createStringBinding(() -> enableSwitch.isSelected() ? "Enabled " : "Disabled",
                enableSwitch.selectedProperty()));
        resolutionSwitch.textProperty().bind(Bindings.createStringBinding(() -> resolutionSwitch.isSelected() ? "16" : " 8 ",
                resolutionSwitch.selectedProperty()));
        resolutionLabel.textProperty().bind(Bindings.createStringBinding(() ->
                viewModel.is16BitProperty.get() ? "(16-bit)" : "(8-bit)", viewModel.is16BitProperty));

        // Link UI elements to ViewModel
        resolutionSwitch.selectedProperty().bindBidirectional(viewModel.is16BitProperty);

        // Initialize spinner values and listeners
        ViewHelpers.initializeIntegerSpinner(addressSpinner, viewModel.addressProperty, 1, 255);
        // The value always accepts 0 to 65535, the full 16-bit range, whatever the resolution
        // switch shows. Address is limited to 1 to 255.
        ViewHelpers.initializeIntegerSpinner(value16Spinner, viewModel.valueProperty, 0, 65535);
    }
}
