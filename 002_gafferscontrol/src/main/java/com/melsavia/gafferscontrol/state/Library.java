package com.melsavia.gafferscontrol.state;

import com.melsavia.gafferscontrol.helpers.HashUtils;
import com.melsavia.gafferscontrol.helpers.Validator;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.PrePersist;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.DatatypeConverter;

/**
 * An ordered set of fixture models.
 */
@Entity
public class Library implements Model<String>, Comparable<Library> {

    @Id
    private String hash;
    private String name;

    /**
     * The set is ordered by Fixture.compareTo, which compares manufacturer, name and hash.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @Column(nullable = false)
    private TreeSet<Fixture> fixtures;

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
     * Constructs a new empty library.
     */
    public Library() {
        this("");
    }

    /**
     * Constructs a new empty library.
     *
     * @param name library name
     */
    public Library(String name) {
        this.setName(name);
        this.fixtures = new TreeSet<>();
    }

    @Override
    public void invalidateHash() {
        this.hash = null;
    }

    @Override
    public boolean isHashDirty() {
        if (this.hash == null) {
            return true;
        } else {
            // An edit inside any member fixture also makes the library dirty.
            for (Fixture fixture : this.fixtures) {
                if (fixture.isHashDirty()) {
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

        // sort fixture hashes for a consistent ordering
        List<Fixture> fixturesList = new ArrayList<>(this.fixtures);
        // Sorting by hash rather than by set order means the library hash depends only on which
        // fixtures it contains, not on their names. The hashes are uppercase hex, so ignoring case
        // does not merge distinct values.
        fixturesList.sort((o1, o2) -> String.CASE_INSENSITIVE_ORDER.compare(o1.getHash(), o2.getHash()));

        for (Fixture fixture : fixturesList) {
            if (fixture != null) {
                HashUtils.addValue(md, fixture.getHash());
            }
        }

        // The uppercase hex digest is the @Id, so renaming the library or changing its members
        // gives it a new identity.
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

        validator.stringBetween("library name", this.name, 3, 15);
        validator.stringGaffers("library name", this.name);
        // A library must contain at least one fixture.
        validator.arrayMin("fixture list", this.fixtures.toArray(), 1);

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
     * @return library name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name library name
     */
    public void setName(String name) {
        this.name = name;
        this.invalidateHash();
    }

    /**
     * @return ordered collection of fixture models
     */
    public TreeSet<Fixture> getFixtures() {
        return fixtures;
    }

    /**
     * @return datestamp of when this library was created
     */
    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * @param date datestamp of when this library was created
     */
    public void setDateCreated(Date date) {
        this.dateCreated = date;
    }

    /**
     * @return Library Name - Hash
     */
    @Override
    public String toString() {
        return this.getName() + " - " + this.getHash();
    }

    /**
     * Compares the string forms, ignoring case.
     *
     * @param library target library object
     * @return dictionary order
     */
    @Override
    public int compareTo(Library library) {
        // Because toString ends with the hash, libraries with the same name are still ordered by
        // their hashes.
        return this.toString().compareToIgnoreCase(library.toString());
    }

    /**
     * Equal when hashes are the same.
     *
     * @param o target object to compare against
     * @return is the same object
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Library)) {
            return false;
        }
        Library library = (Library) o;
        return this.getHash().equals(library.getHash());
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
