/*
 * The single library status that StatusTracker can hold.
 */
package com.apptimize;

public enum StatusCode {
    FAILED
}
