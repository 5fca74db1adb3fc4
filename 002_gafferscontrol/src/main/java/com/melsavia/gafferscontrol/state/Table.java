package com.melsavia.gafferscontrol.state;

import com.melsavia.gafferscontrol.helpers.HashUtils;
import com.melsavia.gafferscontrol.helpers.Validator;

import java.security.MessageDigest;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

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
 * A lookup table of labeled DMX values used by a channel.
 */
@Entity
public class Table implements Model<String>, Comparable<Table> {

    @Id
    private String hash;

    private String name;
    private boolean symmetric;

    /**
     * Entries are hashed in list order, so reordering them changes the table's identity.
     */
    @Embedded
    @Column(nullable = false)
    @OneToMany(fetch = FetchType.EAGER)
    private LinkedList<TableValue> values;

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
     * Constructs a new empty table.
     */
    public Table() {
        this("");
    }

    /**
     * Constructs a new empty table.
     *
     * @param name table name
     */
    public Table(String name) {
        this(name, false);
    }

    /**
     * Constructs a new empty table.
     *
     * @param name table name
     * @param symmetric is the table symmetric
     */
    public Table(String name, boolean symmetric) {
        this.setName(name);
        this.setSymmetric(symmetric);
        this.values = new LinkedList<>();
    }

    @Override
    public void invalidateHash() {
        this.hash = null;
    }

    @Override
    @Transient
    public boolean isHashDirty() {
        if (this.hash == null) {
            return true;
        } else {
            // A changed entry makes the whole table dirty even though the table's own hash field
            // is still set.
            for (TableValue tableValue : this.values) {
                if (tableValue.isHashDirty()) {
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
        HashUtils.addValue(md, this.symmetric);

        // A null list or null entries are skipped rather than hashed.
        if (this.values != null) {
            for (TableValue value : values) {
                if (value != null) {
                    value.addHash(md);
                }
            }
        }

        // The uppercase hex digest is the @Id, so any edit to the name, the symmetric flag or the
        // entries gives a new identity.
        this.hash = DatatypeConverter.printHexBinary(md.digest()).toUpperCase();
    }

    /**
     * Automatic time checkpoints, updates hash.
     */
    @PrePersist
    public void prePersist() {
        // The hash is recomputed before persisting so the stored ID is current. The creation date
        // is set only once.
        this.updateHash();
        if (this.dateCreated == null) {
            this.dateCreated = new Date();
        }
    }

    @Override
    public Validator validate() {
        Validator validator = new Validator();

        validator.stringBetween("lookup table name", this.name, 3, 32);
        validator.stringGaffers("lookup table name", this.name);

        for (TableValue tableValue : this.values) {
            // Each label must be 1 to 6 characters long.
            validator.stringBetween("lookup table labels", tableValue.getText(), 1, 6);
        }

        // A table must have between 2 and 200 entries.
        validator.arrayBetween("lookup table", this.values.toArray(), 2, 200);

        // A symmetric table additionally needs at least 7 entries and must pass the arrayUneven
        // check.
        if (this.symmetric) {
            validator.arrayMin("symmetric lookup table", this.values.toArray(), 7);
            validator.arrayUneven("symmetric lookup table", this.values.toArray());
        }

        return validator;
    }

    /**
     * @return unique hash
     */
    public String getHash() {
        if (this.isHashDirty()) {
            this.updateHash();
        }
        return this.hash;
    }

    /**
     * @return table name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name table name
     */
    public void setName(String name) {
        this.name = name;
        this.invalidateHash();
    }

    public boolean isSymmetric() {
        return symmetric;
    }

    public void setSymmetric(boolean symmetric) {
        this.symmetric = symmetric;
        this.invalidateHash();
    }

    /**
     * @return ordered collection of reference labels and DMX values
     */
    public List<TableValue> getValues() {
        return values;
    }

    /**
     * @return datestamp of when this table was created
     */
    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * @param date datestamp of when this table was created
     */
    public void setDateCreated(Date date) {
        this.dateCreated = date;
    }

    /**
     * @return Table Name - Hash
     */
    @Override
    public String toString() {
        return this.getName() + " - " + this.getHash();
    }

    /**
     * Compares the string forms, ignoring case.
     *
     * @param table target table object
     * @return dictionary order
     */
    @Override
    public int compareTo(Table table) {
        return this.toString().compareToIgnoreCase(table.toString());
    }

    /**
     * Equal when hashes are the same.
     *
     * @param o target object to compare against
     * @return is the same object
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Table)) {
            return false;
        }
        Table table = (Table) o;
        return this.getHash().equals(table.getHash());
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

    /**
     * Create a new fake table to push a constant value.
     *
     * @param value DMX value to push
     * @return fake table
     */
    public static Table CreateConstantValueTable(int value) {
        // The name carries the value, so value 128 gives "static-128".
        Table table = new Table("static-" + value);
        table.getValues().add(new TableValue("static", value));
        // The entry was added through the returned list rather than a setter, so the hash is
        // cleared explicitly.
        table.invalidateHash();
        return table;
    }

}
