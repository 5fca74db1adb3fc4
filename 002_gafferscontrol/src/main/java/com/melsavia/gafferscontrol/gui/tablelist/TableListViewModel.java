/*
 * Holds the data and commands behind the lookup-table list. Entering the view loads every table
 * from the TableManager singleton into a sorted observable set, and leaving it clears that set.
 * The view injects its live selection through setSelectedTables. Each selection change rebuilds
 * the details (name, hash, date, values and the fixtures using the table) when exactly one table
 * is selected, and resets them otherwise. Each of the four commands carries an executable
 * condition based on the selection size. Delete reloads the set once it has run.
 */
package com.melsavia.gafferscontrol.gui.tablelist;

import com.melsavia.gafferscontrol.gui.ApplicationScope;
import com.melsavia.gafferscontrol.gui.SubViewModel;
import com.melsavia.gafferscontrol.helpers.StringUtils;
import com.melsavia.gafferscontrol.repository.RepoModelType;
import com.melsavia.gafferscontrol.state.Fixture;
import com.melsavia.gafferscontrol.state.Table;
import com.melsavia.gafferscontrol.state.TableValue;
import com.melsavia.gafferscontrol.state.storage.TableManager;

import de.saxsys.mvvmfx.InjectScope;
import de.saxsys.mvvmfx.utils.commands.Action;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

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
    @InjectScope
    private ApplicationScope appScope;

    // Binding Data
    private final ObservableSet<Table> availableTables = FXCollections.observableSet(new TreeSet<>());
    /**
     * Must be declared before the command fields, because their initializers read its size
     * property when the object is constructed.
     */
    private final ListProperty<Table> selectedTables = new SimpleListProperty<>();
    private final StringProperty selectedItemName = new SimpleStringProperty();
    private final StringProperty selectedItemHash = new SimpleStringProperty();
    private final StringProperty selectedItemDate = new SimpleStringProperty();
    private final ObservableList<String> selectedItemItems = FXCollections.observableArrayList();
    private final ObservableList<String> selectedItemUsage = FXCollections.observableArrayList();

    // Initialization

    public void initialize() {
        // Registered once, so it keeps working when setSelectedTables later swaps in the view's
        // selection list.
        selectedTables.addListener((ListChangeListener<Table>) change -> {
            updateDetailProperties();
         });
    }

    private void updateDetailProperties() {
        // Details appear only for a single selection. Zero or several selected tables fall through
        // to the placeholder branch.
        if (selectedTables.size() == 1) {
            Table table = selectedTables.get(0);
            // For example, a symmetric table named "Curve" is shown as "Curve (symmetric)".
            selectedItemName.set(table.getName() + (table.isSymmetric() ? " (symmetric)" : ""));
            selectedItemHash.set(table.getHash());
            selectedItemDate.set(StringUtils.formatDate(table.getDateCreated()));
            List<String> items = new LinkedList<>();
            for (TableValue value : table.getValues()) {
                // The text is right-padded to at least six characters before the tab. For example,
                // "Off" becomes "Off   " followed by a tab and the high value. Longer text is left
                // unchanged.
                items.add(org.apache.commons.lang3.StringUtils.rightPad(value.getText(), 6) + "\t" + value.getValueHigh());
            }
            selectedItemItems.setAll(items);
            List<String> usage = new LinkedList<>();
            // Asks TableManager which fixtures reference this table's hash and lists their names.
            for (Fixture fixture : TableManager.instance().usage(table.getHash())) {
                usage.add(fixture.getName());
            }
            selectedItemUsage.setAll(usage);
        } else {
            // The same placeholder fills all three labels, and both lists are emptied.
            String text = " -- ";
            selectedItemName.set(text);
            selectedItemHash.set(text);
            selectedItemDate.set(text);
            selectedItemItems.clear();
            selectedItemUsage.clear();
        }
    }

    // Getters & Setters

    ObservableSet<Table> getAvailableTables() {
        return availableTables;
    }

    /**
     * Replaces the list that the property wraps instead of copying its contents, so later changes
     * to the view's selection reach this view model.
     */
    void setSelectedTables(ObservableList<Table> selectedTables) {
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

    // Commands

    DelegateCommand getNewCommand() {
        return newCommand;
    }
    private final DelegateCommand newCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {
            // Passing null asks the application scope to open the editor with no existing table.
            appScope.openTableEditor(null);
        }
    });

    DelegateCommand getEditCommand() {
        return editCommand;
    }
    /**
     * Executable only while exactly one table is selected.
     */
    private final DelegateCommand editCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {
            // Safe to index 0 only because of the size-equals-one condition below.
            appScope.openTableEditor(selectedTables.get(0).getId());
        }
    }, selectedTables.sizeProperty().isEqualTo(1));

    DelegateCommand getDeleteCommand() {
        return deleteCommand;
    }
    /**
     * Executable while at least one table is selected.
     */
    private final DelegateCommand deleteCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Delete selected tables?", ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
            alert.showAndWait();
            // Only YES deletes; NO, CANCEL or closing the dialog leaves everything unchanged.
            if (alert.getResult() == ButtonType.YES) {
                if (!TableManager.instance().remove(selectedTables)) {
                    appScope.showToast("Table List", "Some lookup tables are used in one ore more fixtures and have not been removed", true);
                }
                // Reload runs even when remove reports false, so the list shows whatever
                // TableManager now holds.
                reload();
            }
      }
    }, selectedTables.sizeProperty().isNotEqualTo(0));

    DelegateCommand getUploadCommand() {
        return uploadCommand;
    }
    private final DelegateCommand uploadCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {
            // Sends the hashes, not the Table objects, to the upload wizard, in selection order.
            List<String> hashes = new LinkedList<>();
            for (Table table : selectedTables) {
                hashes.add(table.getHash());
            }
            appScope.getApiWizard().showUploadWizard(RepoModelType.LOOKUP_TABLE, hashes);
        }
    }, selectedTables.sizeProperty().isNotEqualTo(0));

    // Misc.

    @Override
    public void open(String key) {

    }

    @Override
    public void reload() {
        // Clearing and then re-adding replaces the whole contents, so tables removed elsewhere
        // disappear from the list.
        this.availableTables.clear();
        this.availableTables.addAll(TableManager.instance().list());
    }

    @Override
    public void save(boolean removePrevious) {

    }

    @Override
    public void close() {

    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public void enter() {
        reload();
    }

    @Override
    public void exit() {
        // Emptying the set on exit means the next enter always loads a fresh list.
        this.availableTables.clear();
    }
}
