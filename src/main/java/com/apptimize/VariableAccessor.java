/*
 * Public static getters for ApptimizeVar's package-private fields, letting code outside
 * com.apptimize read them. Each returns its field unchanged.
 */
package com.apptimize;

/**
 * Reads the parts of an ApptimizeVar.
 */
public final class VariableAccessor {
    private VariableAccessor() {
    }

    public static String getName(ApptimizeVar<?> var) {
        return var.name;
    }

    public static Class<?> getType(ApptimizeVar<?> var) {
        return var.type;
    }

    public static Object getDefaultValue(ApptimizeVar<?> var) {
        return var.defaultValue;
    }

    public static String getVariantName(ApptimizeVar<?> var) {
        return var.variantName;
    }
}
