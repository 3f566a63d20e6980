/*
 * A named node for a decoded QR code that starts disabled. It appends its own uniform scale driver
 * and its own brightness and pickable modifiers to whatever drivers and modifiers it is given.
 * setScale and setBrightness use objects created inside setDrivers and setModifiers, so those must
 * have run first. Each call to them creates fresh objects, which drops an earlier scale or
 * brightness setting.
 */
package com.pelvalia.player.scenegraph;

import android.opengl.Matrix;

import com.pelvalia.core.rendering.Renderable;
import com.pelvalia.core.scenegraph.drivers.ConstantDriver;
import com.pelvalia.core.scenegraph.drivers.Driver;
import com.pelvalia.core.scenegraph.modifiers.BrightnessModifier;
import com.pelvalia.core.scenegraph.modifiers.Modifier;
import com.pelvalia.core.scenegraph.modifiers.PickableModifier;
import com.pelvalia.player.rendering.RenderableListener;

public class QrCodeNode extends NamedNode implements RenderableListener {
    private String code;
    
    private ConstantDriver scaleDriver;
    
    private BrightnessModifier brightnessModifier;
    private PickableModifier pickableModifier;
    
    public QrCodeNode(String name, String code) {
        // A QR code node has no image URL.
        super(name, null);
        
        this.code = code;
        
        setLabel("qrcode:" + code);
        
        // The node stays hidden until something enables it.
        setEnabled(false);
    }
    
    public String getCode() {
        return code;
    }
    
    public void setBrightness(float brightness) {
        brightnessModifier.setBrightness(brightness);
    }
    
    @Override
    public void onRenderableReady(int id, Renderable renderable) {
        // Every ready renderable replaces the current one, whatever its id.
        setRenderable(renderable);
    }
    
    public void setScale(float scale) {
        // A uniform scale matrix: scale 2 gives a diagonal of 2, 2, 2, 1.
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        Matrix.scaleM(matrix, 0, scale, scale, scale);
        
        scaleDriver.setMatrix(matrix);
    }
    
    @Override
    public void setDrivers(Driver[] drivers) {
        // The scale driver always comes last. Given two drivers, the array has three, with scale
        // at index 2.
        scaleDriver = new ConstantDriver();
        
        Driver[] allDrivers = new Driver[drivers.length + 1];
        System.arraycopy(drivers, 0, allDrivers, 0, drivers.length);
        allDrivers[drivers.length] = scaleDriver;
        
        super.setDrivers(allDrivers);
    }
    
    @Override
    public void setModifiers(Modifier[] modifiers) {
        brightnessModifier = new BrightnessModifier();
        pickableModifier = new PickableModifier();
        
        // Given n modifiers, brightness goes at index n and pickable at n+1.
        Modifier[] allModifiers = new Modifier[modifiers.length + 2];
        System.arraycopy(modifiers, 0, allModifiers, 0, modifiers.length);
        allModifiers[modifiers.length] = brightnessModifier;
        allModifiers[modifiers.length + 1] = pickableModifier;
        
        super.setModifiers(allModifiers);
    }
}
