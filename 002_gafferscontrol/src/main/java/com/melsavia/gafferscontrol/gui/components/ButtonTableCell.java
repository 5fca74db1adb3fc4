/*
 * Shows a plus button and a trash button in each non-empty row of a table column whose cell value
 * is the row item itself. The plus button sends the row's index in the table's item list to the
 * insert handler, and the trash button sends the row item to the remove handler. One HBox is built
 * per cell and is shown or hidden as the cell is reused for different rows.
 */
package com.melsavia.gafferscontrol.gui.components;

import com.jfoenix.controls.JFXButton;

import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

public class ButtonTableCell<T> extends TableCell<T, T> {
    
    private final HBox root = new HBox();

    public ButtonTableCell(Consumer<T> removeHandler, Consumer<Integer> insertHandler) {
        Button insertButton = new JFXButton();
        Button removeButton = new JFXButton();
        insertButton.setGraphic(new Glyph("FontAwesome", FontAwesome.Glyph.PLUS));
        removeButton.setGraphic(new Glyph("FontAwesome", FontAwesome.Glyph.TRASH));
        
        insertButton.setOnAction(event -> {
            // indexOf returns the first equal item, so duplicate items all report the first one's
            // index, and an item not in the list reports -1.
            insertHandler.accept(getTableView().getItems().indexOf(getItem()));
        });
        removeButton.setOnAction(event -> {
            removeHandler.accept(getItem());
        });

        root.getChildren().setAll(insertButton, removeButton);
        root.setAlignment(Pos.CENTER);
    }
    
    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            // Empty rows, such as filler rows below the last item, get no graphic, so they offer
            // no buttons to click.
            setGraphic(null);
        } else {
            setGraphic(root);
        }
    }

}
