/*
 * Names the three kinds of repository model that the upload, download and search tasks switch on;
 * toString gives a display label.
 */
package com.melsavia.gafferscontrol.repository;

/**
 * Used for selecting between different model types.
 */
public enum RepoModelType {

    LIBRARY("Library"),
    FIXTURE("Fixture"),
    LOOKUP_TABLE("Lookup Table");

    private String label;

    RepoModelType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
