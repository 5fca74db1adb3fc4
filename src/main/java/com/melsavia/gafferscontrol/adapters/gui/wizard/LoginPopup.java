package com.melsavia.gafferscontrol.adapters.gui.wizard;

import com.melsavia.gafferscontrol.adapters.gui.styling.Styler;

import java.util.Optional;

import javafx.util.Pair;

import org.controlsfx.dialog.LoginDialog;

/**
 * Modal login dialog for the online repository. Must be called on the JavaFX thread.
 */
public class LoginPopup {

    private LoginPopup() {
    }

    /**
     * Shows the dialog filled with the given user and password and waits for it to close.
     * @return the user and password typed in, or empty when the dialog was cancelled
     */
    public static Optional<Pair<String, String>> showLoginWizard(Pair<String, String> initial) {
        LoginDialog dialog = new LoginDialog(initial, credentials -> null);
        dialog.setTitle("Repository Login");
        dialog.setHeaderText("Log in to the online repository");
        Styler.style(dialog.getDialogPane());
        return dialog.showAndWait();
    }
}
