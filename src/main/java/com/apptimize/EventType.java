/*
 * Event kinds; ExperimentManager stores each by name() under "type".
 */
package com.apptimize;

public enum EventType {
    EVENT, VALUE, METRIC
}
