/*
 * Provides one ApplicationScope to this view and to sub views loaded with its context, exposed
 * through application().
 */
package com.melsavia.gafferscontrol.adapters.gui;

import de.saxsys.mvvmfx.InjectScope;
import de.saxsys.mvvmfx.ScopeProvider;
import de.saxsys.mvvmfx.ViewModel;

@ScopeProvider(scopes = {ApplicationScope.class})
public class ApplicationViewModel implements ViewModel {

	@InjectScope
	private ApplicationScope appScope;

	public ApplicationScope application() {
		return appScope;
	}
}
