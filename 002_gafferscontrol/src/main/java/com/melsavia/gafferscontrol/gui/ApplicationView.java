/*
 * Main window code-behind. On initialization it hands its root pane and log area to the shared
 * ApplicationScope, loads each sub-view, stacks them in the content pane and collects their
 * navigation entries. A sub-view is visible only while the scope's state equals its AppState, so
 * changing state swaps screens. It also redirects System.out into the log area.
 */
package com.melsavia.gafferscontrol.gui;

import com.melsavia.gafferscontrol.gui.fixtureeditor.FixtureEditorView;
import com.melsavia.gafferscontrol.gui.fixturelist.FixtureListView;
import com.melsavia.gafferscontrol.gui.libraryeditor.LibraryEditorView;
import com.melsavia.gafferscontrol.gui.librarylist.LibraryListView;
import com.melsavia.gafferscontrol.gui.reposearch.RepoSearchView;
import com.melsavia.gafferscontrol.gui.tableeditor.TableEditorView;
import com.melsavia.gafferscontrol.gui.tablelist.TableListView;

import de.saxsys.mvvmfx.Context;
import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectContext;
import de.saxsys.mvvmfx.InjectViewModel;
import de.saxsys.mvvmfx.ViewTuple;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.controlsfx.control.MasterDetailPane;

public class ApplicationView implements FxmlView<ApplicationViewModel> {

	public static final String NAVMENU_ACTIVE_STYLE = "active";
	public static final String NAVMENU_SUBLEVEL_STYLE = "sublevel";
	
	@InjectViewModel
	private ApplicationViewModel viewModel;

	@InjectContext
	private Context context;

	@FXML
	private MasterDetailPane root;

	@FXML
	private StackPane contentPane;

	@FXML
	private VBox navigationPane;

	@FXML
	public TextArea logArea;

	public void initialize() {

		// These have to be in place before any menu action reaches the scope's theme or log
		// methods.
		viewModel.application().root = root;
		viewModel.application().logArea = logArea;

		// Load order fixes the order of entries in the navigation pane, with repo search first.
		viewModel.application().repoSearchViewModel = loadSubView(RepoSearchView.class, RepoSearchView.appState);

		viewModel.application().libraryListViewModel = loadSubView(LibraryListView.class, LibraryListView.appState);
		viewModel.application().libraryEditorViewModel = loadSubView(LibraryEditorView.class, LibraryEditorView.appState);

		viewModel.application().fixtureListViewModel = loadSubView(FixtureListView.class, FixtureListView.appState);
		viewModel.application().fixtureEditorViewModel = loadSubView(FixtureEditorView.class, FixtureEditorView.appState);

		viewModel.application().tableListViewModel = loadSubView(TableListView.class, TableListView.appState);
		viewModel.application().tableEditorViewModel = loadSubView(TableEditorView.class, TableEditorView.appState);

		// setAll replaces the FXML style classes with the stored theme, so setAppTheme later finds
		// that class to remove.
		root.getStyleClass().setAll(viewModel.application().getAppTheme());
		// Setting LIBRARY_EDIT calls enter on the library editor view model; the queued switch to
		// LIBRARY_LIST then runs its exit and the list's enter after initialize has returned.
		viewModel.application().stateProperty().set(ApplicationScope.AppState.LIBRARY_EDIT);

		Platform.runLater(
			() -> viewModel.application().stateProperty().set(ApplicationScope.AppState.LIBRARY_LIST)
		);
		
		// catch output to sysout and apply it to the logArea
		OutputStream out = new OutputStream() {

		    @Override
		    public void write(int ch) throws IOException {
		        // Every write posts its own runLater, so text reaches the log area in write order
		        // on the FX thread.
		        Platform.runLater(() -> logArea.appendText(String.valueOf((char)ch)));
		    }

		    @Override
		    public void write(byte[] b, int off, int len) throws IOException {
		        // The print stream hands over whole encoded characters, so the chunk is decoded in
		        // the same charset it was encoded in.
		        String text = new String(b, off, len);
		        Platform.runLater(() -> logArea.appendText(text));
		    }
		};

		// Autoflush makes each println reach the stream right away. System.err, where
		// printStackTrace writes, is not redirected, and the previous System.out is not kept.
		System.setOut(new PrintStream(out, true));
	}

	public <SV extends SubView<SVM>, SVM extends SubViewModel> SVM loadSubView(
		final Class<SV> viewClass,
		final ApplicationScope.AppState appState
	) {

		// Loading with this view's context lets the sub-view inject the ApplicationScope provided
		// by ApplicationViewModel.
		final ViewTuple<SV, SVM> viewTuple = FluentViewLoader
			.fxmlView(viewClass)
			.context(context)
			.load();

		// Only the sub-view matching the current state is visible, while all of them stay in the
		// stack pane.
		viewTuple.getView().visibleProperty().bind(
			viewModel.application().stateProperty().isEqualTo(appState)
		);

		contentPane.getChildren().add(viewTuple.getView());
		navigationPane.getChildren().addAll(
			viewTuple.getCodeBehind().getNavMenu(viewModel.application())
		);

		return viewTuple.getViewModel();
	}
}
