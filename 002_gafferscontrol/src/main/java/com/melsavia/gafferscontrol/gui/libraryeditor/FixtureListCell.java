/*
 * Shows a Fixture as one list row, with manufacturer and name on the left and its formatted
 * creation date on the right.
 */
package com.melsavia.gafferscontrol.gui.libraryeditor;

import com.melsavia.gafferscontrol.gui.components.CustomListCell;
import com.melsavia.gafferscontrol.helpers.StringUtils;
import com.melsavia.gafferscontrol.state.Fixture;

public class FixtureListCell extends CustomListCell<Fixture> {

  @Override
  protected void updateItem(Fixture item, boolean empty) {
    super.updateItem(item, empty);
    // Only non-empty rows set text, because an empty row's item may be null.
    if (!empty) {
      setLeftText(item.getManufacturer() + " - " + item.getName());
      setRightText(StringUtils.formatDate(item.getDateCreated()));
    }
  }

}
