package com.apptimize;

/**
 * A string value together with the name of the variant that chose it.
 */
public class StringExperimentValue extends ExperimentValue {
    private final String variant;

    public StringExperimentValue(String key, String variant, String value) {
        super(key, String.class, value, false);
        this.variant = variant;
    }

    public String getVariant() {
        return variant;
    }
}
