/*
 * Backs BoundedCache with a LinkedHashMap in access order, so reads also refresh an entry; after
 * each put the eldest entry is dropped once size passes owner.capacity, and the drop is counted in
 * owner.tracker.
 */
package com.pelvalia.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The map of a {@link BoundedCache}: kept in access order, it drops the least recently used
 * entry once it holds more than the cache's capacity.
 */
class LruEntryMap extends LinkedHashMap {

    final BoundedCache owner;

    LruEntryMap(BoundedCache owner) {
        super(16, 0.75f, true);
        this.owner = owner;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        // Example: with capacity 2, a third distinct put makes size 3, so the least recently used
        // entry goes and evictions rises by one.
        if (size() > owner.capacity) {
            owner.tracker.evictions++;
            return true;
        }
        return false;
    }
}
