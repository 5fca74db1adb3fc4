/*
 * Backs the lookup table list screen: keeps every stored table in a sorted set, follows the view's
 * selection and derives detail text when exactly one table is selected. enter calls reload, which
 * refills the set from the find-all use case, re-attaches the selection listener and refreshes the
 * details; exit empties the set. A detail refresh fills the name, hash, date and row lines at once
 * and looks up the fixtures using the table later on the FX thread. New and edit ask the
 * application scope to open the editor, delete removes only tables that no fixture uses after a
 * YES confirmation, and upload hands the selected hashes to the upload wizard.
 */
package com.melsavia.gafferscontrol.adapters.gui.tablelist;

import com.melsavia.gafferscontrol.adapters.gui.ApplicationScope;
import com.melsavia.gafferscontrol.adapters.gui.SubViewModel;
import com.melsavia.gafferscontrol.application.fixture.usecase.query.FixtureQueryResponse;
import com.melsavia.gafferscontrol.helpers.StringUtils;
import com.melsavia.gafferscontrol.main.BeanConfiguration;
import com.melsavia.gafferscontrol.repository.RepoModelType;
import com.melsavia.gafferscontrol.state.LookupTableModel;
import com.melsavia.gafferscontrol.state.TableValueModel;

import de.saxsys.mvvmfx.InjectScope;
import de.saxsys.mvvmfx.utils.commands.Action;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class TableListViewModel implements SubViewModel {

  @InjectScope private ApplicationScope appScope;

  /**
   * A TreeSet without a comparator keeps the tables in LookupTableModel's natural order and treats
   * tables that compare equal as one entry.
   */
  private final ObservableSet<LookupTableModel> availableTables = FXCollections.observableSet(new TreeSet<>());
  /**
   * Has no backing list until the view calls setSelectedTables; the command conditions below bind
   * to its size.
   */
  private final ListProperty<LookupTableModel> selectedTables = new SimpleListProperty<>();

  private final StringProperty selectedItemName = new SimpleStringProperty();
  private final StringProperty selectedItemHash =  new SimpleStringProperty();
  private final StringProperty selectedItemDate =  new SimpleStringProperty();
  private final ObservableList<String> selectedItemItems = FXCollections.observableArrayList();
  private final ObservableList<String> selectedItemUsage = FXCollections.observableArrayList();

  public void initialize() {

  }

  ListChangeListener<? super LookupTableModel> selectionListener = change -> {
    updateDetailProperties();
  };

  private void updateDetailProperties() {
    // Details are shown only for exactly one selected table; zero or several selections show the
    // placeholder text.
    if (selectedTables.size() == 1) {
      LookupTableModel table = selectedTables.get(0);

      selectedItemName.set(table.getName() + (table.isSymmetric() ? " (symmetric)" : ""));
      selectedItemHash.set(table.getHash());
      selectedItemDate.set(StringUtils.formatDate(table.getDateCreated()));

      List<String> items = new LinkedList<>();
      for (TableValueModel value : table.getValues()) {
        // Pads the text with spaces to six characters, e.g. "ab" becomes "ab" plus four spaces;
        // longer text is left as it is. The high value follows after a tab.
        items.add(org.apache.commons.lang3.StringUtils.rightPad(value.getText(), 6) + "\t" + value.getValueHigh());
      }
      selectedItemItems.setAll(items);

      List<String> usage = new LinkedList<>();
      // The fixture lookup is deferred to a later FX pulse, so the usage list fills after the
      // other details.
      Platform.runLater(() -> {
        for (FixtureQueryResponse fixture : BeanConfiguration.findFixturesForLookupTableUseCase().apply(table.getHash())) {
          usage.add(fixture.getName());
        }
        // Only while this table is still the one selected.
        if (selectedTables.size() == 1 && selectedTables.get(0) == table) {
          selectedItemUsage.setAll(usage);
        }
      });
    } else {
      String text = " -- ";
      selectedItemName.set(text);
      selectedItemHash.set(text);
      selectedItemDate.set(text);
      selectedItemItems.clear();
      selectedItemUsage.clear();
    }
  }

  ObservableSet<LookupTableModel> getAvailableTables() {
    return availableTables;
  }

  void setSelectedTables(ObservableList<LookupTableModel> selectedTables) {
    this.selectedTables.set(selectedTables);
  }

  public ReadOnlyStringProperty selectedItemNameProperty() {
    return selectedItemName;
  }

  public ReadOnlyStringProperty selectedItemHashProperty() {
    return selectedItemHash;
  }

  public ReadOnlyStringProperty selectedItemDateProperty() {
    return selectedItemDate;
  }

  public ObservableList<String> getSelectedItemItems() {
    return selectedItemItems;
  }

  public ObservableList<String> getSelectedItemUsage() {
    return selectedItemUsage;
  }


  private final DelegateCommand newCommand = new DelegateCommand(() -> new Action() {
    @Override
    protected void action() {
      TableListViewModel.this.appScope.openTableEditor(null);
    }
  });

  DelegateCommand getNewCommand() {
    return newCommand;
  }


  /**
   * Enabled only while exactly one table is selected, so the get(0) below always has a table; the
   * editor is opened by the table's id.
   */
  private final DelegateCommand editCommand = new DelegateCommand(() -> new Action() {
    @Override
    protected void action() {
      TableListViewModel.this.appScope.openTableEditor(selectedTables.get(0).getId());
    }
  },
      selectedTables.sizeProperty().isEqualTo(1));

  DelegateCommand getEditCommand() {
    return editCommand;
  }


  private final DelegateCommand deleteCommand = new DelegateCommand(() -> new Action() {
    @Override
    protected void action() {
      // showAndWait blocks until the dialog is closed, so the result is ready on the next line.
      Alert alert =
          new Alert(
              Alert.AlertType.CONFIRMATION,
              "Delete selected tables?",
              ButtonType.YES,
              ButtonType.NO,
              ButtonType.CANCEL);
      alert.showAndWait();
      // Only YES goes on. NO, CANCEL or closing the dialog does nothing. Tables that fixtures
      // still use stay; the list is reloaded either way so it shows what actually remains.
      if (alert.getResult() == ButtonType.YES) {
          // Asks the fixture lookup about each selected id and keeps only those with no fixtures.
          List<String> unusedTableIds = selectedTables.stream().map(LookupTableModel::getId)
              .filter(id -> BeanConfiguration.findFixturesForLookupTableUseCase().apply(id).isEmpty())
              .collect(Collectors.toList());
          BeanConfiguration.lookupTableRepository().deleteAll(unusedTableIds);
          // Example: three tables selected, one used by a fixture, so two are deleted and this
          // warning is shown.
          if (unusedTableIds.size() < selectedTables.size()) {
            appScope.showToast("Table List", "Some lookup tables are used in one or more fixtures and have not been removed", true);
          }
          TableListViewModel.this.reload();
        }
    }
  }, selectedTables.sizeProperty().isNotEqualTo(0));

  DelegateCommand getDeleteCommand() {
    return deleteCommand;
  }


  private final DelegateCommand uploadCommand = new DelegateCommand(() -> new Action() {
    @Override
    protected void action() {
        // Hashes are collected in selection order.
        List<String> hashes = new LinkedList<>();
        for (LookupTableModel table : selectedTables) {
          hashes.add(table.getHash());
        }
        appScope.getApiWizard().showUploadWizard(RepoModelType.LOOKUP_TABLE, hashes);
      }
    }, selectedTables.sizeProperty().isNotEqualTo(0));

  DelegateCommand getUploadCommand() {
    return uploadCommand;
  }

  /* ---------- View Model Methods ---------- */


  @Override
  public void open(String key) {

  }

  @Override
  public void reload() {
    // Removing the listener first keeps it from firing for each change while the set is cleared
    // and refilled, and ensures repeated reloads never register it twice.
    selectedTables.removeListener(selectionListener);
    availableTables.clear();
    availableTables.addAll(
        BeanConfiguration.findAllLookupTablesUseCase()
            .apply()
            .stream()
            .map(lt -> LookupTableModel.fromQueryResponse(lt, false))
            .collect(Collectors.toList()));

    selectedTables.addListener(selectionListener);
    // Refreshes the details once by hand because the listener was detached during the refill.
    updateDetailProperties();
  }

  @Override
  public void save(boolean removePrevious) {

  }

  @Override
  public void close() {

  }

  @Override
  public boolean isDirty() {
    // The list has nothing to edit, so it never reports unsaved changes.
    return false;
  }

  @Override
  public void enter() {
    this.reload();
  }

  @Override
  public void exit() {
    // Emptying the set on exit means the next enter loads a fresh copy through reload.
    availableTables.clear();
  }

}
