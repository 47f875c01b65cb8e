package com.apptimize;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the experiment values that the experiment service allocated, by key.
 */
public class ExperimentStore {
    private final Map<String, ExperimentValue> experiments = new ConcurrentHashMap<>();

    public void put(ExperimentValue value) {
        experiments.put(value.getKey(), value);
    }

    public ExperimentValue get(String key) {
        return experiments.get(key);
    }
}
