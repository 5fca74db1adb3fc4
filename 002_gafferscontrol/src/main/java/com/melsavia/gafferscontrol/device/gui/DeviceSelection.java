/*
 * Dialog that lists the machine's serial ports, as reported by jSerialComm, in a drop-down with a
 * Refresh button beside it. The last port in the list is preselected both at first and after each
 * refresh. Choosing Select yields the chosen port, while Cancel yields null.
 */
package com.melsavia.gafferscontrol.device.gui;

import com.fazecast.jSerialComm.SerialPort;

import java.util.Arrays;
import java.util.LinkedList;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.controlsfx.dialog.LoginDialog;

public class DeviceSelection extends Dialog<SerialPort> {

  private final ButtonType selectButtonType;
  private final ChoiceBox<SerialPort> portSelection;

  public DeviceSelection() {
    setTitle("Select Port");

    LinkedList<SerialPort> ports = getComPortList();
    // The raw ChoiceBox constructor wraps the list in an observable view; with no ports nothing is
    // selected, so Select would also yield null.
    portSelection = new ChoiceBox(FXCollections.observableList(ports));
    if (!ports.isEmpty()) {
      portSelection.getSelectionModel().select(ports.getLast());
    }
    portSelection.setMaxWidth(Double.MAX_VALUE);
    HBox.setHgrow(portSelection, Priority.ALWAYS);

    Button refreshButton = new Button("Refresh");
    refreshButton.setOnAction(
      actionEvent -> {
        LinkedList<SerialPort> newPorts = getComPortList();
        // setAll replaces every item in place, and then the last new port is selected.
        portSelection.getItems().setAll(newPorts);
        if (!newPorts.isEmpty()) {
          portSelection.getSelectionModel().select(newPorts.getLast());
        }
      }
    );

    HBox content = new HBox(10);
    content.getChildren().add(portSelection);
    content.getChildren().add(refreshButton);

    selectButtonType = new ButtonType("Select", ButtonBar.ButtonData.OK_DONE);

    DialogPane dialogPane = getDialogPane();
    dialogPane.setContent(content);
    dialogPane.setHeaderText("Select the Gaffers Control communication port");
    dialogPane.getStyleClass().add("login-dialog");
    // The stylesheet is the dialogs.css bundled with ControlsFX beside its LoginDialog class,
    // matched by the login-dialog style class above.
    dialogPane.getStylesheets().add(LoginDialog.class.getResource("dialogs.css").toExternalForm());
    dialogPane.getButtonTypes().addAll(ButtonType.CANCEL, selectButtonType);

    // Focus is requested on a later pass of the JavaFX thread, after the dialog is built.
    Platform.runLater(portSelection::requestFocus);

    setResultConverter(
        dialogButton -> (dialogButton == selectButtonType) ? portSelection.getValue() : null
    );
  }

  public static LinkedList<SerialPort> getComPortList() {
    // Copying the array into a LinkedList gives callers getLast for the preselection.
    return new LinkedList<>(Arrays.asList(SerialPort.getCommPorts()));
  }
}
