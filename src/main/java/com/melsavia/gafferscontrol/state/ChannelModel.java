/*
 * Holds one mapped channel of a fixture: its name, address, flags, an RGB colour kept as three
 * 0–255 ints, and an optional lookup table. Setters mask numeric values to 0–255 and mark the
 * channel's hash dirty. addHash feeds every field, plus the table's own hash or the text "null",
 * into a shared MessageDigest and clears that flag. isHashDirty also reports a dirty table, so an
 * owner such as FixtureModel can tell when its digest must be rebuilt.
 */
package com.melsavia.gafferscontrol.state;

import com.melsavia.gafferscontrol.application.fixture.usecase.query.ChannelQueryResponse;
import com.melsavia.gafferscontrol.helpers.HashUtils;

import java.security.MessageDigest;

import javafx.scene.paint.Color;

import javax.persistence.Transient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelModel implements ModelPart {

    private static final Logger logger = LoggerFactory.getLogger(ChannelModel.class);

    private String name;

    private int address;

    private boolean highRes;

    private boolean dimmable;

    private boolean pushable;

    private int colorRed;

    private int colorGreen;

    private int colorBlue;

    /**
     * Optional; when set, its hash is part of this channel's hash and its dirty state counts as
     * this channel's.
     */
    private LookupTableModel table;

    @Transient
    private boolean hashDirty = false;

    /**
     * Defaults to an empty name, address 1, not high-res, white and no table; it is built through
     * the setters, so the hash starts dirty.
     */
    public ChannelModel() {
        this("", 1, false, Color.WHITE, null);
    }

    public ChannelModel(String name, int address, boolean highRes, Color color, LookupTableModel table) {
        this(name, address, highRes, false, false, color, table);
    }

    /**
     * Goes through the setters, so address and colours are masked to 0–255 and the hash is marked
     * dirty.
     */
    public ChannelModel(String name, int address, boolean highRes, boolean dimmable, boolean pushable, Color color, LookupTableModel table) {

        this.setName(name);
        this.setAddress(address);
        this.setHighRes(highRes);
        this.setDimmable(dimmable);
        this.setPushable(pushable);
        this.setColor(color);
        this.setTable(table);
    }

    /**
     * Assigns fields directly, with no masking and no dirty flag; for example colorRed 300 stays
     * 300 here, while setColorRed(300) would store 44.
     */
    public ChannelModel(String name, int address, boolean highRes, boolean dimmable, boolean pushable, int colorRed, int colorGreen, int colorBlue, LookupTableModel table) {
        this.name = name;
        this.address = address;
        this.highRes = highRes;
        this.dimmable = dimmable;
        this.pushable = pushable;
        this.colorRed = colorRed;
        this.colorGreen = colorGreen;
        this.colorBlue = colorBlue;
        this.table = table;
    }

    @Override
    public void invalidateHash() {
        hashDirty = true;
    }

    /**
     * True when this channel changed since its last addHash, or when its table reports itself
     * dirty.
     */
    @Override
    public boolean isHashDirty() {

        if (table == null) {
            return hashDirty;
        } else {
            return hashDirty || table.isHashDirty();
        }
    }

    /**
     * The order of the values fixes the digest, so reordering these calls changes every stored
     * hash. Only this channel's flag is cleared here; the table's flag is left to the table.
     */
    @Override
    public void addHash(MessageDigest md) {

        HashUtils.addValue(md, name);
        HashUtils.addValue(md, address);
        HashUtils.addValue(md, highRes);
        HashUtils.addValue(md, dimmable);
        HashUtils.addValue(md, pushable);
        HashUtils.addValue(md, colorRed);
        HashUtils.addValue(md, colorGreen);
        HashUtils.addValue(md, colorBlue);

        if (table != null) {
            HashUtils.addValue(md, table.getHash());
        } else {
            HashUtils.addValue(md, "null");
        }

        hashDirty = false;
    }

    @Transient
    public Color getColor() {
        return Color.rgb(colorRed, colorGreen, colorBlue);
    }

    /**
     * Scales the 0.0–1.0 components to ints by truncation; for example red 0.5 gives 127, because
     * 0.5 × 255 = 127.5.
     */
    public void setColor(Color color) {
        this.setColorRed((int) (color.getRed() * 255.));
        this.setColorGreen((int) (color.getGreen() * 255.));
        this.setColorBlue((int) (color.getBlue() * 255.));
    }

    /**
     * Reads a fixed-value channel: it returns the single table value when the table has exactly
     * one entry, and otherwise logs an error and returns 0.
     */
    @Transient
    public int getConstantValue() {

        if (table != null && table.getValues().size() == 1) {
            return table.getValues().get(0).getValue();
        } else {
            logger.error("Constant Value loaded with less or more then 1 tablevalue");
            return 0;
        }
    }

    /**
     * Overwrites the single table entry in place; with no table, or a table of any other size, the
     * table is replaced by a new constant table holding value.
     */
    public void setConstantValue(int value) {

        if (table != null && table.getValues().size() == 1) {
            table.getValues().get(0).setValue(value);
        } else {
            table = LookupTableModel.CreateConstantValueTable(value);
            logger.error("Saving constant Value loaded with less or more then 1 tablevalue");
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        invalidateHash();
    }

    public int getAddress() {
        return address;
    }

    /**
     * Keeps only the low 8 bits, so 300 becomes 44 and 256 becomes 0.
     */
    public void setAddress(int address) {
        this.address = address & 0xFF;
        invalidateHash();
    }

    public boolean isHighRes() {
        return highRes;
    }

    public void setHighRes(boolean highRes) {
        this.highRes = highRes;
        invalidateHash();
    }

    public boolean isDimmable() {
        return dimmable;
    }

    public void setDimmable(boolean dimmable) {
        this.dimmable = dimmable;
        invalidateHash();
    }

    public boolean isPushable() {
        return pushable;
    }

    public void setPushable(boolean pushable) {
        this.pushable = pushable;
        invalidateHash();
    }

    public int getColorRed() {
        return colorRed;
    }

    public void setColorRed(int colorRed) {
        this.colorRed = colorRed & 0xFF;
        invalidateHash();
    }

    public int getColorGreen() {
        return colorGreen;
    }

    public void setColorGreen(int colorGreen) {
        this.colorGreen = colorGreen & 0xFF;
        invalidateHash();
    }

    public int getColorBlue() {
        return colorBlue;
    }

    public void setColorBlue(int colorBlue) {
        this.colorBlue = colorBlue & 0xFF;
        invalidateHash();
    }

    public LookupTableModel getTable() {
        return table;
    }

    public void setTable(LookupTableModel table) {
        this.table = table;
        invalidateHash();
    }

    public boolean hasTable() {
        return getTable() != null;
    }

    /**
     * True for a blank channel: no name, address 0, no flags, no table, and each colour component
     * either 0 or 255, so black, white or (255, 0, 255) all count. The default constructor's
     * address 1 makes a fresh channel non-empty.
     */
    public boolean isEmpty() {
        return ("".equals(name) || name == null) &&
               address == 0 &&
               !highRes &&
               (colorBlue == 255 || colorBlue == 0 )&&
               (colorGreen == 255 || colorGreen == 0 )&&
               (colorRed == 255 || colorRed == 0 )&&
               !dimmable &&
               !pushable &&
               table == null;
    }

    /**
     * Builds a black channel named "fixed value" whose one-entry table holds value, which is the
     * shape getConstantValue expects.
     */
    public static ChannelModel CreateConstantValueChannel(int address, boolean highRes, int value) {

        ChannelModel channel = new ChannelModel("fixed value", address, highRes, false, false, Color.BLACK, LookupTableModel.CreateConstantValueTable(value));
        channel.setConstantValue(value);
        channel.setColorRed(0);
        channel.setColorBlue(0);
        channel.setColorGreen(0);

        return channel;
    }

    /**
     * Copies every scalar field through the direct-assignment constructor, so the copy has no
     * table and a clean hash flag.
     */
    public ChannelModel copyWithoutTable() {

        return new ChannelModel(this.getName(), this.getAddress(), this.isHighRes(), this.dimmable, this.pushable,
                this.colorRed, this.colorGreen, this.colorBlue,
                null);
    }

    /**
     * Returns null for a null response; the table is converted together with the channel's highRes
     * flag.
     */
    public static ChannelModel fromQueryResponse(ChannelQueryResponse queryResponse) {

        if (queryResponse == null) {
            return null;
        }

        return new ChannelModel(
                queryResponse.getName(),queryResponse.getAddress(),queryResponse.isHighRes(),
                queryResponse.isDimmable(),queryResponse.isPushable(),queryResponse.getColorRed(),
                queryResponse.getColorGreen(),queryResponse.getColorBlue(),
                LookupTableModel.fromQueryResponse(queryResponse.getTable(), queryResponse.isHighRes()));
    }
}
