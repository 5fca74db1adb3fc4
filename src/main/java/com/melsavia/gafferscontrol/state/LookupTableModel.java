/*
 * Represents a named lookup table of text/value entries plus a symmetric flag, identified by a
 * hash over the name, the flag and each entry's text and number, in list order. The name
 * constructors compute the hash at once, while the full constructor keeps whatever hash it is
 * given. Entries mark themselves dirty when edited, and updateHash both refreshes the table hash
 * and clears those flags through addHash. Conversions turn query responses into models and models
 * into save commands.
 */
package com.melsavia.gafferscontrol.state;

import com.melsavia.gafferscontrol.application.lookup.usecase.query.LookupTableQueryResponse;
import com.melsavia.gafferscontrol.application.lookup.usecase.save.SaveAsLookupTableCommand;
import com.melsavia.gafferscontrol.application.lookup.usecase.save.SaveLookupTableCommand;
import com.melsavia.gafferscontrol.application.lookup.usecase.save.SaveTableValueCommand;
import com.melsavia.gafferscontrol.helpers.HashUtils;

import java.security.MessageDigest;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.Transient;
import javax.xml.bind.DatatypeConverter;

public class LookupTableModel implements Comparable<LookupTableModel> {
    public String getId() {
        return getHash();
    }

    private String hash;

    private String name;

    private boolean symmetric;

    /**
     * A LinkedList keeps insertion order, which matters because updateHash digests the entries in
     * this order.
     */
    private LinkedList<TableValueModel> values;

    private Date dateCreated;

    public LookupTableModel() {
        this("");
    }

    public LookupTableModel(final String name) {
        this(name, false);
    }

    public LookupTableModel(final String name, final boolean symmetric) {
        setName(name);
        setSymmetric(symmetric);
        this.values = new LinkedList<>();
        // Hashing at construction gives a new table a usable id, equals and hashCode straight
        // away.
        this.updateHash();
    }

    public LookupTableModel(
            final String hash,
            final String name,
            final boolean symmetric,
            final LinkedList<TableValueModel> values,
            final Date dateCreated
    ) {
        // The supplied hash is not checked against the contents.
        this.hash = hash;
        this.name = name;
        this.symmetric = symmetric;
        this.values = values;
        this.dateCreated = dateCreated;
    }

    @Transient
    public boolean isHashDirty() {
        if (hash == null) {
            return true;
        }
        // Any edited entry makes the stored hash stale.
        for (TableValueModel value : this.values) {
            if (value.isHashDirty()) {
                return true;
            }
        }
        return false;
    }

    public void updateHash() {
        // Unlike the library hash, no sorting is done here, so reordering the same entries gives a
        // different hash.
        MessageDigest md = HashUtils.getModelHashInstance();
        HashUtils.addValue(md, this.name);
        HashUtils.addValue(md, this.symmetric);
        if (this.values != null) {
            for (TableValueModel value : this.values) {
                if (value != null) {
                    // addHash also clears the entry's dirty flag, so isHashDirty becomes false
                    // after this loop unless the hash is null.
                    value.addHash(md);
                }
            }
        }
        this.hash = DatatypeConverter.printHexBinary(md.digest()).toUpperCase();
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

    public boolean isSymmetric() {
        return symmetric;
    }

    public void setSymmetric(boolean symmetric) {
        this.symmetric = symmetric;
    }

    public List<TableValueModel> getValues() {
        return values;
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
    public int compareTo(LookupTableModel table) {
        // Orders by "name - hash" ignoring case, the same scheme LibraryModel uses.
        return this.toString().compareToIgnoreCase(table.toString());
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof LookupTableModel)) {
            return false;
        }

        LookupTableModel table = (LookupTableModel) other;

        // Equality rests on the hash alone.
        return this.getHash().equals(table.getHash());
    }

    public static LookupTableModel CreateConstantValueTable(final int value) {
        // For value 128 this builds a table named "static-128" with a single entry "static" = 128.
        LookupTableModel table = new LookupTableModel("static-" + value);
        table.getValues().add(new TableValueModel("static", value));
        // Rehashing is required here, because the constructor hashed the table before the entry
        // was added.
        table.updateHash();
        return table;
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares.
        return Objects.hash(this.hash);
    }
    
    public static LookupTableModel fromQueryResponse(LookupTableQueryResponse queryResponse, boolean highRes) {
        // A null response gives a null table rather than an empty one.
        if (queryResponse == null) {
            return null;
        }
        
        return new LookupTableModel(
            queryResponse.getHash(),
            queryResponse.getName(),
            queryResponse.isSymmetric(),
            queryResponse.getValues() == null
                ? new LinkedList<>()
                : queryResponse
                    .getValues()
                    .stream()
                    .map(tv -> new TableValueModel(tv.getText(), tv.getValue(), (!highRes && queryResponse.getName().contains("static"))))
                    .collect(Collectors.toCollection(LinkedList::new)),
            queryResponse.getDateCreated()
        );
    }

    /**
     * Values are saved as text and number only; the 8-bit fixed flag is not saved. The table
     * replaces the one with previousVersionHash, if not null.
     */
    public SaveLookupTableCommand toSaveCommand(String previousVersionHash) {
        // The creation date is kept, so the saved table keeps its original date.
        return new SaveLookupTableCommand(
            getName(),
            isSymmetric(),
            getValues()
                .stream()
                .map(t -> new SaveTableValueCommand(t.getText(), t.getValue()))
                .collect(Collectors.toList()),
            dateCreated,
            previousVersionHash
        );
    }

    public SaveAsLookupTableCommand toSaveAsCommand() {
        // Sends no creation date and no previous version hash, only the name, flag and values.
        return new SaveAsLookupTableCommand(
            getName(),
            isSymmetric(),
            getValues()
                .stream()
                .map(t -> new SaveTableValueCommand(t.getText(), t.getValue()))
                .collect(Collectors.toList())
        );
    }
}
