/*
 * Lifecycle of a screen's view model. The scope calls open with an item key, or null for a new
 * item, before switching to the screen, then calls enter and exit as the state changes.
 */
package com.melsavia.gafferscontrol.gui;

import de.saxsys.mvvmfx.ViewModel;

public interface SubViewModel extends ViewModel {

	// Lifecycle Callbacks
	public void open(final String key);
	public void reload();
	public void save(final boolean removePrevious);
	public void close();

	// State Callbacks
	public boolean isDirty();

	public void enter();
	public void exit();

}
