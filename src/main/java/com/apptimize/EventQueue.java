package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds recorded events until its sender delivers them to the collection URL.
 */
public class EventQueue {
    private final String url;
    private final List<Map<String, Object>> events = new ArrayList<>();
    private final Sender sender = new Sender();

    public EventQueue(String url) {
        this.url = url;
    }

    public void add(Map<String, Object> event) {
        synchronized (events) {
            events.add(event);
        }
    }

    public List<Map<String, Object>> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public Sender getSender() {
        return sender;
    }

    public class Sender {
        public void flush() {
        }
    }
}
