/*
 * Shows the simulator's output channels, keeping the flow pane's children equal to the view
 * model's list.
 */
package com.melsavia.gafferscontrol.adapters.gui.fixtureeditor;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.layout.FlowPane;

public class FixtureSimulatorView implements FxmlView<FixtureSimulatorViewModel> {

    @InjectViewModel
    private FixtureSimulatorViewModel viewModel;

    @FXML
    private FlowPane outputFlowPane;

    public void initialize() {
        // bindContent copies the list now and mirrors each later change into the pane.
        Bindings.bindContent(outputFlowPane.getChildren(), viewModel.getOutputChannelList());
    }
}
