/*
 * Shows a lookup table in a list as its name on the left and its creation date on the right; empty
 * cells keep whatever text the base cell's updateItem leaves.
 */
package com.melsavia.gafferscontrol.adapters.gui.libraryeditor;

import com.melsavia.gafferscontrol.adapters.gui.components.CustomListCell;
import com.melsavia.gafferscontrol.helpers.StringUtils;
import com.melsavia.gafferscontrol.state.LookupTableModel;

public class TableListCell extends CustomListCell<LookupTableModel> {

    @Override
    protected void updateItem(LookupTableModel item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty){
            setLeftText(item.getName());
            setRightText(StringUtils.formatDate(item.getDateCreated()));
        }
    }
}
