/*
 * Shows a label computed from the cell's row position, not from its item: 1-based numbers, or
 * numbers centred on zero when the table is symmetric.
 */
package com.melsavia.gafferscontrol.gui.tableeditor;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.scene.control.TableCell;

public class TableEditorIndexCell<S> extends TableCell<S, String> {

    BooleanProperty symmetricProperty;


    public TableEditorIndexCell(ReadOnlyBooleanProperty symmetricProperty, ReadOnlyIntegerProperty sizeProperty) {
        // The binding depends on the flag, the list size, emptiness and index, so labels update
        // when rows shift or the mode flips.
        textProperty().bind(Bindings.createStringBinding(() -> {
            if (isEmpty()) {
                return "";
            }
            if (symmetricProperty.get()) {
                // Float division keeps the half, so 5 rows give round(-2.5)..round(1.5) = -2..2,
                // and 4 rows give -2..1.
                return Integer.toString(Math.round(getIndex() - (sizeProperty.get() / 2f)));
            }
            return Integer.toString(getIndex() + 1);
        }, symmetricProperty, sizeProperty, emptyProperty(), indexProperty()));
    }

}
