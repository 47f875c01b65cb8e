/*
 * Builds a client from a store and two queues, as an app would, and prints the outcome of each
 * public job. It runs an experiment before and after filling the store, reads typed variables,
 * then sets user data and custom attributes. It records events, shows the run history, exercises
 * the static property readers and validation, and finally flushes both queues to the given service
 * URL. The printed queue sizes after flushQueues show whether the service took the events.
 */
package example;

import android.content.ContextWrapper;

import com.apptimize.ApptimizeClient;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeRuntime;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;
import com.apptimize.ConfigException;
import com.apptimize.EventQueue;
import com.apptimize.EventType;
import com.apptimize.ExperimentManager;
import com.apptimize.ExperimentStore;
import com.apptimize.ExperimentValue;
import com.apptimize.SettingsStore;
import com.apptimize.StringExperimentValue;
import com.apptimize.TestRequest;
import com.apptimize.UserProfile;

import java.util.Map;
import java.util.Properties;

/**
 * Starts ApptimizeClient as an app would and runs each of its jobs once.
 * Argument: the collection service's URL (default http://localhost:8099/).
 */
public class Example {
    /**
     * blue is the variant named by the stored TestRequest.
     */
    public static class Banner implements ApptimizeTest {
        public void baseline() {
            System.out.println("  banner: baseline");
        }

        public void blue() {
            System.out.println("  banner: blue");
        }
    }

    public static void main(String[] args) {
        // The queue URLs are formed by appending "events" and "runs" directly, so a URL argument
        // needs a trailing slash.
        String url = args.length > 0 ? args[0] : "http://localhost:8099/";
        ExperimentStore store = new ExperimentStore();
        EventQueue events = new EventQueue(url + "events");
        EventQueue runs = new EventQueue(url + "runs");
        ApptimizeRuntime runtime = new ApptimizeRuntime(new SettingsStore());
        ApptimizeClient client = new ApptimizeClient(new ExperimentManager(store, events, runs), store, runtime,
                new ContextWrapper(null), "example-app", events, runs, new ApptimizeOptions());
        // Prints each run through ApptimizeTestInfo's key=value form.
        client.setExperimentListener(info -> System.out.println("  listener: ran " + info));

        // every scope has the same experiment key, "" (the client's key pattern is empty), so the
        // scope with no experiment runs before the allocation arrives
        System.out.println("runExperiment(settings), no experiment:");
        client.runExperiment("settings", new Banner());

        // the allocation, as the experiment service sends it
        store.put(new TestRequest("", "blue", false, null, null));
        // The value carries variant "b", which the title variable asks for below.
        store.put(new StringExperimentValue("title", "b", "Welcome back"));
        store.put(new ExperimentValue("columns", Integer.class, 3, false));

        System.out.println("runExperiment(home):");
        client.runExperiment("home", new Banner());
        System.out.println("runNamedTest(blue):");
        client.runNamedTest(new Banner(), "example-app", "blue");

        // The variants match, so the stored "Welcome back" is expected.
        System.out.println("title = " + client.getVariable(new ApptimizeVar<>("title", String.class, "Hello", "b")));
        // The stored Integer 3 is expected in place of the default 2.
        System.out.println("columns = " + client.getVariable(new ApptimizeVar<>("columns", Integer.class, 2)));
        // Nothing is stored under this name, so the default false is expected.
        System.out.println("absent = " + client.getVariable(new ApptimizeVar<>("absent", Boolean.class, false)));
        // The stored Integer read as a String is expected to give the default "two". The
        // concatenation evaluates left to right, so the status printed is the one this read left.
        System.out.println("columns as text = " + client.getVariable(new ApptimizeVar<>("columns", String.class, "two"))
                + ", status " + runtime.getStatusTracker().getStatus());

        client.setUserId("user-1");
        client.setAttribute("plan", "gold");
        UserProfile profile = new UserProfile();
        client.setCustomAttribute(profile, "age", 30);
        // Merged with age, so both attributes print.
        client.setCustomAttributes(profile, Map.of("city", "Oslo"));
        System.out.println("user " + client.getUserId() + ", custom attributes " + client.getCustomAttributes(profile));
        // Clears the map, so the next line prints an empty map.
        client.removeCustomAttributes(profile);
        System.out.println("after remove: " + client.getCustomAttributes(profile));

        // These three go to the primary queue; only experiment runs go to the runs queue.
        client.recordEvent("purchase", EventType.EVENT, Map.of("item", "shoe"));
        client.recordValue("price", 9.5);
        client.recordMetric("loadTime", 0.8);
        System.out.println("queued events: " + events.getEvents().size() + ", runs: " + runs.getEvents().size());
        System.out.println("test infos: " + client.getTestInfos());
        System.out.println("history: " + client.getHistory());

        Properties props = new Properties();
        // As in the test, this one property feeds all seven readers, so each prints its own
        // reading of the padded 42.
        props.setProperty("", " 42 ");
        ApptimizeClient.validateProperties(props);
        System.out.println("readers: app key " + ApptimizeClient.readAppKey(props) + ", environment "
                + ApptimizeClient.readEnvironment(props) + ", optional " + ApptimizeClient.readOptionalString(props)
                + ", string " + ApptimizeClient.readStringProperty(props) + ", long "
                + ApptimizeClient.readLongProperty(props) + ", boolean " + ApptimizeClient.readBoolean(props)
                + ", boolean or null " + ApptimizeClient.readBooleanOrNull(props));
        // The readers do not take this key, so validation is expected to throw, and the message is
        // printed.
        props.setProperty("serverUrl", url);
        try {
            ApptimizeClient.validateProperties(props);
        } catch (ConfigException e) {
            System.out.println("unknown key refused: ConfigException " + e.getMessage());
        }

        // With a collector answering 2xx, both queues empty. Otherwise the failure is logged and
        // the counts stay.
        client.flushQueues();
        System.out.println("after flushQueues to " + url + ": queued events " + events.getEvents().size()
                + ", runs " + runs.getEvents().size());
    }
}
