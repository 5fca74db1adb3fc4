/*
 * Provides a slider skin that always lays the slider out vertically, drawing a track, a filler bar
 * and a thumb that the mouse can't hit, so presses and drags land on the track. layoutChildren
 * measures the panes, stores the usable length, thumb column and start point in fields, then calls
 * positionThumb; value changes call positionThumb alone, reusing those stored numbers. In
 * symmetric mode the thumb's rest point is the middle of the track and the filler grows up or down
 * from there; otherwise the filler grows up from the bottom. Layout must therefore run before
 * positionThumb gives meaningful positions.
 */
package com.melsavia.gafferscontrol.gui.fixtureeditor.control;

import com.sun.javafx.scene.control.behavior.SliderBehavior;
import com.sun.javafx.scene.control.skin.BehaviorSkinBase;

import javafx.beans.property.BooleanProperty;
import javafx.geometry.Orientation;
import javafx.scene.AccessibleAttribute;
import javafx.scene.AccessibleRole;
import javafx.scene.control.Slider;
import javafx.scene.layout.StackPane;
import javafx.util.StringConverter;

public class GaffersSliderSkin extends BehaviorSkinBase<Slider, SliderBehavior> {
    /**
     * Layout results shared with positionThumb and the track mouse handlers; they stay zero until
     * the first layoutChildren pass.
     */
    private double sliderWidth;
    private double sliderLength;
    private double mouseOffset;
    private double thumbPosX;
    private double thumbStartY;
    private StackPane thumbPane;
    private StackPane trackPane;
    private StackPane sliderPane;

    /**
     * Supplied by the caller and watched for changes, so flipping it moves the thumb's rest point
     * between the bottom and the middle.
     */
    private final BooleanProperty symmetric;

    /**
     * Delegates both directions to the slider's label formatter, giving an empty string for a null
     * number; the slider is captured when the field is initialised.
     */
    StringConverter<Number> stringConverterWrapper = new StringConverter<Number>() {
        Slider slider = getSkinnable();

        @Override
        public String toString(Number object) {
            return object != null ?
                    slider.getLabelFormatter().toString(object.doubleValue()) : "";
        }

        @Override
        public Number fromString(String string) {
            return slider.getLabelFormatter().fromString(string);
        }
    };


    /**
     * The panes are built before the change listeners are registered, and any horizontal
     * orientation is replaced with vertical once construction ends.
     */
    protected GaffersSliderSkin(Slider slider, BooleanProperty symmetricProperty) {
        super(slider, new SliderBehavior(slider));
        
        symmetric = symmetricProperty;

        initialize();


        slider.requestLayout();
        registerChangeListener(symmetricProperty, "SYMMETRIC");
        registerChangeListener(slider.minProperty(), "MIN");
        registerChangeListener(slider.maxProperty(), "MAX");
        registerChangeListener(slider.valueProperty(), "VALUE");
        registerChangeListener(slider.orientationProperty(), "ORIENTATION");

        if (slider.getOrientation() == Orientation.HORIZONTAL) {
            slider.setOrientation(Orientation.VERTICAL);
        }
    }

    private void initialize() {
        trackPane = new StackPane();
        trackPane.getStyleClass().setAll("track");
        sliderPane = new StackPane();
        sliderPane.getStyleClass().setAll("filler");
        sliderPane.setMouseTransparent(true);

        thumbPane = new StackPane() {
            @Override public Object queryAccessibleAttribute(AccessibleAttribute attribute, Object... parameters) {
                switch(attribute) {
                    case VALUE: return getSkinnable().getValue();
                    default: return super.queryAccessibleAttribute(attribute, parameters);
                }
            }
        };

        thumbPane.getStyleClass().setAll("thumb");
        thumbPane.setAccessibleRole(AccessibleRole.THUMB);
        thumbPane.setMouseTransparent(true);

        getChildren().clear();
        getChildren().addAll(trackPane, sliderPane, thumbPane);

        // Turns the pointer's y into a fraction of the usable length measured from the top,
        // removing half the track width first; drags reuse the same handler so the value follows
        // the pointer.
        trackPane.setOnMousePressed(me -> {
            if (!thumbPane.isPressed()) {
                getBehavior().trackPress(me, (me.getY() - mouseOffset) / sliderLength);
            }
        });

        trackPane.setOnMouseDragged(me -> {
            if (!thumbPane.isPressed()) {
                getBehavior().trackPress(me, (me.getY() - mouseOffset) / sliderLength);
            }
        });
    }

    /**
     * MIN, MAX and SYMMETRIC need a full layout because thumbStartY depends on them, while VALUE
     * only repositions using the stored layout numbers; any switch to horizontal is reverted at
     * once.
     */
    @Override protected void handleControlPropertyChanged(String property) {
        super.handleControlPropertyChanged(property);

        Slider slider = getSkinnable();
        if ("ORIENTATION".equals(property) && slider.getOrientation() == Orientation.HORIZONTAL) {
            slider.setOrientation(Orientation.VERTICAL);
        } else if ("MIN".equals(property) || "MAX".equals(property) || "SYMMETRIC".equals(property)) {
            slider.requestLayout();
        } else if ("VALUE".equals(property)) {
            positionThumb();
        }
    }
    
    private void positionThumb() {
        Slider s = getSkinnable();

        // A value above max leaves the thumb and filler where they were.
        if (s.getValue() <= s.getMax()) {
            if (!symmetric.get()) {
                // Example: min 0, max 255, value 127.5 and sliderLength 200 give an offset of 100;
                // the filler then reaches from the thumb's top down to thumbStartY plus one thumb
                // width.
                final double thumbOffsetY = sliderLength *
                        ((s.getValue() - s.getMin()) / (s.getMax() - s.getMin()));

                sliderPane.resizeRelocate(
                        thumbPosX,
                        thumbStartY - thumbOffsetY,
                        sliderWidth,
                        sliderWidth + thumbOffsetY
                );
                thumbPane.relocate(thumbPosX, thumbStartY - thumbOffsetY);
            } else {
                // Offset is measured from the range's midpoint. Example: min 0, max 100, value 75,
                // sliderLength 200 give (75 - 50) / 100 * 200 = 50 above the middle; value 25
                // gives -50, below it.
                final double thumbOffsetY = sliderLength *
                        ((s.getValue() - (s.getMax() / 2) - (s.getMin() / 2)) / (s.getMax() - s.getMin()));

                thumbPane.relocate(thumbPosX, thumbStartY - thumbOffsetY);

                // A positive offset stretches the filler up from the middle to the thumb; a
                // negative one keeps its top at the middle and extends it down by the offset's
                // size.
                if (thumbOffsetY >= 0) {
                    sliderPane.resizeRelocate(
                            thumbPosX,
                            thumbStartY - thumbOffsetY,
                            sliderWidth,
                            sliderWidth + thumbOffsetY
                    );
                } else {
                    sliderPane.resizeRelocate(
                            thumbPosX,
                            thumbStartY,
                            sliderWidth,
                            sliderWidth - thumbOffsetY
                    );
                }
            }
        }
    }

    /**
     * The filler takes the thumb's width. Example: pY 0, pH 200, track width 10, thumb width 20
     * give sliderLength 190, mouseOffset 5 and thumbStartY 185, or 185 - 95 = 90 in symmetric
     * mode.
     */
    @Override protected void layoutChildren(final double pX, final double pY, final double pW, final double pH) {
        sliderWidth  = snapSize(thumbPane.prefWidth(-1));
        double trackWidth = snapSize(trackPane.prefWidth(-1));
        double thumbWidth  = snapSize(thumbPane.prefWidth(-1));
        double thumbHeight  = snapSize(thumbPane.prefHeight(-1));

        sliderLength   = pH - trackWidth;
        mouseOffset = trackWidth / 2;

        thumbPosX = snapPosition(pX + ((pW - sliderWidth) / 2));

        double trackPosX  = snapPosition(pX + ((pW - trackWidth) / 2));
        trackPane.resizeRelocate(trackPosX, pY, trackWidth, pH);
        thumbPane.resize(thumbWidth, thumbHeight);
        
        if (!symmetric.get()) {
            thumbStartY = snapPosition(pY + pH - ((sliderWidth + trackWidth) / 2));
        } else {
            thumbStartY = snapPosition(pY + pH - ((sliderWidth + trackWidth) / 2) - (sliderLength / 2));
        }

        positionThumb();
    }

    /**
     * Width is pinned to the track's preferred width plus insets (min, pref and max all agree),
     * while height may stretch without limit from a minimum of twice that width.
     */
    @Override protected double computeMinWidth(final double pH,
                                      final double pT, final double pR, final double pB, final double pL) {
        return pL + trackPane.prefWidth(-1) + pR;
    }

    @Override protected double computeMinHeight(final double pW,
                                       final double pT, final double pR, final double pB, final double pL) {
        return pT + (2 * trackPane.prefWidth(-1)) + pB;
    }

    @Override protected double computePrefWidth(final double pH,
                                       final double pT, final double pR, final double pB, final double pL) {
        return computeMinWidth(pH, pT, pR, pB, pL);
    }

    @Override protected double computePrefHeight(final double pW,
                                        final double pT, final double pR, final double pB, final double pL) {
        return 200;
    }

    @Override protected double computeMaxWidth(final double pH,
                                      final double pT, final double pR, final double pB, final double pL) {
        return computeMinWidth(pH, pT, pR, pB, pL);
    }

    @Override protected double computeMaxHeight(final double pW,
                                       final double pT, final double pR, final double pB, final double pL) {
        return Double.MAX_VALUE;
    }
}
