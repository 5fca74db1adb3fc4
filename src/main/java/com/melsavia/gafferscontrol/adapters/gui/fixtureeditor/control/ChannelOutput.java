/*
 * Shows the live level of one output address as a bar and three labels, using an FXML layout with
 * this object as both root and controller. Callers add or remove channel view models in the
 * mapping list. Each change schedules a handler on the FX thread that picks a state from the list
 * size alone, then either binds the shared value property to the single channel's level or resets
 * it to zero. The labels and the progress bar are bound to that value and state, so they follow
 * without further calls.
 */
package com.melsavia.gafferscontrol.adapters.gui.fixtureeditor.control;

import com.melsavia.gafferscontrol.adapters.gui.fixtureeditor.ChannelEditorViewModel;
import com.melsavia.gafferscontrol.state.LookupTableModel;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.AnchorPane;

public class ChannelOutput extends AnchorPane implements Initializable
{
    /**
     * UNMAPPED means no channel, LOWRES and HIGHRES mean one channel read as 8 or 16 bits, and
     * INVALID means two or more channels; only the mapping handler sets it.
     */
    private enum State
    {
        UNMAPPED,
        LOWRES,
        HIGHRES,
        INVALID,
    }

    public static final String STYLE_INVALID = "invalid";

    @FXML
    private Label addressLabel;

    @FXML
    private Label percentLabel;

    @FXML
    private Label valueLabel;

    @FXML
    private ProgressBar progressBar;

    /**
     * Level from 0 to 1 that drives the bar and both number labels; it is bound only while exactly
     * one channel is mapped.
     */
    private final DoubleProperty valueProperty = new SimpleDoubleProperty(0.0);

    private final ObjectProperty<State> stateProperty = new SimpleObjectProperty<>(State.UNMAPPED);

    private final int address;

    private final ObservableList<ChannelEditorViewModel> channelMapping = FXCollections.observableList(new LinkedList<>());

    public ChannelOutput(final int address)
    {
        // Assigned before the FXML load, because load calls initialize, and the address label
        // binding made there reads this field.
        this.address = address;

        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(getClass().getSimpleName() + ".fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (final IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    @Override
    public void initialize(final URL location, final ResourceBundle resources)
    {
        getStyleClass().add("channel-output");
        channelMapping.addListener(this::channelMappingChangeHandler);

        addressLabel.textProperty().bind(addressLabelStringBinding());
        percentLabel.textProperty().bind(percentLabelStringBinding());
        valueLabel.textProperty().bind(valueLabelStringBinding());

        progressBar.progressProperty().bind(valueProperty);
    }

    public ObservableList<ChannelEditorViewModel> channelMapping()
    {
        return channelMapping;
    }

    public void addChannelMapping(final ChannelEditorViewModel channel)
    {
        // Skips a channel that is already present (by equals), so adding one channel twice still
        // counts as one mapping and does not make the output invalid.
        if (!channelMapping.contains(channel)) {
            channelMapping.add(channel);
        }
    }

    public void removeChannelMapping(final ChannelEditorViewModel channel)
    {
        // removeAll drops every equal entry, which matters when the list was filled through
        // channelMapping() rather than addChannelMapping.
        channelMapping.removeAll(channel);
    }

    public void clearChannelMapping()
    {
        channelMapping.clear();
    }

    private void channelMappingChangeHandler(final ListChangeListener.Change<? extends ChannelEditorViewModel> change)
    {
        // The change details are ignored; the deferred runnable reads the list size when it runs,
        // so several quick edits each schedule a pass that sees the list as it is then.
        Platform.runLater(() -> {
            switch (channelMapping.size()) {
                case 0: // HANDLE NO MAPPING
                    setDisable(true);
                    // removeAll rather than remove, because each pass through the invalid case
                    // adds the style again and can leave duplicates.
                    getStyleClass().removeAll(STYLE_INVALID);
                    // Unbind first, because JavaFX throws when set is called on a bound property.
                    valueProperty.unbind();
                    valueProperty.set(0.0);
                    stateProperty.set(State.UNMAPPED);
                    break;

                case 1: // HANDLE ONE CHANNEL: ITS LEVEL, 16-BIT AT ITS OWN ADDRESS
                    final ChannelEditorViewModel channel = channelMapping.get(0);
                    setDisable(false);
                    getStyleClass().removeAll(STYLE_INVALID);
                    // The fader, or with a table the row it points at (as the editor's label picks
                    // it) over 65535; a row past the table's end gives 0.
                    valueProperty.bind(Bindings.createDoubleBinding(() -> {
                        // For example, fader 3.4 rounds to row 3, and a table entry of 32768 there
                        // gives about 0.5; with no table, a fader of 0.5 is used as is.
                        final int row = (int) Math.round(channel.faderProperty.get());
                        final LookupTableModel table = channel.tableProperty.get();
                        return table == null ? channel.faderProperty.get()
                                : row < table.getValues().size() ? table.getValues().get(row).getValue() / 65535.0 : 0.0;
                    }, channel.faderProperty, channel.tableProperty));
                    // Read once when the mapping changes, not bound, so a later change to the
                    // channel's 16-bit flag or address shows only after the next list change.
                    stateProperty.set(channel.is16BitProperty.get() && channel.addressProperty.get() == address
                            ? State.HIGHRES : State.LOWRES);
                    break;

                default: // HANDLE INVALID MAPPING
                    setDisable(false);
                    getStyleClass().add(STYLE_INVALID);
                    valueProperty.unbind();
                    valueProperty.set(0.0);
                    stateProperty.set(State.INVALID);
                    break;
            }
        });
    }

    private StringBinding addressLabelStringBinding() {
        return Bindings.createStringBinding(() -> {
            switch (stateProperty.get()) {
                case HIGHRES:
                    // HIGHRES spans this address and the next, so 10 shows "10 + 11".
                    return Integer.toString(address) + " + " + Integer.toString(address + 1);
                default:
                    return Integer.toString(address);
            }
        }, stateProperty);
    }

    private StringBinding percentLabelStringBinding()
    {
        return Bindings.createStringBinding(() -> {
            switch (stateProperty.get()) {
                case INVALID:
                    return "--%";

                default:
                    // Rounds to a whole percent, so 0.504 shows "50%".
                    return valueProperty.multiply(100).asString("%.0f%%").get();
            }
        }, stateProperty, valueProperty);
    }

    private StringBinding valueLabelStringBinding()
    {
        return Bindings.createStringBinding(() -> {
            switch (stateProperty.get()) {
                case HIGHRES:
                    // A value of 0.5 shows 32768 here and 128 in the 8-bit case below.
                    return valueProperty.multiply(65535).asString("%.0f").get();

                case INVALID:
                    return "--";

                default:
                    return valueProperty.multiply(255).asString("%.0f").get();
            }
        }, stateProperty, valueProperty);
    }
}
