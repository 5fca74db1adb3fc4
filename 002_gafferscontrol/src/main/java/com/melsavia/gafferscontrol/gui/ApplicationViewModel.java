/*
 * Root view model that provides the ApplicationScope; sub-views loaded with its context inject the
 * same instance, which application() returns.
 */
package com.melsavia.gafferscontrol.gui;

import de.saxsys.mvvmfx.InjectScope;
import de.saxsys.mvvmfx.ScopeProvider;
import de.saxsys.mvvmfx.ViewModel;

@ScopeProvider(scopes = { ApplicationScope.class })
public class ApplicationViewModel implements ViewModel {

    @InjectScope
    private ApplicationScope appScope;

	public ApplicationScope application() { return appScope; }

}
