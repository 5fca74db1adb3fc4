/*
 * Connects the library editor's FXML controls to LibraryEditorViewModel. Buttons are bound to the
 * view model's commands, and both fixture lists show filtered views of its fixture collections.
 * The selections in those lists are handed back to the view model. One filter field narrows both
 * lists by name or manufacturer, while labels and a progress bar mirror the view model's fill
 * level and selected-fixture details. getNavMenu builds a navigation entry, with an inner close
 * button, that appears only while the editor is open.
 */
package com.melsavia.gafferscontrol.gui.libraryeditor;

import com.jfoenix.controls.JFXButton;
import com.melsavia.gafferscontrol.gui.ApplicationScope;
import com.melsavia.gafferscontrol.gui.SubView;
import com.melsavia.gafferscontrol.gui.components.CustomListCell;
import com.melsavia.gafferscontrol.helpers.CommandBindings;
import com.melsavia.gafferscontrol.helpers.ListViewSetAdapter;
import com.melsavia.gafferscontrol.helpers.ViewHelpers;
import com.melsavia.gafferscontrol.state.Fixture;
import com.sun.javafx.scene.control.skin.LabeledText;

import de.saxsys.mvvmfx.InjectViewModel;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import javafx.beans.binding.Bindings;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

public class LibraryEditorView implements SubView<LibraryEditorViewModel> {

  /**
   * The state that getNavMenu uses to style this view's navigation button as active and to route
   * clicks on it.
   */
  public static final ApplicationScope.AppState appState = ApplicationScope.AppState.LIBRARY_EDIT;

  @InjectViewModel
  private LibraryEditorViewModel viewModel;

  @FXML
  private ListView<Fixture> availableFixtureList;
  @FXML
  private ListView<Fixture> libraryFixtureList;
  @FXML
  private Button newButton;
  @FXML
  private Button editButton;
  @FXML
  private Button deleteButton;
  @FXML
  private Button uploadButton;

  @FXML
  private Button rightButton;
  @FXML
  private Button leftButton;

  @FXML
  private Button saveButton;
  @FXML
  private Button saveNewButton;
  @FXML
  private Button reloadButton;
  @FXML
  private Button sendButton;

  @FXML
  private TextField libraryNameField;
  @FXML
  private TextField filterField;
  @FXML
  private ProgressBar libraryFilledProgressBar;
  @FXML
  private Label libraryFilledProgressLabel;

  @FXML
  private Label selectedManufacturerLabel;
  @FXML
  private Label selectedNameLabel;
  @FXML
  private Label selectedHashLabel;
  @FXML
  private Label selectedDateLabel;
  @FXML
  private ListView<String> selectedItemsList;
  @FXML
  private ListView<String> selectedUsageList;


  public void initialize() {
    CommandBindings.createButtonBinding(viewModel.getNewCommand(), newButton);
    CommandBindings.createButtonBinding(viewModel.getEditCommand(), editButton);
    CommandBindings.createButtonBinding(viewModel.getDeleteCommand(), deleteButton);
    CommandBindings.createButtonBinding(viewModel.getUploadCommand(), uploadButton);
    CommandBindings.createButtonBinding(viewModel.getAddToDeviceCommand(), rightButton);
    CommandBindings.createButtonBinding(viewModel.getRemoveFromDeviceCommand(), leftButton);
    CommandBindings.createButtonBinding(viewModel.getSaveCommand(), saveButton);
    CommandBindings.createButtonBinding(viewModel.getSaveNewCommand(), saveNewButton);
    CommandBindings.createButtonBinding(viewModel.getReloadCommand(), reloadButton);
    CommandBindings.createButtonBinding(viewModel.getSendDeviceCommand(), sendButton);

    // The binding is bidirectional, so typing renames the library in the view model, and
    // view-model changes to the name refill the field.
    libraryNameField.textProperty().bindBidirectional(viewModel.libraryNameProperty());

    availableFixtureList.setCellFactory(listView -> new FixtureListCell());
    libraryFixtureList.setCellFactory(listView -> new FixtureListCell());

    // Multiple selection lets several fixtures be picked at once in each list.
    availableFixtureList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    libraryFixtureList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

    // The adapters let FilteredList wrap the view model's fixture collections. These locals are
    // captured by the filter listener below, which swaps their predicates.
    FilteredList<Fixture> availableFixturesFiltered = new FilteredList<>(new ListViewSetAdapter<>(viewModel.getAvailableLibraryFixtures()));
    FilteredList<Fixture> libraryFixturesFiltered = new FilteredList<>(new ListViewSetAdapter<>(viewModel.getAvailableDeviceFixtures()));

    availableFixtureList.setItems(availableFixturesFiltered);
    libraryFixtureList.setItems(libraryFixturesFiltered);

    // The selected-items lists are live, so the view model sees later selection changes without
    // being called again.
    viewModel.setSelectedLibraryFixtures(availableFixtureList.getSelectionModel().getSelectedItems());
    viewModel.setSelectedDeviceFixtures(libraryFixtureList.getSelectionModel().getSelectedItems());

    // Each text change installs a new predicate on both lists, capturing that text. Null or empty
    // text shows everything. Both sides are lowercased, so typing "LeD" keeps a fixture whose
    // manufacturer contains "led".
    filterField.textProperty().addListener((observable, oldValue, newValue) -> {
      availableFixturesFiltered.setPredicate(fixture -> {
        // Filter items on new value
        if (newValue == null || newValue.isEmpty()) {
          return true;
        }
        String filterLowerCase = newValue.toLowerCase();
        return (fixture.getName().toLowerCase().contains(filterLowerCase) || fixture.getManufacturer().toLowerCase().contains(filterLowerCase));
      });
      libraryFixturesFiltered.setPredicate(fixture -> {
        // Filter items on new value
        if (newValue == null || newValue.isEmpty()) {
          return true;
        }
        String filterLowerCase = newValue.toLowerCase();
        return (fixture.getName().toLowerCase().contains(filterLowerCase) || fixture.getManufacturer().toLowerCase().contains(filterLowerCase));
      });
    });

    // Double-click-to-edit is wired only on the available-fixtures list.
    availableFixtureList.setOnMouseClicked(mouseEvent -> handleListClicked(mouseEvent));

    // The bar is capped at 1.0, but the label below uses the raw ratio, so a library can read
    // above 100%.
    libraryFilledProgressBar.progressProperty().bind(Bindings.min(this.viewModel.libraryUsageRatioProperty(), 1.0));
    // For example, a ratio of 0.456 rounds to 46 and reads "46% Full ", and 1.234 reads "123% Full
    // ".
    libraryFilledProgressLabel.textProperty().bind(Bindings.createStringBinding(() -> (Math.round(this.viewModel.libraryUsageRatioProperty().get() * 100.0)) + "% Full ", this.viewModel.libraryUsageRatioProperty()));

    selectedManufacturerLabel.textProperty().bind(viewModel.selectedItemManufacturerProperty());
    selectedNameLabel.textProperty().bind(viewModel.selectedItemNameProperty());
    selectedHashLabel.textProperty().bind(viewModel.selectedItemHashProperty());
    selectedDateLabel.textProperty().bind(viewModel.selectedItemDateProperty());
    // These lists come straight from the view model, so its updates appear without rebinding.
    selectedItemsList.setItems(viewModel.getSelectedItemItems());
    selectedUsageList.setItems(viewModel.getSelectedItemUsage());
  }

  /**
   * Runs the edit command only for a primary-button double-click that lands on a cell's text or
   * padding node. Double-clicks elsewhere in the list are ignored.
   */
  private void handleListClicked(MouseEvent event) {
    if (event.getButton() == MouseButton.PRIMARY &&
            event.getClickCount() == 2) {
      if (event.getTarget() instanceof LabeledText ||
              event.getTarget() instanceof CustomListCell.Padding) {
        DelegateCommand command = viewModel.getEditCommand();
        // The command is checked first so that its own executability rule still applies to
        // double-clicks.
        if (command.isExecutable()) {
          command.execute();
        }
      }

    }
  }

  @Override
  public Node[] getNavMenu(ApplicationScope appScope) {
    JFXButton displayButton = new JFXButton();
    JFXButton closeButton = new JFXButton();
    // The close button is nested as the display button's graphic, so it appears inside the
    // navigation entry.
    displayButton.setGraphic(closeButton);
    displayButton.getStyleClass().add("sublevel");
    displayButton.textProperty().bind(viewModel.displayTextProperty());

    closeButton.setGraphic(new Glyph("FontAwesome", FontAwesome.Glyph.TIMES_CIRCLE));

    ViewHelpers.addNavMenuActiveStyle(displayButton, appState, appScope);
    ViewHelpers.addNavButtonActionHandler(displayButton, appState, appScope);

    // Visibility and managed state are both bound, so a closed editor's entry is hidden and also
    // takes no layout space.
    displayButton.visibleProperty().bind(viewModel.openedProperty());
    displayButton.managedProperty().bind(viewModel.openedProperty());

    CommandBindings.createButtonBinding(viewModel.getCloseCommand(), closeButton);

    return new Node[] {displayButton};
  }
}
