/*
 * Renders a repository search result as one list row, with the result's title on the left and its
 * formatted creation date on the right.
 */
package com.melsavia.gafferscontrol.gui.reposearch;

import com.melsavia.gafferscontrol.gui.components.CustomListCell;
import com.melsavia.gafferscontrol.helpers.StringUtils;
import com.melsavia.gafferscontrol.repository.RepoSearchTask;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

public class RepoSearchCell extends CustomListCell<RepoSearchTask.Result> {

    @FXML
    private Label titleLabel;

    @FXML
    private Label dateLabel;

    @Override
    protected void updateItem(RepoSearchTask.Result item, boolean empty) {
        super.updateItem(item, empty);
        // Empty cells are skipped because they carry no result to read.
        if (!empty) {
            setLeftText(item.getTitle());
            setRightText(StringUtils.formatDate(item.getDateCreated()));
        }
    }
}
