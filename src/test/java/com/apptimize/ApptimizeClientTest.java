/*
 * Drives ApptimizeClient through its public calls and checks the effects on the shared
 * ExperimentStore, both EventQueues and the runtime's StatusTracker. Covers experiment scopes and
 * named tests, typed variables with their failure status, event recording with user data, custom
 * attributes, run history and listener, the static property readers, and queue flushing against a
 * local HTTP server. Each test puts values into the store directly to stand for an allocation,
 * then inspects the queues instead of any network traffic, except in the last test.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Android Application that the client takes as its context.
 */
@RunWith(RobolectricTestRunner.class)
public class ApptimizeClientTest {
    // ApptimizeClient's hidden key patterns are empty in this commit: every scope's experiment key
    // and every property key that its readers take is ""
    private static final String SCOPE_KEY = "";

    /**
     * JUnit creates a new instance for each test method, so every test starts with an empty store
     * and empty queues.
     */
    private final ExperimentStore store = new ExperimentStore();
    /**
     * Nothing is expected to listen on this port, so flushes of these queues fail and their events
     * stay inspectable.
     */
    private final EventQueue primary = new EventQueue("http://localhost:1/events");
    private final EventQueue secondary = new EventQueue("http://localhost:1/runs");
    private final ApptimizeRuntime runtime = new ApptimizeRuntime(new SettingsStore());
    /**
     * The client and its manager share this store and these queues, so values put into the store
     * reach the client, and recorded events can be read back from the queues.
     */
    private final ApptimizeClient client = new ApptimizeClient(new ExperimentManager(store, primary, secondary), store,
            runtime, RuntimeEnvironment.getApplication(), "app", primary, secondary, new ApptimizeOptions());

    /**
     * Each variant method exercises one path: blue records itself, broken throws a
     * RuntimeException, failing throws an Error, and checked declares a checked exception. ran
     * lists the methods that completed, in order.
     */
    public static class Banner implements ApptimizeTest {
        final List<String> ran = new ArrayList<>();

        public void baseline() {
            ran.add("baseline");
        }

        public void blue() {
            ran.add("blue");
        }

        public void broken() {
            throw new IllegalStateException("broken");
        }

        public void failing() {
            throw new Error("failing");
        }

        public void checked() throws Exception {
            ran.add("checked");
        }
    }

    /**
     * Stores the value when there is one, then runs the "home" scope on a fresh Banner. Asserts
     * that nothing was returned and gives back the methods that ran.
     */
    private List<String> runScope(ExperimentValue value) {
        if (value != null) {
            store.put(value);
        }
        Banner test = new Banner();
        assertNull(client.runExperiment("home", test));
        return test.ran;
    }

    @Test
    public void runExperimentRunsTheStoredVariantElseBaseline() {
        // With nothing stored, only the baseline runs.
        assertEquals(List.of("baseline"), runScope(null));
        assertEquals(List.of("blue"), runScope(new TestRequest(SCOPE_KEY, "blue", false, null, null)));
        // No method named green exists, so the baseline runs.
        assertEquals(List.of("baseline"), runScope(new TestRequest(SCOPE_KEY, "green", false, null, null)));
        // A variant declaring a checked exception is expected to be passed over for the baseline.
        assertEquals(List.of("baseline"), runScope(new TestRequest(SCOPE_KEY, "checked", false, null, null)));
        // An Error from a variant is expected not to be returned; only the baseline appears in the
        // list.
        assertEquals(List.of("baseline"), runScope(new TestRequest(SCOPE_KEY, "failing", false, null, null)));
        // A plain ExperimentValue holding "blue" does not pick a variant; only a TestRequest's
        // name does.
        assertEquals(List.of("baseline"), runScope(new ExperimentValue(SCOPE_KEY, String.class, "blue", false)));
    }

    /**
     * A RuntimeException thrown by the chosen variant comes back as the return value instead of
     * propagating.
     */
    @Test
    public void aVariantsRuntimeExceptionIsReturned() {
        store.put(new TestRequest(SCOPE_KEY, "broken", false, null, null));
        RuntimeException e = client.runExperiment("home", new Banner());
        assertEquals("broken", e.getMessage());
    }

    @Test
    public void runNamedTestRunsTheNamedVariant() {
        Banner test = new Banner();
        // The application name matches the "app" the client was built with.
        assertNull(client.runNamedTest(test, "app", "blue"));
        assertEquals(List.of("blue"), test.ran);
    }

    /**
     * Absent key gives the default, a stored value gives that value, and useDefault true brings
     * the default back. Success leaves the status null.
     */
    @Test
    public void getVariableGivesTheStoredValueOrTheDefault() {
        ApptimizeVar<String> color = new ApptimizeVar<>("color", String.class, "red");
        assertEquals("red", client.getVariable(color));
        store.put(new ExperimentValue("color", String.class, "green", false));
        assertEquals("green", client.getVariable(color));
        store.put(new ExperimentValue("color", String.class, "green", true));
        assertEquals("red", client.getVariable(color));
        assertNull(runtime.getStatusTracker().getStatus());
    }

    @Test
    public void getVariableFailsOnAnotherTypeOrVariant() {
        store.put(new ExperimentValue("size", String.class, "big", false));
        // The stored String does not fit Integer, so the default 3 comes back and the status turns
        // FAILED.
        assertEquals(Integer.valueOf(3), client.getVariable(new ApptimizeVar<>("size", Integer.class, 3)));
        assertEquals(StatusCode.FAILED, runtime.getStatusTracker().getStatus());

        // Resetting the status lets the variant check show FAILED on its own.
        runtime.getStatusTracker().setStatus(null);
        store.put(new StringExperimentValue("title", "b", "Hello"));
        // The stored value carries variant "b" while the variable asks for "a", so the default
        // comes back. With "b" the stored value is returned.
        assertEquals("Hi", client.getVariable(new ApptimizeVar<>("title", String.class, "Hi", "a")));
        assertEquals(StatusCode.FAILED, runtime.getStatusTracker().getStatus());
        assertEquals("Hello", client.getVariable(new ApptimizeVar<>("title", String.class, "Hi", "b")));
    }

    /**
     * Events are queued in recording order: index 0 is the event, 1 the value and 2 the metric.
     */
    @Test
    public void recordedEventsCarryTheUserAndItsAttributes() {
        client.setUserId("u1");
        client.setAttribute("plan", "gold");
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("item", "shoe");
        client.recordEvent("bought", EventType.EVENT, attributes);
        // Changing the map after recordEvent must not reach the queued event, which still expects
        // "shoe".
        attributes.put("item", "hat");
        client.recordValue("price", 9.5);
        // The int 2 widens to a double.
        client.recordMetric("time", 2);

        List<Map<String, Object>> events = primary.getEvents();
        assertEquals("u1", client.getUserId());
        assertEquals(3, events.size());
        assertEquals(Map.of("item", "shoe"), events.get(0).get("attributes"));
        assertEquals("EVENT", events.get(0).get("type"));
        assertEquals(9.5, events.get(1).get("value"));
        assertEquals("METRIC", events.get(2).get("type"));
        assertEquals("time", events.get(2).get("name"));
        for (Map<String, Object> event : events) {
            assertEquals("u1", event.get("userId"));
            // Every event carries the user id and the attributes set before it was recorded.
            assertEquals(Map.of("plan", "gold"), event.get("userAttributes"));
        }
    }

    @Test
    public void customAttributesAreSetGotAndRemoved() {
        UserProfile profile = new UserProfile();
        client.setCustomAttribute(profile, "age", 30);
        // The map is merged with, not swapped for, the existing attributes, so both age and city
        // remain.
        client.setCustomAttributes(profile, Map.of("city", "Oslo"));
        assertEquals(Map.of("age", 30, "city", "Oslo"), client.getCustomAttributes(profile));
        client.removeCustomAttributes(profile);
        assertTrue(client.getCustomAttributes(profile).isEmpty());
    }

    /**
     * Two runs of the same request: the listener hears both, and the history and the secondary
     * queue get one entry each. The primary queue gets nothing.
     */
    @Test
    public void eachRunIsToldAndRecorded() {
        List<ApptimizeTestInfo> told = new ArrayList<>();
        client.setExperimentListener(told::add);
        TestRequest request = new TestRequest(SCOPE_KEY, "blue", false, null, null);
        runScope(request);
        runScope(request);

        assertEquals(2, told.size());
        // The test info holds the very object that was stored, and the second run replaced the
        // first under the same key.
        assertSame(request, client.getTestInfos().get(SCOPE_KEY).getValue());
        assertEquals(2, client.getHistory().size());
        // The second run's history key is 1L, and its variant is the TestRequest's name.
        assertEquals("blue", client.getHistory().get(1L).get("variant"));
        assertEquals(2, secondary.getEvents().size());
        assertTrue(primary.getEvents().isEmpty());
    }

    @Test
    public void configurationReaders() {
        String key = "";
        Properties props = new Properties();
        // With no properties set, the optional readers give null and readBoolean gives false.
        assertNull(ApptimizeClient.readEnvironment(props));
        assertNull(ApptimizeClient.readLongProperty(props));
        assertNull(ApptimizeClient.readBooleanOrNull(props));
        assertFalse(ApptimizeClient.readBoolean(props));

        // Surrounding spaces are trimmed: every string reader gives "42", and the long reader
        // parses 42.
        props.setProperty(key, " 42 ");
        ApptimizeClient.validateProperties(props);
        assertEquals("42", ApptimizeClient.readStringProperty(props));
        assertEquals("42", ApptimizeClient.readEnvironment(props));
        assertEquals("42", ApptimizeClient.readAppKey(props));
        assertEquals("42", ApptimizeClient.readOptionalString(props));
        assertEquals(Long.valueOf(42), ApptimizeClient.readLongProperty(props));
        assertEquals(Boolean.FALSE, ApptimizeClient.readBooleanOrNull(props));

        props.setProperty(key, "TRUE");
        assertTrue(ApptimizeClient.readBoolean(props));
        assertEquals(Boolean.TRUE, ApptimizeClient.readBooleanOrNull(props));
        try {
            // "TRUE" is not a number, so the long reader throws ConfigException.
            ApptimizeClient.readLongProperty(props);
            fail();
        } catch (ConfigException expected) {
        }
        // A key the readers do not take makes validation throw.
        props.setProperty(key + "unknown", "x");
        try {
            ApptimizeClient.validateProperties(props);
            fail();
        } catch (ConfigException expected) {
        }
    }

    @Test
    public void flushQueuesPostsTheEventsOrKeepsThemWhenNobodyListens() throws Exception {
        // The primary queue's URL has no listener, so the post fails and the event stays queued.
        client.recordMetric("load", 1);
        client.flushQueues();
        assertEquals(1, primary.getEvents().size());

        List<String> bodies = new ArrayList<>();
        // Port 0 lets the system choose a free loopback port. The handler records the path and
        // body of each request and answers 200 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort();
            EventQueue events = new EventQueue(url + "/events");
            EventQueue runs = new EventQueue(url + "/runs");
            ApptimizeClient sending = new ApptimizeClient(new ExperimentManager(store, events, runs), store, runtime,
                    RuntimeEnvironment.getApplication(), "app", events, runs, new ApptimizeOptions());
            sending.setUserId("u1");
            sending.recordValue("price", 9.5);
            // Nothing ran, so the runs queue is empty and its flush returns before posting. That
            // leaves exactly one request.
            sending.flushQueues();

            assertEquals(1, bodies.size());
            // The body is a JSON array holding the one value event.
            assertTrue(bodies.get(0), bodies.get(0).startsWith("/events [{"));
            assertTrue(bodies.get(0), bodies.get(0).contains("\"userId\":\"u1\""));
            // After the 2xx answer the sent event is removed from the queue.
            assertTrue(events.getEvents().isEmpty());
        } finally {
            // Stopping with no delay frees the port even when an assertion failed.
            server.stop(0);
        }
    }
}
