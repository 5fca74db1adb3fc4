/*
 * One text/value row of a lookup table, embedded in TableEntity; addHash feeds its text and then
 * its value into the parent's digest, so both fields and their order affect the table's key.
 */
package com.melsavia.gafferscontrol.application.lookup.entity;

import com.melsavia.gafferscontrol.helpers.HashUtils;

import java.security.MessageDigest;

import javax.persistence.Embeddable;

@Embeddable
public class TableValueEntity {

    private String text;

    private int value;

    /**
     * For the framework
     */
    public TableValueEntity() {
    }

    public TableValueEntity(String text, int value) {
        this.text = text;
        this.value = value;
    }

    public void addHash(MessageDigest md) {
        HashUtils.addValue(md, text);
        HashUtils.addValue(md, value);
    }

    public String getText() {
        return text;
    }

    public int getValue() {
        return value;
    }
}
