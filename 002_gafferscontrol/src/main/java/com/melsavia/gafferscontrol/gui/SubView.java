/*
 * Contract for screens in the main window: besides its FXML view, each returns the nodes it adds
 * to the navigation pane.
 */
package com.melsavia.gafferscontrol.gui;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.ViewModel;

import javafx.scene.Node;

public interface SubView<VM extends ViewModel> extends FxmlView<VM> {

	public Node[] getNavMenu(ApplicationScope scope);

}
