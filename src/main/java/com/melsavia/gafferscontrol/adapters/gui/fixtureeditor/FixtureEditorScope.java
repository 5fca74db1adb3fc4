/*
 * Holds the state shared by the fixture editor's views and view models: header properties, plain
 * fields that mirror them for saving, an array of channel slot view models, the set of available
 * lookup tables, and the opened and dirty flags. Listeners on the header properties copy each new
 * value into its field and mark the editor dirty. setFixture fills everything from a stored
 * fixture and ends clean, while setNewFixture replaces the slot array with a blank fixture and
 * ends dirty. In every slot array, the last slot of each eight-slot page holds a constant editor.
 */
package com.melsavia.gafferscontrol.adapters.gui.fixtureeditor;

import com.melsavia.gafferscontrol.main.BeanConfiguration;
import com.melsavia.gafferscontrol.state.ChannelModel;
import com.melsavia.gafferscontrol.state.FixtureModel;
import com.melsavia.gafferscontrol.state.LookupTableModel;

import de.saxsys.mvvmfx.Scope;

import java.util.Date;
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
import javafx.scene.paint.Color;
import javafx.util.Pair;

public class FixtureEditorScope implements Scope {

    static final int NUMBER_OF_CHANNELS_PER_PAGE = 8;

    static final String SLOTS_REPLACED = "slotsReplaced";

    final BooleanProperty opened = new SimpleBooleanProperty(false);

    final BooleanProperty dirty = new SimpleBooleanProperty(false);

    final StringProperty nameProperty = new SimpleStringProperty();

    final StringProperty manufacturerProperty = new SimpleStringProperty();

    final StringProperty userNotesProperty = new SimpleStringProperty();

    final IntegerProperty channelCountProperty = new SimpleIntegerProperty();

    /**
     * A TreeSet without a comparator keeps the tables ordered by LookupTableModel's natural
     * ordering.
     */
    final ObservableSet<LookupTableModel> availableTables = FXCollections.observableSet(new TreeSet<>());

    /**
     * These fields mirror the header properties through the listeners below and are what the save
     * commands read.
     */
    private int channelCount;

    private String manufacturer;

    private String name;

    private String userNotes;

    private Date dateCreated;

    /**
     * Hash of the loaded fixture, passed on when saving over it.
     */
    private String previousVersionHash;

    ChannelEditorViewModel[] mappedChannels;

    private final TableSelectionPopup tableSelectionPopup = new TableSelectionPopup(availableTables);

    public FixtureEditorScope() {
        // Slot count is pages times eight, so three editor pages give 24 slots.
        int numberOfChannels = BeanConfiguration.getSelectedDeviceVersionInTheUserConfigurationUseCase().apply()
                .getNumberOfFixtureEditorPages() * NUMBER_OF_CHANNELS_PER_PAGE;

        mappedChannels = new ChannelEditorViewModel[numberOfChannels];

        for (int i = 0; i < numberOfChannels; i++) {
            // True for indices 7, 15, 23 and so on, the last slot of each page.
            if ((i + 1) % NUMBER_OF_CHANNELS_PER_PAGE == 0) {
                mappedChannels[i] = new ConstantEditorViewModel(i, this);
            } else {
                mappedChannels[i] = new ChannelEditorViewModel(i, this);
            }
        }

        nameProperty.addListener((observable, oldValue, newValue) -> {
            name = newValue;
            dirty.set(true);
        });
        manufacturerProperty.addListener((observable, oldValue, newValue) -> {
            manufacturer = newValue;
            dirty.set(true);
        });
        userNotesProperty.addListener((observable, oldValue, newValue) -> {
            userNotes = newValue;
            dirty.set(true);
        });
        channelCountProperty.addListener((observable, oldValue, newValue) -> {
            channelCount = newValue.intValue();
            dirty.set(true);
        });
    }

    /**
     * Shows the popup on the JavaFX thread and blocks the caller until it closes. It must not be
     * called from the JavaFX thread itself, because get would then wait for a task queued behind
     * the running one. An interruption or a failure in the popup yields an empty result.
     */
    Optional<Pair<Boolean, LookupTableModel>> showTableSelectionPopup(LookupTableModel selected) {

        try {
            FutureTask<Optional<Pair<Boolean, LookupTableModel>>> tableSelectionPopupTask =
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
     * Replaces the slot array, so views built from the old array must be rebuilt; the simulator
     * follows it on SLOTS_REPLACED. Every slot starts empty, then slot 0 gets a default Intensity
     * channel.
     */
    public void setNewFixture(int numberOfChannels) {
        mappedChannels = new ChannelEditorViewModel[numberOfChannels];

        for (int i = 0; i < numberOfChannels; i++) {
            if ((i + 1) % NUMBER_OF_CHANNELS_PER_PAGE == 0) {
                mappedChannels[i] = new ConstantEditorViewModel(i, this);
            } else {
                mappedChannels[i] = new ChannelEditorViewModel(i, this);
            }
            mappedChannels[i].set(null);
        }

        // Slot 0 starts with an Intensity channel, so a new fixture is never completely empty.
        mappedChannels[0].set(new ChannelModel("Intensity", 1, false, true, true, Color.WHITE, null));

        dirty.set(true);
        nameProperty.set("");
        manufacturerProperty.set("");
        userNotesProperty.set("");
        channelCountProperty.setValue(1);

        // Assigned directly as well, so the fields hold these values whether or not the property
        // listeners fired.
        name = "";
        manufacturer = "";
        channelCount = 1;
        userNotes = "";
        // Cleared, so a later save of this fixture passes no creation date or previous hash.
        dateCreated = null;
        previousVersionHash = null;
        publish(SLOTS_REPLACED);
    }

    /**
     * The slot array keeps its length: slots past the fixture's channels are emptied, and channels
     * past the array's length are ignored.
     */
    public void setFixture(FixtureModel fixture) {
        this.nameProperty.set(fixture.getName());
        this.manufacturerProperty.set(fixture.getManufacturer());
        this.channelCountProperty.set(fixture.channelCount());
        this.userNotesProperty.set(fixture.getUserNotes());


        this.name = fixture.getName();
        this.manufacturer = fixture.getManufacturer();
        this.channelCount = fixture.channelCount();
        this.userNotes = fixture.getUserNotes();

        for (int i = 0; i < mappedChannels.length; i++) {
            if (i < fixture.getMappedChannels().length) {
                mappedChannels[i].set(fixture.getMappedChannels()[i]);
            } else {
                mappedChannels[i].set(null);
            }
        }

        this.dateCreated = fixture.getDateCreated();
        this.previousVersionHash = fixture.getHash();

        // Cleared last, because the property and slot updates above all mark the editor dirty.
        dirty.set(false);
    }

    /**
     * Returns an array as long as the slot array, with null at each empty slot; for slots 0 and 7
     * filled out of 8, six entries stay null.
     */
    public ChannelModel[] getMappedChannels() {
        ChannelModel[] values = new ChannelModel[mappedChannels.length];
        for (int i = 0; i < mappedChannels.length; i++) {
            if (mappedChannels[i] != null && !mappedChannels[i].isNull.get()) {
                values[i] = mappedChannels[i].get();
            }
        }
        return values;
    }

    public String getName() {
        return name;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public String getUserNotes() {
        return userNotes;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public String getPreviousVersionHash() {
        return previousVersionHash;
    }
}
