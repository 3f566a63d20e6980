/*
 * Selects metric or US output for GeoUtils.formatDistance.
 */
package com.pelvalia.util;

public enum DistanceUnit {
    METRIC,
    US;
}
