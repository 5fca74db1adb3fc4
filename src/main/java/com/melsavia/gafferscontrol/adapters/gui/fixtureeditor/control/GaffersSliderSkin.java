/*
 * Draws a vertical slider from three stacked panes (a track, a filler bar and a thumb) and passes
 * track presses to the stock SliderBehavior. layoutChildren measures the panes and stores the
 * travel length, the thumb column and the start point in fields. positionThumb then places the
 * thumb and filler from those fields and the slider value, so it depends on a prior layout. Value
 * changes only reposition the thumb, while min, max and symmetric changes request a full layout;
 * in symmetric mode the filler grows from the middle instead of from the bottom.
 */
package com.melsavia.gafferscontrol.adapters.gui.fixtureeditor.control;

import com.sun.javafx.scene.control.behavior.SliderBehavior;

import javafx.beans.property.BooleanProperty;
import javafx.geometry.Orientation;
import javafx.scene.AccessibleAttribute;
import javafx.scene.AccessibleRole;
import javafx.scene.control.Slider;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.StackPane;
import javafx.util.StringConverter;

public class GaffersSliderSkin extends SkinBase<Slider>
{
    private final SliderBehavior behavior;
    private double sliderWidth;
    private double sliderLength;
    private double mouseOffset;
    private double thumbPosX;
    private double thumbStartY;
    private StackPane thumbPane;
    private StackPane trackPane;
    private StackPane sliderPane;
    private final BooleanProperty symmetric;
    StringConverter<Number> stringConverterWrapper = new StringConverter<Number>() {
        Slider slider = GaffersSliderSkin.this.getSkinnable();

        public String toString(Number object) {
            return object != null ? this.slider.getLabelFormatter().toString(object.doubleValue()) : "";
        }

        public Number fromString(String string) {
            return this.slider.getLabelFormatter().fromString(string);
        }
    };

    protected GaffersSliderSkin(final Slider slider, final BooleanProperty symmetricProperty)
    {
        super(slider);
        behavior = new SliderBehavior(slider);
        symmetric = symmetricProperty;

        initialize();
        slider.requestLayout();

        registerChangeListener(symmetricProperty, e -> handleControlPropertyChanged("SYMMETRIC"));
        registerChangeListener(slider.minProperty(), e -> handleControlPropertyChanged("MIN"));
        registerChangeListener(slider.maxProperty(), e -> handleControlPropertyChanged("MAX"));
        registerChangeListener(slider.valueProperty(), e -> handleControlPropertyChanged("VALUE"));
        registerChangeListener(slider.orientationProperty(), e -> handleControlPropertyChanged("ORIENTATION"));

        // A horizontal slider is turned vertical here and again whenever orientation changes,
        // since all the geometry below works on y only.
        if(slider.getOrientation() == Orientation.HORIZONTAL) {
            slider.setOrientation(Orientation.VERTICAL);
        }
    }

    private void initialize()
    {
        trackPane = new StackPane();
        trackPane.getStyleClass().setAll("track");

        sliderPane = new StackPane();
        sliderPane.getStyleClass().setAll("filler");
        // The filler and thumb ignore the mouse, so presses fall through to the track.
        sliderPane.setMouseTransparent(true);

        thumbPane = new StackPane() {
            @Override
            public Object queryAccessibleAttribute(AccessibleAttribute attribute, Object... parameters) {
                switch (attribute) {
                    case VALUE:
                        return GaffersSliderSkin.this.getSkinnable().getValue();
                    default:
                        return super.queryAccessibleAttribute(attribute, parameters);
                }
            }
        };
        thumbPane.getStyleClass().setAll("thumb");
        thumbPane.setAccessibleRole(AccessibleRole.THUMB);
        thumbPane.setMouseTransparent(true);

        getChildren().clear();
        getChildren().addAll(trackPane, sliderPane, thumbPane);

        trackPane.setOnMousePressed((event) -> {
            if (!thumbPane.isPressed()) {
                // Maps y in the track to a 0 to 1 fraction: with a 200-pixel height and a 20-pixel
                // track width, y 10 gives 0 and y 190 gives 1.
                behavior.trackPress(event, (event.getY() - mouseOffset) / sliderLength);
            }
        });

        trackPane.setOnMouseDragged((event) -> {
            if (!thumbPane.isPressed()) {
                behavior.trackPress(event, (event.getY() - mouseOffset) / sliderLength);
            }
        });
    }

    @Override
    public void dispose() {
        super.dispose();
        behavior.dispose();
    }

    protected void handleControlPropertyChanged(String property) {
        Slider slider = this.getSkinnable();
        if ("ORIENTATION".equals(property)) {
            if (slider.getOrientation() == Orientation.HORIZONTAL) {
                slider.setOrientation(Orientation.VERTICAL);
            }
        } else if (!"MIN".equals(property) && !"MAX".equals(property) && !"SYMMETRIC".equals(property)) {
            if ("VALUE".equals(property)) {
                positionThumb();
            }
        } else {
            // Min, max and symmetric change the scale or the start point, so a full layout
            // recomputes them and then repositions the thumb.
            slider.requestLayout();
        }

    }

    private void positionThumb() {
        double thumbOffsetY;
        Slider s = this.getSkinnable();
        // Values above max leave the thumb and filler where they were.
        if (s.getValue() <= s.getMax()) {
            if(!symmetric.get()) {
                // For example, min 0, max 1, value 0.25 and a length of 180 give an offset of 45:
                // the thumb sits 45 pixels above its start, and the filler runs from there down,
                // sliderWidth + 45 tall.
                thumbOffsetY = sliderLength * ((s.getValue() - s.getMin()) / (s.getMax() - s.getMin()));

                sliderPane.resizeRelocate(thumbPosX, thumbStartY - thumbOffsetY, sliderWidth, sliderWidth + thumbOffsetY);
                thumbPane.relocate(thumbPosX, thumbStartY - thumbOffsetY);
            } else {
                // Symmetric mode: the offset is measured from the middle of the range, the filler grows up or down from there
                thumbOffsetY = sliderLength * ((s.getValue() - (s.getMax() / 2) - (s.getMin() / 2)) / (s.getMax() - s.getMin()));
                // With min 0, max 1, value 0.25 and a length of 180, the offset is -45, so the
                // thumb drops 45 pixels below the middle.
                thumbPane.relocate(thumbPosX, thumbStartY - thumbOffsetY);

                if(thumbOffsetY >= 0) {
                    sliderPane.resizeRelocate(thumbPosX, thumbStartY - thumbOffsetY, sliderWidth, sliderWidth + thumbOffsetY);
                } else {
                    // With a negative offset, the filler starts at the middle and reaches down to
                    // the thumb.
                    sliderPane.resizeRelocate(thumbPosX, thumbStartY, sliderWidth, sliderWidth - thumbOffsetY);
                }
            }
        }
    }

    protected void layoutChildren(double layoutPosX, double layoutPosY, double layoutWidth, double layoutHeight) {
        // Both the bar width and the thumb width come from the thumb's preferred width, so the
        // filler and thumb share one column.
        sliderWidth = this.snapSize(this.thumbPane.prefWidth(-1.0F));
        double trackWidth = snapSize(this.trackPane.prefWidth(-1.0F));
        double thumbWidth = this.snapSize(this.thumbPane.prefWidth(-1.0F));
        double thumbHeight = this.snapSize(this.thumbPane.prefHeight(-1.0F));
        // For example, a height of 200 and a track width of 20 give 180 pixels of travel and a
        // 10-pixel mouse offset.
        sliderLength = (layoutHeight - trackWidth);
        mouseOffset = trackWidth / 2.0D;

        thumbPosX = snapPosition(layoutPosX + ((layoutWidth - sliderWidth) / 2.0D));
        double trackPosX = snapPosition(layoutPosX + ((layoutWidth - trackWidth) / 2.0D));

        trackPane.resizeRelocate(trackPosX, layoutPosY, trackWidth, layoutHeight);
        thumbPane.resize(thumbWidth, thumbHeight);

        if(!symmetric.get()) {
            // Lowest thumb position: with those numbers and a 20-pixel thumb it is layoutPosY +
            // 180, and at max value the offset of 180 brings it to layoutPosY.
            thumbStartY = snapPosition(layoutPosY + layoutHeight - (sliderWidth + trackWidth) / 2.0D);
        } else {
            // Symmetric mode starts half the travel higher, at layoutPosY + 90 in the same
            // example, which matches the middle of the range.
            thumbStartY = snapPosition(layoutPosY + layoutHeight - (sliderWidth + trackWidth) / 2.0D - sliderLength / 2.0D);
        }

        // Runs last so the thumb uses the fields just computed.
        positionThumb();
    }

    protected double computeMinWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        // Width is fixed at the track plus insets, because pref and max return the same value;
        // height runs from two track widths up to unbounded, with 200 preferred.
        return leftInset + trackPane.prefWidth(-1.0F) + rightInset;
    }

    protected double computeMinHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return topInset + 2.0 * trackPane.prefWidth(-1.0F) + bottomInset;
    }

    protected double computePrefWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        return computeMinWidth(height, topInset, rightInset, bottomInset, leftInset);
    }

    protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return 200.0F;
    }

    protected double computeMaxWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        return computeMinWidth(height, topInset, rightInset, bottomInset, leftInset);
    }

    protected double computeMaxHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return Double.MAX_VALUE;
    }
}
