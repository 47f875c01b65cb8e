package com.apptimize;

/**
 * An experiment that has run, and the value it ran with.
 */
public class ApptimizeTestInfo {
    private final String key;
    private final ExperimentValue value;

    public ApptimizeTestInfo(String key, ExperimentValue value) {
        this.key = key;
        this.value = value;
    }

    public ExperimentValue getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
