/*
 * Shows one output address of the fixture simulator: its address, its level as a percentage and as
 * a raw step value, and a progress bar. The node loads its own FXML layout, acting as both root
 * and controller, and keeps a list of the editor channels that map onto this address. Every change
 * to that list leads to a deferred state update. With no channel the node is disabled and reset to
 * zero, with one it is enabled, and with more than one it gets the "invalid" style and shows
 * dashes. The labels are bindings over the state and the 0–1 value.
 */
package com.melsavia.gafferscontrol.gui.fixtureeditor.control;

import com.melsavia.gafferscontrol.gui.fixtureeditor.ChannelEditorViewModel;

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

public class ChannelOutput extends AnchorPane implements Initializable {

    public static final String STYLE_INVALID = "invalid";

    private enum State {
        UNMAPPED,
        LOWRES,
        HIGHRES,
        INVALID,
    }

    private final int address;

    private final DoubleProperty valueProperty = new SimpleDoubleProperty(0.0); // 0.0 to 1.0
    private final ObjectProperty<State> stateProperty = new SimpleObjectProperty<>(State.UNMAPPED);
    private final ObservableList<ChannelEditorViewModel> channelMapping = FXCollections.observableList(new LinkedList<>());

    @FXML
    private Label addressLabel;

    @FXML
    private Label percentLabel;

    @FXML
    private Label valueLabel;

    @FXML
    private ProgressBar progressBar;

    public ChannelOutput(int address) {
        this.address = address;

        // The address is set before load because load calls initialize, and the bindings it
        // creates read the address. The FXML file must sit next to the class and share its simple
        // name. A load failure is rethrown unchecked, so the node is never left half built.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(getClass().getSimpleName() + ".fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        getStyleClass().add("channel-output");
        channelMapping.addListener(this::channelMappingChangeHandler);

        addressLabel.textProperty().bind(addressLabelStringBinding());
        percentLabel.textProperty().bind(percentLabelStringBinding());
        valueLabel.textProperty().bind(valueLabelStringBinding());
        progressBar.progressProperty().bind(valueProperty);
    }

    public ObservableList<ChannelEditorViewModel> channelMapping() {
        return channelMapping;
    }

    public void addChannelMapping(ChannelEditorViewModel channel) {
        // A channel is added at most once, so the list size counts distinct channels, which is
        // what the state switch relies on.
        if (!channelMapping.contains(channel)) channelMapping.add(channel);
    }

    public void removeChannelMapping(ChannelEditorViewModel channel) {
        // removeAll removes every occurrence of the channel, and does nothing if it is absent.
        channelMapping.removeAll(channel);
    }

    public void clearChannelMapping() {
        channelMapping.clear();
    }

    private void channelMappingChangeHandler(ListChangeListener.Change <? extends ChannelEditorViewModel> change) {
        // The update is queued to run later on the FX thread, so the state follows the list a
        // moment after it changes and sees the size at the time it runs. For example, a second
        // channel added here makes the size 2, which selects the conflict case.
        Platform.runLater(() -> {
            switch(channelMapping.size()) {
                case 0: // not assigned
                    setDisable(true);
                    // removeAll clears every copy of the style, since the conflict case adds one
                    // more copy on each change.
                    getStyleClass().removeAll(STYLE_INVALID);
                    valueProperty.unbind();
                    valueProperty.set(0d);
                    stateProperty.set(State.UNMAPPED);
                    break;
                case 1: // good
                    setDisable(false);
                    getStyleClass().removeAll(STYLE_INVALID);
                    stateProperty.set(State.LOWRES);
                    break;
                default: // conflict
                    setDisable(false);
                    getStyleClass().add(STYLE_INVALID);
                    valueProperty.unbind();
                    valueProperty.set(0d);
                    stateProperty.set(State.INVALID);
                    break;
            }
        });
    }

    private StringBinding addressLabelStringBinding() {
        return Bindings.createStringBinding(
                () -> {
                    switch(stateProperty.get()) {
                        case HIGHRES:
                            // A high-resolution slot spans two addresses, so address 3 reads "3 +
                            // 4".
                            return Integer.toString(address) + " + " + Integer.toString(address + 1);
                        default:
                            return Integer.toString(address);
                    }
                },
                stateProperty
        );
    }

    private StringBinding percentLabelStringBinding() {
        return Bindings.createStringBinding(
                () -> {
                    switch(stateProperty.get()) {
                        case INVALID:
                            return "--%";
                        default:
                            // The value 0.5 is scaled to 50 and shown as "50%".
                            return valueProperty.multiply(100).asString("%.0f%%").get();
                    }
                },
                stateProperty,
                valueProperty
        );
    }

    private StringBinding valueLabelStringBinding() {
        return Bindings.createStringBinding(
                () -> {
                    switch(stateProperty.get()) {
                        case HIGHRES:
                            // 16-bit steps run from 0 to 65535, so 0.5 gives 32767.5, which "%.0f"
                            // rounds half up to "32768".
                            return valueProperty.multiply(65535).asString("%.0f").get();
                        case INVALID:
                            return "--";
                        default:
                            // 8-bit steps run from 0 to 255, so 0.5 gives 127.5, which is shown as
                            // "128".
                            return valueProperty.multiply(255).asString("%.0f").get();
                    }
                },
                stateProperty,
                valueProperty
        );
    }
}
