/*
 * Input for saving an edited lookup table. Besides the name, symmetry flag, values and an optional
 * creation date, it carries the hash of the version it replaces.
 */
package com.melsavia.gafferscontrol.application.lookup.usecase.save;

import java.util.Collection;
import java.util.Date;
import java.util.Optional;

public class SaveLookupTableCommand {
    private final String name;
    private final boolean symmetric;
    private final Collection<SaveTableValueCommand> values;
    private final Date dateCreated;
    private final String previousVersionHash;

    public SaveLookupTableCommand(String name, boolean symmetric, Collection<SaveTableValueCommand> values, Date dateCreated, String previousVersionHash) {
        this.name = name;
        this.symmetric = symmetric;
        this.values = values;
        this.dateCreated = dateCreated;
        this.previousVersionHash = previousVersionHash;
    }

    public String getName() {
        return name;
    }

    public boolean isSymmetric() {
        return symmetric;
    }

    public Collection<SaveTableValueCommand> getValues() {
        return values;
    }

    public Optional<Date> getDateCreated() {
        return Optional.ofNullable(this.dateCreated);
    }

    /**
     * May be null; SaveLookupTableUseCase then leaves fixture channels alone and does not move
     * them from the old table to the new one.
     */
    public String getPreviousVersionHash() {
        return previousVersionHash;
    }
}
