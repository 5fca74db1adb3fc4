package com.melsavia.gafferscontrol.state;

import com.melsavia.gafferscontrol.helpers.HashUtils;

import java.security.MessageDigest;

import javax.persistence.Embeddable;
import javax.persistence.Transient;

/**
 * Represents a lookup table value that consists of a label and a 16-bit DMX value.
 */
@Embeddable
public class TableValue implements ModelPart {

    private String text;
    private int value;

    /**
     * The flag is not persisted. The constructors' setters set it to true before the first hash.
     */
    @Transient
    private boolean hashDirty = false;

    /**
     * Constructs an empty unnamed lookup table entry.
     */
    public TableValue() {
        this("", 0);
    }

    /**
     * Constructs a labeled table value from two DMX bytes.
     *
     * @param text value label
     * @param low DMX least-significant byte value
     * @param high DMX most-significant byte value
     */
    public TableValue(String text, int low, int high) {
        this.setText(text);
        this.setValue(low, high);
    }

    /**
     * Constructs a labeled table value with a single DMX value.
     *
     * @param text value label
     * @param value DMX value
     */
    public TableValue(String text, int value) {
        this.setText(text);
        this.setValue(value);
    }

    /**
     * @return least-significant byte
     */
    @Transient
    public int getValueLow() {
        // The value is held as one 16-bit number. For example, 300 splits into low 44 and high 1.
        return this.value % 256;
    }

    /**
     * @return most-significant byte
     */
    @Transient
    public int getValueHigh() {
        return this.value / 256;
    }

    /**
     * @param low least-significant byte
     * @param high most-significant byte
     */
    public void setValue(int low, int high) {
        // Each byte is masked separately, so (44, 1) gives 300 and a low of 300 is reduced to 44.
        this.setValue((high & 0xFF) * 256 + (low & 0xFF));
    }

    @Override
    public void invalidateHash() {
        this.hashDirty = true;
    }

    @Override
    public boolean isHashDirty() {
        return this.hashDirty;
    }

    @Override
    public void addHash(MessageDigest md) {
        HashUtils.addValue(md, this.text);
        HashUtils.addValue(md, this.value);
        // The flag is cleared only when the owning table folds this entry into its digest.
        this.hashDirty = false;
    }

    /**
     * @return short label used to lookup value
     */
    public String getText() {
        return text;
    }

    /**
     * @param text short label used to lookup value
     */
    public void setText(String text) {
        this.text = text;
        this.invalidateHash();
    }

    /**
     * @return DMX value
     */
    public int getValue() {
        return value;
    }

    /**
     * @param value DMX value
     */
    public void setValue(int value) {
        // Only the low 16 bits are kept, so 65536 stores as 0 and -1 as 65535.
        this.value = value & 0xFFFF;
        this.invalidateHash();
    }

}
