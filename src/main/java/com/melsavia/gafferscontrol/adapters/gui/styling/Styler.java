/*
 * Adds the application's dialog stylesheets and style classes to a given DialogPane. It has only
 * static members and cannot be instantiated. The theme class comes from preferences when style is
 * called.
 */
package com.melsavia.gafferscontrol.adapters.gui.styling;

import com.melsavia.gafferscontrol.GaffersPreferences;

import javafx.scene.control.DialogPane;

import org.controlsfx.dialog.LoginDialog;

public class Styler {
    private static final String DIALOG_STYLE_SHEET = "/com/melsavia/gafferscontrol/adapters/gui/css/dialogs.css";
    private static final String CSS_CLASS = "myDialog";

    private Styler() {
        throw new RuntimeException("should not be constructed");
    }

    public static void style(DialogPane dialogPane) {
        // The dialog sheet is looked up as an absolute classpath resource through LoginDialog's
        // class; if the resource were missing, getResource would return null and this line would
        // throw.
        dialogPane.getStylesheets().add(LoginDialog.class.getResource(DIALOG_STYLE_SHEET).toExternalForm());
        dialogPane.getStylesheets().addAll(
            "com/melsavia/gafferscontrol/adapters/gui/css/base_application.css",
            "com/melsavia/gafferscontrol/adapters/gui/css/base_gaffers.css",
            "com/melsavia/gafferscontrol/adapters/gui/css/theme_dark.css",
            "com/melsavia/gafferscontrol/adapters/gui/css/theme_grey.css"
        );
        // The theme is read once here, not bound, so a later preference change does not restyle an
        // open pane.
        dialogPane.getStyleClass().add(GaffersPreferences.appThemeProperty.get());
        dialogPane.getStyleClass().add(CSS_CLASS);
    }

}
