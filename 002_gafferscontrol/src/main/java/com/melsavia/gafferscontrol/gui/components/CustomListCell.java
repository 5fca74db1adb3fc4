/*
 * A list cell that shows two labels, one at the left edge and one at the right, with a growing
 * spacer between them. Subclasses fill the labels either through the protected setters or through
 * updateCustom, which runs the base update and sets both texts in one call. Plain updateItem does
 * not set any label text; it only clears the labels on empty rows and switches between showing the
 * graphic and showing nothing.
 */
package com.melsavia.gafferscontrol.gui.components;

import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public class CustomListCell<T> extends ListCell<T> {

  public class Padding extends Region {
  }

  private final Label leftLabel, rightLabel;

  protected String getLeftText() {
    return leftLabel.getText();
  }

  protected String getRightText() {
    return rightLabel.getText();
  }

  protected void setLeftText(String text) {
    leftLabel.setText(text);
  }

  protected void setRightText(String text) {
    rightLabel.setText(text);
  }

  public CustomListCell() {
    HBox hBox = new HBox();
    Region padding = new Padding();
    leftLabel = new Label();
    rightLabel = new Label();
    // Only the spacer grows ALWAYS, so extra width goes to it and pushes the right label against
    // the far edge.
    HBox.setHgrow(padding, Priority.ALWAYS);
    HBox.setHgrow(leftLabel, Priority.SOMETIMES);
    HBox.setHgrow(rightLabel, Priority.SOMETIMES);
    hBox.getChildren().addAll(leftLabel, padding, rightLabel);
    setGraphic(hBox);
  }

  @Override
  protected void updateItem(T item, boolean empty) {
    super.updateItem(item, empty);
    // The cell's own text is always cleared, because the content lives in the labels inside the
    // graphic.
    setText(null);
    if (empty) {
      leftLabel.setText(null);
      rightLabel.setText(null);
      // TEXT_ONLY with null text hides the graphic, so an empty row is blank.
      setContentDisplay(ContentDisplay.TEXT_ONLY);
    } else {
      setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    }
  }

  /**
   * Calls ListCell's update directly, not this class's updateItem, so on empty rows the labels
   * keep their old text; TEXT_ONLY keeps it hidden.
   */
  protected void updateCustom(T item, boolean empty, String left, String right) {
    super.updateItem(item, empty);
    if (empty) {
      setText(null);
      setContentDisplay(ContentDisplay.TEXT_ONLY);
    } else {
      setText(null);
      leftLabel.setText(left);
      rightLabel.setText(right);
      setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    }
  }

}
