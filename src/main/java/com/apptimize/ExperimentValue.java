/*
 * Immutable holder of a key, a declared type, a raw value and a useDefault flag; ExperimentStore
 * indexes it by getKey().
 */
package com.apptimize;

/**
 * A value that the experiment service allocated under a key.
 */
public class ExperimentValue {
    private final String key;
    private final Class<?> type;
    private final Object value;
    /**
     * When true, the tests expect getVariable to return the variable's default instead of value.
     */
    private final boolean useDefault;

    public ExperimentValue(String key, Class<?> type, Object value, boolean useDefault) {
        this.key = key;
        this.type = type;
        this.value = value;
        this.useDefault = useDefault;
    }

    public String getKey() {
        return key;
    }

    public Class<?> getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public boolean useDefault() {
        return useDefault;
    }

    @Override
    public String toString() {
        // Gives "null" for a null value; TestRequest overrides this with its name.
        return String.valueOf(value);
    }
}
