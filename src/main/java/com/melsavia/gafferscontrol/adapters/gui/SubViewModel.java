/*
 * Contract for content view models; ApplicationScope and the top menu address whichever one the
 * state selects.
 */
package com.melsavia.gafferscontrol.adapters.gui;

import de.saxsys.mvvmfx.ViewModel;

public interface SubViewModel extends ViewModel {
	
	void open(String key);
	void reload();
	void save(boolean removePrevious);
	void close();
	boolean isDirty();

	void enter();
	void exit();
}
