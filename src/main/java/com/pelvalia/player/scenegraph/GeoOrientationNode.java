/*
 * Builds the orientation node that a layer hangs its geo content under. A sensor-fed
 * OrientationDriver and a constant transform that pushes content 1.75 units along negative Z are
 * its drivers. An AnchorModifier set to anchored and inverted is its only modifier. The node
 * creates its orientation driver itself and releases it in destroy.
 */
package com.pelvalia.player.scenegraph;

import android.opengl.Matrix;

import com.pelvalia.core.scenegraph.drivers.ConstantDriver;
import com.pelvalia.core.scenegraph.drivers.Driver;
import com.pelvalia.core.scenegraph.modifiers.AnchorModifier;
import com.pelvalia.core.scenegraph.modifiers.Modifier;
import com.pelvalia.player.scenegraph.drivers.OrientationDriver;
import com.pelvalia.util.SensorTracker;

public class GeoOrientationNode extends JNINode {
	private ConstantDriver transformDriver;
	private OrientationDriver orientationDriver;
	private AnchorModifier anchorModifier;
	
	public GeoOrientationNode(SensorTracker sensor) {
		transformDriver = new ConstantDriver();
		
		// A 4x4 matrix in the column-major layout that android.opengl.Matrix uses. It starts as
		// identity so that only the translation below takes effect.
		float[] transformationMatrix = new float[16];
		Matrix.setIdentityM(transformationMatrix, 0);
		
		// Shift all visual elements into the background
		Matrix.translateM(transformationMatrix, 0, 0, 0, -1.75f);
		
		transformDriver.setMatrix(transformationMatrix);
		
		orientationDriver = new OrientationDriver(sensor);
		
		anchorModifier = new AnchorModifier();
		anchorModifier.setAnchored(true);
		anchorModifier.setInverted(true);
		
		// The drivers are handed to the base node in this order, the sensor orientation first and
		// then the fixed translation.
		setDrivers(new Driver[]{orientationDriver, transformDriver});
		setModifiers(new Modifier[]{anchorModifier});
		setLabel("geo-orientation");
	}

	@Override
	public void destroy() {
		// The orientation driver is created from the sensor in this constructor, so this node owns
		// it. It is released before the base teardown.
		orientationDriver.destroy();
		
		super.destroy();
	}
}
