/*
 * Builds the main window. initialize hands the root pane and log area to the shared
 * ApplicationScope, loads each content sub view into a stacked content pane along with its
 * navigation items, selects the first screen, and routes standard output into the log area.
 * loadSubView ties each sub view's visibility to the scope's state, so only the view for the
 * current state shows.
 */
package com.melsavia.gafferscontrol.adapters.gui;

import com.melsavia.gafferscontrol.adapters.gui.fixtureeditor.FixtureEditorView;
import com.melsavia.gafferscontrol.adapters.gui.fixturelist.FixtureListView;
import com.melsavia.gafferscontrol.adapters.gui.libraryeditor.LibraryEditorView;
import com.melsavia.gafferscontrol.adapters.gui.librarylist.LibraryListView;
import com.melsavia.gafferscontrol.adapters.gui.reposearch.RepoSearchView;
import com.melsavia.gafferscontrol.adapters.gui.tableeditor.TableEditorView;
import com.melsavia.gafferscontrol.adapters.gui.tablelist.TableListView;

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

		viewModel.application().root = root;

		viewModel.application().logArea = logArea;

		// Sub view models must be stored before any state is set, because the state listener looks
		// them up; the load order here also sets the order of navigation items.
		viewModel.application().repoSearchViewModel =
				loadSubView(RepoSearchView.class, RepoSearchView.appState);
		viewModel.application().libraryListViewModel =
				loadSubView(LibraryListView.class, LibraryListView.appState);
		viewModel.application().libraryEditorViewModel =
				loadSubView(LibraryEditorView.class, LibraryEditorView.appState);
		viewModel.application().fixtureListViewModel =
				loadSubView(FixtureListView.class, FixtureListView.appState);
		viewModel.application().fixtureEditorViewModel =
				loadSubView(FixtureEditorView.class, FixtureEditorView.appState);
		viewModel.application().tableListViewModel =
				loadSubView(TableListView.class, TableListView.appState);
		viewModel.application().tableEditorViewModel =
				loadSubView(TableEditorView.class, TableEditorView.appState);

		root.getStyleClass().setAll(viewModel.application().getAppTheme());

		// The first set enters the library editor from no state; the deferred second set, run
		// after initialize returns, exits it and enters the library list.
		viewModel.application().stateProperty().set(ApplicationScope.AppState.LIBRARY_EDIT);
		Platform.runLater(() -> {
			viewModel.application().stateProperty().set(ApplicationScope.AppState.LIBRARY_LIST);
		});

		// redirect standard output into the log area
		OutputStream out = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				// Output may come from any thread, so each append is queued onto the FX thread; a
				// single byte is shown as the char of the same value.
				Platform.runLater(() -> logArea.appendText(String.valueOf((char)b)));
			}

			// A print arrives here whole, so a character encoded in several bytes is decoded as one.
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				String text = new String(b, off, len);
				Platform.runLater(() -> logArea.appendText(text));
			}
		};
		// A PrintStream built without a charset encodes with the default charset, matching the
		// default that new String uses above.
		System.setOut(new PrintStream(out, true));
	}

	public <SV extends SubView<SVM>,SVM extends SubViewModel> SVM loadSubView(Class<SV> sclass, ApplicationScope.AppState appState) {
		// Loading with the shared context gives the sub view the same ApplicationScope instance.
		ViewTuple<SV,SVM> viewTuple = FluentViewLoader.fxmlView(sclass).context(context).load();
		viewTuple.getView().visibleProperty().bind(viewModel.application().stateProperty().isEqualTo(appState));
		contentPane.getChildren().add(viewTuple.getView());
		navigationPane.getChildren().addAll(viewTuple.getCodeBehind().getNavMenu(viewModel.application()));
		return viewTuple.getViewModel();
	}
}
