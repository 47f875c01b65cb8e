package com.apptimize;

/**
 * A test of the caller's: baseline() and one public no-argument method for each variant.
 */
public interface ApptimizeTest {
    void baseline();
}
