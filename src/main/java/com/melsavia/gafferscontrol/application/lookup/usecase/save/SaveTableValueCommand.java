package com.melsavia.gafferscontrol.application.lookup.usecase.save;

/**
 * One row of a lookup table to be saved: a label and an integer value.
 */
public class SaveTableValueCommand {
    private final String text;
    private final int value;

    public SaveTableValueCommand(String text, int value) {
        this.text = text;
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public int getValue() {
        return value;
    }
}
