/*
 * Reads a 3D transform from JSON as scale, rotation and translation, or as an explicit 4x4 matrix;
 * fromJson always leaves a 16-element column-major matrix. Without a "matrix" key it builds the
 * matrix as translate, then rotate, then scale, so a point is scaled first and translated last.
 * The Parcel constructor reads fields in writeToParcel's order.
 */
package com.pelvalia.data;

import android.opengl.Matrix;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvalia.util.GeoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Transform implements Parcelable {
	/**
	 * The defaults form an identity transform: unit scale, a zero angle about the z axis and no
	 * translation.
	 */
	public float[] scale = new float[] {1, 1, 1};
	// rotationRelative: If true the rotation angle is cumulative with respect to its parents
	public boolean rotationRelative;
	public float rotationAngle;
	public float[] rotationAxis = new float[] { 0, 0, 1 };
	public float[] translation = new float[] {0, 0, 0};
	/**
	 * True only when the JSON supplied a matrix; fromJson fills matrix in either case.
	 */
	public boolean hasMatrix;
	public float[] matrix;
	
	public Transform() {};
	
	public static Transform fromJson(JSONObject jsonTransform) throws JSONException {
		Transform transform = new Transform();
		
		// Non-uniform scale is in the format { scale: { x: 1.5, y: 1, z: 1 } and uniform scale
		// is in the format { scale: 1.5 }.
		try {
			// getJSONObject throws when "scale" is a number or is missing, which sends control to
			// the uniform branch; a missing scale therefore gives 1.
			JSONObject scaleObj = jsonTransform.getJSONObject( "scale" );
			transform.scale[ 0 ] = (float) scaleObj.optDouble( "x", 1 );
			transform.scale[ 1 ] = (float) scaleObj.optDouble( "y", 1 );
			transform.scale[ 2 ] = (float) scaleObj.optDouble( "z", 1 );
		} catch( JSONException e ) {
			float scale = (float) jsonTransform.optDouble( "scale", 1 );
			transform.scale[ 0 ] = scale;
			transform.scale[ 1 ] = scale;
			transform.scale[ 2 ] = scale;
		}
		
		JSONObject rotateObj = jsonTransform.optJSONObject( "rotate" );
		if( rotateObj != null ) {
			transform.rotationRelative = rotateObj.optBoolean( "rel" );
			transform.rotationAngle = (float) rotateObj.getDouble( "angle" );
			
			if( rotateObj.has( "axis" ) ) {
				JSONObject axisObj = rotateObj.getJSONObject( "axis" );
				transform.rotationAxis[ 0 ] = (float) axisObj.optDouble( "x", 0 );
				transform.rotationAxis[ 1 ] = (float) axisObj.optDouble( "y", 0 );
				transform.rotationAxis[ 2 ] = (float) axisObj.optDouble( "z", 0 );
				// The axis is scaled to unit length, so (0,3,4) becomes (0,0.6,0.8).
				float length = (float) Math.sqrt(transform.rotationAxis[0] * transform.rotationAxis[0] + transform.rotationAxis[1] * transform.rotationAxis[1] + transform.rotationAxis[2] * transform.rotationAxis[2]);
				if (length > 0) {
					transform.rotationAxis[0] /= length;
					transform.rotationAxis[1] /= length;
					transform.rotationAxis[2] /= length;
				} else {
					// Degenerate case. Arbitrarily set axis to Z.
					transform.rotationAxis[2] = 1;
				}
			}
		}
		
		JSONObject translateObj = jsonTransform.optJSONObject( "translate" );
		if( translateObj != null ) {
			transform.translation[ 0 ] = (float) translateObj.optDouble( "x", 0 );
			transform.translation[ 1 ] = (float) translateObj.optDouble( "y", 0 );
			transform.translation[ 2 ] = (float) translateObj.optDouble( "z", 0 );
		}
		
		if (jsonTransform.has("matrix")) {
			transform.hasMatrix = true;
			JSONArray matrixArray = jsonTransform.getJSONArray( "matrix" );
			if (matrixArray.length() != 16) {
				throw new JSONException("Transformation matrix is not of size 16");
			}
			transform.matrix = new float[ 16 ];
			// Slot i takes JSON element (i%4)*4+i/4; for i=1 that is element 4, the first entry of
			// the JSON's second row.
			for (int i = 0; i < 16; i++) {
				// Transpose the JSON matrix while copying it.
				transform.matrix[ i ] = (float) matrixArray.getDouble( (i % 4) * 4 + i / 4 );
			}
		} else {
			// It doesn't have a matrix ... create it from the specified parameters.
			transform.matrix = new float[16];
			Matrix.setIdentityM(transform.matrix, 0);
			Matrix.translateM(transform.matrix, 0, transform.translation[0], transform.translation[1], transform.translation[2]);
			// A zero angle and a unit scale skip their calls, leaving those steps as identity.
			if (transform.rotationAngle != 0) {
				Matrix.rotateM(transform.matrix, 0, transform.rotationAngle, transform.rotationAxis[0], transform.rotationAxis[1], transform.rotationAxis[2]);
			}
			if (transform.scale[0] != 1 || transform.scale[1] != 1 || transform.scale[2] != 1) {
				Matrix.scaleM(transform.matrix, 0, transform.scale[0], transform.scale[1], transform.scale[2]);
			}
		}
		
		return transform;
	}
	
	public boolean isUniformScale() {
		return scale[ 0 ] == scale[ 1 ] && scale[ 1 ] == scale[ 2 ];
	}
	
	/* Parcelable */
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match the Parcel constructor, with a presence byte before the
		// optional matrix.
		dest.writeFloatArray( scale );
		GeoUtils.writeBoolean( dest, rotationRelative );
		dest.writeFloat( rotationAngle );
		dest.writeFloatArray( rotationAxis );
		dest.writeFloatArray( translation );
		dest.writeByte( (byte)(hasMatrix ? 1 : 0 ) );
		// A separate presence byte is needed because matrix is null after the default constructor,
		// while hasMatrix only records where the matrix came from.
		if (matrix != null) {
			dest.writeByte( (byte) 1 );
			dest.writeFloatArray( matrix );
		} else {
			dest.writeByte( (byte) 0 );
		}
	}
	
	public static final Parcelable.Creator CREATOR = new TransformCreator();
	
	public Transform( Parcel in ) {
		// readFloatArray fills the existing 3-element arrays in place, so each written array must
		// have that length or the read fails.
		in.readFloatArray( scale );
		rotationRelative = GeoUtils.readBoolean( in );
		rotationAngle = in.readFloat();
		in.readFloatArray( rotationAxis );
		in.readFloatArray( translation );
	    hasMatrix = in.readByte() == 1;
        if (in.readByte() == 1) {
        	matrix = new float[16];
        	in.readFloatArray( matrix );
        }
	}
}
