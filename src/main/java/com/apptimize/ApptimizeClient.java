package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * ApptimizeClient runs tests, reads variables and reads the configuration properties.
 */

public class ApptimizeClient {
    private static final String[] messages;

    static {
        messages = new String[]{
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),

                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),

                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),

                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),

                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),

                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),

                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),

                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),

                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),

                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),

                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),

                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),

                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),

                decodeString(toXorChars(""))

        };
    }

    private static final String tag = ApptimizeClient.class.getSimpleName();
    private final Context androidContext;

    private final ExperimentManager manager;
    private final ExperimentStore store;
    private final ApptimizeRuntime runtime;
    private final String appId;

    private final EventQueue primaryQueue;
    private final EventQueue secondaryQueue;
    private final ApptimizeOptions options;

    public static String defaultKey = decodeString(toXorChars(""));
    static final Set<String> validKeys;
    static final Map<String, String> keyAliases;
    static final Map<String, String> valueAliases;

    static {
        Set<String> validKeys_ = new HashSet<>();
        validKeys_.add(decodeString(toXorChars("")));
        validKeys_.add(decodeString(toXorChars("")));
        validKeys_.add(decodeString(toXorChars("")));
        validKeys_.add(decodeString(toXorChars("")));
        validKeys_.add(decodeString(toXorChars("")));
        validKeys_.add(decodeString(toXorChars("")));
        validKeys_.add(decodeString(toXorChars("")));
        validKeys_.add(decodeString(toXorChars("")));
        validKeys = Collections.unmodifiableSet(validKeys_);

        Map<String, String> keyAliases_ = new HashMap<>();
        keyAliases_.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        keyAliases_.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        keyAliases_.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        keyAliases_.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        keyAliases = Collections.unmodifiableMap(keyAliases_);

        Map<String, String> valueAliases_ = new HashMap<>();
        valueAliases_.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        valueAliases_.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        valueAliases_.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        valueAliases_.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        valueAliases = Collections.unmodifiableMap(valueAliases_);
    }

    /**
     * Construct a new ApptimizeClient instance.
     */
    public ApptimizeClient(ExperimentManager manager, ExperimentStore store, ApptimizeRuntime runtime,
                           Context androidContext, String appId, EventQueue primaryQueue, EventQueue secondaryQueue, ApptimizeOptions options) {
        this.manager = manager;
        this.store = store;
        this.runtime = runtime;
        this.androidContext = androidContext;
        this.appId = appId;
        this.primaryQueue = primaryQueue;
        this.secondaryQueue = secondaryQueue;
        this.options = options;
    }

    /**
     * Executes an instance of ApptimizeTest. The method that is invoked is chosen from the
     * experiment stored for the given scope; baseline() is run when none fits.
     *
     * @param test    interface implemented with baseline()
     */
    @SuppressWarnings("unchecked")
    public RuntimeException runExperiment(String applicationScope, ApptimizeTest test) {
        TestRequest req = null;
        try {
            String experimentKey = MessageFormatter.format(messages[21], null, applicationScope);


            ExperimentValue rawValue = manager.getExperiment(experimentKey);

            if (rawValue == null) {
                Log.debug(tag, messages[20] + applicationScope + messages[18]);
            } else if (rawValue instanceof TestRequest) {
                req = (TestRequest) rawValue;
            } else {
                Log.info(tag, messages[19] + applicationScope + messages[17]);
            }
        } catch (Exception e) {
            Log.severe(tag, messages[22], e);
            try {
                test.baseline();
            } catch (RuntimeException e2) {
                return e2;
            }
            return null;
        }

        return runTest(test, req, applicationScope, manager);
    }

    public static RuntimeException runTest(ApptimizeTest test, TestRequest req, String scope, ExperimentManager manager) {
        // take the name of the test from the request when there is one
        String name = messages[35];
        try {
            if (req != null) {
                name = req.getName();
            }

            // now try to find this method on the test class
            Method m = null;
            try {
                m = test.getClass().getMethod(name);
            } catch (NoSuchMethodException e) {
                // try again with an alternative name
                String backupName = null;
                String reportedName = name;
                if (name.contains(messages[25])) {
                    backupName = name.replace(messages[42], messages[54]);
                } else if (name.contains(messages[32])) {
                    backupName = name.replace(messages[26], messages[29]);
                    reportedName = backupName;
                }
                if (backupName != null) {
                    try {
                        m = test.getClass().getMethod(backupName);
                        name = backupName;
                    } catch (NoSuchMethodException e2) {
                        // no method under the alternative name either
                    }
                }
                if (m == null) {
                    Log.warn(tag, messages[43] + reportedName + messages[34] + scope + messages[51]);
                    name = messages[45];
                    test.baseline();
                    return null;
                }
            }

            if (req != null) {
                Log.info(tag, messages[40] + scope + messages[36] + name + messages[37]);
            }

            // check that the exceptions thrown are all RuntimeExceptions
            for (Class<?> exception : m.getExceptionTypes()) {
                if (RuntimeException.class.isAssignableFrom(exception) == false) {
                    Log.warn(tag, messages[44] + name + messages[39] + scope + messages[47]);
                    name = messages[52];
                    test.baseline();
                    return null;
                }
            }

            // and finally perform the invocation
            try {
                if (req != null && manager != null) {
                    manager.markAccessed(MessageFormatter.format(messages[27], null, scope));
                }

                m.invoke(test);
            } catch (IllegalAccessException e) {
                Log.error(tag, messages[49] + name + messages[33] + scope + messages[23], e);
                name = messages[24];
                test.baseline();
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) {
                    Log.error(tag, messages[48] + name + messages[41] + scope + messages[46], e);
                    return (RuntimeException) e.getCause();
                } else {
                    Log.error(tag, messages[28] + name + messages[38] + scope + messages[50], e);
                    test.baseline();
                }
            }
            return null;
        } catch (RuntimeException e) {
            Log.error(tag, messages[30] + name + messages[31] + scope + messages[53], e);
            return e;
        }
    }

    public ExperimentManager getManager() {
        return manager;
    }

    public ExperimentStore getStore() {
        return store;
    }

    public SettingsStore getSettings() {
        return runtime.getSettings();
    }

    public void setUserId(String userID) {
        manager.setUserId(userID);
    }

    public void recordValue(String valueName, double value) {
        this.manager.recordValue(valueName, value);
    }

    public void recordMetric(String eventName, double value) {
        manager.recordMetric(eventName, value);
    }

    /**
     * Records a new event.
     */
    public void recordEvent(String eventName, EventType eventType, Map<String, Object> attributes) {
        // copy the attributes before handing them on
        Map<String, Object> map = new HashMap<String, Object>(attributes);

        manager.recordEvent(eventName, eventType, map);
    }

    @SuppressWarnings("unchecked")
    public <T> T getVariable(ApptimizeVar<T> _var) {
        // Determine a value to return if we end up deciding not to apply the real one.
        Object defaultValue = VariableAccessor.getDefaultValue(_var);

        String name = VariableAccessor.getName(_var);
        ExperimentValue rawValue = manager.getExperiment(name);

        if (rawValue == null) {

            Log.debug(tag, messages[14] + MessageFormatter.format(name) + messages[12]);
            return (T) defaultValue;
        }

        if (!rawValue.getType().equals(VariableAccessor.getType(_var))) {

            Log.warn(tag, messages[11] + MessageFormatter.format(name) + messages[16] + rawValue.getType() + messages[5]);
            runtime.getStatusTracker().setStatus(StatusCode.FAILED);
            return (T) defaultValue;
        }

        String variantName = VariableAccessor.getVariantName(_var);
        if (variantName != null) {
            if (rawValue instanceof StringExperimentValue) {
                String variantText = ((StringExperimentValue) rawValue).getVariant();
                if (!variantName.equals(variantText)) {

                    Log.warn(tag, messages[10] + MessageFormatter.format(name) + messages[7] + variantText + messages[9]);
                    runtime.getStatusTracker().setStatus(StatusCode.FAILED);
                    return (T) defaultValue;
                }
            } else {

                Log.warn(tag, messages[6] + MessageFormatter.format(name) + messages[8]);
                runtime.getStatusTracker().setStatus(StatusCode.FAILED);
                return (T) defaultValue;
            }
        }

        // Get the value to return
        Object result;
        manager.markAccessed(name);
        if (rawValue.useDefault()) {
            result = defaultValue;
        } else {
            result = rawValue.getValue();
        }

        // Report on the experiment result.
        Log.info(tag, messages[13] + MessageFormatter.format(name) + messages[15] + result);

        return (T) result;
    }

    public void setAttribute(String name, Object value) {
        this.manager.setAttribute(name, value);
    }

    public void setCustomAttribute(UserProfile profile, String key, Object value) {
        this.manager.setCustomAttribute(profile, key, value);
    }

    public void setCustomAttributes(UserProfile profile, Map<String,Object> attributes) {
        this.manager.setCustomAttributes(profile, attributes);
    }

    public void removeCustomAttributes(UserProfile profile) {
        this.manager.removeCustomAttributes(profile);
    }

    public Map<String,Object> getCustomAttributes(UserProfile profile) {
        return this.manager.getCustomAttributes(profile);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return this.manager.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getHistory() {
        return this.manager.getHistory();
    }


    public String getUserId() {
        return manager.getUserId();
    }

    /**
     * Sets the listener that is told about experiment runs.
     *
     * @param listener The object that will be called for experiment runs
     */
    public void setExperimentListener(Apptimize.OnExperimentRunListener listener) {
        manager.setExperimentListener(listener);
    }

    /**
     * Basic validation and cleaning of properties object.
     */
    public static void validateProperties(Properties props) {
        for (Enumeration<?> e = props.propertyNames(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            String value = props.getProperty(key);

            if (value == null || !validKeys.contains(key)) {
                throw new ConfigException(messages[65] + key);
            }
            // Trim leading and trailing space.
            props.setProperty(key, value.trim());
        }
    }

    /**
     * Gets the Environment configuration setting. It is possible for the property to
     * contain the value directly, or an alias. If it is an alias, then it will be
     * looked up and replaced.
     *
     * @return The resolved value, or null if it is not set.
     */
    public static String readEnvironment(Properties props) {
        if (props.containsKey(messages[59])) {
            return props.getProperty(messages[58]);
        }
        return lookupMapped(props, messages[60], keyAliases);
    }

    /**
     * Gets the app key from configuration properties, resolving aliases when used.
     *
     * @param props Properties holding apptimize configuration information.
     * @return The actual application key to be using, or null if the config does not specify
     *         one.
     * @throws ConfigException If an alias is specified that can not be resolved.
     */
    public static String readAppKey(Properties props) {
        if (props.containsKey(messages[2])) {
            return props.getProperty(messages[1]);
        }
        return lookupMapped(props, messages[0], valueAliases);
    }

    /**
     * Reads in a string property if present, or returns null.
     * No processing or validation is performed at this time.
     *
     * @param properties Properties that may or may not contain the value.
     * @return The string value, or null if the value was absent.
     */
    public static String readOptionalString(Properties properties) {
        if (properties.containsKey(messages[57])) {
            return properties.getProperty(messages[56]);
        }
        return null;
    }

    /**
     * Looks up a config setting through a map of aliases.
     */
    private static String lookupMapped(Properties props, String keyName, Map<String, String> mappings) {
        if (props.containsKey(keyName)) {
            String key = props.getProperty(keyName);
            if (mappings.containsKey(key)) {
                return mappings.get(key);
            } else {
                throw new ConfigException(messages[3] + keyName + messages[4] + key);
            }
        }
        return null;
    }

    /**
     * Gets an optional Long from the config. If we get a NumberFormatException,
     * we convert it into a ConfigException.
     */
    public static Long readLongProperty(Properties props) throws ConfigException {
        String value = props.getProperty(messages[61]);
        if (value != null) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                throw new ConfigException(messages[62]);
            }
        } else {
            return null;
        }
    }

    /**
     * Get property as a Boolean or null, if it is missing.
     *
     * @param props Properties to get the value from.
     * @return True if the value was "true" (case insensitive), false for any other value,
     *         or null if it was unset.
     */
    public static Boolean readBooleanOrNull(Properties props) {
        String value = props.getProperty(messages[55]);
        if (value != null) {
            return Boolean.valueOf(value);
        }
        return null;
    }

    /**
     * @param props Properties to use for reading the value.
     * @return The string value as-is, or null if it was absent.
     */
    public static String readStringProperty(Properties props) {
        return props.getProperty(messages[64]);
    }

    /**
     * Gets the value of a string format property. The string will be interpreted as a boolean,
     * like Boolean.valueOf(). True for "true" or "TRUE" but nothing else.
     *
     * @param props Properties object containing the value.
     * @return True if the value was "true", false in all other cases.
     */
    public static boolean readBoolean(Properties props) {
        String value = props.getProperty(messages[63]);
        if (value != null) {
            return Boolean.valueOf(value);
        }
        return false;
    }

    public void flushQueues() {
        primaryQueue.getSender().flush();

        secondaryQueue.getSender().flush();
    }

    public Context getContext() {
        return this.androidContext;
    }

    public String getAppId() {
        return this.appId;
    }

    public ApptimizeOptions getOptions() {
        return this.options;
    }

    public RuntimeException runNamedTest(ApptimizeTest test, String appKey, String testName) {
        return runTest(test, new TestRequest(appKey, testName, false, null, null), appKey, manager);
    }


    private static String decodeString(char[] chars){
        char[] mask = new char[] {44,44,46,30,89};
        for(int i = 0; i < chars.length; ++i) {
            chars[i] = (char)(chars[i] ^ mask[i % mask.length]);
        }
        return new String(chars).intern();
    }
    private static char[] toXorChars(String value){
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 'Y';
        }
        return chars;
    }
}
