/*
 * Replaces the markers from left to right. Markers left over stay literal, and arguments left over
 * are ignored.
 */
package com.apptimize;

/**
 * Fills each {} of a pattern with the next argument.
 */
public final class MessageFormatter {
    private MessageFormatter() {
    }

    public static String format(String pattern, Object... args) {
        StringBuilder out = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = pattern.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            out.append(pattern, from, at).append(arg);
            from = at + 2;
        }
        // Trace: "x={} y={}" with 1 and 2 gives "x=1 y=2". "a{}" with no arguments skips the loop
        // and returns "a{}".
        return out.append(pattern.substring(from)).toString();
    }
}
