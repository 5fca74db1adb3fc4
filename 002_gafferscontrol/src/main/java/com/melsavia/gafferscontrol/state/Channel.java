package com.melsavia.gafferscontrol.state;

import com.melsavia.gafferscontrol.helpers.HashUtils;

import java.security.MessageDigest;

import javafx.scene.paint.Color;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

/**
 * Represents a single channel within a mapped fixture.
 */
@Embeddable
public class Channel implements ModelPart {

    private String name;
    private int address;
    private boolean highRes;
    private boolean dimmable;
    private boolean pushable;
    private int colorRed;
    private int colorGreen;
    private int colorBlue;

    @ManyToOne
    @Column(nullable = true)
    private Table table;

    @Transient
    private boolean hashDirty = false;

    /**
     * Constructs a new empty channel.
     */
    public Channel() {
        // Defaults: empty name, address 1, standard resolution, white swatch, no lookup table.
        this("", 1, false, Color.WHITE, null);
    }

    /**
     * Constructs a new complete channel.
     *
     * @param name name
     * @param address DMX address
     * @param highRes has high resolution
     * @param color color swatch
     * @param table lookup table
     */
    public Channel(String name, int address, boolean highRes, Color color, Table table) {
        this(name, address, highRes, false, false, color, table);
    }

    /**
     * Constructs a new complete channel.
     *
     * @param name name
     * @param address DMX address
     * @param highRes has high resolution
     * @param dimmable simple dimmable intensity channel
     * @param pushable simple push-button channel
     * @param color color swatch
     * @param table lookup table
     */
    public Channel(String name, int address, boolean highRes, boolean dimmable, boolean pushable,
            Color color, Table table) {
        // Fields are set through the setters so each color component is masked and the hash is
        // flagged dirty.
        setName(name);
        setAddress(address);
        setHighRes(highRes);
        setDimmable(dimmable);
        setPushable(pushable);
        setColor(color);
        setTable(table);
    }

    /**
     * Constructs a new complete channel.
     *
     * @param name name
     * @param address DMX address
     * @param highRes has high resolution
     * @param dimmable simple dimmable intensity channel
     * @param pushable simple push-button channel
     * @param colorRed color red component
     * @param colorGreen color green component
     * @param colorBlue color blue component
     * @param table lookup table
     */
    public Channel(String name, int address, boolean highRes, boolean dimmable, boolean pushable,
            int colorRed, int colorGreen, int colorBlue, Table table) {
        setName(name);
        setAddress(address);
        setHighRes(highRes);
        setDimmable(dimmable);
        setPushable(pushable);
        setColorRed(colorRed);
        setColorGreen(colorGreen);
        setColorBlue(colorBlue);
        setTable(table);
    }

    /**
     * Marks the hash as dirty and needing to update.
     */
    @Override
    public void invalidateHash() {
        hashDirty = true;
    }

    /**
     * @return does the hash need to be regenerated?
     */
    @Override
    public boolean isHashDirty() {
        // A change inside the referenced table also counts as dirty, because addHash folds the
        // table's hash into this channel's contribution.
        if (this.table == null) {
            return this.hashDirty;
        } else {
            return this.hashDirty || this.table.isHashDirty();
        }
    }

    /**
     * Updates the hash.
     *
     * @param md current MessageDigest instance
     */
    @Override
    public void addHash(MessageDigest md) {
        HashUtils.addValue(md, this.name);
        HashUtils.addValue(md, this.address);
        HashUtils.addValue(md, this.highRes);
        HashUtils.addValue(md, this.dimmable);
        HashUtils.addValue(md, this.pushable);
        HashUtils.addValue(md, this.colorRed);
        HashUtils.addValue(md, this.colorGreen);
        HashUtils.addValue(md, this.colorBlue);

        // A missing table is hashed as the literal "null" so every channel adds the same number of
        // values to the digest.
        if (this.table != null) {
            HashUtils.addValue(md, this.table.getHash());
        } else {
            HashUtils.addValue(md, "null");
        }
        // The dirty flag is cleared only here, so it stays set until the owning fixture rehashes.
        this.hashDirty = false;
    }

    @Transient
    public Color getColor() {
        // The setters mask each component to 0-255, which is the range Color.rgb accepts.
        return Color.rgb(this.colorRed, this.colorGreen, this.colorBlue);
    }

    public void setColor(Color color) {
        // JavaFX components run from 0.0 to 1.0 and the cast truncates, so 0.5 becomes 127, not
        // 128.
        this.setColorRed((int) (color.getRed() * 255));
        this.setColorGreen((int) (color.getGreen() * 255));
        this.setColorBlue((int) (color.getBlue() * 255));
    }

    @Transient
    public int getConstantValue() {
        // A constant value is packed into the swatch, with green as the high byte and blue as the
        // low byte. For example, green 1 and blue 44 give 300. The result is always 0-65535.
        return 256 * this.getColorGreen() + this.getColorBlue();
    }

    public void setConstantValue(int value) {
        // This reverses getConstantValue: 300 gives green 1 and blue 44. Bits above 16 are
        // dropped, so 65536 stores as 0.
        this.setColorGreen((value / 256) & 0xFF);
        this.setColorBlue(value & 0xFF);
    }

    /**
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name name
     */
    public void setName(String name) {
        this.name = name;
        this.invalidateHash();
    }

    /**
     * @return DMX address
     */
    public int getAddress() {
        return address;
    }

    /**
     * @param address DMX address
     */
    public void setAddress(int address) {
        // Stored as given, so validate rejects an address above 255 instead of it wrapping.
        this.address = address;
        this.invalidateHash();
    }

    /**
     * @return has high resolution
     */
    public boolean isHighRes() {
        return highRes;
    }

    /**
     * @param highRes has high resolution
     */
    public void setHighRes(boolean highRes) {
        this.highRes = highRes;
        this.invalidateHash();
    }

    /**
     * @return simple dimmable intensity channel
     */
    public boolean isDimmable() {
        return dimmable;
    }

    /**
     * @param dimmable simple dimmable intensity channel
     */
    public void setDimmable(boolean dimmable) {
        this.dimmable = dimmable;
        this.invalidateHash();
    }

    /**
     * @return simple push-button channel
     */
    public boolean isPushable() {
        return pushable;
    }

    /**
     * @param pushable simple push-button channel
     */
    public void setPushable(boolean pushable) {
        this.pushable = pushable;
        this.invalidateHash();
    }

    /**
     * @return color swatch red
     */
    public int getColorRed() {
        return colorRed;
    }

    /**
     * @param colorRed color swatch red
     */
    public void setColorRed(int colorRed) {
        // Only the low 8 bits are kept, so 256 stores as 0 and -1 as 255.
        this.colorRed = colorRed & 0xFF;
        this.invalidateHash();
    }

    /**
     * @return color swatch green
     */
    public int getColorGreen() {
        return colorGreen;
    }

    /**
     * @param colorGreen color swatch green
     */
    public void setColorGreen(int colorGreen) {
        this.colorGreen = colorGreen & 0xFF;
        this.invalidateHash();
    }

    /**
     * @return color swatch blue
     */
    public int getColorBlue() {
        return colorBlue;
    }

    /**
     * @param colorBlue color swatch blue
     */
    public void setColorBlue(int colorBlue) {
        this.colorBlue = colorBlue & 0xFF;
        this.invalidateHash();
    }

    /**
     * @return lookup table
     */
    public Table getTable() {
        return table;
    }

    /**
     * @param table lookup table
     */
    public void setTable(Table table) {
        this.table = table;
        this.invalidateHash();
    }

    /**
     *
     * @return does this channel have a lookup table?
     */
    public boolean hasTable() {
        return this.getTable() != null;
    }

    /**
     * Create a new fake channel to push a constant value.
     *
     * @param address target DMX address
     * @param highRes is high resolution?
     * @param value constant value, stored in the green (high byte) and blue (low byte) components
     * @return fake channel
     */
    public static Channel CreateConstantValueChannel(int address, boolean highRes, int value) {
        // The swatch starts black so red stays 0. Green and blue are then overwritten with the
        // constant value.
        Channel channel = new Channel("fixed value", address, highRes, Color.BLACK, null);
        channel.setConstantValue(value);
        return channel;
    }

}
