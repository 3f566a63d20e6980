/*
 * Pairs a map built by LruEntryMap with a StatsTracker and a capacity, 20 by default; clear resets
 * both.
 */
package com.pelvalia.util;

import java.util.LinkedHashMap;

public class BoundedCache {

	public BoundedCache() {
		this(20);
	}

	public BoundedCache(int capacity) {
		this.capacity = capacity;
	}

	StatsTracker tracker = new StatsTracker();
	LinkedHashMap cache = new LruEntryMap(this);
	int capacity;

	public void clear() {
		cache.clear();
		tracker.reset();
	}
}
