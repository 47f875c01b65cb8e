package com.apptimize;

/**
 * An experiment value that names the variant method of an ApptimizeTest to run.
 */
public class TestRequest extends ExperimentValue {
    private final String name;

    public TestRequest(String key, String name, boolean useDefault, Class<?> type, Object value) {
        super(key, type, value, useDefault);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
