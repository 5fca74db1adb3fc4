/*
 * Shared state for the main window: it holds the current screen as an AppState property and the
 * sub-view-models that ApplicationView fills into its package-private fields. Changing state calls
 * exit on the old screen's view model and enter on the new one. The open methods load an item into
 * an editor before switching, so enter already sees it. It also serves menu actions for toasts,
 * theme, log pane, About window and the download page.
 */
package com.melsavia.gafferscontrol.gui;

import com.melsavia.gafferscontrol.GaffersPreferences;
import com.melsavia.gafferscontrol.gui.wizard.ApiWizard;
import com.melsavia.gafferscontrol.main.Main;
import com.melsavia.gafferscontrol.repository.RepoModelType;
import com.melsavia.gafferscontrol.tools.ApiConnection;

import de.saxsys.mvvmfx.Scope;

import java.io.IOException;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.TextArea;
import javafx.util.Duration;

import org.controlsfx.control.MasterDetailPane;
import org.controlsfx.control.Notifications;

public class ApplicationScope implements Scope {

	public enum AppState { LIBRARY_LIST, LIBRARY_EDIT, FIXTURE_LIST, FIXTURE_EDIT, TABLE_LIST, TABLE_EDIT, REPO_SEARCH }
	
	/**
	 * Set by ApplicationView.initialize; the theme and log methods need them to be filled first.
	 */
	MasterDetailPane root;
	TextArea logArea;

	/**
	 * Each is filled by ApplicationView.loadSubView; until then getSubViewModel returns null for
	 * its state.
	 */
	SubViewModel libraryListViewModel;
	SubViewModel libraryEditorViewModel;
	
	SubViewModel fixtureEditorViewModel;
	SubViewModel fixtureListViewModel;
	
	SubViewModel tableEditorViewModel;
	SubViewModel tableListViewModel;

	SubViewModel repoSearchViewModel;
	
	private final ApiConnection apiConnection = new ApiConnection();
	private final ApiWizard apiWizard = new ApiWizard(apiConnection);

	private final ObjectProperty<AppState> state = new SimpleObjectProperty<>();
	public ObjectProperty<AppState> stateProperty() { return state; }

	public ApiWizard getApiWizard() { return apiWizard; }
	public ApiConnection getApiConnection() { return apiConnection; }

	public ApplicationScope() {

		// The null checks cover the first change away from an unset state and any screen whose
		// view model isn't loaded yet.
		state.addListener( (ob, ov, nv) -> {
			if (ov != null && getSubViewModel(ov) != null)
				getSubViewModel(ov).exit();
			if (nv != null && getSubViewModel(nv) != null)
				getSubViewModel(nv).enter();
		});
    }

	// Navigation

	public void requestStateChange(final AppState appState) {
		state.set(appState);
	}

	// Subviews/ViewModels

	public boolean isCurrentSubViewModelDirty() {
		// Throws a NullPointerException while no state is set, because the switch in
		// getSubViewModel does not accept null.
		return getCurrentSubViewModel().isDirty();
	}

	public SubViewModel getCurrentSubViewModel() {
		return getSubViewModel(state.get());
	}

	public SubViewModel getSubViewModel(final AppState appState) {

		switch(appState) {

			case LIBRARY_LIST: return libraryListViewModel;
			case LIBRARY_EDIT: return libraryEditorViewModel;

			case FIXTURE_LIST: return fixtureListViewModel;
			case FIXTURE_EDIT: return fixtureEditorViewModel;

			case TABLE_LIST: return tableListViewModel;
			case TABLE_EDIT: return tableEditorViewModel;

			case REPO_SEARCH: return repoSearchViewModel;
		}
		// Reached only for an enum constant without a case above.
		throw new RuntimeException("Unknown ApplicationState value");
	}

	// Notifications

	public void showToast(final String title, final String message, final boolean warning) {
		// Warnings use the error style with the library's default hide delay; information toasts
		// close after 2000 ms.
		if (warning) Notifications.create()
				.title(title)
				.text(message)
				.showError();
		else Notifications.create()
				.title(title)
				.text(message)
				.hideAfter(new Duration(2000))
				.showInformation();
	}

	/**
	 * The item is opened before the state change, so enter() sees it. The New menu entries pass a
	 * null key.
	 */
	public void openFixtureEditor(final String key) {
		fixtureEditorViewModel.open(key);
		state.set(AppState.FIXTURE_EDIT);
	}

	public void openLibraryEditor(final String key) {
		libraryEditorViewModel.open(key);
		state.set(AppState.LIBRARY_EDIT);
	}

	public void openTableEditor(final String key) {
		tableEditorViewModel.open(key);
		state.set(AppState.TABLE_EDIT);
	}

	public void openRepoSearch(final RepoModelType repoModelType) {

		// Maps the repository type to the key string that open expects; a type without a case here
		// skips open but still switches state.
		switch(repoModelType) {

			case LIBRARY:
				repoSearchViewModel.open("library"); break;

			case FIXTURE:
				repoSearchViewModel.open("fixture"); break;

			case LOOKUP_TABLE:
				repoSearchViewModel.open("table"); break;
		}

		state.set(AppState.REPO_SEARCH);
	}

	// Appearance

	public void setAppTheme(final String theme) {
		// The previously stored theme class is removed before the new one is added, so switching
		// themes does not stack classes; the choice is then saved in the preferences.
		root.getStyleClass().removeAll(getAppTheme());
		root.getStyleClass().add(theme);
		GaffersPreferences.appThemeProperty.set(theme);
	}

	public String getAppTheme() {
		return GaffersPreferences.appThemeProperty.get();
	}

	// Firmware

	public void handleFirmwareUpdate() {
		throw new UnsupportedOperationException();
	}

	public void handleFirmwareDownload() {
		// Opens the firmware download page through the application's host services.
		Main.getInstance().getHostServices().showDocument("http://firmware-portal.example/downloads");
	}

	// About

	public void showAbout() {
		try {
			// An FXML load failure is only printed to System.err, and no window appears.
			AboutPopup.showAboutPopup();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Log

	public void toggleLog() {
		// Flips whether the master-detail pane shows its detail node.
		root.setShowDetailNode(!root.isShowDetailNode());
	}

	public void clearLog() {
		logArea.clear();
	}

}
