package com.melsavia.gafferscontrol.helpers;

import javafx.util.StringConverter;

/**
 * Shows an integer scaled by a factor, and reads a typed number back divided by it. Both
 * directions round to the nearest integer.
 */
public class MultipliedIntegerStringConverter extends StringConverter<Integer> {

    private final float factor;

    public MultipliedIntegerStringConverter(float factor) {
        this.factor = factor;
    }

    @Override
    public String toString(Integer value) {
        return value == null ? "" : Integer.toString(Math.round(value * factor));
    }

    @Override
    public Integer fromString(String string) {
        if (string == null || string.trim().isEmpty()) {
            return null;
        }
        return Math.round(Float.parseFloat(string.trim()) / factor);
    }
}
