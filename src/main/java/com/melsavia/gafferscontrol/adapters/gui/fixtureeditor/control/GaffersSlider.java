/*
 * Slider that carries a colour and a symmetric flag. The colour reaches CSS through an inline
 * style variable, and the flag is handed to GaffersSliderSkin, which reads it during layout.
 */
package com.melsavia.gafferscontrol.adapters.gui.fixtureeditor.control;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Skin;
import javafx.scene.control.Slider;
import javafx.scene.paint.Color;

public class GaffersSlider extends Slider
{
    private final ObjectProperty<Color> colorProperty = new SimpleObjectProperty<>(Color.WHITE);
    private final BooleanProperty symmetricProperty = new SimpleBooleanProperty(false);

    public GaffersSlider()
    {
        // Replaces the stock slider style class with this control's own classes.
        getStyleClass().remove("slider");
        getStyleClass().add("gaffers-slider");
        getStyleClass().add("gaffers");

        // The inline style is bound, so calling setStyle on this control would throw; pure red
        // yields "-fx-channel-slider-color: #ff0000;".
        styleProperty().bind(Bindings.createStringBinding(() -> String.format("-fx-channel-slider-color: %s;", toRgb(getColor())), colorProperty));
    }

    public ObjectProperty<Color> colorProperty()
    {
        return colorProperty;
    }

    public Color getColor()
    {
        return colorProperty.get();
    }

    public void setColor(final Color value)
    {
        colorProperty.set(value);
    }

    public BooleanProperty symmetricProperty() {
        return symmetricProperty;
    }

    public boolean isSymmetric() {
        return symmetricProperty.get();
    }

    public void setSymmetric(final boolean value) {
        symmetricProperty.set(value);
    }

    private String toRgb(Color color) {
        // Truncates rather than rounds, so 0.5 gives 127 (7f).
        int r = (int) (255.0 * color.getRed());
        int g = (int) (255.0 * color.getGreen());
        int b = (int) (255.0 * color.getBlue());

        return String.format("#%02x%02x%02x", r, g, b);
    }

    @Override
    protected Skin<?> createDefaultSkin()
    {
        return new GaffersSliderSkin(this, symmetricProperty);
    }
}
