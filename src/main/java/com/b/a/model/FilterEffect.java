/*
 * Settings for one filter effect: type, timing, strength, five parameters, a blend mode, an RGB
 * color plus a value, and a 4x4 hue-shift color matrix. The constructor fills defaults through
 * init, and setColor rewrites both the color values and the matrix together. blendMode is not set
 * by init and stays null until setBlendMode is called.
 */
package com.b.a.model;

import com.game.engine.core.Engine;
import com.b.a.geometry.GlGeometry;

public class FilterEffect {
    public float duration;
    public float deltaTime;
    public float[] params;
    public float strength;
    public Engine.BlendMode blendMode;
    public Engine.EffectType effectType;
    public float[] colorValues;
    public float[] colorMatrix;
    /**
     * Starts at -1 in init.
     */
    public int index;
    
    public FilterEffect(Engine.EffectType type, float duration, float deltaTime, float strength) {
        init(type, duration, deltaTime, strength);
    }
    
    private void init(Engine.EffectType type, float duration, float deltaTime, float strength) {
        this.duration = duration;
        this.deltaTime = deltaTime;
        this.strength = strength;
        index = -1;
        
        colorValues = new float[4];
        colorMatrix = new float[16];
        params = new float[5];
        
        setEffectType(type);
        // Defaults fill all five parameter slots.
        setParams(new float[] {0, 0, 1, 1, 1});
        setColor(0, 0, 0, 0, 0);
    }
    
    public void setParams(float[] params) {
        if (params == null) {
            return;
        }
        // Copies params.length values, so a shorter array keeps the remaining old values and one
        // longer than five throws IndexOutOfBoundsException.
        System.arraycopy(params, 0, this.params, 0, params.length);
    }
    
    public void setEffectType(Engine.EffectType type) {
        effectType = type;
    }
    
    public void setBlendMode(Engine.BlendMode type) {
        blendMode = type;
    }
    
    public void setColor(float r, float g, float b, float value, int hue) {
        colorValues[0] = r;
        colorValues[1] = g;
        colorValues[2] = b;
        colorValues[3] = value;
        
        // The hue shift rewrites colorMatrix in place.
        GlGeometry.getInstance().applyHueShift(colorMatrix, hue);
    }
    
    /**
     * Only deltaTime is cleared; duration, params, colors and blend mode stay.
     */
    public void reset() {
        deltaTime = 0;
    }
}
