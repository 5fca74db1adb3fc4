/*
 * Menu bar code-behind that maps each menu action either to the shared ApplicationScope or to a
 * command in TopMenuViewModel. Editor, repository, theme, log and About actions go to the scope,
 * while the firmware update and the hash download run as commands.
 */
package com.melsavia.gafferscontrol.gui;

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
		// Platform.exit stops the FX toolkit; System.exit then ends the JVM even while other
		// non-daemon threads are alive.
		Platform.exit();
		System.exit(0);
	}

	/**
	 * The New entries open the matching editor with a null key.
	 */
	public void handleNewLibrary() {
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
		application().requestStateChange(ApplicationScope.AppState.LIBRARY_EDIT);
	}

	public void handleOpenTable() {
		application().requestStateChange(ApplicationScope.AppState.LIBRARY_EDIT);
	}

	public void handleSubviewClose() {
		// The subview actions act on whichever view model matches the current state, and they
		// throw a NullPointerException while no state is set.
		application().getCurrentSubViewModel().close();
	}

	public void handleSubviewSave() {
		application().getCurrentSubViewModel().save(true);
	}

	public void handleSubviewSaveAs() {
		application().getCurrentSubViewModel().save(true);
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

	public void handleDownloadHash() {
		// Runs on the calling thread, because this command is created without the background flag.
		viewModel.getDownloadCommand().execute();
	}

	public void handleLogout() {
		// Logging out only replaces the bearer token on the shared ApiConnection; no screen
		// changes.
		application().getApiConnection().setBearerToken("");
	}

	public void handleFirmwareUpdate() {
		// The firmware command runs in the background and handles file choice, toasts and the
		// service itself.
		viewModel.getFirmwareCommand().execute();
	}

	public void handleFirmwareDownload() {
		application().handleFirmwareDownload();
	}

	public void handleSetThemeLight() {
		// Theme names become style classes on the root pane and are stored in the preferences.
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

	public void handleClearLog() { application().clearLog(); }

}
