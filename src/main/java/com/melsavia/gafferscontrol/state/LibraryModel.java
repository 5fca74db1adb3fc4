/*
 * Holds a named set of fixtures whose identity is a content hash. updateHash derives the hash from
 * the name and the fixture hashes, and getId, equals, hashCode and compareTo all read that hash,
 * so they change whenever it is recomputed. A library built from only a name has a null hash until
 * updateHash runs, so callers should check isHashDirty and refresh before using it as a key.
 * Static and instance methods convert between this model, application query responses and save
 * commands.
 */
package com.melsavia.gafferscontrol.state;

import com.melsavia.gafferscontrol.application.library.usecase.query.LibraryQueryResponse;
import com.melsavia.gafferscontrol.application.library.usecase.save.SaveAsLibraryCommand;
import com.melsavia.gafferscontrol.application.library.usecase.save.SaveLibraryCommand;
import com.melsavia.gafferscontrol.helpers.HashUtils;
import com.melsavia.gafferscontrol.helpers.Validator;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.DatatypeConverter;

public class LibraryModel implements Model<String, EmptyValidationConfiguration>, Comparable<LibraryModel> {
    @Override
    @Transient
    public String getId() {
        // The id is the hash, so it is null for a library built from a name until updateHash has
        // run.
        return getHash();
    }

    @Id
    private String hash;

    private String name;

    /**
     * As a TreeSet, the fixtures are kept unique and ordered by FixtureModel's natural ordering.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @Column(nullable = false)
    private TreeSet<FixtureModel> fixtures;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateCreated;

    /**
     * Delegates with an empty name, which leaves hash and dateCreated null.
     */
    public LibraryModel() {
        this("");
    }

    public LibraryModel(final String name) {
        setName(name);
        this.fixtures = new TreeSet<>();
    }

    /**
     * The given hash is kept as it is and is not recomputed from name and fixtures; the set
     * reference is stored, not copied.
     */
    public LibraryModel(
            final String hash,
            final String name,
            final TreeSet<FixtureModel> fixtures,
            final Date dateCreated) {
        this.hash = hash;
        this.name = name;
        this.fixtures = fixtures;
        this.dateCreated = dateCreated;
    }

    // MODEL
    @Override
    public boolean isHashDirty() {
        // A null hash means it has never been computed.
        if (hash == null) {
            return true;
        }
        // Each fixture hash feeds into this library's hash, so one dirty fixture makes the library
        // dirty.
        for (FixtureModel fixture : fixtures) {
            if (fixture.isHashDirty()) {
                return true;
            }
        }
        return false;
    }

    // MODEL
    @Override
    public void updateHash() {
        MessageDigest md = HashUtils.getModelHashInstance();
        HashUtils.addValue(md, name);
        // Sorting by fixture hash, ignoring case, makes the digest independent of the TreeSet's
        // ordering, so equal contents give equal hashes.
        final List<FixtureModel> fixtureList = new ArrayList<>(this.fixtures);
        fixtureList.sort((o1, o2) -> String.CASE_INSENSITIVE_ORDER.compare(o1.getHash(), o2.getHash()));
        for (FixtureModel fixture : fixtureList) {
            if (fixture != null) {
                HashUtils.addValue(md, fixture.getHash());
            }
        }
        this.hash = DatatypeConverter.printHexBinary(md.digest()).toUpperCase();
    }

    // MODEL
    @Override
    public Validator validate(EmptyValidationConfiguration validationConfiguration) {
        Validator validator = new Validator();
        // Checks the name against bounds 3 and 15 and the fixture array against a minimum of 1,
        // and returns the Validator with all results collected.
        validator.stringBetween("library name", this.name, 3, 15);
        validator.stringGaffers("library name", this.name);
        validator.arrayMin("fixture list", this.fixtures.toArray(), 1);
        return validator;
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

    public TreeSet<FixtureModel> getFixtures() {
        return fixtures;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public String toString() {
        return getName() + " - " + getHash();
    }

    @Override
    public int compareTo(LibraryModel library) {
        // Compares "name - hash" strings ignoring case, so names decide the order and the hash
        // breaks ties; for example, "Alpha - 1F" sorts before "beta - 0A".
        return this.toString().compareToIgnoreCase(library.toString());
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof LibraryModel)) {
            return false;
        }

        LibraryModel library = (LibraryModel) other;

        // Only the hash is compared, so libraries with the same content are equal whatever their
        // dateCreated.
        return this.getHash().equals(library.getHash());
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, which keeps the two consistent.
        return Objects.hash(getHash());
    }

    public Set<LookupTableModel> getLookupTables() {
        // Collects the table of every non-null mapped channel across all fixtures; the Set
        // collapses tables that are equal by hash, so a shared table appears once.
        return fixtures
                .stream()
                .flatMap(f -> Stream.of(f.getMappedChannels())
                    .filter(Objects::nonNull)
                    .map(ChannelModel::getTable)
                )
                .collect(Collectors.toSet());
    }

    public static LibraryModel fromQueryResponse(LibraryQueryResponse queryResponse) {
        return new LibraryModel(
                queryResponse.getHash(),
                queryResponse.getName(),
                queryResponse
                    .getFixtures()
                    .stream()
                    .map(FixtureModel::fromQueryResponse)
                    .collect(Collectors.toCollection(TreeSet::new)),
                queryResponse.getDateCreated()
        );
    }

    /**
     * Carries the current hash and creation date along with the name and converted fixtures.
     */
    public SaveLibraryCommand toSaveCommand() {
        return new SaveLibraryCommand(
            getName(),
            getFixtures()
                .stream()
                .map(FixtureModel::toSaveCommand)
                .collect(Collectors.toList()),
            getDateCreated(),
            getHash()
        );
    }

    public SaveAsLibraryCommand toSaveAsCommand() {
        // Carries only the name and fixtures, with no hash and no creation date.
        return new SaveAsLibraryCommand(
            getName(),
            getFixtures()
                .stream()
                .map(FixtureModel::toSaveCommand)
                .collect(Collectors.toList())
        );
    }
}
