package com.melsavia.gafferscontrol.state;

/**
 * Immutable validation configuration that carries a single maximumSteps value.
 */
public class TableValidationConfiguration implements ValidationConfiguration {
    private final int maximumSteps;

    public TableValidationConfiguration(int maximumSteps) {
        this.maximumSteps = maximumSteps;
    }

    public int getMaximumSteps() {
        return maximumSteps;
    }
}
