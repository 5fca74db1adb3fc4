/*
 * Holds the editable state of one lookup table for the editor screen: a name, a symmetric flag and
 * an observable list of text/value rows. open loads a table by key through a use case, or an empty
 * table when there is no key or no match, and setTable copies it into the properties and clears
 * the dirty flag. Any later edit to the name, the flag, the list or a row's fields sets dirty
 * again, and the save, save-as and reload commands are enabled only while dirty. save rebuilds a
 * model with getTable on the FX thread and keeps the returned hash as the key that reload reopens.
 * Text import and export turn rows into tab-separated lines, scaling values to 0..255 when the
 * resolution flag is off.
 */
package com.melsavia.gafferscontrol.adapters.gui.tableeditor;

import com.melsavia.gafferscontrol.adapters.gui.ApplicationScope;
import com.melsavia.gafferscontrol.adapters.gui.SubViewModel;
import com.melsavia.gafferscontrol.application.PersistenceException;
import com.melsavia.gafferscontrol.application.ValidationException;
import com.melsavia.gafferscontrol.application.lookup.usecase.query.LookupTableQueryResponse;
import com.melsavia.gafferscontrol.main.BeanConfiguration;
import com.melsavia.gafferscontrol.state.LookupTableModel;
import com.melsavia.gafferscontrol.state.TableValueModel;

import de.saxsys.mvvmfx.InjectScope;
import de.saxsys.mvvmfx.utils.commands.Action;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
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

  @InjectScope private ApplicationScope appScope;

  /**
   * Key passed to open, replaced by the saved table's hash after each successful save; reload
   * reopens whatever it holds, and null opens an empty table.
   */
  private String originalTable = null;

  private final BooleanProperty opened = new SimpleBooleanProperty(false);
  private final BooleanProperty dirtyProperty = new SimpleBooleanProperty(false);
  private final BooleanProperty importPinnedProperty = new SimpleBooleanProperty(false);
  /**
   * True keeps values as raw 0..65535 numbers in import and export text; false scales them to and
   * from 0..255.
   */
  private final BooleanProperty importResolutionProperty = new SimpleBooleanProperty(true);

  public void initialize() {
    /* If symmetric is changed, move the debug slider to the middle or to zero based on the symmetric state */
    symmetricProperty.addListener((ob, ov, nv) -> {
      if (nv) {
        // Centres the slider on the row count, e.g. 9 rows gives floor(4.5 + 0.1) = 4 and 10 rows
        // gives floor(5.1) = 5.
        debugSliderValue.setValue(Math.floor((tableValues.getSize() / 2.0) + 0.1));
      } else {
        debugSliderValue.setValue(0);
      }
    });
    /* Mark table as dirty if modified directly in the fields, etc */
    nameProperty.addListener((ob, ov, nv) -> {
      dirtyProperty.set(true);
    });
    symmetricProperty.addListener((ob, ov, nv) -> {
      dirtyProperty.set(true);
    });
    // Adds, removes and setAll on the list mark the table dirty; edits inside an existing row are
    // caught by that row's own listeners instead.
    tableValues.addListener((ListChangeListener<Value>) change -> {
      dirtyProperty.set(true);
    });
  }

  public ReadOnlyBooleanProperty openedProperty() {
    return opened;
  }

  public ReadOnlyBooleanProperty dirtyProperty() { return dirtyProperty; }

  public BooleanProperty importPinnedProperty() {
    return importPinnedProperty;
  }

  public BooleanProperty importResolutionProperty() {
    return importResolutionProperty;
  }

  /**
   * Builds a fresh model from the current edits, copying each row through getTableValue, so later
   * edits do not reach the returned object; returns null while no table is open.
   */
  public LookupTableModel getTable() {
    if (opened.get()) {
      LookupTableModel table = new LookupTableModel(nameProperty.get(), symmetricProperty.get());
      for (Value value : tableValues) {
        table.getValues().add(value.getTableValue());
      }
      return table;
    } else {
      return null;
    }
  }

  public void setTable(LookupTableModel table) {
    if (table == null) {
      nameProperty.set("");
      symmetricProperty.set(false);
      tableValues.clear();
    } else {
      nameProperty.set(table.getName());
      symmetricProperty.set(table.isSymmetric());
      tableValues.clear();
      for (TableValueModel tv : table.getValues()) {
        // Every row shares this editor's dirty property, so a row edit marks the whole table
        // dirty.
        tableValues.add(new Value(tv, dirtyProperty));
      }
    }
    // Repeats the slider positioning here because the symmetric listener fires only when the flag
    // actually changes, which a reload of the same table may not do.
    if (symmetricProperty.get()) {
      debugSliderValue.setValue(Math.floor((tableValues.getSize() / 2.0) + 0.1));
    } else {
      debugSliderValue.setValue(0);
    }
    // Must come last: the property and list changes above fire the dirty listeners, so clearing
    // here makes a freshly loaded table count as unedited.
    dirtyProperty.set(false);
  }


  private final StringProperty nameProperty = new SimpleStringProperty();
  private final BooleanProperty symmetricProperty = new SimpleBooleanProperty();

  private final ListProperty<Value> tableValues =
      new SimpleListProperty<>(FXCollections.observableArrayList());

  public StringProperty nameProperty() {
    return nameProperty;
  }

  public BooleanProperty symmetricProperty() {
    return symmetricProperty;
  }

  private final DoubleProperty debugSliderValue = new SimpleDoubleProperty();

  public DoubleProperty debugSliderValue() {
    return debugSliderValue;
  }

  public ListProperty<Value> getTableValues() {
    return tableValues;
  }

  /**
   * Save, save-as and reload are executable only while dirtyProperty is true; close is always
   * executable.
   */
  private final DelegateCommand saveCommand = new DelegateCommand(() -> new Action() {
    @Override
    protected void action() {
      TableEditorViewModel.this.save(true);
    }
  }, dirtyProperty);

  DelegateCommand getSaveCommand() {
    return saveCommand;
  }

  private final DelegateCommand saveNewCommand = new DelegateCommand(() -> new Action() {
    @Override
    protected void action() {
      TableEditorViewModel.this.save(false);
    }
  }, dirtyProperty);

  DelegateCommand getSaveNewCommand() {
    return saveNewCommand;
  }

  private final DelegateCommand reloadCommand = new DelegateCommand(() -> new Action() {
    @Override
    protected void action() {
      TableEditorViewModel.this.reload();
    }
  }, dirtyProperty);

  DelegateCommand getReloadCommand() {
    return reloadCommand;
  }

  private final DelegateCommand closeCommand = new DelegateCommand(() -> new Action() {
    @Override
    protected void action() {
      TableEditorViewModel.this.close();
    }
  });

  DelegateCommand getCloseCommand() {
    return closeCommand;
  }

  void removeRows(List<Value> values) {
    // removeAll matches rows by equals, which Value does not override, so only the very row
    // objects passed in are removed.
    tableValues.removeAll(values);
  }

  void addRow() {
    tableValues.add(new Value("new", 0, dirtyProperty));
  }

  void addRow(int position) {
    // position must lie between 0 and the row count, otherwise the list throws
    // IndexOutOfBoundsException.
    tableValues.add(position, new Value("new", 0, dirtyProperty));
  }

  String exportText() {
    StringBuilder builder = new StringBuilder();
    for (Value value : getTableValues()) {
      builder.append(value.getText());
      builder.append("\t");
      // Scaled export example: 32768 / 65535 * 255 is about 127.50, which rounds to 128; 65535
      // gives 255.
      builder.append(importResolutionProperty.get() ? value.getValue() : Math.round(((float) value.getValue() / 65535) * 255));
      builder.append("\n");
    }
    return builder.toString();
  }

  void importText(String text) {
    String[] lines = text.split("\\r?\\n");
    List<Value> newValues= new LinkedList<>();
    for (int i = 0; i < lines.length; i++) {
      String[] parts = lines[i].split("\\t");
      try {
        // Only the text is trimmed, so a value with surrounding spaces fails parseInt. Scaled
        // import example: 128 / 255 * 65535 = 128 * 257 = 32896.
        newValues.add(new Value(parts[0].trim(), importResolutionProperty.get() ? Integer.parseInt(parts[1]) : Math.round(((float) Integer.parseInt(parts[1]) / 255) * 65535), dirtyProperty ));
      } catch (NumberFormatException | IndexOutOfBoundsException ex) {
        // The first bad line aborts the whole import and leaves the existing rows untouched, since
        // nothing is applied before setAll.
        appScope.showToast("Lookup Table Import", "Invalid formatting on line: " + (i + 1) + "\r\n" + lines[i], true);
        return;
      }
    }
    // Replaces all rows in one list change, which fires the list listener and marks the table
    // dirty.
    tableValues.setAll(newValues);
  }


  /* ---------- View Model Methods ---------- */

  @Override
  public void open(String key) {
    originalTable = key;
    // A null key skips the lookup and is treated like a missing table.
    Optional<LookupTableQueryResponse> response = key == null ? Optional.empty() : BeanConfiguration.findLookupTableUseCase().apply(key);
    if (key != null && response.isPresent()) {
      setTable(response.map(lt -> LookupTableModel.fromQueryResponse(lt, false)).get());
    } else {
      // A key with no stored table still opens an empty table, and originalTable keeps that key.
      setTable(new LookupTableModel());
    }
    // Set only after setTable so that getTable sees a loaded table once opened reads true.
    opened.set(true);
  }

  @Override
  public void reload() {
    // Discards unsaved edits by loading the stored table again under the current key.
    open(originalTable);
    appScope.showToast("Lookup Table Editor", "Lookup table reloaded", false);
  }

  @Override
  public void save(boolean removePrevious) {
    // The work is queued on the FX thread, so the table is read from the properties when the
    // queued code runs, not when save is called.
    Platform.runLater(() -> {
      LookupTableModel table = getTable();
        try {
          if (removePrevious) {
            // true replaces the opened table, while false stores the edits as a new table. Either
            // way reload then opens the saved table.
            originalTable = BeanConfiguration.saveLookupTableUseCase().apply(table.toSaveCommand(originalTable)).getHash();
          } else {
            originalTable = BeanConfiguration.saveAsLookupTableUseCase().apply(table.toSaveAsCommand()).getHash();
          }
          appScope.showToast("Lookup Table Editor", "Lookup table saved", false);
          // Dirty is cleared only on success; after a validation or persistence error the commands
          // stay enabled for another try.
          dirtyProperty.set(false);
        } catch (ValidationException e) {
          // Only the first validation error is shown.
          appScope.showToast("Lookup Table Editor", "Error: " + e.getValidationErrors().get(0), true);
        } catch (PersistenceException e) {
          appScope.showToast("Lookup Table Editor", "Failed to persist", true);
        }
    });
  }

  @Override
  public void close() {
    // Clears the fields and the dirty flag before marking the editor closed, and leaves the
    // editor's app state only if the editor is the current state.
    setTable(null);
    opened.set(false);
    if (appScope.stateProperty().get() == TableEditorView.appState) {
      appScope.requestStateChange(ApplicationScope.AppState.TABLE_LIST);
    }
  }

  @Override
  public void enter() {
  }

  @Override
  public void exit() {
  }

  @Override
  public boolean isDirty() {
    return dirtyProperty().get();
  }


  /**
   * One editable row; a Value writes into the dirty property it is given whenever its text or
   * value changes.
   */
  public class Value {

    private final StringProperty text = new SimpleStringProperty();
    private final IntegerProperty value = new SimpleIntegerProperty();

    public Value(TableValueModel tv, BooleanProperty dirty) {
      this(tv.getText(), tv.getValue(), dirty);
    }

    public Value(String text, int value, BooleanProperty dirty) {
      this.text.set(text);
      this.value.set(value);
      // Changes after construction are clamped, e.g. -5 becomes 0 and 70000 becomes 65535, because
      // the listener sets the value again and the second change is in range. The constructor's own
      // value is set before this listener exists, so it is not clamped.
      this.value.addListener((ob, ov, nv) -> {
          if (nv.intValue() < 0) {
            this.value.set(0);
          } else if (nv.intValue() > 65535) {
            this.value.set(65535);
          }
      });
      this.text.addListener((ob, ov, nv) -> {
        dirty.set(true);
      });
      this.value.addListener((ob, ov, nv) -> {
        dirty.set(true);
      });
    }

    /**
     * Returns a new TableValueModel holding the current text and value.
     */
    public TableValueModel getTableValue() {
      return new TableValueModel(getText(), getValue());
    }

    public String getText() {
      return text.get();
    }

    public StringProperty textProperty() {
      return text;
    }

    public void setText(String text) {
      this.text.set(text);
    }

    public int getValue() {
      return value.get();
    }

    public IntegerProperty valueProperty() {
      return value;
    }

    public void setValue(int value) {
      this.value.set(value);
    }
  }
}
