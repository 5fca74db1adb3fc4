/*
 * Renders one fixture per list row, with manufacturer and name joined by " - " on the left and the
 * formatted creation date on the right.
 */
package com.melsavia.gafferscontrol.adapters.gui.libraryeditor;

import com.melsavia.gafferscontrol.adapters.gui.components.CustomListCell;
import com.melsavia.gafferscontrol.helpers.StringUtils;
import com.melsavia.gafferscontrol.state.FixtureModel;

public class FixtureListCell extends CustomListCell<FixtureModel> {

    @Override
    protected void updateItem(FixtureModel item, boolean empty) {
        super.updateItem(item, empty);

        // The item is read only for non-empty rows, since an empty row may hold a null item.
        if (!empty) {
            setLeftText(item.getManufacturer() + " - " + item.getName());
            setRightText(StringUtils.formatDate(item.getDateCreated()));
        }
    }

}
