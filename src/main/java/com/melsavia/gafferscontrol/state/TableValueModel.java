/*
 * Holds one lookup-table entry: a text label and a value masked to 0–65535, which can be read or
 * written as low and high bytes. Every setter marks the entry dirty, and only addHash, which feeds
 * the text and value into a digest, clears that flag again. The eightBitFixedChannel flag changes
 * only how getValueLow and getValueHigh split the value; it is not hashed.
 */
package com.melsavia.gafferscontrol.state;

import com.melsavia.gafferscontrol.helpers.HashUtils;

import java.security.MessageDigest;

import javax.persistence.Transient;

public class TableValueModel {
    private String text;
    private int value;
    
    /**
     * The constructors go through the setters, so every new entry starts out dirty.
     */
    private boolean hashDirty = false;
    private boolean eightBitFixedChannel;
    
    public TableValueModel() {
        this("", 0);
    }

    public TableValueModel(final String text, int low, int high) {
        // Each byte is masked before combining: low 0x34 and high 0x12 give 0x1234 = 4660, and a
        // low of 300 becomes 44.
        this(text, (high & 0xFF) * 256 + (low & 0xFF));
    }
    
    public TableValueModel(final String text, int value, boolean eightBitFixedChannel) {
        this(text, value);
        this.eightBitFixedChannel = eightBitFixedChannel;
    }

    public TableValueModel(final String text, int value) {
        setText(text);
        setValue(value);
        eightBitFixedChannel = false;
    }
    
    /**
     * defaults to 0 for 8-bit fixed channels
     * @return the low 8 bits of this value
     */
    @Transient
    public int getValueLow() {
        if (eightBitFixedChannel)
        {
            return 0;
        }
        else {
            // For 4660 this gives 52; on an 8-bit fixed channel the low byte is 0 and getValueHigh
            // returns the whole value.
            return value % 256;
        }
    }
    
    /**
     * defaults to only value for 8-bit fixed channels
     * @return the high 8 bits of this value
     */
    @Transient
    public int getValueHigh() {
        if (eightBitFixedChannel)
        {
            return value;
        }
        else {
            return value / 256;
        }     
    }
    
    public void setValue(int low, int high) {
        this.setValue((high & 0xFF) * 256 + (low & 0xFF));
    }

    public void invalidateHash() {
        hashDirty = true;
    }

    public boolean isHashDirty() {
        return hashDirty;
    }

    public void addHash(MessageDigest md) {
        HashUtils.addValue(md, this.text);
        HashUtils.addValue(md, this.value);
        // Clearing the flag here assumes the digest passed in becomes the owning table's hash.
        hashDirty = false;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        this.invalidateHash();
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        // Masking keeps only the low 16 bits: 70000 becomes 4464, and -1 becomes 65535.
        this.value = value & 65535;
        this.invalidateHash();
    }

}
