package com.melsavia.gafferscontrol.gui.fixtureeditor;

import com.melsavia.gafferscontrol.gui.fixtureeditor.control.ChannelOutput;

import de.saxsys.mvvmfx.InjectScope;
import de.saxsys.mvvmfx.ViewModel;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * View model for the fixture simulator. It keeps one ChannelOutput per fixture channel, sized from
 * the scope's channel count.
 */
public class FixtureSimulatorViewModel implements ViewModel {

    @InjectScope
    private FixtureEditorScope editorScope;

    private final ObservableList<ChannelOutput> simulatorChannels = FXCollections.observableArrayList();

    ObservableList<ChannelOutput> getOutputChannelList() {
        return simulatorChannels;
    }

    public void initialize() {

        editorScope.channelCountProperty.addListener((ob, ov, nv) -> resizeChannelList());

        // Listeners go only on the channels in mappedChannels at the time initialize runs.
        for (ChannelEditorViewModel channel : editorScope.mappedChannels) {
            // An address change leaves the resolution as it is, so the current 16-bit flag is
            // passed as both the old and the new value.
            channel.addressProperty.addListener((ob, ov, nv) -> updateChannelMapping(channel, ov.intValue(), channel.is16BitProperty.get(), nv.intValue(), channel.is16BitProperty.get()));
            channel.is16BitProperty.addListener((ob, ov, nv) -> updateChannelMapping(channel, channel.addressProperty.get(), ov, channel.addressProperty.get(), nv));
            channel.isNull.addListener((ob, ov, nv) -> updateChannelMapping(channel, channel.addressProperty.get(), channel.is16BitProperty.get(), channel.addressProperty.get(), channel.is16BitProperty.get()));
        }

        // Sets the initial size and maps the channels as loaded. The channel count listener above
        // fires only on later changes.
        resizeChannelList();
    }

    private void resizeChannelList() {
        int currentSize = simulatorChannels.size();
        int wantedSize = editorScope.channelCountProperty.get();

        if (currentSize < wantedSize) {
            for (int i = currentSize; i < wantedSize; i++) {
                // Addresses are 1-based: list index i holds address i + 1.
                simulatorChannels.add(new ChannelOutput(i + 1));
            }
            // Maps each slot as it is now, so a channel whose address lands on a new output
            // shows there.
            for (ChannelEditorViewModel channel : editorScope.mappedChannels) {
                updateChannelMapping(channel, 0, false, channel.addressProperty.get(), channel.is16BitProperty.get());
            }
        } else if (currentSize > wantedSize) {
            if (currentSize >= (wantedSize + 1)) simulatorChannels.subList(wantedSize, currentSize).clear();
        }
    }

    /**
     * A 16-bit channel takes two slots, its address and address + 1. For example, address 3 maps
     * to indices 2 and 3. Old slots are cleared before new ones are filled, so overlapping slots
     * end up mapped. Slots past the current list size are skipped, and address 0 (a slot not yet
     * set) and an empty slot map to no output.
     */
    private void updateChannelMapping(ChannelEditorViewModel channel, int oldAddress, boolean oldResolution, int newAddress, boolean newResolution) {

        if (oldAddress > 0 && simulatorChannels.size() > oldAddress - 1) {
            simulatorChannels.get(oldAddress - 1).removeChannelMapping(channel);
            if (oldResolution) {
                if (simulatorChannels.size() > oldAddress) simulatorChannels.get(oldAddress).removeChannelMapping(channel);
            }
        }

        if (newAddress > 0 && !channel.isNull.get() && simulatorChannels.size() > newAddress - 1) {
            simulatorChannels.get(newAddress - 1).addChannelMapping(channel);
            if (newResolution) {
                if (simulatorChannels.size() > newAddress) simulatorChannels.get(newAddress).addChannelMapping(channel);
            }
        }
    }
}
