/*
 * Joins the store of allocated experiment values to two event queues and to per-user state.
 * Experiment runs go through markAccessed into testInfos, the history and the secondary queue, and
 * then to the listener. recordValue, recordMetric and recordEvent build event maps for the primary
 * queue. Each event takes the userId current at that moment and a copy of the attributes, so
 * setUserId and setAttribute affect only later events. The mutating methods synchronize on the
 * manager, and the getters return copies.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Looks up the experiments in the store, and records events and experiment runs for the
 * current user.
 */
public class ExperimentManager {
    private final ExperimentStore store;
    private final EventQueue primaryQueue;
    private final EventQueue secondaryQueue;

    private final Map<String, Object> attributes = new HashMap<>();
    private final Map<String, ApptimizeTestInfo> testInfos = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> history = new LinkedHashMap<>();
    private String userId;
    private Apptimize.OnExperimentRunListener listener;

    public ExperimentManager(ExperimentStore store, EventQueue primaryQueue, EventQueue secondaryQueue) {
        this.store = store;
        this.primaryQueue = primaryQueue;
        this.secondaryQueue = secondaryQueue;
    }

    public ExperimentValue getExperiment(String key) {
        return store.get(key);
    }

    /**
     * Records a run of the experiment under the given key: in the test infos, the history,
     * the secondary queue, and to the listener.
     */
    public synchronized void markAccessed(String key) {
        // store.get gives null when nothing is stored under the key. The info then holds null, and
        // the variant below becomes the string "null".
        ApptimizeTestInfo info = new ApptimizeTestInfo(key, store.get(key));
        testInfos.put(key, info);
        Map<String, Object> run = new HashMap<>();
        run.put("experiment", key);
        // For a TestRequest this is its variant name, through its toString; for any other value it
        // is String.valueOf of the raw value.
        run.put("variant", String.valueOf(info.getValue()));
        run.put("userId", userId);
        run.put("time", System.currentTimeMillis());
        // Entries are never removed, so the keys count up from 0: the first run gets 0L and the
        // second gets 1L.
        history.put((long) history.size(), run);
        // The same map object also goes into the history.
        secondaryQueue.add(run);
        // The listener is called while the manager's lock is held, after the run has been stored.
        if (listener != null) {
            listener.onExperimentRun(info);
        }
    }

    public synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    public synchronized String getUserId() {
        return userId;
    }

    public void recordValue(String valueName, double value) {
        primaryQueue.add(event(valueName, EventType.VALUE, "value", value));
    }

    public void recordMetric(String eventName, double value) {
        primaryQueue.add(event(eventName, EventType.METRIC, "value", value));
    }

    /**
     * The caller's map is stored by reference under "attributes", not copied here.
     */
    public void recordEvent(String eventName, EventType eventType, Map<String, Object> eventAttributes) {
        primaryQueue.add(event(eventName, eventType, "attributes", eventAttributes));
    }

    /**
     * Synchronized so that userId and attributes are read together, consistent with the
     * synchronized setters.
     */
    private synchronized Map<String, Object> event(String name, EventType type, String field, Object value) {
        Map<String, Object> event = new HashMap<>();
        event.put("name", name);
        event.put("type", type.name());
        event.put(field, value);
        event.put("userId", userId);
        // A snapshot, so later setAttribute calls leave events that are already queued unchanged.
        event.put("userAttributes", new HashMap<>(attributes));
        event.put("time", System.currentTimeMillis());
        return event;
    }

    public synchronized void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public synchronized void setCustomAttribute(UserProfile profile, String key, Object value) {
        // This writes the profile's own map. The lock is the manager's, so only calls made through
        // the same manager are serialized.
        profile.customAttributes.put(key, value);
    }

    public synchronized void setCustomAttributes(UserProfile profile, Map<String, Object> customAttributes) {
        profile.customAttributes.putAll(customAttributes);
    }

    public synchronized void removeCustomAttributes(UserProfile profile) {
        profile.customAttributes.clear();
    }

    public synchronized Map<String, Object> getCustomAttributes(UserProfile profile) {
        // A copy, so the caller cannot change the profile through the result.
        return new HashMap<>(profile.customAttributes);
    }

    public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {
        // The LinkedHashMap keeps keys in the order of their first run. A later run of the same
        // key replaces the value but keeps its position.
        return new LinkedHashMap<>(testInfos);
    }

    public synchronized Map<Long, Map<String, Object>> getHistory() {
        return new LinkedHashMap<>(history);
    }

    public synchronized void setExperimentListener(Apptimize.OnExperimentRunListener listener) {
        this.listener = listener;
    }
}
