/*
 * Immutable description of a variable: its name, matched against stored experiment keys; the type
 * it expects; the default it falls back to; and an optional variant name. VariableAccessor reads
 * its package-private fields.
 */
package com.apptimize;

/**
 * A variable whose value an experiment may set.
 */
public class ApptimizeVar<T> {
    final String name;
    final Class<T> type;
    final T defaultValue;
    final String variantName;

    public ApptimizeVar(String name, Class<T> type, T defaultValue) {
        // Without a variant argument, variantName is left null.
        this(name, type, defaultValue, null);
    }

    public ApptimizeVar(String name, Class<T> type, T defaultValue, String variantName) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.variantName = variantName;
    }
}
