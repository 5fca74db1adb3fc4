/*
 * A dialog that shows a text area filled with the given notes and returns the edited text only
 * when Save closes it. Any other button gives a null result. The constructor builds the layout,
 * applies the shared styling, defers focus to the text area and installs the result converter.
 */
package com.melsavia.gafferscontrol.adapters.gui.fixtureeditor.dialog;

import com.melsavia.gafferscontrol.adapters.gui.styling.Styler;

import javafx.application.Platform;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class UserNotesDialog extends Dialog<String> {

    private static final String DIALOG_SAVE_BUTTON_TEXT = "Save";
    private static final String DIALOG_HEADER_TEXT = "Please enter your author notes:";

    private final TextArea notesArea = new TextArea();
    /**
     * Kept in a field so the result converter can compare the pressed button against this exact
     * instance. OK_DONE marks it as the affirmative button in the bar.
     */
    private final ButtonType saveButtonType = new ButtonType(DIALOG_SAVE_BUTTON_TEXT, ButtonBar.ButtonData.OK_DONE);
    private final HBox content = new HBox(10);

    public UserNotesDialog(String originalContentText) {
        super();

        setTitle("Author notes");

        notesArea.setText(originalContentText);
        notesArea.setMinHeight(200);
        notesArea.setMinWidth(600);
        // An unbounded max width, together with the ALWAYS hgrow below, lets the text area stretch
        // with the dialog beyond its 600-pixel minimum.
        notesArea.setMaxWidth(Double.MAX_VALUE);

        HBox.setHgrow(notesArea, Priority.ALWAYS);
        content.getChildren().add(notesArea);

        final DialogPane dialogPane = getDialogPane();

        dialogPane.setContent(content);
        dialogPane.setHeaderText(DIALOG_HEADER_TEXT);
        dialogPane.getButtonTypes().addAll(ButtonType.CANCEL, saveButtonType);

        Styler.style(dialogPane);

        // Request focus on the notes text area by default.
        // (waiting for content to load first)
        Platform.runLater(notesArea::requestFocus);

        setResultConverter(dialogButton -> {
            // Identity check against the Save ButtonType. Save returns the current text, which may
            // be empty, and Cancel returns null, so callers can tell a discard from an emptied
            // note.
            return dialogButton == saveButtonType ? notesArea.getText() : null;
        });
    }

}
