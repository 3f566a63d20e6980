/*
 * Draws the radar overlay. A constant driver moves the node by the pin offset in X and Y, and a
 * RadarRenderable is set up with the scale and starting azimuth. The node registers with the
 * SensorTracker and passes location and relative-position updates straight to the renderable.
 * destroy unregisters it.
 */
package com.pelvalia.player.scenegraph;

import android.content.Context;
import android.location.Location;
import android.opengl.Matrix;

import com.pelvalia.core.rendering.opengl.shaders.GenericShaderManager;
import com.pelvalia.core.scenegraph.drivers.ConstantDriver;
import com.pelvalia.core.scenegraph.drivers.Driver;
import com.pelvalia.player.rendering.renderable.RadarRenderable;
import com.pelvalia.util.RelativePositionListener;
import com.pelvalia.util.SensorTracker;
import com.pelvalia.util.location.LocationUpdateListener;

public class RadarNode extends JNINode implements LocationUpdateListener, RelativePositionListener {
	private static final String TAG = RadarNode.class.getSimpleName();
	
	private SensorTracker sensor;
	
    private ConstantDriver offsetDriver;
    
    private RadarRenderable radarRenderable;
    
    public RadarNode(Context context, SensorTracker sensor, GenericShaderManager shaderManager, float pinX, float pinY, float scaleX, float scaleY, float sensorAzimuth) {
    	offsetDriver = new ConstantDriver();
		
		float[] transformationMatrix = new float[16];
		Matrix.setIdentityM(transformationMatrix, 0);
		// The offset applies only in X and Y, with Z left at 0. For example, a pin of (0.8, -0.8)
		// shifts the radar by those amounts.
		Matrix.translateM(transformationMatrix, 0, pinX, pinY, 0.0f);
		
		offsetDriver.setMatrix(transformationMatrix);
		
    	setDrivers(new Driver[]{offsetDriver});
    	
        setLabel("radar");
        
        radarRenderable = new RadarRenderable(context, shaderManager);
        radarRenderable.setScale(scaleX, scaleY);
        radarRenderable.setAzimuth(sensorAzimuth);
        
        setRenderable(radarRenderable);
        
        this.sensor = sensor;
        // Once registered, the sensor keeps calling this node until destroy removes it.
        sensor.addListener(this);
    }
    
    public RadarRenderable getRadarRenderable() {
    	return radarRenderable;
    }

	@Override
	public void onLocationUpdate(Location location) {
		// Null locations are ignored, so the radar keeps the last position it was given.
		if (location != null) {
			radarRenderable.setLocation(location);
		}
	}
	
	@Override
	public void onRelativePositionUpdate(float[] relativePosition) {
		radarRenderable.setRelativePosition(relativePosition);
	}
	
    @Override
    public void destroy() {
    	// The node is unregistered before the base teardown so that no sensor callback reaches it
    	// afterwards.
    	sensor.removeListener(this);
    	super.destroy();
    }
}
