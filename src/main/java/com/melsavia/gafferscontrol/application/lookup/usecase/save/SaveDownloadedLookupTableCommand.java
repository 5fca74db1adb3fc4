/*
 * Input for storing a lookup table that was downloaded, carrying its name, symmetry flag, values
 * and an optional creation date.
 */
package com.melsavia.gafferscontrol.application.lookup.usecase.save;

import java.util.Collection;
import java.util.Date;
import java.util.Optional;

public class SaveDownloadedLookupTableCommand {
    private final String name;
    private final boolean symmetric;
    private final Collection<SaveTableValueCommand> values;
    private final Date dateCreated;

    public SaveDownloadedLookupTableCommand(String name, boolean symmetric, Collection<SaveTableValueCommand> values, Date dateCreated) {
        this.name = name;
        this.symmetric = symmetric;
        this.values = values;
        this.dateCreated = dateCreated;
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
        // A null date given to the constructor comes back as an empty Optional, so callers handle
        // a missing date through Optional instead of a null check.
        return Optional.ofNullable(this.dateCreated);
    }
}
