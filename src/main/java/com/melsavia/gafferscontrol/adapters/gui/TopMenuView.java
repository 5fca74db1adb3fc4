/*
 * Menu handlers for the main window, each forwarding to the shared ApplicationScope or, for
 * firmware update and hash download, to commands of TopMenuViewModel. Subview handlers act on
 * whichever content view model the current state selects, so a state must already be set.
 */
package com.melsavia.gafferscontrol.adapters.gui;

import com.melsavia.gafferscontrol.main.BeanConfiguration;
import com.melsavia.gafferscontrol.repository.RepoModelType;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.application.Platform;

public class TopMenuView implements FxmlView<TopMenuViewModel> {

	@InjectViewModel
	private TopMenuViewModel viewModel;

	private ApplicationScope application() {
		return viewModel.getApplicationScope();
	}

	public void handleQuit() {
		Platform.exit();
		// System.exit ends the JVM even if non-FX threads are still running, which Platform.exit
		// alone does not.
		System.exit(0);
	}

	public void handleNewLibrary() {
		// A null key is passed to the editor's open instead of a stored key, and then the editor
		// state is entered.
		application().openLibraryEditor(null);
	}

	public void handleNewFixture() {
		application().openFixtureEditor(null);
	}

	public void handleNewTable() {
		application().openTableEditor(null);
	}

	public void handleOpenLibrary() {
		application().requestStateChange(ApplicationScope.AppState.LIBRARY_LIST);
	}

	public void handleOpenFixture() {
		application().requestStateChange(ApplicationScope.AppState.FIXTURE_LIST);
	}

	public void handleOpenTable() {
		application().requestStateChange(ApplicationScope.AppState.TABLE_LIST);
	}

	public void handleSubviewClose() {
		application().getCurrentSubViewModel().close();
	}

	public void handleSubviewSave() {
		// true saves over the opened version; Save As passes false to store a new one.
		application().getCurrentSubViewModel().save(true);
	}

	public void handleSubviewSaveAs() {
		application().getCurrentSubViewModel().save(false);
	}

	public void handleSubviewReload() {
		application().getCurrentSubViewModel().reload();
	}

	public void handleDownloadLibrary() {
		application().openRepoSearch(RepoModelType.LIBRARY);
	}

	public void handleDownloadFixture() {
		application().openRepoSearch(RepoModelType.FIXTURE);
	}

	public void handleDownloadTable() {
		application().openRepoSearch(RepoModelType.LOOKUP_TABLE);
	}

	public void handleDownloadHash() { viewModel.getDownloadCommand().execute(); }

	public void handleLogout() {
		// Clears the token only on the live connection; the RepoToken preference read at startup
		// is not changed here.
		application().getApiConnection().setBearerToken("");
	}

	public void handleFirmwareUpdate() {
		viewModel.getFirmwareCommand().execute();
	}

	public void handleFirmwareDownload() {
		application().handleFirmwareDownload();
	}

	public void handleVersionSelection() {
		BeanConfiguration.deviceVersionSelectionHandler().showDialogAndSaveSelection(
				(device) -> { 
					// Once a device version is saved the fixture editor reloads; the second
					// callback does nothing.
					application().fixtureEditorViewModel.reload();
				}, () -> {});
	}

	public void handleSetThemeLight() {
		// The theme name becomes a style class on the root pane and is stored as the app theme
		// preference.
		application().setAppTheme("light");
	}

	public void handleSetThemeGrey() {
		application().setAppTheme("grey");
	}
	
	public void handleSetThemeDark() {
		application().setAppTheme("dark");
	}
	
	public void handleShowAbout() {
		application().showAbout();
	}

	public void handleToggleLog() {
		application().toggleLog();
	}

	public void handleClearLog() {
		application().clearLog();
	}
}
