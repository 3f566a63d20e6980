/*
 * Holds the eviction count that LruEntryMap raises; reset() sets it back to zero.
 */
package com.pelvalia.util;

/**
 * Counts of a {@link BoundedCache}: the entries it has dropped to stay within its capacity.
 */
class StatsTracker {

    int evictions;

    void reset() {
        evictions = 0;
    }
}
