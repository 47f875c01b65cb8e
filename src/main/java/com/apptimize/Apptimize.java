package com.apptimize;

public final class Apptimize {
    private Apptimize() {
    }

    /**
     * Told about each experiment run.
     */
    public interface OnExperimentRunListener {
        void onExperimentRun(ApptimizeTestInfo info);
    }
}
