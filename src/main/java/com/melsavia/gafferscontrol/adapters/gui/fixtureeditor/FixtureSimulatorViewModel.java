package com.melsavia.gafferscontrol.adapters.gui.fixtureeditor;

import com.melsavia.gafferscontrol.adapters.gui.fixtureeditor.control.ChannelOutput;

import de.saxsys.mvvmfx.InjectScope;
import de.saxsys.mvvmfx.ViewModel;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Shows one ChannelOutput per fixture channel, numbered from 1, and tracks which editor channels
 * are mapped onto each output.
 */
public class FixtureSimulatorViewModel implements ViewModel {

    @InjectScope
    private FixtureEditorScope editorScope;
    
    private final ObservableList<ChannelOutput> simulatorChannels = FXCollections.observableArrayList();

    
    ObservableList<ChannelOutput> getOutputChannelList() {
        return simulatorChannels;
    }
    
    
    public void initialize() {
        
        editorScope.channelCountProperty.addListener((ob, ov, nv) -> {
            resizeChannelList();
        });

        // setNewFixture replaces the slot array the editor shows, so the outputs then follow the
        // new slots.
        editorScope.subscribe(FixtureEditorScope.SLOTS_REPLACED, (name, payload) -> trackChannels());
        trackChannels();
        // Runs after the listeners are registered so the list matches the current channel count
        // from the start.
        resizeChannelList();    // Trigger initial channel list view update
    }

    private void trackChannels() {
        simulatorChannels.forEach(ChannelOutput::clearChannelMapping);
        for (ChannelEditorViewModel channel : editorScope.mappedChannels) {
            channel.addressProperty.addListener((ob, ov, nv) -> {
                // Only the address changed, so the current 16-bit flag is passed as both old and
                // new resolution.
                updateChannelMapping(
                        channel, ov.intValue(), channel.is16BitProperty.get(), nv.intValue(), channel.is16BitProperty.get());
            });
            channel.is16BitProperty.addListener((ob, ov, nv) -> {
                updateChannelMapping(
                        channel, channel.addressProperty.get(), ov, channel.addressProperty.get(), nv);
            });
            channel.isNull.addListener((ob, ov, nv) -> {
                updateChannelMapping(channel, channel.addressProperty.get(), channel.is16BitProperty.get(),
                        channel.addressProperty.get(), channel.is16BitProperty.get());
            });
            // Maps the slot as it is now.
            updateChannelMapping(channel, 0, false, channel.addressProperty.get(), channel.is16BitProperty.get());
        }
    }

    
    private void resizeChannelList() {
        final int currentSize = simulatorChannels.size();
        final int wantedSize = editorScope.channelCountProperty.get();
        
        // Check if list is growing
        if (currentSize < wantedSize) {
            for (int i=currentSize; i<wantedSize; i++) {
                // Output numbers are 1-based, so index 0 holds channel 1.
                simulatorChannels.add(new ChannelOutput(i+1));
            }
        // Else check if list is shrinking
        } else if (currentSize > wantedSize) {
            if (currentSize < wantedSize + 1)
                return;
            // Clearing the subList drops the whole tail in one list change.
            simulatorChannels.subList(wantedSize, currentSize).clear();
        }
        // Else ignore
    }


    /**
     * Address n lives at index n-1, and a 16-bit channel also takes the next index. For example,
     * address 5 at 16 bit maps to indices 4 and 5, which are outputs 5 and 6. Any slot beyond the
     * current list size is skipped.
     */
    private void updateChannelMapping(
            ChannelEditorViewModel channel, int oldAddress, boolean oldResolution, int newAddress, boolean newResolution) {
        
        // Check if old mapped channel is still in view simulatorChannels list; a slot's first
        // address (0, from before it was set), and an empty slot, map to no output
        if (oldAddress > 0 && simulatorChannels.size() > (oldAddress -1)) {
            simulatorChannels.get(oldAddress -1).removeChannelMapping(channel);
            
            // Second mapping for 16-bit
            if (oldResolution && (simulatorChannels.size() > oldAddress)) {
                simulatorChannels.get(oldAddress).removeChannelMapping(channel);
            }
        }
        
        // Check if new mapped channel is not out of view simulatorChannels list range
        if (newAddress > 0 && !channel.isNull.get() && simulatorChannels.size() > (newAddress - 1)) {
            simulatorChannels.get(newAddress -1).addChannelMapping(channel);
            
            // Second mapping for 16-bit
            if (newResolution && (simulatorChannels.size() > newAddress)) {
                simulatorChannels.get(newAddress).addChannelMapping(channel);
            }
        }
    }
}
