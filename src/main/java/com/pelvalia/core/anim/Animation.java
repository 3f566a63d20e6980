/*
 * Holds the timing and value range that all animations share and turns wall-clock time into a
 * value for applyTransform. start stamps the start time, and apply asks interpolate for the value
 * at the elapsed time. interpolate runs that time through clampTime, which is also the only place
 * a one-shot animation stops running. The interpolator is used without a check, so it has to be
 * set before apply or interpolate runs.
 */
package com.pelvalia.core.anim;

import android.view.animation.Interpolator;

import com.pelvalia.data.POI;

/**
 * Base for time-driven transforms. A subclass maps the interpolated value onto a MatrixCanvas in
 * applyTransform.
 */
public abstract class Animation implements Cloneable {

	/** The type of animation */
	protected String type;

	/** Internal flag to determine if an animation is running */
	protected boolean running;

	/** The time offset at which an animation will start in ms*/
	protected long delay;

	/** The time the animation was started in ms */
	protected long startTime;

	/** The length of the animation in ms */
	protected long duration;

	/** The value the animation should start from. */
	protected float from;

	/** The value the animation should end at. */
	protected float to;

	/** Axis for the effect: i.e. Vector3(0, 0, 1) for z-axis rotation. */
	protected Vector3 transform = new Vector3(0, 0, 1);

	/** Flag about wether or not to persist the property at the end of the animation sequence */
	protected boolean persist;

	/** Flag about wether or not to repeat the animation */
	protected boolean repeat;

	/** The name of the interpolation type */
	protected String interpolation;

	/** Optional interpolation param that can be used for some interpolation types */
	protected float interpolationParam;

	/** The interpolator between from and to */
	protected Interpolator interpolator;

	/**
	 * type is the name that Animations.apply matches against "translate", "rotate" and "scale"; an
	 * animation with any other name is never applied there.
	 */
	protected Animation(String type) {

		this.type = type;
	}

	/**
	 * Clamps the time passed in to the range of 0 to duration.
	 * @param time The time to clamp to 0 until duration (inclusive).
	 * @return The clamped time.
	 */
	long clampTime(long time) {

		if (time < 0) {
			time = 0;
		} else if (repeat) {
			// Repeating animations wrap around the duration. For example, a duration of 1000 and
			// an elapsed time of 2500 give 500. A duration of 0 throws ArithmeticException here.
			time = time % duration;
		} else {
			// A one-shot animation stops once the elapsed time reaches the duration. Its time is
			// held at the duration, so the final value is the end of the curve.
			if (time >= duration) {
				running = false;
			}
			if (time >= duration) {
				time = duration;
			}
		}
		return time;
	}

	/**
	 * Starts the animation
	 */
	public void start() {

		// A delay moves the start into the future. Until then the elapsed time is negative, clamps
		// to 0, and the value stays at from.
		startTime = System.currentTimeMillis() + delay;
		// running becomes true at once, even when there is a delay; only clampTime sets it back to
		// false.
		running = true;
	}

	/**
	 * Conditionally applies the transform to the specified MatrixCanvas.
	 * @param canvas The MatrixCanvas to apply this transform to.
	 */
	public final void apply(MatrixCanvas canvas) {

		if (running || persist) {

			if (running) {
				// A running animation gets the value at its elapsed time. For example, 250 ms into
				// a 1000 ms run from 0 to 90 with a linear interpolator gives t = 0.25 and a value
				// of 22.5.
				applyTransform(canvas, interpolate(System.currentTimeMillis() - startTime));
			} else if (persist) {
				// Once stopped, a persisting animation holds the value at its duration; for a
				// repeating one, duration % duration is 0, so that value is from.
				applyTransform(canvas, interpolate(duration));
			}
		}
	}
	
	/**
	 * Applies the transform to the specified MatrixCanvas.
	 * @param canvas The MatrixCanvas to apply the transform to.
	 */
	public abstract void applyTransform(MatrixCanvas canvas, float value);
	
	/**
	 * Customizes the animation for a specific pair of POIs.  The
	 * default implementation is a no-op.
	 * @param fromPoi The POI that is transition from before the animation starts
	 * @param toPoi The POI that is transition to after the animation completes
	 */
	public void configure(POI fromPoi, POI toPoi) {
		
		/* no-op */
	}
	
	/**
	 * Interpolates between from and to at the specified time.
	 * @param time The time to interpolate at.
	 * @return The interpolated value.
	 */
	float interpolate(long time) {
		
		// clampTime keeps the time within 0..duration, so t runs from 0 to 1 before the
		// interpolator shapes it.
		float t = (float)clampTime(time) / (float)duration;
		return from + (to - from) * interpolator.getInterpolation(t);
	}

	/**
	 * Resets the animation.
	 */
	public void reset() {

		// persist is left as it is, so a persisting animation still applies its end value after a
		// reset.
		running = false;
		startTime = 0;
	}
	
	/**
	 * Returns true if the animation does not change its target object.
	 */
	public boolean isIdentity() {
		
		// Subclasses that do change their target override this; the base class answers true.
		return true;
	}

	@Override
	public Object clone() {
		
		// clone delegates to copy, so both give the axis its own Vector3.
		return this.copy();
	}

	public boolean isRunning() {

		return running;
	}

	public Animation copy() {

		try {
			// super.clone copies fields shallowly. transform is replaced because configure mutates
			// it in place, while interpolator stays shared between copies.
			Animation copy = (Animation) super.clone();
			copy.transform = new Vector3(this.transform.x, this.transform.y, this.transform.z);

			return copy;
		} catch (CloneNotSupportedException e) {

			// This shouldn't happen because we implement clonable above.
			throw new AssertionError();
		}
	}
}
