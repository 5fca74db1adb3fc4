/*
 * Unchecked error raised when no lookup table matches a requested id; its message includes that
 * id.
 */
package com.melsavia.gafferscontrol.application.lookup.usecase.query;

public class LookupTableNotFoundException extends RuntimeException {
    public LookupTableNotFoundException(String id) {
        super(String.format("No lookup table could be found for id %s", id));
    }
}
