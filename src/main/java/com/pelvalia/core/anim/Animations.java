/*
 * Groups a POI's animations into five event lists, indexed by the ON_ constants, and keeps a
 * separate list of started animations that apply draws from. start, stop and isRunning each work
 * on one event's list, while apply walks the started list and drops animations as they end. The
 * same Animation objects sit in both lists, so a change made through one is seen through the
 * other.
 */
package com.pelvalia.core.anim;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A POI's animations, per event, as its "animations" object lists them, and the ones started so
 * far. A started animation is applied until it has run out, or for good when it persists.
 */
public class Animations {

	public static final int ON_CREATE = 0;
	public static final int ON_UPDATE = 1;
	public static final int ON_DELETE = 2;
	public static final int ON_FOCUS = 3;
	public static final int ON_CLICK = 4;

	/** The JSON key of each event, by its number. */
	private static final String[] EVENTS = {"onCreate", "onUpdate", "onDelete", "onFocus", "onClick"};

	/**
	 * Indexed by the ON_ constants; an index outside 0..4 throws ArrayIndexOutOfBoundsException.
	 */
	private final List[] animations = new List[EVENTS.length];

	/** The started animations, in the order they were started. */
	private final List<Animation> started = new ArrayList<Animation>();

	private Animations() {
		for (int i = 0; i < animations.length; i++) {
			// Every slot starts as an empty list and fromJson replaces it only with a non-null
			// list, so getAnimations never returns null.
			animations[i] = new ArrayList();
		}
	}

	/**
	 * Reads each event's list; a missing object or key gives no animations.
	 */
	public static Animations fromJson(JSONObject json) throws JSONException {
		Animations result = new Animations();
		if (json != null) {
			for (int i = 0; i < EVENTS.length; i++) {
				List list = AnimationParser.parseAnimations(json, EVENTS[i]);
				if (list != null) {
					result.animations[i] = list;
				}
			}
		}
		return result;
	}

	public List getAnimations(int event) {
		return animations[event];
	}

	/**
	 * Starts the event's animations from their beginning.
	 */
	public void start(int event) {
		for (Animation animation : (List<Animation>) animations[event]) {
			animation.start();
			// Starting an animation again restarts its clock but does not list it twice.
			if (!started.contains(animation)) {
				started.add(animation);
			}
		}
	}

	/**
	 * Stops the event's animations, persisting ones included.
	 */
	public void stop(int event) {
		for (Animation animation : (List<Animation>) animations[event]) {
			animation.reset();
			started.remove(animation);
		}
	}

	/**
	 * Stops all animations.
	 */
	public void stopAll() {
		for (Animation animation : started) {
			animation.reset();
		}
		started.clear();
	}

	/**
	 * True while one of the event's started animations has not yet run out.
	 */
	public boolean isRunning(int event) {
		long now = System.currentTimeMillis();
		for (Animation animation : (List<Animation>) animations[event]) {
			if (started.contains(animation) && animation.isRunning()) {
				// Clamping the elapsed time ends a one-shot animation that has run its length.
				animation.interpolate(now - animation.startTime);
				if (animation.isRunning()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Applies the started animations in the order a transform is built (Transform.fromJson):
	 * translations, then rotations, then scales, each kind in the order started. Those that ran
	 * out and do not persist are dropped.
	 */
	public void apply(MatrixCanvas canvas) {
		for (String type : new String[] {"translate", "rotate", "scale"}) {
			// The loop iterates over a copy because animations are removed from started inside it.
			for (Animation animation : new ArrayList<Animation>(started)) {
				// An animation whose type is none of the three is never applied here and stays in
				// started until it is stopped.
				if (type.equals(animation.type)) {
					animation.apply(canvas);
					if (!animation.isRunning() && !animation.persist) {
						started.remove(animation);
					}
				}
			}
		}
	}

	/**
	 * Keeps the other POI's started animations that still apply (running or persisting), so a
	 * new version of a POI goes on from where the old one was.
	 */
	public void copyFrom(Animations other) {
		for (Animation animation : other.started) {
			if ((animation.isRunning() || animation.persist) && !started.contains(animation)) {
				// The Animation objects are shared, not copied, so both POIs now drive the same
				// clocks; contains compares by identity because Animation does not override
				// equals.
				started.add(animation);
			}
		}
	}
}
