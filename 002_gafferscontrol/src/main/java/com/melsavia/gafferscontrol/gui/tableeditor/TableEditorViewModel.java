/*
 * Holds the editing state of one lookup table: a name, a symmetric flag, and an observable list of
 * rows, each with text and a 16-bit value. open loads a table by key through setTable, and save
 * rebuilds a Table with getTable, validates it and persists it through TableManager. Edits to the
 * name, the flag, the list or any row's fields set the shared dirty flag. That flag enables the
 * save and reload commands, and setTable or a successful save clears it. Rows can also be exported
 * or imported as tab-separated text at 8-bit or 16-bit resolution.
 */
package com.melsavia.gafferscontrol.gui.tableeditor;

import com.melsavia.gafferscontrol.gui.ApplicationScope;
import com.melsavia.gafferscontrol.gui.SubViewModel;
import com.melsavia.gafferscontrol.helpers.Validator;
import com.melsavia.gafferscontrol.state.Table;
import com.melsavia.gafferscontrol.state.TableValue;
import com.melsavia.gafferscontrol.state.storage.TableManager;

import de.saxsys.mvvmfx.InjectScope;
import de.saxsys.mvvmfx.utils.commands.Action;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;

public class TableEditorViewModel implements SubViewModel {

    @InjectScope
    private ApplicationScope appScope;

    /**
     * The key the table was opened or last saved under; null for a new table. reload reopens it
     * and save passes it to TableManager.
     */
    private String originalTable = null;

    private final BooleanProperty opened = new SimpleBooleanProperty(false);
    private final BooleanProperty dirtyProperty = new SimpleBooleanProperty(false);

    private final BooleanProperty importPinnedProperty = new SimpleBooleanProperty(false);
    /**
     * true means 16-bit for import and export; false means values are scaled to 0..255.
     */
    private final BooleanProperty importResolutionProperty = new SimpleBooleanProperty(true);

    private final StringProperty nameProperty = new SimpleStringProperty();
    private final BooleanProperty symmetricProperty = new SimpleBooleanProperty();
    private final ListProperty<Value> tableValues = new SimpleListProperty(FXCollections.observableArrayList());

    /**
     * The row index selected by the view's debug slider.
     */
    private final DoubleProperty debugSliderValue = new SimpleDoubleProperty();

    /**
     * Save, save-as and reload are executable only while there are unsaved changes.
     */
    private final DelegateCommand saveCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() { save(true); }
    }, dirtyProperty);
    private final DelegateCommand saveNewCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() { save(false); }
    }, dirtyProperty);
    private final DelegateCommand reloadCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() { reload(); }
    }, dirtyProperty);
    private final DelegateCommand closeCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() { close(); }
    });

    public void initialize() {
        symmetricProperty.addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                // Centres the slider: 5 rows give floor(2.6) = 2, and 4 rows give floor(2.1) = 2,
                // which in both cases is the row the index cell labels 0.
                debugSliderValue.setValue(Math.floor((tableValues.getSize() / 2d) + 0.1));
            }
            else {
                debugSliderValue.setValue(0);
            }
        });

        nameProperty.addListener((observable, oldValue, newValue) -> dirtyProperty.set(true));
        symmetricProperty.addListener((observable, oldValue, newValue) -> dirtyProperty.set(true));
        // Covers adds, removes and replacements; edits inside a row are caught by that Value's own
        // listeners.
        tableValues.addListener((ListChangeListener<Value>) change -> dirtyProperty.set(true));
    }

    public ReadOnlyBooleanProperty openedProperty() { return opened; }
    public ReadOnlyBooleanProperty dirtyProperty() { return dirtyProperty; }

    public BooleanProperty importPinnedProperty() { return importPinnedProperty; }
    public BooleanProperty importResolutionProperty() { return importResolutionProperty; }

    public Table getTable() {
        // Returns null while nothing is open; otherwise it builds a fresh snapshot of the current
        // rows.
        if (opened.get()) {
            Table table = new Table(nameProperty.get(), symmetricProperty.get());
            for (Value value : tableValues) {
                table.getValues().add(value.getTableValue());
            }
            return table;
        }
        return null;
    }
    public void setTable(Table table) {
        // null resets everything to an empty, non-symmetric table.
        if (table == null) {
            nameProperty.set("");
            symmetricProperty.set(false);
            tableValues.clear();
        }
        else {
            nameProperty.set(table.getName());
            symmetricProperty.set(table.isSymmetric());
            tableValues.clear();
            for (TableValue tv : table.getValues()) {
                tableValues.add(new Value(tv, dirtyProperty));
            }
        }
        // Repeats the centring, because the symmetric listener only fires when the flag actually
        // changes.
        if (symmetricProperty.get()) {
            debugSliderValue.setValue(Math.floor((tableValues.getSize() / 2d) + 0.1));
        }
        else {
            debugSliderValue.setValue(0);
        }
        // Must come last, since every set above has just marked the table dirty.
        dirtyProperty.set(false);
    }
    public StringProperty nameProperty() { return nameProperty; }
    public BooleanProperty symmetricProperty() { return symmetricProperty; }
    public DoubleProperty debugSliderValue() { return debugSliderValue; }

    public ListProperty<Value> getTableValues() { return tableValues; }

    DelegateCommand getSaveCommand() { return saveCommand; }
    DelegateCommand getSaveNewCommand() { return saveNewCommand; }
    DelegateCommand getReloadCommand() { return reloadCommand; }
    DelegateCommand getCloseCommand() { return closeCommand; }

    /**
     * Value does not override equals, so rows are matched by identity.
     */
    void removeRows(List<Value> values) { tableValues.removeAll(values); }
    void addRow() { tableValues.add(new Value("new", 0, dirtyProperty)); }
    /**
     * Inserts before the row at position, so an index beyond the list size throws.
     */
    void addRow(int position) { tableValues.add(position, new Value("new", 0, dirtyProperty)); }

    String exportText() {
        StringBuilder builder = new StringBuilder();
        for (Value value : getTableValues()) {
            builder.append(value.getText());
            builder.append("\t");
            // In 8-bit mode a value is scaled as round(v / 65535 * 255); for example, 65535 gives
            // 255 and 32768 gives 128.
            builder.append(importResolutionProperty.get() ? value.getValue() : Math.round(((float) value.getValue() / 0xffff) * 0xff));
            builder.append("\n");
        }
        return builder.toString();
    }

    void importText(String text) {
        String[] lines = text.split("\\r?\\n");
        List<Value> newValues = new LinkedList<>();
        for (int i = 0; i < lines.length; i++) {
            String[] parts = lines[i].split("\\t");
            try {
                // Only the first two tab fields are used. The text is trimmed but the number is
                // not. In 8-bit mode 128 becomes 32896, since 65535 / 255 = 257.
                newValues.add(new Value(parts[0].trim(), importResolutionProperty.get() ? Integer.parseInt(parts[1]) : Math.round(Integer.parseInt(parts[1]) / (float) 0xff * 0xffff), dirtyProperty));
            }
            catch (NumberFormatException | IndexOutOfBoundsException ex) {
                // Reports the 1-based line and returns before setAll, so the existing rows are
                // kept.
                appScope.showToast("Lookup Table Import", "Invalid formatting on line: " + (i+1) + "\r\n" + lines[i], true);
                return;
            }

        }
        // One setAll replaces all rows as a single change, which marks the table dirty.
        tableValues.setAll(newValues);
    }

    @Override
    public void open(String key) {
        // The key is kept even when no table is found, so a later reload retries the same key.
        originalTable = key;
        Table table;
        if (key != null && (table = TableManager.instance().find(key)) != null) {
            // setTable clears the dirty flag, so a freshly opened table starts clean.
            setTable(table);
        }
        else {
            setTable(new Table());
        }
        opened.set(true);
    }

    @Override
    public void reload() {
        // Discards unsaved edits by reloading from storage under the remembered key.
        open(originalTable);
        appScope.showToast("Lookup Table Editor", "Lookup table reloaded", false);
    }

    @Override
    public void save(boolean removePrevious) {
        Table table = getTable();
        Validator validator = table.validate();
        if (validator.hasErrors()) {
            // Only the first validation error is shown; nothing is persisted and the dirty flag
            // stays set.
            appScope.showToast("Lookup Table Editor", "Error: " + validator.getErrors().get(0), true);
        }
        else {
            if (!TableManager.instance().save(table, removePrevious, originalTable)) {
                // On failure, originalTable and the dirty flag stay unchanged.
                appScope.showToast("Lookup Table Editor", "Failed to persist", true);
                return;
            }
            // Later saves and reloads refer to the id just stored.
            originalTable = table.getId();
            appScope.showToast("Lookup Table Editor", "Lookup table saved", false);
            dirtyProperty.set(false);
        }
    }

    @Override
    public void close() {
        // Also clears the dirty flag, so the nav button loses its marker before it hides.
        setTable(null);
        opened.set(false);
        if (appScope.stateProperty().get() == TableEditorView.appState) {
            // the editor was showing while closed, redirect to table list
            appScope.requestStateChange(ApplicationScope.AppState.TABLE_LIST);
        }
    }

    @Override
    public boolean isDirty() { return dirtyProperty().get(); }

    @Override
    public void enter() {
        // nothing to do
    }

    @Override
    public void exit() {
        // nothing to do
    }

    /**
     * Wraps one table row in observable text and value properties for the table cells and writes
     * edits to the dirty flag it is given.
     */
    public class Value {
        private final StringProperty text = new SimpleStringProperty();
        private final IntegerProperty value = new SimpleIntegerProperty();

        public Value(TableValue tv, BooleanProperty dirty) { this(tv.getText(), tv.getValue(), dirty); }

        public Value(String text, int value, BooleanProperty dirty) {
            this.text.set(text);
            this.value.set(value);

            // Clamps later changes into 0..65535; for example, setting 70000 re-sets 65535. The
            // constructor's own initial value is not checked.
            this.value.addListener((observable, oldValue, newValue) -> {
                if (newValue.intValue() < 0) {
                    this.value.set(0);
                }
                else if (newValue.intValue() > 0xffff) {
                    this.value.set(0xffff);
                }
            });

            this.text.addListener((observable, oldValue, newValue) -> dirty.set(true));
            this.value.addListener((observable, oldValue, newValue) -> dirty.set(true));
        }

        /**
         * Builds a new TableValue from the current text and value on each call.
         */
        public TableValue getTableValue() { return new TableValue(getText(), getValue()); }

        public String getText() { return text.get(); }
        public StringProperty textProperty() { return text; }
        public void setText(String text) { this.text.set(text); }

        public int getValue() { return value.get(); }
        public IntegerProperty valueProperty() { return value; }
        public void setValue(int value) { this.value.set(value); }
    }
}
