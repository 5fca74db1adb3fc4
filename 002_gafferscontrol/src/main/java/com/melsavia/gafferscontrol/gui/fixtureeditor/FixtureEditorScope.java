/*
 * Holds the shared editing state for one fixture: name, manufacturer, channel count, one editor
 * view model per mapped channel, the set of selectable tables, and the opened and dirty flags.
 * setFixture copies a Fixture into these properties and clears dirty. getFixture builds a new
 * Fixture back from them, but only while the editor is open. The channel view models receive this
 * scope and raise dirty on their own edits, just as the name, manufacturer and count listeners
 * here do.
 */
package com.melsavia.gafferscontrol.gui.fixtureeditor;

import com.melsavia.gafferscontrol.state.Fixture;
import com.melsavia.gafferscontrol.state.Table;

import de.saxsys.mvvmfx.Scope;

import java.util.Optional;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.util.Pair;

public class FixtureEditorScope implements Scope {

    final BooleanProperty opened = new SimpleBooleanProperty(false);
    final BooleanProperty dirty = new SimpleBooleanProperty(false);

    final StringProperty nameProperty = new SimpleStringProperty();
    final StringProperty manufacturerProperty = new SimpleStringProperty();
    final IntegerProperty channelCountProperty = new SimpleIntegerProperty();
    /**
     * Indices 7 and 15 hold ConstantEditorViewModel instances and every other index holds a plain
     * channel editor. The editor view lays its children out by these same indices.
     */
    final ChannelEditorViewModel[] mappedChannels = new ChannelEditorViewModel[Fixture.NUM_MAPPED_CHANNELS];

    /**
     * It is backed by a TreeSet, so tables are kept in their natural order and Table elements must
     * be comparable.
     */
    final ObservableSet<Table> availableTables = FXCollections.observableSet(new TreeSet<>());

    private final TableSelectionPopup tableSelectionPopup = new TableSelectionPopup(availableTables);

    public FixtureEditorScope() {
        for (int i = 0; i < Fixture.NUM_MAPPED_CHANNELS; i++) {
            if (i == 7 || i == 15)
                mappedChannels[i] = new ConstantEditorViewModel(i, this);
            else
                mappedChannels[i] = new ChannelEditorViewModel(i, this);
        }

        // Loads a blank fixture before the listeners below are attached. setFixture ends by
        // clearing dirty in any case.
        this.setFixture(null);

        nameProperty.addListener((observable, oldValue, newValue) -> dirty.set(true));
        manufacturerProperty.addListener((observable, oldValue, newValue) -> dirty.set(true));
        channelCountProperty.addListener((observable, oldValue, newValue) -> dirty.set(true));
    }

    /**
     * Shows the popup on the JavaFX application thread and blocks the caller until the popup
     * closes. It must therefore be called from another thread: on the FX thread the queued task
     * could never run while get() waits. If the wait is interrupted or the popup code throws, the
     * trace is printed and an empty result is returned.
     */
    Optional<Pair<Boolean, Table>> showTableSelectionPopup(Table selected) {
        try {
            FutureTask<Optional<Pair<Boolean, Table>>> tableSelectionPopupTask =
                    new FutureTask<>(() -> {
                        tableSelectionPopup.setSelectedTable(selected);
                        return tableSelectionPopup.showAndWait();
                    });

            Platform.runLater(tableSelectionPopupTask);

            return tableSelectionPopupTask.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return Optional.empty();
        }
    }

    /**
     * A null argument is replaced, through recursion, by a new empty Fixture. Mapped indices past
     * the end of the fixture's own array are skipped, so those editors keep whatever they held
     * before.
     */
    public void setFixture(Fixture fixture) {
        if (fixture == null) {
            setFixture(new Fixture());
            dirty.set(false);
        } else {
            nameProperty.set(fixture.getName());
            manufacturerProperty.set(fixture.getManufacturer());
            channelCountProperty.set(fixture.getChannelCount());
            for (int i = 0; i < mappedChannels.length; i++) {
                if (i < fixture.getMappedChannels().length)
                    mappedChannels[i].set(fixture.getMappedChannels()[i]);
            }
            dirty.set(false);
        }
    }

    /**
     * Returns null unless the editor is opened. Otherwise each mapped slot is filled from its
     * editor's get(), in index order.
     */
    public Fixture getFixture() {
        if (opened.get()) {
            Fixture fixture = new Fixture(nameProperty.get(), manufacturerProperty.get(), channelCountProperty.get());
            for (int i = 0; i < Fixture.NUM_MAPPED_CHANNELS; i++)
                fixture.getMappedChannels()[i] = mappedChannels[i].get();

            return fixture;
        } else return null;
    }

}
