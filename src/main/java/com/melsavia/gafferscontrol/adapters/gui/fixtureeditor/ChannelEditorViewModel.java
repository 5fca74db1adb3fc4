/*
 * Holds one channel slot's editable settings as JavaFX properties that ChannelEditorView binds to,
 * and converts them to and from a ChannelModel through set and get. Each property except the fader
 * marks the shared editor scope dirty when it changes. set(null) resets the slot to defaults and
 * flags it empty, and get then returns null. The lookup table is applied on a later FX pulse, so
 * it lags behind the other fields after set.
 */
package com.melsavia.gafferscontrol.adapters.gui.fixtureeditor;

import com.melsavia.gafferscontrol.state.ChannelModel;
import com.melsavia.gafferscontrol.state.LookupTableModel;

import de.saxsys.mvvmfx.InjectScope;
import de.saxsys.mvvmfx.ViewModel;
import de.saxsys.mvvmfx.utils.commands.Action;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;

public class ChannelEditorViewModel implements ViewModel {

    // Scope
    @InjectScope
    protected FixtureEditorScope editorScope;

    // Fields
    final int position;
    /**
     * True means the slot holds no channel; the view shows the add icon and hides the editor pane
     * from this flag.
     */
    final BooleanProperty isNull = new SimpleBooleanProperty();
    final StringProperty nameProperty = new SimpleStringProperty();
    public final IntegerProperty addressProperty = new SimpleIntegerProperty();
    public final BooleanProperty is16BitProperty = new SimpleBooleanProperty();
    final BooleanProperty dimmableProperty = new SimpleBooleanProperty();
    final BooleanProperty pushableProperty = new SimpleBooleanProperty();
    final ObjectProperty<Color> colorProperty = new SimpleObjectProperty<>(Color.WHITE);
    /**
     * A null table puts the view's fader in raw mode (0.0 to 1.0); a table switches it to integer
     * steps, one per table value.
     */
    public final ObjectProperty<LookupTableModel> tableProperty = new SimpleObjectProperty<>(null);
    /**
     * The fader isn't part of ChannelModel and has no dirty listener, so moving it never marks
     * unsaved changes; drag and drop swaps it alongside get and set.
     */
    public final DoubleProperty faderProperty = new SimpleDoubleProperty(0.0);
    /**
     * Opens the scope's table picker seeded with the current table; the new table is applied only
     * when the result's key is true, and the property update is posted with Platform.runLater.
     */
    private final DelegateCommand selectTableCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action()
        {
            editorScope.showTableSelectionPopup(tableProperty.get()).ifPresent(result -> Platform.runLater(() ->
            {
                if (result.getKey())
                    tableProperty.set(result.getValue());
            }));
        }
    }, true);

    /**
     * position is the slot index; the view styles slot 0 as submix and locks its address and
     * resolution while dimmable, and slots below 7 are styled primary.
     */
    ChannelEditorViewModel(int position, FixtureEditorScope editorScope)
    {
        this.position = position;
        this.editorScope = editorScope;

        // Connect dirty flag to these properties so that we know the channel has unsaved changes
        isNull.addListener((observable, oldValue, newValue) -> editorScope.dirty.set(true));
        nameProperty.addListener((observable, oldValue, newValue) -> editorScope.dirty.set(true));
        addressProperty.addListener((observable, oldValue, newValue) -> editorScope.dirty.set(true));
        is16BitProperty.addListener((observable, oldValue, newValue) -> editorScope.dirty.set(true));
        dimmableProperty.addListener((observable, oldValue, newValue) -> editorScope.dirty.set(true));
        pushableProperty.addListener((observable, oldValue, newValue) -> editorScope.dirty.set(true));
        colorProperty.addListener((observable, oldValue, newValue) -> editorScope.dirty.set(true));
        tableProperty.addListener((observable, oldValue, newValue) -> editorScope.dirty.set(true));
    }

    DelegateCommand getSelectTableCommand() { return selectTableCommand; }

    // Copies all data from a saved channel into this one
    void set(ChannelModel channel)
    {
        // The recursive call runs the non-null branch with defaults, which sets isNull to false,
        // before it is flipped back to true here.
        if (channel == null)
        {
            set(new ChannelModel()); // reset all values to defaults
            isNull.set(true);
            faderProperty.set(0);
        }
        else
        {
            nameProperty.set(channel.getName());
            addressProperty.set(channel.getAddress());
            is16BitProperty.set(channel.isHighRes());
            dimmableProperty.set(channel.isDimmable());
            pushableProperty.set(channel.isPushable());
            colorProperty.set(channel.getColor());
            // Because the table update is queued, calling get right after set can still return the
            // previous table.
            Platform.runLater(() ->
            {
                tableProperty.set(null); // reset first so that listeners fire even if the table is the same
                tableProperty.set(channel.getTable());
            });
            isNull.set(false);
        }
    }

    // Builds a channel model from the current settings, or null if the channel is unset
    ChannelModel get()
    {
        // An empty slot returns null rather than a model built from the default values.
        if (isNull.get()) return null;
        else
        return new ChannelModel(nameProperty.get(), addressProperty.get(),
                is16BitProperty.get(), dimmableProperty.get(), pushableProperty.get(),
                colorProperty.get(), tableProperty.get());
    }

    int getPosition() { return position; }
}
