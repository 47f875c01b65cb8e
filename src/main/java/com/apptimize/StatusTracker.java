package com.apptimize;

/**
 * Keeps the last status the library reported; null until one is.
 */
public class StatusTracker {
    private volatile StatusCode status;

    public void setStatus(StatusCode status) {
        this.status = status;
    }

    public StatusCode getStatus() {
        return status;
    }
}
