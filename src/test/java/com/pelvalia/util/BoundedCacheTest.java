/*
 * Checks that BoundedCache(2) keeps access order: reading a refreshes it, so putting c evicts b,
 * the tracker counts one eviction, and clear() empties both the map and the count.
 */
package com.pelvalia.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BoundedCacheTest {

    @Test
    @SuppressWarnings("unchecked")
    public void dropsTheLeastRecentlyUsedEntryPastItsCapacity() {
        BoundedCache cache = new BoundedCache(2);
        cache.cache.put("a", 1);
        cache.cache.put("b", 2);
        cache.cache.get("a");
        cache.cache.put("c", 3);

        assertEquals(List.of("a", "c"), new ArrayList<Object>(cache.cache.keySet()));
        assertEquals(1, cache.tracker.evictions);

        cache.clear();
        assertEquals(0, cache.cache.size());
        assertEquals(0, cache.tracker.evictions);
    }
}
