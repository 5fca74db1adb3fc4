package com.melsavia.gafferscontrol.application.lookup.usecase.query;

/**
 * One row of a lookup table as read from the store: a label and an integer value.
 */
public class TableValueQueryResponse {
    private final String text;
    private final int value;

    public TableValueQueryResponse(String text, int value) {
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
