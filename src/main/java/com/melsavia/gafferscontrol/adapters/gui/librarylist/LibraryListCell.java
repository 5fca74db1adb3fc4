/*
 * Renders each library row, with its name on the left and its formatted creation date on the
 * right.
 */
package com.melsavia.gafferscontrol.adapters.gui.librarylist;

import com.melsavia.gafferscontrol.adapters.gui.components.CustomListCell;
import com.melsavia.gafferscontrol.helpers.StringUtils;
import com.melsavia.gafferscontrol.state.LibraryModel;

public class LibraryListCell extends CustomListCell<LibraryModel> {
  @Override
  protected void updateItem(LibraryModel item, boolean empty) {
    super.updateItem(item, empty);
    // Empty rows skip this, so item is only dereferenced for cells that hold a library.
    if (!empty) {
      setLeftText(item.getName());
      setRightText(StringUtils.formatDate(item.getDateCreated()));
    }
  }
}
