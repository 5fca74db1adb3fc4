/*
 * Lays out each list row as one label pinned left and one pinned right, with a region between them
 * that takes all spare width. Both labels sit in one HBox set as the cell's graphic. Non-empty
 * rows show only that graphic; empty rows switch to text mode with null text, so they show
 * nothing. Subclasses fill the labels either through the setters after updateItem or in one step
 * through updateCustom.
 */
package com.melsavia.gafferscontrol.adapters.gui.components;

import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public class CustomListCell<T> extends ListCell<T> {

    public class Padding extends Region {}
    private final Label leftLabel;
    private final Label rightLabel;

    protected String getLeftText() {
        return leftLabel.getText();
    }
    protected String getRightText() {
        return rightLabel.getText();
    }

    protected void setLeftText(String text) {
        leftLabel.setText(text);
    }
    protected void setRightText(String text) {
        rightLabel.setText(text);
    }

    public CustomListCell() {
        HBox hBox = new HBox();
        Region padding = new Padding();
        leftLabel = new Label();
        rightLabel = new Label();

        // ALWAYS on the padding against SOMETIMES on the labels makes the padding absorb the extra
        // width, which pushes the right label to the cell's edge.
        HBox.setHgrow(padding, Priority.ALWAYS);
        HBox.setHgrow(leftLabel, Priority.SOMETIMES);
        HBox.setHgrow(rightLabel, Priority.SOMETIMES);
        hBox.getChildren().addAll(leftLabel, padding, rightLabel);

        setGraphic(hBox);
    }

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        setText(null);
        if (empty) {
            leftLabel.setText(null);
            rightLabel.setText(null);
            setContentDisplay(ContentDisplay.TEXT_ONLY);
        } else {
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        }
    }

    protected void updateCustom(T item, boolean empty, String left, String right) {
        // This calls ListCell's updateItem directly, so the override above is skipped; when the
        // cell is empty the labels keep their text but are hidden by the text-only display.
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setContentDisplay(ContentDisplay.TEXT_ONLY);
        } else {
            setText(null);
            leftLabel.setText(left);
            rightLabel.setText(right);
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        }
    }
}
