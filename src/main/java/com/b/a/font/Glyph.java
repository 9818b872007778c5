/*
 * Plain data for one glyph: its pixel rectangle on a font page, plus eight UV floats that
 * BitmapFont fills.
 */
package com.b.a.font;

public class Glyph {
    public byte width = 0;
    public byte height = 0;
    public short srcX = 0;
    public short srcY = 0;
    public byte page = 0;
    public float[] uvCoords;

    public Glyph(byte page, short srcX, short srcY, byte w, byte h) {
        this.page = page;
        this.srcX = srcX;
        this.srcY = srcY;
        // Zero or negative sizes are clamped to 1 pixel.
        this.width = (w > 0 ? w : 1);
        this.height = (h > 0 ? h : 1);
        uvCoords = new float[8];
    }
}
