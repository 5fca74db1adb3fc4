/*
 * Holds the state of one channel slot in the fixture editor as JavaFX properties that
 * ChannelEditorView binds to, and set and get convert between those properties and a Channel. An
 * empty slot is marked by isNull; the other properties still hold default values. Any change to a
 * channel property other than the fader marks the shared editor scope dirty. The table command
 * opens the scope's table picker and applies a confirmed choice.
 */
package com.melsavia.gafferscontrol.gui.fixtureeditor;

import com.melsavia.gafferscontrol.state.Channel;
import com.melsavia.gafferscontrol.state.Table;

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

    @InjectScope
    protected FixtureEditorScope editorScope;

    /**
     * Slot index fixed at construction; the view uses it for styling and the submix rules at
     * position 0.
     */
    final int position;
    final BooleanProperty isNull = new SimpleBooleanProperty();
    final StringProperty nameProperty = new SimpleStringProperty();
    final IntegerProperty addressProperty = new SimpleIntegerProperty();
    final BooleanProperty is16BitProperty = new SimpleBooleanProperty();
    final BooleanProperty dimmableProperty = new SimpleBooleanProperty();
    final BooleanProperty pushableProperty = new SimpleBooleanProperty();
    final ObjectProperty<Color> colorProperty = new SimpleObjectProperty<>(Color.WHITE);
    final ObjectProperty<Table> tableProperty = new SimpleObjectProperty<>(null);
    final DoubleProperty faderProperty = new SimpleDoubleProperty(0);

    /**
     * The true flag makes the command run its action in the background, so the result is posted
     * back to the FX thread with Platform.runLater. Only a result whose key is true replaces the
     * table.
     */
    private final DelegateCommand selectTableCommand = new DelegateCommand(() -> new Action() {
        @Override
        protected void action() {
            editorScope.showTableSelectionPopup(tableProperty.get())
                    .ifPresent(result -> Platform.runLater(() -> {
                if (result.getKey()) {
                	tableProperty.set(result.getValue());
                }
            }));
        }
    }, true);

    /**
     * The constructor argument replaces any injected scope. The fader has no listener, so moving
     * the fader does not mark the editor dirty.
     */
    ChannelEditorViewModel(int position, FixtureEditorScope editorScope) {
        this.position = position;
        this.editorScope = editorScope;
        this.isNull.addListener((ov, i, j) -> editorScope.dirty.set(true));
        this.nameProperty.addListener((ov, i, j) -> editorScope.dirty.set(true));
        this.addressProperty.addListener((ov, i, j) -> editorScope.dirty.set(true));
        this.is16BitProperty.addListener((ov, i, j) -> editorScope.dirty.set(true));
        this.dimmableProperty.addListener((ov, i, j) -> editorScope.dirty.set(true));
        this.pushableProperty.addListener((ov, i, j) -> editorScope.dirty.set(true));
        this.colorProperty.addListener((ov, i, j) -> editorScope.dirty.set(true));
        this.tableProperty.addListener((ov, i, j) -> editorScope.dirty.set(true));
    }

    DelegateCommand getSelectTableCommand() {
        return this.selectTableCommand;
    }

    /**
     * A null channel recurses with a default Channel to reset every field, then marks the slot
     * empty and zeroes the fader. For a non-null channel, isNull is cleared last and the fader is
     * left unchanged.
     */
    void set(Channel channel) {
        if (channel == null) {
            this.set(new Channel());
            this.isNull.set(true);
            this.faderProperty.set(0);
        } else {
            this.nameProperty.set(channel.getName());
            this.addressProperty.set(channel.getAddress());
            this.is16BitProperty.set(channel.isHighRes());
            this.dimmableProperty.set(channel.isDimmable());
            this.pushableProperty.set(channel.isPushable());
            this.colorProperty.set(channel.getColor());
            this.tableProperty.set(channel.getTable());
            this.isNull.set(false);
        }
    }

    /**
     * Builds a new Channel from the current property values on each call, or returns null for an
     * empty slot.
     */
    Channel get() {
        if (this.isNull.get()) {
            return null;
        } else {
            return new Channel(
                    nameProperty.get(),
                    addressProperty.get(),
                    is16BitProperty.get(),
                    dimmableProperty.get(),
                    pushableProperty.get(),
                    colorProperty.get(),
                    tableProperty.get());
        }
    }

    int getPosition() {
        return this.position;
    }
}
