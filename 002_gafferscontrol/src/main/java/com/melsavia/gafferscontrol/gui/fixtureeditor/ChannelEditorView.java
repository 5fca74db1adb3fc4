/*
 * Drives one slot of the fixture channel editor by binding FXML-injected controls to a
 * ChannelEditorViewModel that holds the channel's editable properties. initialize binds fields,
 * switches, colour picker, spinner and slider to the view model, adds style classes based on the
 * slot position, and reconfigures the slider whenever the channel's value table changes. A flash
 * button drives the slider to its maximum while held, and a label shows either a percentage or the
 * table entry at the slider position. Slots are reordered by drag and drop: the source view is
 * kept in the static dragOrigin, and the drop target swaps its channel and fader value with it.
 */
package com.melsavia.gafferscontrol.gui.fixtureeditor;

import com.melsavia.gafferscontrol.gui.fixtureeditor.control.GaffersSlider;
import com.melsavia.gafferscontrol.helpers.CommandBindings;
import com.melsavia.gafferscontrol.helpers.StringUtils;
import com.melsavia.gafferscontrol.helpers.ViewHelpers;
import com.melsavia.gafferscontrol.state.Channel;
import com.melsavia.gafferscontrol.state.Table;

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

@SuppressWarnings("unchecked")
public class ChannelEditorView implements FxmlView<ChannelEditorViewModel> {

    @InjectViewModel
    private ChannelEditorViewModel viewModel;

    public static final String STYLE_BASE = "channel-editor";
    public static final String STYLE_DIMMABLE = "dimmable";
    public static final String STYLE_ROW_EVEN = "even";
    public static final String STYLE_ROW_ODD = "odd";
    public static final String STYLE_PRIMARY = "primary";
    public static final String STYLE_SECONDARY = "secondary";
    public static final String STYLE_DRAGGING = "dragging-over";
    public static final String STYLE_SUBMIX = "submix";

    /**
     * Marker format that lets drag handlers recognise channel drags; its content is a single
     * space, and the channel itself is reached through dragOrigin.
     */
    public static final DataFormat channelFormat = new DataFormat("DragChannelViewModel");
    /**
     * Static, so it is shared by every editor view; it is set when a drag starts and cleared after
     * a drop, and drag-over and drop do nothing while it is null.
     */
    public static ChannelEditorView dragOrigin = null;

    @FXML
    private StackPane root;
    @FXML
    private AnchorPane draggablePane;
    @FXML
    private Label addIcon, dragIcon, removeIcon;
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
    private ToggleButton pushableSwitch, dimmableSwitch, resolutionSwitch;
    @FXML
    private Spinner<Integer> addressSpinner;
    @FXML
    private Button tableSelectButton;

    /**
     * Slider value saved when the flash button is pressed, so it can be restored on release.
     */
    private double tempSliderValue = 0;

    @SuppressWarnings("null")
	@FXML
    public void initialize() {

        inputSlider.colorProperty().bind(colorPicker.valueProperty());
        inputSlider.setOnScroll(e -> handleScrollSlider(e));
        flashButton.setOnScroll(e -> handleScrollSlider(e));

        // Limits the address spinner to 1..255.
        ViewHelpers.initializeIntegerSpinner(addressSpinner, viewModel.addressProperty, 1, 255);
        colorPicker.getCustomColors().addAll(
                Color.WHITE, Color.rgb(255, 252, 137), Color.rgb(238, 245, 255),
                Color.rgb(255, 0, 0), Color.rgb(0, 255, 0), Color.rgb(0, 0, 255),
                Color.rgb(0, 255, 255), Color.rgb(255, 191, 0), Color.rgb(191, 255, 0)
        );

        CommandBindings.createButtonBinding(viewModel.getSelectTableCommand(), tableSelectButton);
        tableSelectButton.textProperty().bind(Bindings.createStringBinding(() -> {
            Table table = viewModel.tableProperty.get();
            if (table == null) {
                return "--";
            }
            return table.getName() + " - "+ StringUtils.formatDate(table.getDateCreated());
        }, viewModel.tableProperty));
        
        // set the spinner editor's padding explicitly
        addressSpinner.getEditor().setStyle("-fx-padding: 0.333333em 0.25em 0.333333em 0.25em");

        root.getStyleClass().add(STYLE_BASE);
        // Position 0 is the submix slot. Even and odd positions alternate row styles, positions 0
        // to 6 are primary and 7 upward are secondary; for example, position 8 gets even and
        // secondary.
        if (viewModel.getPosition() == 0) root.getStyleClass().add(STYLE_SUBMIX);
        if (viewModel.getPosition() % 2 == 0) {
            root.getStyleClass().add(STYLE_ROW_EVEN);
        } else {
            root.getStyleClass().add(STYLE_ROW_ODD);
        }
        if (viewModel.getPosition() < 7) {
            root.getStyleClass().add(STYLE_PRIMARY);
        } else {
            root.getStyleClass().add(STYLE_SECONDARY);
        }

        // Added before the bidirectional binding below, so a true dimmable value copied in when
        // binding also adds the style class. The listener fires only on change, so the class is
        // never added twice.
        dimmableSwitch.selectedProperty().addListener((ov, oldVal, newVal) -> {
            if (dimmableSwitch.isSelected()) {
                root.getStyleClass().add(STYLE_DIMMABLE);
            } else {
                root.getStyleClass().remove(STYLE_DIMMABLE);
            }
        });
        pushableSwitch.textProperty().bind(Bindings.createStringBinding(()
                -> (pushableSwitch.isSelected() ? "Flash On" : "Flash Off"),
                pushableSwitch.selectedProperty()));
        dimmableSwitch.textProperty().bind(Bindings.createStringBinding(()
                -> (dimmableSwitch.isSelected()) ? "Soft Dim" : "Parameter",
                dimmableSwitch.selectedProperty()));
        resolutionSwitch.textProperty().bind(Bindings.createStringBinding(()
                -> (resolutionSwitch.isSelected()) ? "16" : " 8 ",
                resolutionSwitch.selectedProperty()));

        // An empty slot shows only the plus icon, and a filled slot shows the draggable pane with
        // the channel controls.
        addIcon.visibleProperty().bind(viewModel.isNull);
        draggablePane.visibleProperty().bind(viewModel.isNull.not());

        nameField.textProperty().bindBidirectional(viewModel.nameProperty);
        colorPicker.valueProperty().bindBidirectional(viewModel.colorProperty);
        pushableSwitch.selectedProperty().bindBidirectional(viewModel.pushableProperty);
        dimmableSwitch.selectedProperty().bindBidirectional(viewModel.dimmableProperty);
        resolutionSwitch.selectedProperty().bindBidirectional(viewModel.is16BitProperty);
        // In the submix slot, a soft-dim channel cannot change resolution or address. Only
        // dimmableProperty is a dependency because position is fixed.
        resolutionSwitch.disableProperty().bind(Bindings.createBooleanBinding(
        		() -> ((viewModel.getPosition() == 0) && viewModel.dimmableProperty.get()),
                viewModel.dimmableProperty));
        addressSpinner.disableProperty().bind(Bindings.createBooleanBinding(
        		() -> ((viewModel.getPosition() == 0) && viewModel.dimmableProperty.get()),
                viewModel.dimmableProperty));

        addIcon.setOnMouseClicked(e -> handleAddMouseClicked(e));
        removeIcon.setOnMouseClicked(e -> handleRemoveMouseClicked(e));
        dragIcon.setOnDragDetected(e -> handleOnDragDetected(e));
        dragIcon.setOnMouseDragged(e -> e.consume());
        root.setOnDragOver(e -> handleOnDragOver(e));
        root.setOnDragDropped(e -> handleOnDragDropped(e));
        root.setOnDragEntered(e -> handleOnDragEntered(e));
        root.setOnDragExited(e -> handleOnDragExited(e));

        // Bound before the table listener, so the listener's setValue calls also write the fader
        // value.
        inputSlider.valueProperty().bindBidirectional(viewModel.faderProperty);
        
        // With no table, the slider becomes a continuous 0..1 fader reset to 0. With a table, it
        // steps in whole numbers that index the table's values, its maximum is size minus 1 (0 for
        // an empty table), and it starts at 0 or at the middle for symmetric tables.
        viewModel.tableProperty.addListener((ov, oldVal, newVal) -> {
        	if (newVal == null) {
        		inputSlider.setBlockIncrement(0.1);
        		inputSlider.setSnapToTicks(false);
                inputSlider.setSymmetric(false);
                inputSlider.setMax(1.0);
                inputSlider.setValue(0.0);
            } else {
                inputSlider.setBlockIncrement(1);
                inputSlider.setSnapToTicks(true);
                inputSlider.setSymmetric(newVal.isSymmetric());
                inputSlider.setMax(Integer.max(0, viewModel.tableProperty.get().getValues().size() - 1));
                if (newVal.isSymmetric()) {
                	// Picks the middle entry; for example, 5 values give floor(2.5 + 0.1) = 2, and
                	// 4 values give floor(2.1) = 2.
                	inputSlider.setValue(Math.floor((newVal.getValues().size() / 2.0) + 0.1));
                } else {
                	inputSlider.setValue(0);
                }
            }
            displayLabel.setText(updateDisplayLabel());
        });
        // Acts only when the pushable switch is on: pressing saves the current value and jumps to
        // the maximum, and releasing restores the saved value.
        flashButton.pressedProperty().addListener((ov, oldVal, newVal) -> {
            if (pushableSwitch.isSelected()) {
                if (newVal) {
                    tempSliderValue = inputSlider.getValue();
                    inputSlider.setValue(inputSlider.getMax());
                } else {
                    inputSlider.setValue(tempSliderValue);
                }
            }
        });

        // Refreshes the label on every slider move and on flash press and release.
        inputSlider.valueProperty().addListener((ov, oldVal, newVal) -> displayLabel.setText(
        		updateDisplayLabel()));
        flashButton.pressedProperty().addListener((ov, oldVal, newVal) -> displayLabel.setText(
                updateDisplayLabel()));
    }

    /**
     * Without a table, the 0..1 value is shown as a rounded percentage, so 0.456 shows "46%". With
     * a table, the rounded slider value indexes the table's values, and an index out of range or a
     * null along the way shows "--".
     */
    private String updateDisplayLabel() {
    	final double output = inputSlider.valueProperty().get();
    	if (viewModel.tableProperty.get() == null) {
    		return (Math.round(output * 100) + "%");
    	}
    	
        try {
            return viewModel.tableProperty.get().getValues().get((int) Math.round(output)).getText();
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            return "--";
        }
    }

    private void handleScrollSlider(ScrollEvent event) {
        // Reacts only to purely vertical scrolling, moving one block increment in the scroll
        // direction: 0.1 (ten percent) with no table, or one table entry with a table.
        if (event.getDeltaX() == 0 && event.getDeltaY() != 0) {
            inputSlider.setValue(inputSlider.getValue()
                    + Math.signum(event.getDeltaY()) * inputSlider.getBlockIncrement());
            event.consume();
        }
    }

    private void handleAddMouseClicked(MouseEvent event) {
        // isStillSincePress ignores clicks that end a mouse drag.
        if (event.isStillSincePress()) {
            // Fills the empty slot with a default Channel, which also clears isNull.
            viewModel.set(new Channel());
            event.consume();
        }
    }

    private void handleRemoveMouseClicked(MouseEvent event) {
        if (event.isStillSincePress()) {
            // The view model treats null as "make this slot empty".
            viewModel.set(null);
            event.consume();
        }
    }

    private void handleOnDragDetected(MouseEvent e) {
        Dragboard db = root.startDragAndDrop(TransferMode.MOVE);
        // Uses a snapshot of the whole slot as the image that follows the cursor.
        db.setDragView(root.snapshot(null, null));
        ClipboardContent cc = new ClipboardContent();
        cc.put(channelFormat, " ");
        db.setContent(cc);
        dragOrigin = this;
    }

    private void handleOnDragEntered(DragEvent event) {
        if (event.getDragboard().hasContent(channelFormat)) {
            root.getStyleClass().add(STYLE_DRAGGING);
        }
    }

    private void handleOnDragExited(DragEvent event) {
        // Runs for every drag that leaves, so the highlight is removed even if no drop happened.
        root.getStyleClass().remove(STYLE_DRAGGING);
        root.setEffect(null);
    }

    private void handleOnDragOver(DragEvent event) {
        if (event.getDragboard().hasContent(channelFormat) && dragOrigin != null) {
            // Accepts MOVE only for channel drags with a known source, which enables the drop
            // handler below.
            event.acceptTransferModes(TransferMode.MOVE);
            event.consume();
        }
    }

    private void handleOnDragDropped(DragEvent event) {
        if (event.getDragboard().hasContent(channelFormat) && dragOrigin != null) {
            // Saves this slot's channel and fader before overwriting them. Fader values are set
            // after each set call because set can change the table, and the table listener resets
            // the slider and fader. Dropping a slot on itself swaps it with itself and leaves it
            // unchanged.
            Channel tempChannel = viewModel.get();
            double tempFader = viewModel.faderProperty.get();
            viewModel.set(dragOrigin.viewModel.get());
            viewModel.faderProperty.set(dragOrigin.viewModel.faderProperty.get());
            dragOrigin.viewModel.set(tempChannel);
            dragOrigin.viewModel.faderProperty.set(tempFader);
            // Cleared so that a later drag-over without a fresh drag start is rejected.
            dragOrigin = null;
            event.setDropCompleted(true);
            event.consume();
        }
    }

}
