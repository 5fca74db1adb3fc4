/*
 * Shared scope holding the app's current screen state and the content view models that
 * ApplicationView creates and stores in its package-private fields. Changing the state property
 * exits the previous sub view model and enters the new one. The open methods first hand a key to
 * an editor or search model and only then switch state, so the model is primed before it is
 * entered. It also owns the repository API connection, built once from stored preferences, and UI
 * helpers for toasts, theme, log pane and About window.
 */
package com.melsavia.gafferscontrol.adapters.gui;

import com.melsavia.gafferscontrol.GaffersPreferences;
import com.melsavia.gafferscontrol.adapters.gui.wizard.ApiWizard;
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

	public enum AppState { LIBRARY_LIST, LIBRARY_EDIT, FIXTURE_LIST, FIXTURE_EDIT, TABLE_LIST, TABLE_EDIT, REPO_SEARCH };

	MasterDetailPane root;
	TextArea logArea;

	SubViewModel libraryListViewModel;
	SubViewModel libraryEditorViewModel;
	SubViewModel fixtureEditorViewModel;
	SubViewModel fixtureListViewModel;
	SubViewModel tableEditorViewModel;
	SubViewModel tableListViewModel;
	SubViewModel repoSearchViewModel;

	/**
	 * Read once when the scope is built; the connection below keeps these values, so later
	 * preference edits do not reach it.
	 */
	String bearerToken = GaffersPreferences.preferences.get("RepoToken", "");
	String baseUrl = GaffersPreferences.preferences.get("RepoUrl", "https://api-host.example/api/");
	String username = GaffersPreferences.preferences.get("RepoLogin", "");

	private final ApiConnection apiConnection = new ApiConnection(bearerToken, baseUrl, username);
	private final ApiWizard apiWizard = new ApiWizard(apiConnection);

	private final ObjectProperty<AppState> state = new SimpleObjectProperty<>();

	public ApplicationScope() {
		// leave the previous sub view and enter the new one on every state change
		state.addListener((observable, oldState, newState) -> {
			// A null old state occurs on the first set; setting the same enum value again fires no
			// change, so nothing is re-entered.
			if(oldState != null && getSubViewModel(oldState) != null) {
				getSubViewModel(oldState).exit();
			}
			if(newState != null && getSubViewModel(newState) != null) {
				getSubViewModel(newState).enter();
			}
		});
	}

	public ObjectProperty<AppState> stateProperty() {
		return state;
	}

	public ApiWizard getApiWizard() {
		return apiWizard;
	}

	public ApiConnection getApiConnection() {
		return apiConnection;
	}

	public void requestStateChange(AppState appState) {
		state.set(appState);
	}
	
	public boolean isCurrentSubViewModelDirty() {
		return getCurrentSubViewModel().isDirty();
	}

	/**
	 * Requires a state to be set: switching on a null state throws NullPointerException.
	 */
	public SubViewModel getCurrentSubViewModel() {
		return getSubViewModel(state.get());
	}

	public SubViewModel getSubViewModel(AppState appState) {
		switch(appState) {
		case LIBRARY_LIST:
			return libraryListViewModel;
		case LIBRARY_EDIT:
			return libraryEditorViewModel;
		case FIXTURE_LIST:
			return fixtureListViewModel;
		case FIXTURE_EDIT:
			return fixtureEditorViewModel;
		case TABLE_LIST:
			return tableListViewModel;
		case TABLE_EDIT:
			return tableEditorViewModel;
		case REPO_SEARCH:
			return repoSearchViewModel;
		}
		throw new RuntimeException("Unknown ApplicationState value");
    }

	public void showToast(String title, String message, boolean warning) {
		if(warning) {
			// Errors use the notification's default hide delay; information toasts close after
			// 2000 ms.
			Notifications.create().title(title).text(message).showError();
		}
		else {
			Notifications.create()
				.title(title)
				.text(message)
				.hideAfter(new Duration(2000.0))
				.showInformation();
		}
	}

	public void openFixtureEditor(String key) {
		// Unlike the library and table editors, the fixture editor is also reloaded after opening.
		fixtureEditorViewModel.open(key);
		fixtureEditorViewModel.reload();
		state.set(AppState.FIXTURE_EDIT);
	}

	public void openLibraryEditor(String key) {
		libraryEditorViewModel.open(key);
		state.set(AppState.LIBRARY_EDIT);
	}

	public void openTableEditor(String key) {
		tableEditorViewModel.open(key);
		state.set(AppState.TABLE_EDIT);
	}

	public void openRepoSearch(RepoModelType modelType) {
		switch(modelType) {
			case LIBRARY:
				repoSearchViewModel.open("library");
				break;
			case FIXTURE:
				repoSearchViewModel.open("fixture");
				break;
			case LOOKUP_TABLE:
				repoSearchViewModel.open("table");
				break;
		}
		state.set(AppState.REPO_SEARCH);
	}

	public void setAppTheme(String theme) {
		// The old class must be removed before the preference is overwritten, because getAppTheme
		// reads the stored value; e.g. dark to light removes dark, adds light, then stores light.
		root.getStyleClass().removeAll(getAppTheme());
		root.getStyleClass().add(theme);
		GaffersPreferences.appThemeProperty.set(theme);
	}

	public String getAppTheme() {
		return GaffersPreferences.appThemeProperty.get();
	}

	public void handleFirmwareUpdate() {
		throw new UnsupportedOperationException();
	}

	public void handleFirmwareDownload() {
		Main.getInstance().getHostServices().showDocument("http://vendor-site.example/downloads");
	}

	public void showAbout () {
		try {
			AboutPopup.showAboutPopup();
		}
		catch (IOException e) {
			// printStackTrace writes to standard error, which ApplicationView does not redirect
			// into the log area.
			e.printStackTrace();
		}
	}

	public void toggleLog() {
		root.setShowDetailNode(!root.isShowDetailNode());
	}

	public void clearLog() {
		logArea.clear();
	}
}
