/*
 * Renders each repository search result as a list row, with the title on the left and the
 * formatted creation date on the right, through the base cell's text setters.
 */
package com.melsavia.gafferscontrol.adapters.gui.reposearch;

import com.melsavia.gafferscontrol.adapters.gui.components.CustomListCell;
import com.melsavia.gafferscontrol.helpers.StringUtils;
import com.melsavia.gafferscontrol.repository.RepoSearchTask;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

public class RepoSearchCell extends CustomListCell<RepoSearchTask.Result> {

    @FXML
    private Label titleLabel;

    @FXML
    private Label dateLabel;

    public RepoSearchCell(){
        super();
    }

    @Override
    protected void updateItem(RepoSearchTask.Result item, boolean empty) {
        super.updateItem(item, empty);

        // Only non-empty cells read the item, which may be null otherwise.
        if (empty == false) {
            setLeftText(item.getTitle());
            setRightText(StringUtils.formatDate(item.getDateCreated()));
        }
    }
}
