package com.melsavia.gafferscontrol.state;

import com.melsavia.gafferscontrol.helpers.HashUtils;
import com.melsavia.gafferscontrol.helpers.Validator;

import java.security.MessageDigest;
import java.util.Date;

import javafx.scene.paint.Color;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.DatatypeConverter;

/**
 * Represents a fixture model.
 */
@Entity
public class Fixture implements Model<String>, Comparable<Fixture> {

    /**
     * Every fixture holds exactly this many slots. Slot positions are significant to the hash.
     */
    public static final int NUM_MAPPED_CHANNELS = 16;

    @Id
    private String hash;

    private String name;
    private String manufacturer;
    private int channelCount;

    @Embedded
    @Column(nullable = false)
    @OneToMany(fetch = FetchType.EAGER)
    // fixed NUM_MAPPED_CHANNELS slots, unused slots are null
    private Channel[] mappedChannels;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateCreated;

    /**
     * The hash, used as the persistent ID.
     *
     * @return hash
     */
    @Override
    @Transient
    public String getId() {
        return this.getHash();
    }

    /**
     * Constructs a new empty fixture.
     */
    public Fixture() {
        this("", "");
    }

    /**
     * Constructs a new basic fixture with one intensity channel.
     *
     * @param name fixture model name
     * @param manufacturer manufacturer name
     */
    public Fixture(String name, String manufacturer) {
        this(name, manufacturer, 1);
        // Slot 0 becomes a dimmable, pushable intensity channel at address 1, which matches a
        // channel count of 1.
        this.mappedChannels[0] = new Channel("Intensity", 1, false, true, true, Color.WHITE, null);
    }

    /**
     * Constructs a new fixture.
     *
     * @param name fixture model name
     * @param manufacturer manufacturer name
     * @param channelCount number of channels used in fixture
     */
    public Fixture(String name, String manufacturer, int channelCount) {
        this.setManufacturer(manufacturer);
        this.setName(name);
        this.setChannelCount(channelCount);
        // The setters above only clear the hash and never read the array, so they can run before
        // it exists.
        this.mappedChannels = new Channel[NUM_MAPPED_CHANNELS];
    }

    /**
     * @return number of mapped channels that are not null
     */
    public int visibleChannelCount() {
        int visible = 0;
        for (Channel channel : this.mappedChannels) {
            if (channel != null) {
                visible++;
            }
        }
        return visible;
    }

    @Override
    public boolean isHashDirty() {
        // No hash means dirty. Otherwise, any dirty channel makes the whole fixture dirty.
        if (this.hash == null) {
            return true;
        } else {
            for (Channel channel : this.mappedChannels) {
                if (channel != null && channel.isHashDirty()) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void updateHash() {
        MessageDigest md = HashUtils.getModelHashInstance();

        HashUtils.addValue(md, this.name);
        HashUtils.addValue(md, this.manufacturer);
        HashUtils.addValue(md, this.channelCount);

        // Empty slots add "null", so moving a channel to another slot changes the hash.
        for (Channel channel : this.mappedChannels) {
            if (channel == null) {
                HashUtils.addValue(md, "null");
            } else {
                channel.addHash(md);
            }
        }
        // The uppercase hex digest is the @Id, so editing any hashed field gives the fixture a new
        // identity.
        this.hash = DatatypeConverter.printHexBinary(md.digest()).toUpperCase();
    }

    /**
     * Automatic time checkpoints, updates hash.
     */
    @PrePersist
    public void prePersist() {
        // The hash is recomputed before persisting so the stored ID matches the current fields.
        this.updateHash();
        // The creation date is set only on the first persist and kept afterwards.
        if (this.dateCreated == null) {
            this.dateCreated = new Date();
        }
    }

    @Override
    public Validator validate() {
        Validator validator = new Validator();

        validator.stringBetween("manufacturer name", this.manufacturer, 3, 15);
        validator.stringGaffers("manufacturer name", this.manufacturer);

        validator.stringBetween("fixture name", this.name, 3, 15);
        validator.stringGaffers("fixture name", this.name);

        validator.intBetween("dmx channels", this.channelCount, 1, 255);

        validator.arrayBetween("fixture channels", this.mappedChannels, 1, NUM_MAPPED_CHANNELS);

        int nonNullChannelCount = 0;
        int channelIndex = 1;
        for (Channel channel : this.mappedChannels) {
            if (channel != null) {
                validator.stringBetween("channel " + channelIndex + " name", channel.getName(), 1, 15);
                validator.intBetween("channel " + channelIndex + " name", channel.getAddress(), 0, 255);

                nonNullChannelCount++;
            }
            channelIndex++;
        }

        // A fixture whose slots are all null fails here.
        validator.addError(nonNullChannelCount == 0, "At least 1 channel is required.");

        validator.channelOverlap(this.mappedChannels, this.channelCount);

        return validator;
    }

    @Override
    public void invalidateHash() {
        this.hash = null;
    }

    /**
     * @return unique hash
     */
    public String getHash() {
        // The hash is recomputed lazily, only when something has invalidated it.
        if (this.isHashDirty()) {
            this.updateHash();
        }
        return this.hash;
    }

    /**
     * @return model name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name model name
     */
    public void setName(String name) {
        this.name = name;
        this.invalidateHash();
    }

    /**
     * @return manufacturer name
     */
    public String getManufacturer() {
        return manufacturer;
    }

    /**
     * @param manufacturer manufacturer name
     */
    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
        this.invalidateHash();
    }

    /**
     * @return total number of dmx channels
     */
    public int getChannelCount() {
        return channelCount;
    }

    /**
     * @param channelCount number of dmx channels
     */
    public void setChannelCount(int channelCount) {
        // Stored as given, so validate rejects a count outside 1 to 255 instead of it wrapping.
        this.channelCount = channelCount;
        this.invalidateHash();
    }

    /**
     * @return mapped channel settings
     */
    public Channel[] getMappedChannels() {
        return mappedChannels;
    }

    /**
     * @return datestamp of when this fixture was created
     */
    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * @param date datestamp of when this fixture was created
     */
    public void setDateCreated(Date date) {
        this.dateCreated = date;
    }

    /**
     * @return Manufacturer Name - Hash
     */
    @Override
    public String toString() {
        return this.getManufacturer() + " " + this.getName() + " - " + this.getHash();
    }

    /**
     * Compares the string forms, ignoring case.
     *
     * @param fixture target fixture object
     * @return dictionary order
     */
    @Override
    public int compareTo(Fixture fixture) {
        // Because toString ends with the hash, fixtures with the same manufacturer and name are
        // still ordered by their hashes.
        return this.toString().compareToIgnoreCase(fixture.toString());
    }

    /**
     * Equal when hashes are the same.
     *
     * @param o target object to compare against
     * @return is the same object
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Fixture)) {
            return false;
        }
        Fixture fixture = (Fixture) o;
        // Equality depends only on the hashed content, not on the creation date.
        return this.getHash().equals(fixture.getHash());
    }

    /**
     * Consistent with equals: uses only the hash.
     *
     * @return hash code of the hash
     */
    @Override
    public int hashCode() {
        return this.getHash().hashCode();
    }

}
