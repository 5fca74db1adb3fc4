/*
 * Read-only holder for a lookup table as the query and save use cases return it: hash, name,
 * symmetry flag, values and creation date, all set once in the constructor.
 */
package com.melsavia.gafferscontrol.application.lookup.usecase.query;

import java.util.Date;
import java.util.List;

public class LookupTableQueryResponse implements Comparable<LookupTableQueryResponse> {
    private final String hash;
    private final String name;
    private final boolean symmetric;
    private final List<TableValueQueryResponse> values;
    private final Date dateCreated;

    public LookupTableQueryResponse(String hash, String name, boolean symmetric, List<TableValueQueryResponse> values, Date dateCreated) {
        this.hash = hash;
        this.name = name;
        this.symmetric = symmetric;
        this.values = values;
        this.dateCreated = dateCreated;
    }

    public String getHash() {
        return hash;
    }

    public String getName() {
        return name;
    }

    public boolean isSymmetric() {
        return symmetric;
    }

    public List<TableValueQueryResponse> getValues() {
        return values;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    @Override
    public int compareTo(LookupTableQueryResponse other) {
        // Ordering uses the hash alone with String's lexicographic comparison, so two responses
        // with the same hash compare as equal even when their names differ. A null hash on either
        // side throws NullPointerException.
        return this.hash.compareTo(other.hash);
    }
}
