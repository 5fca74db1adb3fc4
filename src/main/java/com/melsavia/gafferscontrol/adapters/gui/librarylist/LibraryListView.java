/*
 * Wires the library list screen to LibraryListViewModel. The list shows the view model's library
 * set, and the list's live selection is handed back so the view model can enable commands and fill
 * the detail labels and fixture list. Buttons and a double-click run the view model's commands,
 * while getNavMenu supplies the navigation button for this screen.
 */
package com.melsavia.gafferscontrol.adapters.gui.librarylist;

import com.jfoenix.controls.JFXButton;
import com.melsavia.gafferscontrol.adapters.gui.ApplicationScope;
import com.melsavia.gafferscontrol.adapters.gui.SubView;
import com.melsavia.gafferscontrol.adapters.gui.components.CustomListCell;
import com.melsavia.gafferscontrol.adapters.gui.libraryeditor.FixtureListCell;
import com.melsavia.gafferscontrol.helpers.CommandBindings;
import com.melsavia.gafferscontrol.helpers.ListViewSetAdapter;
import com.melsavia.gafferscontrol.helpers.ViewHelpers;
import com.melsavia.gafferscontrol.state.FixtureModel;
import com.melsavia.gafferscontrol.state.LibraryModel;
import com.sun.javafx.scene.control.LabeledText;

import de.saxsys.mvvmfx.InjectViewModel;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.MouseButton;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

public class LibraryListView implements SubView<LibraryListViewModel> {

  public static final ApplicationScope.AppState appState = ApplicationScope.AppState.LIBRARY_LIST;

  @InjectViewModel private LibraryListViewModel viewModel;

  @FXML private ListView<LibraryModel> libraryList;
  @FXML private Button newButton;
  @FXML private Button editButton;
  @FXML private Button deleteButton;
  @FXML private Button uploadButton;
  @FXML private Button sendButton;

  @FXML private Label selectedNameLabel;
  @FXML private Label selectedHashLabel;
  @FXML private Label selectedDateLabel;
  @FXML private ListView<FixtureModel> selectedFixturesList;

  public void initialize() {
    // allow multiple selection
    libraryList.setCellFactory(listView -> new LibraryListCell());
    libraryList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    // ListView needs an ObservableList, so the view model's set is wrapped by ListViewSetAdapter
    // instead of being handed over directly.
    libraryList.setItems(new ListViewSetAdapter<>(viewModel.getAvailableLibraries()));

    libraryList.setOnMouseClicked(event -> {
      if (event.getButton() == MouseButton.PRIMARY) {
        // A double-click opens the editor only when it lands on a row's text or padding and the
        // edit command is executable, which needs exactly one selected library; clicks on empty
        // list space do nothing.
        if (event.getClickCount() == 2
            && (event.getTarget() instanceof LabeledText
                    || event.getTarget() instanceof CustomListCell.Padding)
            && viewModel.getEditLibraryCommand().isExecutable()) {
          viewModel.getEditLibraryCommand().execute();
        }
      }
    });

    // The view model gets the selection model's own list, not a snapshot, so its listener and
    // command conditions follow each selection change.
    viewModel.setSelectedLibraries(libraryList.getSelectionModel().getSelectedItems());

    CommandBindings.createButtonBinding(viewModel.getNewLibraryCommand(), newButton);
    CommandBindings.createButtonBinding(viewModel.getEditLibraryCommand(), editButton);
    CommandBindings.createButtonBinding(viewModel.getDeleteLibraryCommand(), deleteButton);
    CommandBindings.createButtonBinding(viewModel.getUploadCommand(), uploadButton);
    CommandBindings.createButtonBinding(viewModel.getSendDeviceCommand(), sendButton);

    // These are one-way bindings: the view model writes the texts and the labels only mirror them.
    selectedNameLabel.textProperty().bind(viewModel.selectedLibraryNameProperty());
    selectedHashLabel.textProperty().bind(viewModel.selectedLibraryHashProperty());
    selectedDateLabel.textProperty().bind(viewModel.selectedLibraryDateProperty());

    // set the fixture list:
    selectedFixturesList.setCellFactory(listView -> new FixtureListCell());
    selectedFixturesList.setItems(viewModel.getSelectedLibraryFixtures());
  }

  /**
   * Builds the single Libraries button with a book icon; the helpers add its active style and its
   * click handler for appState.
   */
  @Override
  public Node[] getNavMenu(ApplicationScope appScope) {
    JFXButton menuButton = new JFXButton("Libraries");
    Glyph glyph = new Glyph("FontAwesome", FontAwesome.Glyph.BOOK);
    glyph.setFontSize(20);
    menuButton.setGraphic(glyph);
    ViewHelpers.addNavMenuActiveStyle(menuButton, appState, appScope);
    ViewHelpers.addNavButtonActionHandler(menuButton, appState, appScope);
    return new Node[] {menuButton};
  }
}
