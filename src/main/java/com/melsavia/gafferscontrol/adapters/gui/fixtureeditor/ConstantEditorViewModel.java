/*
 * Edits the constant value of one channel slot, on top of the base channel editor state. set
 * chooses which ChannelModel the value property writes into, and get copies the current value back
 * into the channel before returning it. Any change to the value marks the shared editor scope
 * dirty.
 */
package com.melsavia.gafferscontrol.adapters.gui.fixtureeditor;

import com.melsavia.gafferscontrol.state.ChannelModel;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;

public class ConstantEditorViewModel extends ChannelEditorViewModel {

    IntegerProperty valueProperty = new SimpleIntegerProperty();

    /**
     * Writes the value into the channel last set, and only that one.
     */
    private ChangeListener<Number> valueWriter;

    ConstantEditorViewModel(int position, FixtureEditorScope editorScope) {
        super(position, editorScope);
        valueProperty.addListener((observable -> editorScope.dirty.set(true)));
    }

    @Override
    void set(ChannelModel channel) {
        // The writer of the previously shown channel is detached first, so later edits never reach
        // it.
        if (valueWriter != null) {
            valueProperty.removeListener(valueWriter);
        }
        if (channel == null) {
            // A null channel is shown as a placeholder constant channel of value 0, with isNull
            // set so callers can tell the slot is empty.
            super.set(ChannelModel.CreateConstantValueChannel(0, false, 0));
            valueProperty.set(0);
            isNull.set(true);
            faderProperty.set(0d);
        } else {
            super.set(channel);
            valueProperty.set(channel.getConstantValue());
            // The listener captures this channel, so edits go straight into it while it stays
            // selected.
            valueWriter = (observable, oldValue, newValue) -> channel.setConstantValue(newValue.intValue());
            valueProperty.addListener(valueWriter);
        }
    }

    @Override
    ChannelModel get() {
        ChannelModel channel = super.get();
        if (channel != null) {
            channel.setConstantValue(valueProperty.get());
        }
        return channel;
    }

}
