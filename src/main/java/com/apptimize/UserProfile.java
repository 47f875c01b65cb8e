package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * A user whose custom attributes experiments may target.
 */
public class UserProfile {
    final Map<String, Object> customAttributes = new HashMap<>();
}
