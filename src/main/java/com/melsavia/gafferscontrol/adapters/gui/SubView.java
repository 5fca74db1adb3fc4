/*
 * Content view that also supplies the navigation nodes ApplicationView adds to its navigation
 * pane.
 */
package com.melsavia.gafferscontrol.adapters.gui;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.ViewModel;

import javafx.scene.Node;

public interface SubView<VM extends ViewModel> extends FxmlView<VM> {
	Node[] getNavMenu(ApplicationScope app);
}
