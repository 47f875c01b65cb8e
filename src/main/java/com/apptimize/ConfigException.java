/*
 * Unchecked, so callers of the property readers need not declare it.
 */
package com.apptimize;

public class ConfigException extends RuntimeException {
    public ConfigException(String message) {
        super(message);
    }
}
