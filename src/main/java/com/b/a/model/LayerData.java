/*
 * One image layer of an animation frame: its URL, z order, position, size, scale, rotation, alpha
 * and flip mode.
 */
package com.b.a.model;

public class LayerData {
    public String url = "";
    public int zOrder = 0;
    public int x = 0;
    public int y = 0;
    public int width = 960;
    public int height = 540;
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;
    public int rotation = 0;
    public float alpha = 1.0f;
    public int flipMode = 0;
    
    public LayerData(String url) {
        this.url = url;
    }
}
