package com.melsavia.gafferscontrol.adapters.gui.fixtureeditor;

import com.melsavia.gafferscontrol.adapters.gui.fixtureeditor.control.GaffersSlider;
import com.melsavia.gafferscontrol.helpers.CommandBindings;
import com.melsavia.gafferscontrol.helpers.StringUtils;
import com.melsavia.gafferscontrol.helpers.ViewHelpers;
import com.melsavia.gafferscontrol.state.ChannelModel;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

/**
 * Defines the layout for a channel editor
 */
public class ChannelEditorView implements FxmlView<ChannelEditorViewModel> {

    @InjectViewModel
    private ChannelEditorViewModel viewModel;

    // Constants
    public static final String STYLE_BASE = "channel-editor";
    public static final String STYLE_DIMMABLE = "dimmable";
    public static final String STYLE_ROW_EVEN = "even";
    public static final String STYLE_ROW_ODD = "odd";
    public static final String STYLE_PRIMARY = "primary";
    public static final String STYLE_SECONDARY = "secondary";
    public static final String STYLE_DRAGGING = "dragging-over";
    public static final String STYLE_SUBMIX = "submix";
    /**
     * JavaFX allows only one DataFormat per identifier in a JVM, and creating a second one with
     * "DragChannelViewModel" throws IllegalArgumentException. That is why this is a single static
     * instance shared by every editor.
     */
    public static final DataFormat channelFormat = new DataFormat("DragChannelViewModel");
    /**
     * Shared by every editor view. It is set when a drag starts and cleared after a drop is
     * handled. Drag-over and drop accept a channel drag only while it is non-null.
     */
    public static ChannelEditorView dragOrigin = null;

    // Child elements
    @FXML
    private StackPane root;
    @FXML
    private AnchorPane draggablePane;
    @FXML
    private Label addIcon;
    @FXML
    private Label dragIcon;
    @FXML
    private Label removeIcon;
    @FXML
    private TextField nameField;
    @FXML
    private Label displayLabel;
    @FXML
    private GaffersSlider inputSlider;
    @FXML
    private Button flashButton;
    @FXML
    private ColorPicker colorPicker;
    @FXML
    private ToggleButton pushableSwitch;
    @FXML
    private ToggleButton dimmableSwitch;
    @FXML
    private ToggleButton resolutionSwitch;
    @FXML
    private Spinner<Integer> addressSpinner;
    @FXML
    private Button tableSelectButton;

    private double tempSliderValue = 0;

    /**
     * Wires controls to the view model. The dimmable listener is registered before the
     * bidirectional binding below, so a dimmable value that arrives through that binding also
     * applies the style class.
     */
    public void initialize()
    {
        // Color the slider based on the color picker
        inputSlider.colorProperty().bind(colorPicker.valueProperty());

        // Also listen for any scroll events on the slider and flash button
        inputSlider.setOnScroll(this::handleScrollSlider);
        flashButton.setOnScroll(this::handleScrollSlider);

        // Initialize spinner values and listeners
        ViewHelpers.initializeIntegerSpinner(addressSpinner, viewModel.addressProperty, 1, 255);

        // Add some custom colors
        colorPicker.getCustomColors().addAll(
                Color.WHITE, Color.rgb(255, 252, 137), Color.rgb(238,245,255),
                Color.rgb(255, 0, 0), Color.rgb(0, 255, 0), Color.rgb(0, 0, 255),
                Color.rgb(0, 255, 255), Color.rgb(255, 191, 0), Color.rgb(191, 255, 0));

        // Set the table selector button to call the select table command
        // It will display the table name if set
        CommandBindings.createButtonBinding(viewModel.getSelectTableCommand(), tableSelectButton);
        tableSelectButton.textProperty().bind(Bindings.createStringBinding(() ->
        {
            var table = viewModel.tableProperty.get();
            if (table == null)
                return "--";
            return table.getName() + " - " + StringUtils.formatDate(table.getDateCreated());
        }, viewModel.tableProperty));
        // Moves focus to the root after a click, so the table button does not keep it.
        tableSelectButton.setOnMouseClicked((event) -> root.requestFocus());

        // Set style of the spinner editor
        addressSpinner.getEditor().setStyle("-fx-padding: 0.333333em 0.25em 0.333333em 0.25em");

        // Set style classes
        root.getStyleClass().add(STYLE_BASE);
        // Position 0 also gets the submix class. Parity picks even or odd. Positions 0 to 6 are
        // primary and 7 onwards secondary.
        if (viewModel.position == 0)
            root.getStyleClass().add(STYLE_SUBMIX);
        if (viewModel.position%2 == 0)
            root.getStyleClass().add(STYLE_ROW_EVEN);
        else
            root.getStyleClass().add(STYLE_ROW_ODD);
        if (viewModel.position < 7)
            root.getStyleClass().add(STYLE_PRIMARY);
        else
            root.getStyleClass().add(STYLE_SECONDARY);

        // Fires only on a change, so each false-to-true change adds the class once and each
        // true-to-false change removes it.
        dimmableSwitch.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (dimmableSwitch.isSelected()) root.getStyleClass().add(STYLE_DIMMABLE);
            else root.getStyleClass().remove(STYLE_DIMMABLE); });

        // Update the toggle switches to display the current state. Format them for when these change
        pushableSwitch.textProperty().bind(Bindings.createStringBinding(() -> pushableSwitch.isSelected() ? "Flash On" : "Flash Off",
                pushableSwitch.selectedProperty()));
        dimmableSwitch.textProperty().bind(Bindings.createStringBinding(() -> dimmableSwitch.isSelected() ? "Soft Dim" : "Parameter",
                dimmableSwitch.selectedProperty()));
        resolutionSwitch.textProperty().bind(Bindings.createStringBinding(() -> resolutionSwitch.isSelected() ? "16" : " 8 ",
                resolutionSwitch.selectedProperty()));

        // Toggle visibility and interaction of some elements depending on if this channel is set
        addIcon.visibleProperty().bind(viewModel.isNull);
        // The add icon and the draggable pane are never visible together; which one shows depends
        // on whether the slot is empty.
        draggablePane.visibleProperty().bind(viewModel.isNull.not());

        // Bind channel data to these elements
        nameField.textProperty().bindBidirectional(viewModel.nameProperty);
        colorPicker.valueProperty().bindBidirectional(viewModel.colorProperty);
        pushableSwitch.selectedProperty().bindBidirectional(viewModel.pushableProperty);
        dimmableSwitch.selectedProperty().bindBidirectional(viewModel.dimmableProperty);
        resolutionSwitch.selectedProperty().bindBidirectional(viewModel.is16BitProperty);

        // Resolution and address can't be changed on the first channel while it is dimmable
        resolutionSwitch.disableProperty().bind(Bindings.createBooleanBinding(() ->
                        viewModel.position == 0 && viewModel.dimmableProperty.get(), viewModel.dimmableProperty));
        // Only the slot at position 0 is locked, and only while it is dimmable. Both bindings
        // depend on dimmableProperty alone because position is final.
        addressSpinner.disableProperty().bind(Bindings.createBooleanBinding(() ->
                        viewModel.position == 0 && viewModel.dimmableProperty.get(), viewModel.dimmableProperty));

        // Set up mouse clicked listeners for the "add" and "remove" icons (they rely on being still when pressed and
        // released in order to distinguish from dragging)
        addIcon.setOnMouseClicked(this::handleAddMouseClicked);
        removeIcon.setOnMouseClicked(this::handleRemoveMouseClicked);
        dragIcon.setOnDragDetected(this::handleOnDragDetected);
        // Consuming drags on the handle keeps them from reaching other mouse-drag handlers while
        // the drag-and-drop gesture runs.
        dragIcon.setOnMouseDragged(MouseEvent::consume);

        // Listen for drag gestures for starting dragging and dropping
        root.setOnDragOver(this::handleOnDragOver);
        root.setOnDragDropped(this::handleOnDragDropped);
        root.setOnDragEntered(this::handleOnDragEntered);
        root.setOnDragExited(this::handleOnDragExited);

        // Link the value and reset the label when certain values change
        inputSlider.valueProperty().bindBidirectional(viewModel.faderProperty);
        // Also update min/max value and tick toggle when table selection changes
        viewModel.tableProperty.addListener((observable, oldValue, newValue) ->
        {
            // Every table change resets the fader. Raw mode treats the value as a 0.0 to 1.0
            // fraction, shown as a percentage.
            if (newValue == null) // If no table selected, set to raw mode (0.0 - 1.0 range)
            {
                inputSlider.setBlockIncrement(0.1);
                inputSlider.setSnapToTicks(false);
                inputSlider.setSymmetric(false);
                inputSlider.setMax(1.0);
                inputSlider.setValue(0);
            }
            else
            {
                inputSlider.setBlockIncrement(1);
                inputSlider.setSnapToTicks(true);
                inputSlider.setSymmetric(newValue.isSymmetric());
                // One tick per table entry: 5 entries give a maximum of 4. An empty table is
                // clamped to 0 instead of -1.
                inputSlider.setMax(Integer.max(0, viewModel.tableProperty.get().getValues().size() - 1));
                // Starts at the middle entry: 5 entries give floor(2.6) = 2, and 4 entries give
                // floor(2.1) = 2.
                if (newValue.isSymmetric()) inputSlider.setValue(Math.floor(newValue.getValues().size() / 2.0 + 0.1));
                else inputSlider.setValue(0);
            }

            displayLabel.setText(displayLabelText());
        });
        // Flash button - when pressed, flash at 100%. On release, set it back to its original value
        flashButton.pressedProperty().addListener((observable, oldValue, newValue) ->
        {
            if (pushableSwitch.isSelected())
            {
                // Only while flash is enabled: pressing stores the fader and jumps to the maximum,
                // and releasing restores the stored value.
                if (newValue) {
                    tempSliderValue = inputSlider.getValue();
                    inputSlider.setValue(inputSlider.getMax());
                } else {
                    inputSlider.setValue(tempSliderValue);
                }
            }
        });
        inputSlider.valueProperty().addListener((observable, oldValue, newValue) -> displayLabel.setText(displayLabelText()));
        // Also refreshes on press and release, so the label follows the flash.
        flashButton.pressedProperty().addListener((observable, oldValue, newValue) -> displayLabel.setText(displayLabelText()));
    }

    private String displayLabelText()
    {
        // With a table, the value is rounded to the nearest entry, so 2.6 shows entry 3. Without
        // one, 0.456 shows "46%".
        double output = inputSlider.valueProperty().get();
        if (viewModel.tableProperty.get() == null)
            return Math.round(output * 100) + "%";
        else
        {
            try {
                return viewModel.tableProperty.get().getValues().get((int) Math.round(output)).getText();
            } catch (IndexOutOfBoundsException | NullPointerException ex) {
                // An out-of-range index or a null entry falls back to "--" instead of failing.
                return "--"; // If channel value is out of bounds, display nothing
            }
        }
    }

    // Scrolling up or down increments the fader value (scroll left/right to avoid messing with the value while
    // scrolling the interface normally)
    private void handleScrollSlider(ScrollEvent event)
    {
        // Only purely vertical scrolling changes the value. Horizontal or diagonal scrolling
        // passes through to scroll the interface. Each notch moves one block increment: 0.1 in raw
        // mode, 1 with a table.
        if (event.getDeltaX() == 0 && event.getDeltaY() != 0)
        {
            inputSlider.setValue(inputSlider.getValue() +
                    Math.signum(event.getDeltaY()) * inputSlider.getBlockIncrement());
            event.consume();
        }
    }

    // Clicking the add button resets the channel with default settings. Keep in mind that clicking and dragging
    // also triggers this event, so prevent it if the mouse moved when released
    private void handleAddMouseClicked(MouseEvent event)
    {
        // A press that moved before release was a drag, so it is ignored.
        if (event.isStillSincePress())
        {
            viewModel.set(new ChannelModel());
            event.consume();
        }
    }

    // When "remove" icon is clicked, set the channel to null
    private void handleRemoveMouseClicked(MouseEvent event)
    {
        if (event.isStillSincePress())
        {
            viewModel.set(null);
            event.consume();
        }
    }

    // When we start dragging the root, save a snapshot of the root to display and a reference to the
    // current channel editor view as the origin
    private void handleOnDragDetected(MouseEvent event)
    {
        Dragboard db = root.startDragAndDrop(TransferMode.MOVE);
        // The snapshot of the whole editor is shown under the cursor while dragging.
        db.setDragView(root.snapshot(null, null));
        ClipboardContent cc = new ClipboardContent();
        // The value itself is never read. A non-empty entry in channelFormat is what lets targets
        // recognise a channel drag.
        cc.put(channelFormat, " "); // has to have something in order to trigger the drop event
        db.setContent(cc);
        dragOrigin = this;
    }

    // For nice feedback, if the mouse hovers over this element while dragging something,
    // highlight it with the "dragging-over" class style
    private void handleOnDragEntered(DragEvent event)
    {
        if (event.getDragboard().hasContent(channelFormat))
            root.getStyleClass().add(STYLE_DRAGGING);
    }

    // Revert the highlight if nothing is dragged over it any longer
    private void handleOnDragExited(DragEvent event)
    {
        root.getStyleClass().remove(STYLE_DRAGGING);
        // Also clears any effect on the root, not only the highlight class.
        root.setEffect(null);
    }

    // If the dragboard has content in the specific channelFormat AND the dragOrigin is set, this was dragged
    // from another channel editor. Accept the event and pass it to the parent.
    private void handleOnDragOver(DragEvent event)
    {
        if (event.getDragboard().hasContent(channelFormat) && dragOrigin != null)
        {
            event.acceptTransferModes(TransferMode.MOVE);
            event.consume();
            // Forwards the event to the parent, which must have a drag-over handler, because its
            // handler is called without a null check.
            root.getParent().getOnDragOver().handle(event);
        }
    }

    // When dropping the origin channel, swap the properties of this channel and the origin so
    // that the order is preserved.
    private void handleOnDragDropped(DragEvent event)
    {
        // The fader is swapped separately because ChannelModel carries no fader value. Both sides
        // are saved before either is overwritten.
        if (event.getDragboard().hasContent(channelFormat) && dragOrigin != null)
        {
            // Save a copy of the current channel
            var tempChannel = viewModel.get();
            var tempFader =  viewModel.faderProperty.get();
            // Replace current channel with the origin channel
            viewModel.set(dragOrigin.viewModel.get());
            viewModel.faderProperty.set(dragOrigin.viewModel.faderProperty.get());
            // Set the origin channel to the saved copy of this one
            dragOrigin.viewModel.set(tempChannel);
            dragOrigin.viewModel.faderProperty.set(tempFader);
            // Clear the origin
            dragOrigin = null;
            // Mark dragging complete when done
            event.setDropCompleted(true);
            event.consume();
        }
    }

}
