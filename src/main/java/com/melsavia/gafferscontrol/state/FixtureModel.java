/*
 * Holds a fixture definition, identified by a content hash: name, manufacturer, channel count,
 * notes, device version, creation date and an array of mapped channels with null for unused slots.
 * updateHash digests the name, manufacturer, count and each slot into a hex string. isHashDirty
 * tells when that string is stale because a channel or its table changed. Equality, hashCode and
 * the id all use the hash, while ordering uses the display text. Conversions go from query
 * responses and out to save commands, keeping null slots in their positions.
 */
package com.melsavia.gafferscontrol.state;

import com.melsavia.gafferscontrol.application.fixture.usecase.query.FixtureQueryResponse;
import com.melsavia.gafferscontrol.application.fixture.usecase.save.SaveChannelCommand;
import com.melsavia.gafferscontrol.application.fixture.usecase.save.SaveDownloadedFixtureCommand;
import com.melsavia.gafferscontrol.application.fixture.usecase.save.SaveFixtureCommand;
import com.melsavia.gafferscontrol.application.lookup.usecase.save.SaveLookupTableCommand;
import com.melsavia.gafferscontrol.application.lookup.usecase.save.SaveTableValueCommand;
import com.melsavia.gafferscontrol.application.userconfiguration.model.DeviceVersion;
import com.melsavia.gafferscontrol.helpers.HashUtils;

import java.security.MessageDigest;
import java.util.Date;
import java.util.LinkedList;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.paint.Color;

import javax.persistence.Transient;
import javax.xml.bind.DatatypeConverter;

public class FixtureModel implements Comparable<FixtureModel> {

    /**
     * Hex digest set by updateHash or passed in by the full constructor; null means it was never
     * computed.
     */
    private String hash;

    private String name;

    private String manufacturer;

    /**
     * Masked to 0–255 by setChannelCount; the constructors assign it unmasked.
     */
    private int channelCount;

    private String userNotes;

    /**
     * Id and hash are the same value, so the id changes whenever updateHash produces a new digest.
     */
    @Transient
    public String getId() {
        return getHash();
    }

    /**
     * V1 unless set; the number-only constructor keeps this default.
     */
    private DeviceVersion deviceVersion = DeviceVersion.V1;

    /**
     * Fixed-length slot array; a null element is an unused slot and is hashed as the text "null".
     */
    private ChannelModel[] mappedChannels;

    private Date dateCreated;

    /**
     * numberOfMappedChannels must be at least 1, because slot 0 always gets a white, dimmable,
     * pushable "Intensity" channel at address 1. The hash is computed at once, so a new fixture
     * starts clean.
     */
    public FixtureModel(int numberOfMappedChannels) {

        mappedChannels = new ChannelModel[numberOfMappedChannels];
        mappedChannels[0] = new ChannelModel("Intensity", 1,false, true, true, Color.WHITE, null);

        manufacturer = "";
        name = "";
        channelCount = 1;
        updateHash();
    }

    /**
     * Stores the given hash without recomputing it, so it is current only if it matches the other
     * fields.
     */
    public FixtureModel(String hash, String name, String manufacturer, int channelCount, String userNotes, ChannelModel[] mappedChannels, DeviceVersion deviceVersion, Date dateCreated) {
        this.hash = hash;
        this.manufacturer = manufacturer;
        this.name = name;
        this.channelCount = channelCount;
        this.deviceVersion = deviceVersion;
        this.mappedChannels = mappedChannels;
        this.userNotes = userNotes;
        this.dateCreated = dateCreated;
    }

    /**
     * Counts filled slots; for example a 4-slot array holding two channels gives 2.
     */
    public int visibleChannelCount() {

        int count = 0;
        for (ChannelModel channel : mappedChannels) {
            if (channel != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Looks only at the hash field and the channels. A missing hash, a missing channel array, or
     * any dirty channel (including one whose table is dirty) means updateHash must run. The name,
     * manufacturer and count setters do not change this result.
     */
    public boolean isHashDirty() {

        if (hash == null) {
            return true;
        } else if (mappedChannels == null) {
            return true;
        } else {

            for (ChannelModel channel : mappedChannels) {
                if (channel != null && channel.isHashDirty()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Feeds name, manufacturer and channel count, then each slot in array order, so moving a
     * channel to another slot changes the hash. Calling addHash on each channel also clears that
     * channel's dirty flag.
     */
    public void updateHash() {

        MessageDigest md = HashUtils.getModelHashInstance();

        HashUtils.addValue(md, name);
        HashUtils.addValue(md, manufacturer);
        HashUtils.addValue(md, channelCount);

        for (ChannelModel mappedChannel : mappedChannels) {

            if (mappedChannel == null) {
                HashUtils.addValue(md, "null");
            } else {
                mappedChannel.addHash(md);
            }
        }

        hash = DatatypeConverter.printHexBinary(md.digest()).toUpperCase();
    }

    public String getHash() {
        return hash;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public int channelCount() {
        return channelCount;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount & 0xFF;
    }

    public ChannelModel[] getMappedChannels() {
        return mappedChannels;
    }

    public void setMappedChannels(ChannelModel[] mappedChannels) {
        this.mappedChannels = mappedChannels;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setDeviceVersion(DeviceVersion deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public DeviceVersion getDeviceVersion() {
        return deviceVersion;
    }

    public String getUserNotes() {
        return userNotes;
    }

    public void setUserNotes(String userNotes) {
        this.userNotes = userNotes;
    }

    @Override
    public String toString() {
        return this.getManufacturer() + " " + this.getName() + " - " + this.getHash();
    }

    /**
     * Orders by "manufacturer name - hash", ignoring case, so two fixtures with the same
     * manufacturer and name sort by hash.
     */
    @Override
    public int compareTo(FixtureModel fixture) {
        return this.toString().compareToIgnoreCase(fixture.toString());
    }

    /**
     * Two fixtures are equal only when both have a hash and the hashes match; a fixture whose hash
     * is null equals nothing, not even itself.
     */
    @Override
    public boolean equals(Object other) {

        if (other == null) {
            return false;
        } else if (!(other instanceof FixtureModel)) {
            return false;
        }

        FixtureModel fixture = (FixtureModel) other;

        if (fixture.getHash() == null) {
            return false;
        } else if (getHash() == null) {
            return false;
        }

        return getHash().equals(fixture.getHash());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getHash());
    }

    /**
     * Keeps the response's hash rather than recomputing it. Each channel response is converted in
     * place, so a null channel response stays a null slot.
     */
    public static FixtureModel fromQueryResponse(FixtureQueryResponse queryResponse) {

        return new FixtureModel(
                queryResponse.getHash(),queryResponse.getName(),queryResponse.getManufacturer(),
                queryResponse.getChannelCount(),queryResponse.getUserNotes(),
                Stream.of(queryResponse.getMappedChannels()).
                        map(ChannelModel::fromQueryResponse).toArray(ChannelModel[]::new),
                queryResponse.getDeviceVersion(),queryResponse.getDateCreated()
        );
    }

    /**
     * Passes null as the last argument and carries no device version, unlike
     * toSaveDownloadedCommand.
     */
    public SaveFixtureCommand toSaveCommand() {

        return new SaveFixtureCommand(name,
                manufacturer,
                channelCount(),
                userNotes,
                toSaveChannelCommand(getMappedChannels()),
                dateCreated,
                null);
    }

    /**
     * Returns an array as long as channels, with each command at its channel's index. Null and
     * empty channels leave a null slot, so positions are kept. A table becomes a
     * SaveLookupTableCommand with its values copied in order into a LinkedList.
     */
    public static SaveChannelCommand[] toSaveChannelCommand(ChannelModel[] channels) {

        SaveChannelCommand[] saveChannelCommands = new SaveChannelCommand[channels.length];

        for (int i = 0; i < channels.length; i++) {

            ChannelModel channel = channels[i];

            if (channel != null && !channel.isEmpty()) {

                saveChannelCommands[i] = new SaveChannelCommand(channel.getName(),
                        channel.getAddress(),
                        channel.isHighRes(),
                        channel.isDimmable(),
                        channel.isPushable(),
                        channel.getColorRed(),
                        channel.getColorGreen(),
                        channel.getColorBlue(),
                        channel.getTable() == null ? null : new SaveLookupTableCommand(channel.getTable().getName(),
                                channel.getTable().isSymmetric(),
                                channel.getTable().getValues().stream().map(t -> new SaveTableValueCommand(t.getText(), t.getValue()))
                                        .collect(Collectors.toCollection(LinkedList::new)),
                                channel.getTable().getDateCreated(),
                                null));
            }
        }

        return saveChannelCommands;
    }

    /**
     * Uses the same channel conversion as toSaveCommand, but carries the device version along with
     * the creation date.
     */
    public SaveDownloadedFixtureCommand toSaveDownloadedCommand() {

        return new SaveDownloadedFixtureCommand(name,
                manufacturer,
                channelCount(),
                userNotes,
                toSaveChannelCommand(getMappedChannels()),
                deviceVersion,
                dateCreated);
    }
}
