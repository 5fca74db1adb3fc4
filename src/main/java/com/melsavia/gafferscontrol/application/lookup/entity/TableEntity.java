/*
 * Persists a named lookup table of text/value rows whose primary key is a content hash over its
 * name, symmetry flag, rows and, when defined, bit size. Commands from the save, download and
 * save-as use cases are mapped into TableValueEntity rows and passed to the validating
 * constructor, which checks the fields and then computes the hash; the other constructors skip
 * validation. Equality, hashCode and the key all rest on that hash, so a change to a hashed field
 * is followed by recomputing it, as makeNameUnique does.
 */
package com.melsavia.gafferscontrol.application.lookup.entity;

import com.melsavia.gafferscontrol.application.ValidationException;
import com.melsavia.gafferscontrol.application.lookup.usecase.query.LookupTableQueryResponse;
import com.melsavia.gafferscontrol.application.lookup.usecase.query.TableValueQueryResponse;
import com.melsavia.gafferscontrol.application.lookup.usecase.save.SaveAsLookupTableCommand;
import com.melsavia.gafferscontrol.application.lookup.usecase.save.SaveDownloadedLookupTableCommand;
import com.melsavia.gafferscontrol.application.lookup.usecase.save.SaveLookupTableCommand;
import com.melsavia.gafferscontrol.application.userconfiguration.model.DeviceVersion;
import com.melsavia.gafferscontrol.helpers.HashUtils;
import com.melsavia.gafferscontrol.helpers.Validator;
import com.melsavia.gafferscontrol.main.BeanConfiguration;
import com.melsavia.gafferscontrol.state.TableValidationConfiguration;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
public class TableEntity implements Comparable<TableEntity> {

    private static final Logger logger = LoggerFactory.getLogger(TableEntity.class);

    @Id
    private String hash;

    private String name;

    private boolean symmetric;

    /**
     * Defaults to UNDEFINED so constructors that do not set it leave the bit size out of the hash.
     */
    private BitSize bitsize = BitSize.UNDEFINED;

    /**
     * Rows are kept in order, and that order feeds the hash, so the same rows in a different order
     * give a different key.
     */
    @Embedded
    @Column(nullable = false)
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    private LinkedList<TableValueEntity> values;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateCreated;

    /**
     * Default constructor required by JPA
     */
    public TableEntity() {
    }

    /**
     * Takes the hash as given instead of computing it, runs no validation and leaves bitsize at
     * UNDEFINED.
     */
    public TableEntity(String hash, String name, boolean symmetric, LinkedList<TableValueEntity> values, Date dateCreated) {
        this.hash = hash;
        this.name = name;
        this.symmetric = symmetric;
        this.values = values;
        this.dateCreated = dateCreated;
    }

    /**
     * Validation throws ValidationException before any hashing, and the hash is computed last so
     * that it covers bitsize and every other field set above.
     */
    public TableEntity(String name, boolean symmetric, LinkedList<TableValueEntity> values, Date dateCreated, TableValidationConfiguration configuration, BitSize bitsize) {
        this.name = name;
        this.symmetric = symmetric;
        this.values = values;
        this.dateCreated = dateCreated;
        this.validate(configuration);
        this.bitsize = bitsize;
        this.hash = this.calculatehash();
    }

    /**
     * Same as the validating constructor but without validation; createConstantValueTable builds
     * its tables through this one.
     */
    public TableEntity(String name, boolean symmetric, LinkedList<TableValueEntity> values, Date dateCreated, BitSize bitsize) {
        this.name = name;
        this.symmetric = symmetric;
        this.values = values;
        this.dateCreated = dateCreated;
        this.bitsize = bitsize;
        this.hash = this.calculatehash();
    }

    /**
     * A creation date missing from the command falls back to the current time.
     */
    public TableEntity(SaveLookupTableCommand command, TableValidationConfiguration configuration, BitSize bitsize) {
        this(command.getName(), command.isSymmetric(),
                command.getValues().stream()
                        .map(t -> new TableValueEntity(t.getText(), t.getValue()))
                        .collect(Collectors.toCollection(LinkedList::new)),
                command.getDateCreated().orElse(new Date()), configuration, bitsize);
    }

    /**
     * Downloaded tables always get UNDEFINED bit size, so their hash leaves the bit size out.
     */
    public TableEntity(SaveDownloadedLookupTableCommand command, TableValidationConfiguration configuration) {
        this(command.getName(), command.isSymmetric(),
                command.getValues().stream()
                        .map(t -> new TableValueEntity(t.getText(), t.getValue()))
                        .collect(Collectors.toCollection(LinkedList::new)),
                command.getDateCreated().orElse(new Date()), configuration, BitSize.UNDEFINED);
    }

    /**
     * Uses the current time as creation date whatever the command holds.
     */
    public TableEntity(SaveAsLookupTableCommand command, TableValidationConfiguration configuration, BitSize bitsize) {
        this(command.getName(), command.isSymmetric(),
                command.getValues().stream()
                        .map(t -> new TableValueEntity(t.getText(), t.getValue()))
                        .collect(Collectors.toCollection(LinkedList::new)),
                new Date(), configuration, bitsize);
    }

    /**
     * Feeds the name, the symmetric flag, each non-null row's text and value in list order, and
     * the bitsize name unless UNDEFINED into the model digest, then returns it as uppercase hex.
     * dateCreated is not hashed, so tables differing only in date get the same key.
     */
    public String calculatehash() {
        MessageDigest md = HashUtils.getModelHashInstance();
        HashUtils.addValue(md, name);
        HashUtils.addValue(md, symmetric);
        if (values != null) {
            for (TableValueEntity value : values) {
                if (value != null) {
                    value.addHash(md);
                }
            }
        }
        if(bitsize != BitSize.UNDEFINED) {
            HashUtils.addValue(md, bitsize.name());
        }
        return DatatypeConverter.printHexBinary(md.digest()).toUpperCase();
    }

    /**
     * Hashes like calculatehash but uses the boolean flag instead of the bitsize part, adding it
     * only when true, and stores the result in hash instead of returning it. For false, the result
     * equals calculatehash of a table with UNDEFINED size.
     */
    public void calculatehashForFixedValue(boolean bit16) {
        MessageDigest md = HashUtils.getModelHashInstance();
        HashUtils.addValue(md, name);
        HashUtils.addValue(md, symmetric);
        if (values != null) {
            for (TableValueEntity value : values) {
                if (value != null) {
                    value.addHash(md);
                }
            }
        }
        if(bit16) {
            HashUtils.addValue(md, bit16);
        }
        this.hash = DatatypeConverter.printHexBinary(md.digest()).toUpperCase();
    }

    /**
     * Fills in a missing creation date just before JPA persists the entity; the date is outside
     * the hash, so the key does not change.
     */
    @PrePersist
    public void prePersist() {
        if (dateCreated == null) {
            dateCreated = new Date();
        }
    }

    /**
     * Collects every error before throwing, so one ValidationException reports all problems. The
     * name must be 3 to 32 characters and pass stringGaffers. For names not containing "static",
     * each label is checked against the chosen device version's label length with a 1-based row
     * number, and the row count must be between 2 and the configured maximum steps. Symmetric
     * tables need at least 7 rows and an uneven count: for example, 9 passes and 8 fails.
     */
    private void validate(TableValidationConfiguration configuration) {
        Validator validator = new Validator();
        validator.stringBetween("lookup table name", this.name, 3, 32);
        validator.stringGaffers("lookup table name", this.name);
        // Only for dynamic tables the rest of the validation has to be performed
        if (this.name != null && !this.name.contains("static")) {
            int humanReadableRowCount = 1;
            for (TableValueEntity value : values) {
                DeviceVersion deviceVersion = BeanConfiguration.getSelectedDeviceVersionInTheUserConfigurationUseCase().apply();
                validator.stringBetweenForRow("lookup table labels", value.getText(), 1, deviceVersion.getLookupTableLabelLength(), humanReadableRowCount);
                humanReadableRowCount++;
            }
            validator.arrayBetween("lookup table", this.values.toArray(), 2, configuration.getMaximumSteps());
        }
        if (this.symmetric) {
            validator.arrayMin("symmetric lookup table", this.values.toArray(), 7);
            validator.arrayUneven("symmetric lookup table", this.values.toArray());
        }
        if (validator.hasErrors()) {
            validator.getErrors().forEach(error -> logger.error("Validation error: {}", error));
            throw new ValidationException("The lookup table was not valid", validator.getErrors());
        }
    }

    public String getName() {
        return name;
    }

    public boolean isSymmetric() {
        return symmetric;
    }

    public List<TableValueEntity> getValues() {
        return values;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    @Override
    public String toString() {
        return getName() + " - " + this.hash;
    }

    @Override
    public boolean equals(Object other) {
        // Equality rests only on the hash, in line with hashCode, so tables with equal content but
        // different dates are equal.
        if (!(other instanceof TableEntity)) {
            return false;
        }
        return this.hash.equals(((TableEntity) other).getHash());
    }

    public String getHash() {
        return hash;
    }

    @Override
    public int hashCode() {
        return Objects.hash(hash);
    }

    @Override
    public int compareTo(TableEntity table) {
        return this.toString().compareToIgnoreCase(table.toString());
    }

    /**
     * A null row list gives a null list in the response, and null rows stay as null entries, so
     * callers must handle both.
     */
    public LookupTableQueryResponse toQueryResponse() {
        return new LookupTableQueryResponse(hash, name, symmetric,
                values == null ? null : values.stream().map(v -> {
                    if (v == null) {
                        return null;
                    }
                    return new TableValueQueryResponse(v.getText(), v.getValue());
                }).collect(Collectors.toList()),
                this.dateCreated);
    }

    /**
     * Builds a one-row table through the non-validating constructor; for example, value 255 gives
     * the name static-255 with the single row ("static", 255).
     */
    public static TableEntity createConstantValueTable(int value, BitSize bitsize) {
        return new TableEntity("static-" + value, false, new LinkedList<>(Arrays.asList(new TableValueEntity("static", value))), new Date(), bitsize);
    }

    /**
     * Appends "1" and rehashes so the table gets a new key; repeated calls give name1, name11 and
     * so on.
     */
    public void makeNameUnique() {
        this.name += "1";
        this.hash = this.calculatehash();
    }
}
