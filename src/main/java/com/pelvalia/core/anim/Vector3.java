/*
 * Three public float fields, set by the constructor and free to change afterwards.
 */
package com.pelvalia.core.anim;

/**
 * A mutable three-component vector: an animation's axis or displacement.
 */
public class Vector3 {
	public float x;
	public float y;
	public float z;

	public Vector3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
