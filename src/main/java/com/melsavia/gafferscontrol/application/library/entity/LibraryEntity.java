/*
 * Persists a named fixture library whose identity is a digest of its name and fixture hashes. Each
 * of the three command constructors converts the command's fixtures to FixtureEntity objects for
 * the given device version, and only then computes the hash, because the hash reads both name and
 * fixtures. Equality, hashCode and the database key all follow that hash, so any change to name or
 * fixtures needs calculateHash afterwards, as makeNameUnique does. The creation date is kept out
 * of the hash and is filled at persist time when no command supplied one.
 */
package com.melsavia.gafferscontrol.application.library.entity;

import com.melsavia.gafferscontrol.application.fixture.entity.FixtureEntity;
import com.melsavia.gafferscontrol.application.library.usecase.query.LibraryQueryResponse;
import com.melsavia.gafferscontrol.application.library.usecase.save.SaveAsLibraryCommand;
import com.melsavia.gafferscontrol.application.library.usecase.save.SaveDownloadedLibraryCommand;
import com.melsavia.gafferscontrol.application.library.usecase.save.SaveLibraryCommand;
import com.melsavia.gafferscontrol.application.userconfiguration.model.DeviceVersion;
import com.melsavia.gafferscontrol.helpers.HashUtils;
import com.melsavia.gafferscontrol.helpers.Validator;
import com.melsavia.gafferscontrol.state.EmptyValidationConfiguration;
import com.melsavia.gafferscontrol.state.TableValidationConfiguration;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.jdo.annotations.Index;
import javax.persistence.CascadeType;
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

@Entity
public class LibraryEntity implements Comparable<LibraryEntity> {

    @Transient
    public String getId() {
        return getHash();
    }

    /**
     * Primary key; it changes whenever calculateHash runs on different content, so an edited
     * library gets a new key.
     */
    @Id
    private String hash;

    @Index
    private String name;

    /**
     * Kept ordered by FixtureEntity's own comparison; elements that compare equal collapse into
     * one entry.
     */
    @ManyToMany(
            fetch = FetchType.LAZY,
            cascade = {CascadeType.PERSIST, CascadeType.REMOVE}
    )
    @Column(nullable = false)
    @Index
    private TreeSet<FixtureEntity> fixtures;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateCreated;

    /**
     * Default constructor required by JPA
     */
    public LibraryEntity() {
    }

    /**
     * Each fixture gets a fresh TableValidationConfiguration sized by the device's steps per
     * fader. Collecting to a set and then adding to the TreeSet leaves ordering to the TreeSet.
     * dateCreated stays null when the command has none, and prePersist fills it in.
     */
    public LibraryEntity(SaveLibraryCommand command, DeviceVersion deviceVersion) {
        name = command.getName();
        fixtures = new TreeSet<>();
        fixtures.addAll(
                command
                        .getFixtures()
                        .stream()
                        .map(f -> new FixtureEntity(f, deviceVersion, new TableValidationConfiguration(deviceVersion.getNumberOfStepsPerFader())))
                        .collect(Collectors.toSet())
        );
        command.getDateCreated().ifPresent(d -> dateCreated = d);
        hash = calculateHash();
    }

    public LibraryEntity(SaveDownloadedLibraryCommand command, DeviceVersion deviceVersion) {
        name = command.getName();
        fixtures = new TreeSet<>();
        fixtures.addAll(
                command
                        .getFixtures()
                        .stream()
                        .map(f -> new FixtureEntity(f, deviceVersion, new TableValidationConfiguration(deviceVersion.getNumberOfStepsPerFader())))
                        .collect(Collectors.toSet())
        );
        command.getDateCreated().ifPresent(d -> dateCreated = d);
        hash = calculateHash();
    }

    /**
     * Unlike the other two constructors, this one takes no date from the command and stamps the
     * current time.
     */
    public LibraryEntity(SaveAsLibraryCommand command, DeviceVersion deviceVersion) {
        name = command.getName();
        fixtures = new TreeSet<>();
        fixtures.addAll(
                command
                        .getFixtures()
                        .stream()
                        .map(f -> new FixtureEntity(f, deviceVersion, new TableValidationConfiguration(deviceVersion.getNumberOfStepsPerFader())))
                        .collect(Collectors.toSet())
        );
        dateCreated = new Date();
        hash = calculateHash();
    }
    
    /**
     * Fixture hashes are sorted case-insensitively before digesting, so set order does not change
     * the result. Null fixtures are skipped. The creation date is not part of the hash, so
     * resaving identical content keeps the same id. The result becomes the library's id.
     */
    public String calculateHash() {
        final MessageDigest md = HashUtils.getModelHashInstance();
        HashUtils.addValue(md, name);
        // Copied into a list so it can be re-sorted by hash instead of by the TreeSet's own order.
        var fixtureList = new ArrayList<>(fixtures);
        fixtureList.sort((o1, o2) -> String.CASE_INSENSITIVE_ORDER.compare(o1.getHash(), o2.getHash()));
        fixtureList
                .forEach(f -> {
                    if (f != null) {
                        HashUtils.addValue(md, f.getHash());
                    }
                });
        // Sets and returns the digest as upper-case hex.
        hash = DatatypeConverter.printHexBinary(md.digest()).toUpperCase();
        return hash;
    }

    /**
     * Runs before the first insert, giving a library that has no supplied date the insert time.
     */
    @PrePersist
    public void prePersist() {
        if (dateCreated == null) {
            dateCreated = new Date();
        }
    }
    
    /**
     * Collects every rule outcome in one Validator for the caller to inspect: name length with
     * bounds 3 and 15, the stringGaffers name check, and a fixture count of at least 1.
     */
    public Validator validate(EmptyValidationConfiguration validationConfiguration) {
        final Validator validator = new Validator();
        validator.stringBetween("library name", name, 3, 15);
        validator.stringGaffers("library name", name);
        validator.arrayMin("fixture list", fixtures.toArray(), 1);
        return validator;
    }

    public String getHash() {
        return hash;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live set; changes made to it leave hash stale until calculateHash is called.
     */
    public TreeSet<FixtureEntity> getFixtures() {
        return fixtures;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    @Override
    public String toString() {
        return getName() + " - " + getHash();
    }

    /**
     * Compares hashes only, so two instances built from the same name and fixtures are equal even
     * when their dates differ.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof LibraryEntity)) {
            return false;
        }
        LibraryEntity library = (LibraryEntity) other;
        return getHash().equals(library.getHash());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getHash());
    }

    public LibraryQueryResponse toQueryResponse() {
        return new LibraryQueryResponse(hash, name, fixtures.stream().map(FixtureEntity::toQueryResponse).collect(Collectors.toList()), dateCreated);
    }

    /**
     * Orders by "name - hash" ignoring case, so the name decides first; e.g. "Front - 0A" sorts
     * before "rear - 01" because 'f' < 'r'.
     */
    @Override
    public int compareTo(LibraryEntity library) {
        return this.toString().compareToIgnoreCase(library.toString());
    }

    /**
     * Appends "1" and rehashes, so "Front" becomes "Front1" with a new id, and a second call gives
     * "Front11". Any stored copy keyed by the old hash is not touched here.
     */
    public void makeNameUnique() {
        name = name + "1";
        hash = calculateHash();
    }
}
