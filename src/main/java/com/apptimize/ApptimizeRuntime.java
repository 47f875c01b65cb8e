package com.apptimize;

/**
 * The settings and the status of the running library.
 */
public class ApptimizeRuntime {
    private final SettingsStore settings;
    private final StatusTracker statusTracker = new StatusTracker();

    public ApptimizeRuntime(SettingsStore settings) {
        this.settings = settings;
    }

    public SettingsStore getSettings() {
        return settings;
    }

    public StatusTracker getStatusTracker() {
        return statusTracker;
    }
}
