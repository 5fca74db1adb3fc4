package com.melsavia.gafferscontrol.helpers;

import de.saxsys.mvvmfx.utils.commands.Action;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import javafx.scene.control.Button;

public class CommandBindings {

    /**
     * Creates a binding between a given DelegateCommand and a button.
     * The button is disabled while the command is not executable
     * or is already running.
     * Without a command, the button runs a not-implemented command.
     */
    public static void createButtonBinding(DelegateCommand command, Button button) {
        // Checked only when assertions are enabled.
        assert button != null;

        // Without a command, the button's disabled state is left unbound and clicking runs the
        // placeholder command.
        if (command == null) {
            button.setOnAction(actionEvent -> {
                CommandBindings.getNotImplementedCommand().execute();
                actionEvent.consume();
            });
        } else {
            // Disabling while the command runs also stops it from being started again before it
            // finishes.
            button.disableProperty().bind(command.notExecutableProperty().or(command.runningProperty()));
            button.setOnAction(actionEvent -> {
                command.execute();
                actionEvent.consume();
            });
        }
    }

    /**
     * A new placeholder command is built on every call.
     */
    public static DelegateCommand getNotImplementedCommand() {
        return new DelegateCommand(() -> new Action() {
            @Override
            protected void action() {
                throw new UnsupportedOperationException();
            }
        });
    }
}
