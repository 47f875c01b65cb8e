/*
 * Buffers event maps in memory and posts them as JSON to a single URL. add and getEvents both lock
 * on the list, and getEvents hands out a copy, so readers never see it change. The inner Sender
 * shares the outer queue's url and list. Its flush takes a snapshot, posts it, and on a 2xx answer
 * removes that many entries from the front, so events added while the post is under way remain for
 * the next flush.
 */
package com.apptimize;

import org.json.JSONArray;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
        /**
         * Posts the queued events as one JSON array and drops them once the service took
         * them; on a failure they stay for the next flush.
         */
        public void flush() {
            List<Map<String, Object>> batch = getEvents();
            if (batch.isEmpty()) {
                return;
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(new JSONArray(batch).toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                // Integer division picks out the 2xx class: a 204 gives 2 and passes, while a 302
                // gives 3 and throws, which keeps the batch.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " from " + url);
                }
                synchronized (events) {
                    // Only as many entries as the snapshot held are removed, from the front.
                    // Events added during the post come after them and stay.
                    events.subList(0, batch.size()).clear();
                }
            } catch (IOException e) {
                // The failure is only logged, and the caller gets no signal. Only IOException is
                // caught here, which includes a malformed URL.
                Log.error(EventQueue.class.getSimpleName(), "events not sent, kept for the next flush", e);
            }
        }
    }
}
