/*
 * Turns JSON descriptions into Animation objects. parseAnimations reads an array under a given key
 * and passes each element to parseAnimation. parseAnimation picks the subclass from "type" and
 * fills from, to and axis with per-type defaults. It then fills the shared timing fields and
 * builds an Android Interpolator through parseInterpolator. Vectors are read through optVector and
 * parseVector, and every parse error surfaces as a JSONException.
 */
package com.pelvalia.core.anim;

import android.text.TextUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnimationParser {

	public static Animation parseAnimation(JSONObject animationJson) throws JSONException {

		// A null object yields null rather than an exception.
		if (animationJson == null) {
			return null;
		}

		// type is required, and JSONException is thrown when it is absent or not one of the three.
		String type = animationJson.getString("type");

		Animation animation = null;

		if (TextUtils.equals(type, "rotate")) {
			
			animation = new RotateAnimation();
			// With the defaults, a rotation runs from 0 to 0 degrees about the z axis (0,0,1),
			// which is exactly what RotateAnimation.isIdentity treats as no-op.
			animation.from = (float) animationJson.optDouble("from", 0);
			animation.to = (float) animationJson.optDouble("to", 0);
			animation.transform = optVector(animationJson, "axis", new Vector3(0, 0, 1));
			
		} else if (TextUtils.equals(type, "translate")) {
			
			animation = new TranslateAnimation();
			animation.from = (float) animationJson.optDouble("from", 0);
			// Defaults give from 0 to 1 along a zero axis; since applyTransform multiplies the
			// value by the axis, nothing moves, matching TranslateAnimation.isIdentity.
			animation.to = (float) animationJson.optDouble("to", 1);
			animation.transform = optVector(animationJson, "axis", new Vector3(0, 0, 0));
			
		} else if (TextUtils.equals(type, "scale")) {
			
			animation = new ScaleAnimation();
			// Defaults of 1 to 1 on axis (1,1,1) give the no-op that ScaleAnimation.isIdentity
			// checks for.
			animation.from = (float) animationJson.optDouble("from", 1);
			animation.to = (float) animationJson.optDouble("to", 1);
			animation.transform = optVector(animationJson, "axis", new Vector3(1, 1, 1));
		} else {
			throw new JSONException("Unknown animation type: " + type);
		}
		
		animation.delay = animationJson.optLong("delay", 0);
		// Unlike the other timing fields, "length" has no default, so getLong throws when it is
		// absent.
		animation.duration = animationJson.getLong("length");
		animation.persist = animationJson.optBoolean("persist", false);
		animation.repeat = animationJson.optBoolean("repeat", false);
		animation.interpolation = animationJson.optString("interpolation", "linear");
		animation.interpolationParam = (float) animationJson.optDouble("interpolationParam", 1);
		// The interpolator is rebuilt from the JSON rather than from the stored interpolation
		// string, so the stored name and the actual interpolator agree only because both fall back
		// to linear.
		animation.interpolator = parseInterpolator(animationJson);

		return animation;
	}

	public static Vector3 optVector(JSONObject json, String key, Vector3 defaultVector) throws JSONException {
		
		// optJSONObject gives null when the key is missing or holds a non-object, so either case
		// returns the caller's default instance.
		JSONObject vectorJson = json.optJSONObject(key);		
		return (vectorJson != null) ? parseVector(vectorJson) : defaultVector;
	}

	public static ArrayList parseAnimations(JSONObject canvasJson, String key) throws JSONException {

		ArrayList animations = new ArrayList();
		JSONArray animationsJson = canvasJson.optJSONArray(key);

		// A missing or non-array key gives null, not an empty list, so callers must check for
		// null.
		if (animationsJson == null) {
			return null;
		}

		for (int i = 0; i < animationsJson.length(); i++) {

			// One bad element throws and discards the whole list.
			Animation animation = parseAnimation(animationsJson.getJSONObject(i));
			animations.add(animation);
		}

		return animations;
	}

	public static Vector3 parseVector(JSONObject vectorJson) throws JSONException {

		// All three coordinates are required; getDouble throws if any is missing or not numeric.
		float x = (float) vectorJson.getDouble("x");
		float y = (float) vectorJson.getDouble("y");
		float z = (float) vectorJson.getDouble("z");

		return new Vector3(x, y, z);
	}
	
	public static Interpolator parseInterpolator(JSONObject animationJson) {
		
		Interpolator res;
    	
    	// optString returns an empty string when the key is absent, which falls through to the
    	// linear default.
    	String type = animationJson.optString("interpolation");
    	if ("linear".equals(type)) {
    		res = new LinearInterpolator();
    	} else if ("accelerateDecelerate".equals(type)) {
    		res = new AccelerateDecelerateInterpolator();
    	} else if ("accelerate".equals(type)) {
    		// A param of 1 gives the plain quadratic ease-in, t squared; larger values strengthen
    		// the effect.
    		float interpolationParam = (float) animationJson.optDouble("interpolationParam", 1);
    		res = new AccelerateInterpolator(interpolationParam);
    	} else if ("decelerate".equals(type)) {
    		float interpolationParam = (float) animationJson.optDouble("interpolationParam", 1);
    		res = new DecelerateInterpolator(interpolationParam);
    	} else if ("bounce".equals(type)) {
    		res = new BounceInterpolator();
    	} else if ("cycle".equals(type)) {
    		float interpolationParam = (float) animationJson.optDouble("interpolationParam", 1);
    		// The param counts sine cycles, so the default 1 makes one full cycle over the
    		// duration.
    		res = new CycleInterpolator(interpolationParam);
    	} else if ("anticipateOvershoot".equals(type)) {
    		float interpolationParam = (float) animationJson.optDouble("interpolationParam", 1);
    		res = new AnticipateOvershootInterpolator(interpolationParam);
    	} else if ("anticipate".equals(type)) {
    		float interpolationParam = (float) animationJson.optDouble("interpolationParam", 1);
    		res = new AnticipateInterpolator(interpolationParam);
    	} else if ("overshoot".equals(type)) {
    		float interpolationParam = (float) animationJson.optDouble("interpolationParam", 1);
    		res = new OvershootInterpolator(interpolationParam);
    	} else {
    		// default to linear
    		res = new LinearInterpolator();
    	}
    	
    	return res;
    }
}
