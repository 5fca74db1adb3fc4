package com.melsavia.gafferscontrol.gui.fixtureeditor;

import com.melsavia.gafferscontrol.state.Channel;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

/**
 * Channel editor model for a constant slot, which adds a fixed output value to the shared channel
 * state.
 */
public class ConstantEditorViewModel extends ChannelEditorViewModel {

    /**
     * Create a new ConstantEditorViewModel from the provided channel position and parent scope
     *
     * @param editorScope The parent FixtureEditorScope object
     */
    ConstantEditorViewModel(int position, FixtureEditorScope editorScope) {
        super(position, editorScope);
        // Any value change marks the whole fixture editor dirty, including changes made while
        // loading a channel.
        valueProperty.addListener(observable -> editorScope.dirty.set(true));
    }

    /**
     * Property representing the constant value of the channel
     */
    IntegerProperty valueProperty = new SimpleIntegerProperty();

    /**
     * Apply the provided Channel object to this ViewModel instance
     */
    @Override
    void set(Channel channel) {
        if (channel == null) {
            // A null channel becomes a placeholder constant channel at 0. It is then flagged null
            // so the slot shows as disabled.
            super.set(Channel.CreateConstantValueChannel(0, false, 0));
            valueProperty.set(0);
            // Set after super.set so these values override whatever the placeholder applied.
            isNull.set(true);
            faderProperty.set(0);
        } else {
            super.set(channel);
            valueProperty.set(channel.getConstantValue());
        }
    }

    /**
     * Generate a new Channel object from this instance
     *
     * @return A new Channel object
     */
    @Override
    Channel get() {
        Channel newChannel = super.get();
        // super.get() may return null for a disabled slot, hence the check.
        if (newChannel != null) newChannel.setConstantValue(valueProperty.get());
        return newChannel;
    }

}
