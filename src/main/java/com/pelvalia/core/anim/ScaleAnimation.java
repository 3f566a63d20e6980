/*
 * A scale animation for the canvas. configure uses a single ratio for all axes when both POIs
 * scale uniformly. Otherwise it builds three per-axis children driven by this animation's value.
 */
package com.pelvalia.core.anim;

import com.pelvalia.data.POI;

public class ScaleAnimation extends Animation {
	
	/** For scaling on the xyz axes independently */
	private ScaleAnimation children[];

	public ScaleAnimation() {
		
		super("scale");
	}
	
	private static void setupAxis(ScaleAnimation scale, POI fromPoi, POI toPoi, int axis) {
		
		// For example, going from scale 2 to scale 4 starts at 0.5 and ends at 1.
		scale.from = fromPoi.transform.scale[axis] / toPoi.transform.scale[axis];
		scale.to = 1;
		
		scale.transform.x = (axis == 0) ? 1 : 0;
		scale.transform.y = (axis == 1) ? 1 : 0;
		scale.transform.z = (axis == 2) ? 1 : 0;
		
		scale.persist = false;
	}

	@Override
	public void applyTransform(MatrixCanvas canvas, float value) {

		if (children != null) {
			for (ScaleAnimation child : children) {
				
				// With from 0 and to 1 set on the parent, a value of 0 gives each child its own
				// from and 1 gives its to.
				float val = child.from * (1-value) + child.to * value;
				child.applyTransform(canvas, val);
			}
		} else {
    		// Each axis component works as a weight: 1 scales that axis by the value and 0 leaves
    		// it at 1. For example, axis (1,0,0) with value 2 gives factors 2, 1, 1.
    		float sx = 1 * (1-transform.x) + transform.x * value;
    		float sy = 1 * (1-transform.y) + transform.y * value;
    		float sz = 1 * (1-transform.z) + transform.z * value;
			canvas.scale(sx, sy, sz);
		}
	}
	
	@Override
	public void configure(POI fromPoi, POI toPoi) {
		
		if (fromPoi.transform == null || toPoi.transform == null) {
			return;
		}
		
		if (fromPoi.transform.isUniformScale() && toPoi.transform.isUniformScale()) {
			
			this.from = fromPoi.transform.scale[0] / toPoi.transform.scale[0];
			this.to = 1;
			this.transform.x = 1;
			this.transform.y = 1;
			this.transform.z = 1;
			this.persist = false;
		} else {
			
			// Set up composite scale animation
			this.from = 0;
			this.to = 1;
			
			// The children hold the per-axis ratios, while this object only carries the 0 to 1
			// drive.
			children = new ScaleAnimation[3];
			children[0] = new ScaleAnimation();
			children[1] = new ScaleAnimation();
			children[2] = new ScaleAnimation();

			setupAxis(children[0], fromPoi, toPoi, 0);
			setupAxis(children[1], fromPoi, toPoi, 1);
			setupAxis(children[2], fromPoi, toPoi, 2);
		}
	}
	
	@Override
	public boolean isIdentity() {
		
		return (from == 1 && to == 1 && transform.x == 1 && transform.y == 1 && transform.z == 1);
	}
}
