/*
 * Scene node for one POI. A LegacyPOIDriver receives its lifecycle events: create, update, click,
 * focus, unfocus and destroy. Five fixed modifiers come first, followed by one material modifier
 * per content material. The node starts with the manager's loading renderable and asks for real
 * ones through register, which runs either the first time the node becomes visible or when
 * updatePoi sees a change in renderable fields. Renderables come back through onRenderableReady.
 * The normal one is displayed and the selected one is swapped in only while focused. setLayer
 * should come before the first real renderable, which posts an AugmentShownEvent carrying the
 * layer.
 */
package com.pelvalia.player.scenegraph;

import android.graphics.Color;
import android.util.Log;

import com.pelvalia.core.anim.Animation;
import com.pelvalia.core.anim.Animations;
import com.pelvalia.core.content.MediaType;
import com.pelvalia.core.rendering.Renderable;
import com.pelvalia.core.scenegraph.drivers.Driver;
import com.pelvalia.core.scenegraph.modifiers.BrightnessModifier;
import com.pelvalia.core.scenegraph.modifiers.FocusableModifier;
import com.pelvalia.core.scenegraph.modifiers.MaterialModifier;
import com.pelvalia.core.scenegraph.modifiers.Modifier;
import com.pelvalia.core.scenegraph.modifiers.PickableModifier;
import com.pelvalia.core.scenegraph.modifiers.RelativeRotationModifier;
import com.pelvalia.core.scenegraph.modifiers.SizeModifier;
import com.pelvalia.data.AnchorType;
import com.pelvalia.data.Material;
import com.pelvalia.data.MaterialList;
import com.pelvalia.data.POI;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.MainHandlers;
import com.pelvalia.player.events.AugmentShownEvent;
import com.pelvalia.player.rendering.RenderableListener;
import com.pelvalia.player.rendering.RenderableManager;
import com.pelvalia.player.rendering.renderable.ThrobberRenderable;
import com.pelvalia.player.scenegraph.drivers.LegacyPOIDriver;

import java.util.List;

public class PoiNode extends JNINode implements RenderableListener {
	private static final String TAG = PoiNode.class.getSimpleName();
	
	private POI poi;
	private Layer20 layer;
	
	private SizeModifier sizeModifier;
	private RelativeRotationModifier rotationModifier;
	private PickableModifier pickableModifier;
	private FocusableModifier focusableModifier;
	private BrightnessModifier brightnessModifier;
	private MaterialModifier[] materialModifiers;
	
	private LegacyPOIDriver driver;
	
	private RenderableManager renderableManager;
	
	private Renderable renderable;
	private Renderable selectedRenderable;
	
	private boolean added;
	private boolean frozen;
	private boolean shown;
	
	public PoiNode(POI poi, RenderableManager renderableManager) {
        this.poi = poi;
		this.renderableManager = renderableManager;
		
		driver = new LegacyPOIDriver(this);
		
		sizeModifier = new SizeModifier();
		rotationModifier = new RelativeRotationModifier();
		pickableModifier = new PickableModifier();
		focusableModifier = new FocusableModifier();
		brightnessModifier = new BrightnessModifier();
		
		// Materials are built before updateModifiers, because the modifier array is sized from
		// materialModifiers. An empty array stands in when there is no content or no material
		// list.
		if (poi.content != null && poi.content.materials != null) {
			applyMaterials(poi.content.materials);
		} else {
			materialModifiers = new MaterialModifier[0];
		}
		
		if (poi.content != null) {
			sizeModifier.setSize(poi.content.size);
		}
		
		if (poi.transform != null) {
		    rotationModifier.setRotation(poi.transform.rotationAngle);
		}
    	
        setDrivers(new Driver[]{driver});
		setLabel("poi:" + poi.id);
		
		updateModifiers();
		
		// This goes through this class's setRenderable, so the backgroundType size rules and the
		// throbber check apply from the start.
		setRenderable(renderableManager.getLoadingRenderable());
	}
	
	/**
	 * The old modifiers are disposed before the array is replaced. The new array has one slot per
	 * material, or zero slots for a null list. The caller must then run updateModifiers so that
	 * the node uses the new array.
	 */
	private void applyMaterials(MaterialList materials) {
		// Dispose of existing material modifiers
		if (materialModifiers != null) {
			for (MaterialModifier materialModifier : materialModifiers) {
		        materialModifier.dispose();
		    }
		}
		
		// Instantiate new
		materialModifiers = new MaterialModifier[materials == null ? 0 : materials.materials.size()];
		
		for (int i = 0; i < materialModifiers.length; i++) {
			Material material = materials.materials.get(i);

			MaterialModifier materialModifier = new MaterialModifier(material.materialId);
			
			if (material.texture != null) {
				// The manager gets the texture URL and media type, with this material's modifier
				// as the one to receive it.
				renderableManager.loadTexture(material.texture.url, MediaType.fromMimeType(material.texture.contentType), materialModifier);
			}
			
			if (material.diffuseColor != null) {
				try {
					// Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or a supported color name,
					// and throws IllegalArgumentException otherwise. Each channel is divided by
					// 255 to get 0..1. For example, "#80FF0000" gives r=1, g=0, b=0 and
					// a=128/255≈0.502. A bad string is logged and leaves only that color unset.
					int color = Color.parseColor(material.diffuseColor);
					materialModifier.setDiffuseColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f);
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "Failed to parse color", e);
				}
			}
			
			if (material.ambientColor != null) {
				try {
					int color = Color.parseColor(material.ambientColor);
					materialModifier.setAmbientColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f);
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "Failed to parse color", e);
				}
			}
			
			if (material.specularColor != null) {
				try {
					int color = Color.parseColor(material.specularColor);
					materialModifier.setSpecularColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f);
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "Failed to parse color", e);
				}
			}
			
			// Optional fields are applied only when present, so absent ones keep the modifier's
			// defaults.
			if (material.opacity != null) {
				materialModifier.setOpacity(material.opacity);
			}
			
			if (material.shininess != null) {
				materialModifier.setShininess(material.shininess);
			}
			
			if (material.useBlending != null) {
				materialModifier.setBlending(material.useBlending);
			}
			
			if (material.useLighting != null) {
				materialModifier.setLighting(material.useLighting);
			}
			
			materialModifiers[i] = materialModifier;
		}
	}
	
	private void updateModifiers() {
		// Slots 0–4 are fixed and materials follow from slot 5. With two materials the array has
		// length 7 and the materials sit at 5 and 6.
		Modifier[] modifiers = new Modifier[5 + materialModifiers.length];
		
		modifiers[0] = sizeModifier;
		modifiers[1] = rotationModifier;
		modifiers[2] = brightnessModifier;
		modifiers[3] = pickableModifier;
		modifiers[4] = focusableModifier;
		
		for (int i = 0; i < materialModifiers.length; i++) {
			modifiers[5 + i] = materialModifiers[i];
		}
		
		setModifiers(modifiers);
	}
	
	public POI getPoi() {
		return poi;
	}
	
	/** The session's layer, told to the client with the POI when its content is first shown. */
	public void setLayer(Layer20 layer) {
		this.layer = layer;
	}
	
	public void setBrightness(float brightness) {
		brightnessModifier.setBrightness(brightness);
	}

	/**
	 * Id 0 is the normal renderable, which is displayed at once. Id 1 is the selected renderable,
	 * which is only stored until focus. Any other id is ignored.
	 */
	@Override
	public void onRenderableReady(int id, Renderable renderable) {
		switch (id) {
		case 0:
			setRenderable(renderable);
			break;
		case 1:
			setSelectedRenderable(renderable);
			break;
		}
	}
	
	public void setSelectedRenderable(Renderable renderable) {
		this.selectedRenderable = renderable;
	}
	
    /**
     * Returns true when the POI is the same instance or the update was applied. Returns false
     * while frozen, when the anchor changes, or when the ids differ; this node is then left
     * untouched.
     */
    public boolean updatePoi(POI poi, boolean needsRelayout) {
        if (this.poi == poi) {
            return true;
        }
        
        if (frozen) {
            return false;
        }
        
        // Differing anchors are rejected unless both are geolocation anchors. For example, a
        // geolocation POI with new coordinates is accepted, but a change from geolocation to
        // reference image is rejected.
        if (
                !this.poi.anchor.equals(poi.anchor) && 
                !(this.poi.anchor.getType() == AnchorType.GEOLOCATION && poi.anchor.getType() == AnchorType.GEOLOCATION)
                ) 
        {
            return false;
        }
        
        if (!this.poi.id.equals(poi.id)) {
            Log.e(TAG, "Attempting to update POINode with mismatching POI id!");
            return false;
        }
        
        if (poi.content != null) {
            sizeModifier.setSize(poi.content.size);
        }
        
        if (poi.transform != null) {
            rotationModifier.setRotation(poi.transform.rotationAngle);
        }
        
        // Identity ON_UPDATE animations are configured from the old POI to the new one while
        // this.poi still holds the old data.
        for (Animation animation : (List<Animation>) poi.animations.getAnimations(Animations.ON_UPDATE)) {
            if (animation.isIdentity()) {
                animation.configure(this.poi, poi);
            }
        }
        
        // Copy the current animations into the new POI
        poi.animations.copyFrom(this.poi.animations);
        
        // Changes to these fields require the renderables to be requested again
        boolean update = this.poi.dimension != poi.dimension;
        
        // A renderable request is triggered by any of these: a different dimension, an imageUrl
        // gained or lost, content gained or lost, or a changed content URL or content type. For
        // example, URL "a" changing to "b" sets update, but an imageUrl changing between two
        // non-null values does not. The `update == false` parts only skip checks once a change is
        // found.
        if ((update == false && this.poi.imageUrl == null && poi.imageUrl != null) 
                || (this.poi.imageUrl != null && poi.imageUrl == null)) {
            update = true;
        }
        
        if ((update == false && this.poi.content == null && poi.content != null) 
                || (this.poi.content != null && poi.content == null)) {
            update = true;
        }
        
        if (this.poi.content != null && poi.content != null) {
            if ((update == false && this.poi.content.url == null && poi.content.url != null) 
                    || (this.poi.content.url != null && !this.poi.content.url.equals(poi.content.url))) {
                update = true;
            }
            
            if ((update == false && this.poi.content.contentType == null && poi.content.contentType != null) 
                    || (this.poi.content.contentType != null && !this.poi.content.contentType.equals(poi.content.contentType))) {
                update = true;
            }
        }
        
        // Materials are rebuilt only when the old content had a material list that is not equal to
        // the new content's.
        if (this.poi.content != null && this.poi.content.materials != null && poi.content != null && !this.poi.content.materials.equals(poi.content.materials)) {
        	applyMaterials(poi.content.materials);
        	updateModifiers();
        }
        
        // This is assigned before register and the driver update, so later reads of getPoi return
        // the new data.
        this.poi = poi;
        
        if (update) {
            register();
        }
        
        // Fire the update event in the driver
        driver.onUpdate();
        
        return true;
	}
		
	public void register() {
		// This node is the listener for the results. added keeps visibilityChanged from requesting
		// again.
		renderableManager.requestRenderables(this);
		added = true;
	}

	public void click() {
		driver.onClick();
	}
	
	/**
	 * super.setRenderable swaps the display without changing the stored normal renderable or
	 * firing onCreate. Without a selected renderable the display stays as it is.
	 */
	public void focus() {
		driver.onFocus();
		
		if (selectedRenderable != null) {
			super.setRenderable(selectedRenderable);
		}
	}
	
    @Override
    public void destroy() {
        driver.destroy();
        
        renderable = null;
        selectedRenderable = null;
            
        // Material modifiers are disposed here because this node created them in applyMaterials.
        for (MaterialModifier materialModifier : materialModifiers) {
            materialModifier.dispose();
        }
        
        super.destroy();
    }
	
	public void unfocus() {
		driver.onUnFocus();
		
		// This restores the stored normal renderable through the base class only, so onCreate does
		// not fire again.
		super.setRenderable(renderable);
	}
	
	@Override
	public void resetRenderables() {
		// Null renderables are skipped, since either may not have arrived yet.
		if (selectedRenderable != null) {
			selectedRenderable.reset();
		}
		
		if (renderable != null) {
			renderable.reset();
	    }
		
		if (materialModifiers != null) {
		    for (MaterialModifier materialModifier : materialModifiers) {
		        materialModifier.reset();
		    }
		}
	}

    @Override
    public void setRenderable(Renderable renderable) {
    	// The renderable is recorded as the normal one that unfocus restores.
    	super.setRenderable(renderable);
    	
    	this.renderable = renderable;
    	
    	// backgroundType 1 forces size 36 over any content size, and 3 turns resizing off. Other
    	// values leave the size modifier alone.
    	if (poi.backgroundType == 1) {
    		sizeModifier.setSize(36f);
    	}
    	
    	if (poi.backgroundType == 3) {
    	    sizeModifier.setResizable(false);
    	}
    	
    	// onCreate fires only for a real renderable, not for a throbber; the first one is shown.
    	if (!(renderable instanceof ThrobberRenderable)) {
    		driver.onCreate();
    		// onCreate runs for each real renderable, including ones replaced after an update. The
    		// shown flag keeps the event to once per node.
    		if (!shown) {
    			shown = true;
    			MainHandlers.getBus().post(new AugmentShownEvent(layer, poi));
    		}
    	}
    }
	
	@Override
	public void visibilityChanged(boolean isVisible) {
		// Renderables are requested lazily, on the first visibility only and only if register has
		// not already run.
		if (isVisible && !added) {
			register();
		}
	}
}
