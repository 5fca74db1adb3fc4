/*
 * Builds a modal dialog that offers every DeviceVersion in one full-width choice box, with Cancel
 * and Select buttons and styling applied through Styler. showAndWait yields the chosen version
 * only when Select is pressed. Cancel or closing the window leaves the result empty, because the
 * result converter returns null for any other button.
 */
package com.melsavia.gafferscontrol.adapters.gui.versionselection.dialog;

import com.melsavia.gafferscontrol.adapters.gui.styling.Styler;
import com.melsavia.gafferscontrol.application.userconfiguration.model.DeviceVersion;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class VersionSelectionDialog extends Dialog<DeviceVersion> {

    private static final String DIALOG_HEADER_TEXT = "Please select the version of your device:";
    private static final String DIALOG_TITLE = "Select your gaffers control version";
    private static final String DIALOG_SELECT_BUTTON_TEXT = "Select";

    private static final String DIALOG_STYLE_SHEET = "/com/melsavia/gafferscontrol/adapters/gui/css/dialogs.css";
    private static final String CSS_CLASS = "myDialog";

    /**
     * The list order decides which version starts selected, since the constructor selects index 0.
     */
    private final ObservableList<DeviceVersion> options = FXCollections.observableList(DeviceVersion.valuesAsList());
    private final ChoiceBox<DeviceVersion> deviceVersionChoiceBox = new ChoiceBox<>(options);

    /**
     * OK_DONE marks Select as the confirming button in the platform's button order. The result
     * converter recognises it by reference, so this instance must be the one added to the pane.
     */
    private final ButtonType selectButtonType = new ButtonType(DIALOG_SELECT_BUTTON_TEXT, ButtonBar.ButtonData.OK_DONE);

    /**
     * 10 is the pixel spacing between children of the row.
     */
    private final HBox content = new HBox(10);

    public VersionSelectionDialog() {
        setTitle(DIALOG_TITLE);

        // Preselect the first version and let the choice box fill the row
        deviceVersionChoiceBox.getSelectionModel().select(0);
        deviceVersionChoiceBox.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(deviceVersionChoiceBox, Priority.ALWAYS);

        content.getChildren().add(deviceVersionChoiceBox);

        DialogPane dialogPane = getDialogPane();
        dialogPane.setContent(content);
        dialogPane.setHeaderText(DIALOG_HEADER_TEXT);
        // Pressing CANCEL, or closing the window while CANCEL is present, gives the converter a
        // button other than Select, so the result is null.
        dialogPane.getButtonTypes().addAll(ButtonType.CANCEL, selectButtonType);

        Styler.style(dialogPane);

        // Focus is requested later on the JavaFX thread, after the constructor has returned, so it
        // applies once the dialog is showing.
        Platform.runLater(deviceVersionChoiceBox::requestFocus);

        // Convert the result to a device version when the button is clicked
        setResultConverter(dialogButton ->
            dialogButton == selectButtonType ? deviceVersionChoiceBox.getValue() : null
        );
   }
}
