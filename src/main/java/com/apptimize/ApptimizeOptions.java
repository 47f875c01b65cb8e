package com.apptimize;

/**
 * The options the client was started with.
 */
public class ApptimizeOptions {
}
