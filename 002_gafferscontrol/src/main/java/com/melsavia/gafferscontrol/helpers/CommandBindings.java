/*
 * Wires a button to an mvvmFX DelegateCommand: a click runs the command, and the button is
 * disabled whenever the command cannot run or is already running.
 */
package com.melsavia.gafferscontrol.helpers;

import de.saxsys.mvvmfx.utils.commands.Action;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import javafx.scene.control.Button;

public class CommandBindings {
    public static void createButtonBinding(DelegateCommand command, Button button) {
        assert button != null;
        // Without a command the button stays enabled and runs a fresh placeholder command whose
        // action throws UnsupportedOperationException.
        if (command == null) {
            button.setOnAction(event -> {
                getNotImplementedCommand().execute();
                event.consume();
            });
        } else {
            button.disableProperty().bind(command.notExecutableProperty().or(command.runningProperty()));
            button.setOnAction(event -> {
                command.execute();
                event.consume();
            });
        }
    }

    public static DelegateCommand getNotImplementedCommand() {
        return new DelegateCommand(() -> new Action() {
            @Override
            protected void action() {
                throw new UnsupportedOperationException();
            }
        });
    }
}
