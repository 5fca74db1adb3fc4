/*
 * Shows each table in a list cell as its name on the left and its formatted creation date on the
 * right; empty cells leave the text to the base class.
 */
package com.melsavia.gafferscontrol.gui.libraryeditor;

import com.melsavia.gafferscontrol.gui.components.CustomListCell;
import com.melsavia.gafferscontrol.helpers.StringUtils;
import com.melsavia.gafferscontrol.state.Table;

/**
 * List cell for a table.
 *
 */
public class TableListCell extends CustomListCell<Table> {
        
    @Override
    protected void updateItem(Table item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty) {
            setLeftText(item.getName());
            setRightText(StringUtils.formatDate(item.getDateCreated()));
        }
    }
}
