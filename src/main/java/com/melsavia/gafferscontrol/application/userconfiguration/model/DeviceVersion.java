/*
 * Defines the supported device generations as constants, each with a fixed editor page count,
 * steps per fader, lookup label length, spin size and text key, plus the older generations it
 * accepts. ConfigurationLocalRepository stores a chosen version by its constant name and reads it
 * back with valueOf. getDeviceVersionForApiKey resolves the separate short key.
 */
package com.melsavia.gafferscontrol.application.userconfiguration.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public enum DeviceVersion {
    V1("GC14",  2, 200, 6, Collections.emptyList(),   "v1", 32000.0),
    /**
     * V2 can name V1 as compatible because V1 is created first; a constant cannot refer to one
     * declared after it.
     */
    V2("GC28",   4, 256, 12, Collections.singleton(V1), "v2", 1.4680028E07);

    private final String displayName;
    private final int numberOfFixtureEditorPages;
    private final int numberOfStepsPerFader;
    private final int labelLength;
    private final Collection<DeviceVersion> compatibleWith;
    private final String apiKey;
    private final double spinSize;

    DeviceVersion(String displayName, int numberOfFixtureEditorPages, int numberOfStepsPerFader, int lookupLabelLength, Collection<DeviceVersion> compatibleWith, String apiKey, double spinSize) {
        this.displayName = displayName;
        this.numberOfFixtureEditorPages = numberOfFixtureEditorPages;
        this.numberOfStepsPerFader = numberOfStepsPerFader;
        this.labelLength = lookupLabelLength;
        this.compatibleWith = compatibleWith;
        this.apiKey = apiKey;
        this.spinSize = spinSize;
    }

    public static List<DeviceVersion> valuesAsList() {
        return Arrays.asList(values());
    }

    public String toString() {
        return displayName;
    }

    public int getNumberOfFixtureEditorPages() {
        return numberOfFixtureEditorPages;
    }

    public int getNumberOfStepsPerFader() {
        return numberOfStepsPerFader;
    }

    /**
     * Builds a new list on each call, so callers may change it: V2 gives [V1, V2] and V1 gives
     * [V1].
     */
    public Collection<DeviceVersion> getCompatibleVersionsIncludingSelf() {
        ArrayList<DeviceVersion> list = new ArrayList<>(compatibleWith);
        list.add(this);
        return list;
    }

    public String getApiKey() {
        return apiKey;
    }

    public int getLookupTableLabelLength() {
        return labelLength;
    }

    public double getSpinSize() {
        return spinSize;
    }

    /**
     * Returns the first constant whose key equals the argument, so "v2" gives V2, and an unknown
     * or null key gives an empty Optional.
     */
    public static Optional<DeviceVersion> getDeviceVersionForApiKey(String apiKey) {
        return valuesAsList().stream()
                .filter(dv -> dv.getApiKey().equals(apiKey))
                .findFirst();
    }

    /**
     * Fixed to V2; the repository falls back to it when no choice is stored.
     */
    public static DeviceVersion mostRecent() {
        return V2;
    }

}
