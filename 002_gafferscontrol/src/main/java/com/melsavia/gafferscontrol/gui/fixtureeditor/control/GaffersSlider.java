/*
 * Slider with its own style classes in place of the default one, a colour passed to its stylesheet
 * as an inline CSS variable, and a symmetric flag passed to the custom skin. Changing the colour
 * rebuilds the inline style, so the stylesheet can use the variable wherever it needs the channel
 * colour.
 */
package com.melsavia.gafferscontrol.gui.fixtureeditor.control;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Skin;
import javafx.scene.control.Slider;
import javafx.scene.paint.Color;

public class GaffersSlider extends Slider {

    private final ObjectProperty<Color> colorProperty = new SimpleObjectProperty<>(Color.WHITE);

    private final BooleanProperty symmetricProperty = new SimpleBooleanProperty(false);

    public GaffersSlider() {
        super();

        // default style override
        getStyleClass().remove("slider");
        getStyleClass().add("gaffers-slider");
        getStyleClass().add("gaffers");

        // Because style is bound, calling setStyle on this slider throws, so any other inline
        // style has to go through CSS classes.
        styleProperty().bind(
                Bindings.createStringBinding(
                        () -> String.format("-fx-channel-slider-color: %s;", toRgb(getColor())),
                        colorProperty
                )
        );
    }

    public ObjectProperty<Color> colorProperty() {
        return colorProperty;
    }

    public Color getColor() {
        return colorProperty.get();
    }

    public void setColor(Color color) {
        colorProperty.set(color);
    }

    public BooleanProperty symmetricProperty() {
        return symmetricProperty;
    }

    public boolean isSymmetric() {
        return symmetricProperty.get();
    }

    public void setSymmetric(boolean symmetric) {
        symmetricProperty.set(symmetric);
    }

    private String toRgb(Color colour) {
        // Each 0–1 component is scaled to 0–255 and truncated, so a red of 0.5 becomes 127,
        // written "7f", and the default white gives "#ffffff".
        int r = (int) (255 * colour.getRed());
        int g = (int) (255 * colour.getGreen());
        int b = (int) (255 * colour.getBlue());

        return String.format("#%02x%02x%02x", r, g, b);
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        // The skin gets the property itself rather than its current value, so it is handed the
        // live flag.
        return new GaffersSliderSkin(this, symmetricProperty);
    }

}
