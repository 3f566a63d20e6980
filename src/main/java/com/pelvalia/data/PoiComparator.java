/*
 * Orders POIs by ascending sortOrder, computed as the difference of the two values.
 */
package com.pelvalia.data;

import java.util.Comparator;

public class PoiComparator implements Comparator<POI> {

	public int comparePois(POI p1, POI p2) {
		return p1.sortOrder - p2.sortOrder;
	}

	@Override
	public int compare(POI p1, POI p2) {
		return comparePois(p1, p2);
	}

}
