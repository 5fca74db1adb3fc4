/*
 * Shows the simulator's output by binding the flow pane's children to the view model's output
 * channel list. Nodes added to or removed from that list appear in or disappear from the pane.
 */
package com.melsavia.gafferscontrol.gui.fixtureeditor;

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

        Bindings.bindContent(outputFlowPane.getChildren(), viewModel.getOutputChannelList());

    }

}
