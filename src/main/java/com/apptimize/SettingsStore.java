package com.apptimize;

import java.util.Properties;

/**
 * The configuration properties; ApptimizeClient's readers take it as it is.
 */
public class SettingsStore extends Properties {
}
