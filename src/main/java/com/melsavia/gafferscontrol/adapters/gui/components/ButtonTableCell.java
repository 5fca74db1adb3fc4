/*
 * Shows a centred pair of icon buttons, plus and trash, in each non-empty table row and passes
 * clicks to the two handlers it was given. The insert handler receives the row item's position in
 * the table's item list. The remove handler receives the item itself, and empty cells show no
 * buttons.
 */
package com.melsavia.gafferscontrol.adapters.gui.components;

import com.jfoenix.controls.JFXButton;

import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

// A cell to hold the insert/delete row button
public class ButtonTableCell<T> extends TableCell<T, T> {
    private final HBox root = new HBox();

    public ButtonTableCell(Consumer<T> removeHandler, Consumer<Integer> insertHandler) {
        Button insertButton = new JFXButton();
        Button removeButton = new JFXButton();

        insertButton.setGraphic(new Glyph("FontAwesome", FontAwesome.Glyph.PLUS));
        removeButton.setGraphic(new Glyph("FontAwesome", FontAwesome.Glyph.TRASH));

        // indexOf compares with equals, so when items are duplicated the first match's index is
        // passed, and an item missing from the list gives -1.
        insertButton.setOnAction(event -> insertHandler.accept(getTableView().getItems().indexOf(getItem())));
        removeButton.setOnAction(event -> removeHandler.accept(getItem()));

        root.getChildren().setAll(insertButton, removeButton);
        root.setAlignment(Pos.CENTER);
    }

    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty) ;
        if (empty) {
            setGraphic(null) ;
        } else {
            setGraphic(root);
        }
    }
}
