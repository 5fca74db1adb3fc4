/*
 * Asks the user to pick a serial port from those jSerialComm reports and returns that port as the
 * dialog result. A choice box holds the port list with its last entry preselected, and a Refresh
 * button queries the ports again and reselects the last one. Only the Select button yields a port;
 * Cancel or closing the dialog yields null, so showAndWait returns an empty Optional. The upload
 * task also uses the static port lister to pick a port without opening the dialog.
 */
package com.melsavia.gafferscontrol.adapters.gui.deviceupload.selectiondialog;

import com.fazecast.jSerialComm.SerialPort;

import java.util.Arrays;
import java.util.LinkedList;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.controlsfx.dialog.LoginDialog;

public class DeviceSelectionDialog extends Dialog<SerialPort> {
    private final ButtonType selectButtonType;
    private final ChoiceBox<SerialPort> portSelection;

    public DeviceSelectionDialog() {
        this.setTitle("Select Port");

        LinkedList<SerialPort> ports = getComPortList();
        portSelection = new ChoiceBox<>(FXCollections.observableList(ports));
        // Preselects the last port jSerialComm reports, if any. This is the same port
        // DeviceServiceTask tries first on Windows and macOS.
        if (!ports.isEmpty()) {
            portSelection.getSelectionModel().select(ports.getLast());
        }
        portSelection.setMaxWidth(Double.MAX_VALUE);
        // An unbounded maximum width together with ALWAYS grow lets the choice box fill the row to
        // the left of the Refresh button.
        HBox.setHgrow(portSelection, Priority.ALWAYS);

        Button refreshButton = new Button("Refresh");
        refreshButton.setOnAction((ActionEvent event) -> {
            LinkedList<SerialPort> newPorts = getComPortList();
            // setAll replaces the contents of the existing item list; when no ports are found the
            // list becomes empty and no reselect is made.
            portSelection.getItems().setAll(newPorts);
            if (!newPorts.isEmpty()) {
                portSelection.getSelectionModel().select(newPorts.getLast());
            }
        });

        HBox content = new HBox(10d);
        content.getChildren().add(portSelection);
        content.getChildren().add(refreshButton);

        selectButtonType = new ButtonType("Select", ButtonBar.ButtonData.OK_DONE);

        DialogPane dialogPane = getDialogPane();
        dialogPane.setContent(content);
        dialogPane.setHeaderText("Select the Gaffers Control communication port");
        dialogPane.getStyleClass().add("login-dialog");
        // Borrows the stylesheet that ships with the ControlsFX login dialog, which matches the
        // login-dialog style class added above.
        dialogPane.getStylesheets().add(LoginDialog.class.getResource("dialogs.css").toExternalForm());
        dialogPane.getButtonTypes().addAll(ButtonType.CANCEL, selectButtonType);

        // Request focus on the port selection by default.
        Platform.runLater(portSelection::requestFocus);

        // Convert the result to the selected port when the select button is clicked.
        setResultConverter(dialogButton -> {
            if (dialogButton == selectButtonType) {

                return portSelection.getValue();
            }

            return null;
        });
    }

    public static LinkedList<SerialPort> getComPortList() {
        // Copies the ports into a LinkedList so callers can use getLast; with no ports the list is
        // empty and getLast throws NoSuchElementException.
        return new LinkedList<>(Arrays.asList(SerialPort.getCommPorts()));
    }
}
