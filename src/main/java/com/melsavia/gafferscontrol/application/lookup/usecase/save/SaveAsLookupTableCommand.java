/*
 * Input for saving a lookup table as a new copy, holding the name, symmetry flag and values that
 * the save-as use case passes to TableEntity; unlike the other save commands it has no creation
 * date or previous version.
 */
package com.melsavia.gafferscontrol.application.lookup.usecase.save;

import java.util.Collection;

public class SaveAsLookupTableCommand {
    private final String name;
    private final boolean symmetric;
    private final Collection<SaveTableValueCommand> values;

    public SaveAsLookupTableCommand(String name, boolean symmetric, Collection<SaveTableValueCommand> values) {
        this.name = name;
        this.symmetric = symmetric;
        this.values = values;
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
}
