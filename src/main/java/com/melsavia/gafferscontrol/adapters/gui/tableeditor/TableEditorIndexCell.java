package com.melsavia.gafferscontrol.adapters.gui.tableeditor;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.scene.control.TableCell;

/**
 * Row-number cell whose text comes from a binding, not from the row item.
 */
public class TableEditorIndexCell<S>  extends TableCell<S, String> {
	BooleanProperty symmetricProperty;

	public TableEditorIndexCell(ReadOnlyBooleanProperty symmetricProperty, ReadOnlyIntegerProperty sizeProperty) {
		// create binding that sets the text value when any dependency changes
		textProperty().bind(Bindings.createStringBinding(
			// calculate value that gets set
			() -> {
				if (!isEmpty()) {
					if(symmetricProperty.get()) {
						// Symmetric mode centres the numbers on zero. With 5 rows, index 0 gives
						// round(-2.5) = -2 and index 4 gives 2.
						return Integer.toString(
							Math.round(getIndex() - ((float) sizeProperty.get() / 2))
						);
					} else {
						// Otherwise rows are numbered from 1.
						return Integer.toString(getIndex() + 1);
					}
				} else {
					return "";
				}
			},
			// these are the dependencies
			symmetricProperty, sizeProperty, emptyProperty(), indexProperty()
		));
	}
}
