/*
 * Static wrappers over java.util.logging. The tag names the logger, and Logger.getLogger returns
 * the same logger for the same name.
 */
package com.apptimize;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging through java.util.logging, one logger per tag.
 */
public final class Log {
    private Log() {
    }

    public static void debug(String tag, String message) {
        // FINE is below the default INFO threshold, so these messages are dropped unless the level
        // is lowered.
        Logger.getLogger(tag).fine(message);
    }

    public static void info(String tag, String message) {
        Logger.getLogger(tag).info(message);
    }

    public static void warn(String tag, String message) {
        Logger.getLogger(tag).warning(message);
    }

    public static void error(String tag, String message, Throwable e) {
        Logger.getLogger(tag).log(Level.SEVERE, message, e);
    }

    /**
     * Identical to error: both log at SEVERE with the throwable.
     */
    public static void severe(String tag, String message, Throwable e) {
        error(tag, message, e);
    }
}
