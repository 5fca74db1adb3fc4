/*
 * Shows the stored lookup tables as a filterable, multi-select list and wires its buttons, labels
 * and detail lists to TableListViewModel. initialize binds the four buttons to the view model's
 * commands, gives the view model the list's live selection, wraps the view model's table set in a
 * filtered list for the name filter, and binds the detail labels and lists. A double-click on a
 * row's text or padding runs the edit command, and getNavMenu builds the sidebar button that
 * switches to this view's state.
 */
package com.melsavia.gafferscontrol.adapters.gui.tablelist;

import com.jfoenix.controls.JFXButton;
import com.melsavia.gafferscontrol.adapters.gui.ApplicationScope;
import com.melsavia.gafferscontrol.adapters.gui.SubView;
import com.melsavia.gafferscontrol.adapters.gui.components.CustomListCell;
import com.melsavia.gafferscontrol.adapters.gui.libraryeditor.TableListCell;
import com.melsavia.gafferscontrol.helpers.CommandBindings;
import com.melsavia.gafferscontrol.helpers.ListViewSetAdapter;
import com.melsavia.gafferscontrol.helpers.ViewHelpers;
import com.melsavia.gafferscontrol.state.LookupTableModel;
import com.sun.javafx.scene.control.LabeledText;

import de.saxsys.mvvmfx.InjectViewModel;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

public class TableListView implements SubView<TableListViewModel> {

  /**
   * The app state this view belongs to, used by the nav button to style itself as active and to
   * request the switch.
   */
  public static final ApplicationScope.AppState appState = ApplicationScope.AppState.TABLE_LIST;

  @InjectViewModel private TableListViewModel viewModel;

  @FXML private ListView<LookupTableModel> tableList;
  @FXML
  private Button newButton;
  @FXML
  private Button editButton;
  @FXML
  private Button deleteButton;
  @FXML
  private Button uploadButton;

  @FXML private TextField filterField;
  @FXML private Label selectedNameLabel;
  @FXML private Label selectedHashLabel;
  @FXML private Label selectedDateLabel;
  @FXML private ListView<String> selectedItemsList;
  @FXML private ListView<String> selectedUsageList;

  public void initialize() {
    /* Buttons */
    CommandBindings.createButtonBinding(viewModel.getNewCommand(), newButton);
    CommandBindings.createButtonBinding(viewModel.getEditCommand(), editButton);
    CommandBindings.createButtonBinding(viewModel.getDeleteCommand(), deleteButton);
    CommandBindings.createButtonBinding(viewModel.getUploadCommand(), uploadButton);

    // The adapter presents the view model's set as a list; a FilteredList with no predicate yet
    // shows every table.
    FilteredList<LookupTableModel> tablesFiltered =
        new FilteredList<>(new ListViewSetAdapter<>(viewModel.getAvailableTables()));
    // Passes the selection model's own observable list, so the view model's commands and details
    // follow selection changes as they happen.
    viewModel.setSelectedTables(tableList.getSelectionModel().getSelectedItems());
    tableList.setCellFactory(listView -> new TableListCell());
    tableList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    tableList.setItems(tablesFiltered);

    filterField
        .textProperty()
        .addListener(
            (ob, ov, filter) -> {
              // Replaces the predicate on every keystroke: an empty or null filter shows all
              // tables, otherwise names are matched case-insensitively by substring, e.g. "rgb"
              // matches "Dimmer RGB".
              tablesFiltered.setPredicate(
                  table -> {
                    if (filter == null || filter.isEmpty()) {
                      return true;
                    }
                    String filterLowerCase = filter.toLowerCase();
                    return table.getName().toLowerCase().contains(filterLowerCase);
                  });
            });

    tableList.setOnMouseClicked(this::handleListClicked);

    selectedNameLabel.textProperty().bind(viewModel.selectedItemNameProperty());
    selectedHashLabel.textProperty().bind(viewModel.selectedItemHashProperty());
    selectedDateLabel.textProperty().bind(viewModel.selectedItemDateProperty());
    selectedItemsList.setItems(viewModel.getSelectedItemItems());
    selectedUsageList.setItems(viewModel.getSelectedItemUsage());
  }

  private void handleListClicked(MouseEvent event) {
    // Only a primary-button double-click whose target is a cell's label text or padding counts, so
    // double-clicks landing on other parts of the list do not open the editor.
    if (event.getButton() == MouseButton.PRIMARY
        && event.getClickCount() == 2
        && (event.getTarget() instanceof LabeledText || event.getTarget() instanceof CustomListCell.Padding)) {
      DelegateCommand command = viewModel.getEditCommand();
      // Edit is executable only with exactly one table selected, so a double-click while several
      // rows are selected does nothing.
      if (command.isExecutable()) {
        command.execute();
      }
    }
  }

  @Override
  public Node[] getNavMenu(ApplicationScope appScope) {
    // Builds a single nav button with a table glyph; the helpers attach the active-state styling
    // and the click handler that requests this view's state.
    JFXButton menuButton = new JFXButton("Lookup Table");
    Glyph glyph = new Glyph("FontAwesome", FontAwesome.Glyph.TABLE);
    glyph.setFontSize(20);
    menuButton.setGraphic(glyph);
    ViewHelpers.addNavMenuActiveStyle(menuButton, appState, appScope);
    ViewHelpers.addNavButtonActionHandler(menuButton, appState, appScope);
    return new Node[] {menuButton};
  }

}
