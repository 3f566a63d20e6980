/*
 * A rotation animation that turns the canvas by the interpolated angle about the axis. configure
 * derives a transition between two POIs' rotations, ending at 0.
 */
package com.pelvalia.core.anim;

import com.pelvalia.data.POI;

public class RotateAnimation extends Animation {
	
	public RotateAnimation() {

		super("rotate");
	}
	
	@Override
	public void applyTransform(MatrixCanvas canvas, float value) {

		canvas.rotate(value, transform.x, transform.y, transform.z);
	}
	
	@Override
	public void configure(POI fromPoi, POI toPoi) {
		
		if (fromPoi.transform == null || toPoi.transform == null) {
			return;
		}
		
		// The difference is wrapped into the range -180 to 180. For example, 350 - 10 = 340
		// exceeds 180 and becomes -20, while 10 - 350 = -340 becomes 20.
		this.from = fromPoi.transform.rotationAngle - toPoi.transform.rotationAngle;
		if (this.from < 180) {
			this.from += 360;
		}
		if (this.from > 180) {
			this.from -= 360;
		}
		this.to = 0;
		this.transform.x = 0;
		this.transform.y = 0;
		this.transform.z = 1;
		this.persist = true;
	}
	
	@Override
	public boolean isIdentity() {
		
		return (from == 0 && to == 0 && transform.x == 0 && transform.y == 0 && transform.z == 1);
	}
}
