/*
 * Tracks a POI's lifecycle state as a plain int and ties the removed state to the POI's delete
 * animations: setState starts them, and isFinished checks whether they are still running.
 */
package com.pelvalia.data;

import com.pelvalia.core.anim.Animations;

/**
 * The state of a POI in its layer. Removing a POI (state 2) starts its delete animations; the POI
 * is finished once they are over, at once when it has none.
 */
public class PoiLifecycle {
	/** The state of a POI that has been removed from its layer. */
	public static final int STATE_REMOVED = 2;

	private final POI poi;

	private int state;

	PoiLifecycle(POI poi) {
		this.poi = poi;
	}

	public void setState(int state) {
		this.state = state;
		// Any other state is only stored. Setting the removed state again calls start again.
		if (state == STATE_REMOVED && poi.animations != null) {
			poi.animations.start(Animations.ON_DELETE);
		}
	}

	/**
	 * True once the POI is removed and none of its delete animations is running.
	 */
	public boolean isFinished() {
		// A POI with no animations is finished as soon as it is removed. For example, in state 2
		// with a delete animation running, this returns false until the animation stops.
		return state == STATE_REMOVED && (poi.animations == null || !poi.animations.isRunning(Animations.ON_DELETE));
	}
}
