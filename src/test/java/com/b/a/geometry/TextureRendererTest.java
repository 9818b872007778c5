/*
 * Checks that two sprites loading the same address share one texture object, and that the cached
 * texture lasts until the last holder is destroyed. It also checks that hit tests reject
 * transparent pixels only on a sprite with transparency filtering on. The 8 by 8 picture is made
 * in code, saved to the store as PNG, loaded by script and inspected after frames run.
 */
package com.b.a.geometry;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.b.a.animation.Sprite;
import com.engine.render.ScriptEngineTest;
import com.game.engine.core.Engine;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class TextureRendererTest extends ScriptEngineTest {

    @Test
    public void texturesAreSharedByUrlDeletedOnceUnheldAndHitOnlyWhereOpaque() {
        // Left half opaque, right half transparent.
        int[] pixels = new int[64];
        for (int i = 0; i < pixels.length; i++) {
            // Columns 0 to 3 of each 8 wide row are opaque blue; columns 4 to 7 are fully
            // transparent.
            pixels[i] = i % 8 < 4 ? 0xff0000ff : 0;
        }
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bmp.setPixels(pixels, 0, 8, 0, 0, 8, 8);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        ResourceStore.getInstance().saveResource("http://res/half.png", png.toByteArray(), false, false);

        renderer.runScript("var stage = SAL_getCanvas(0, 0, 100, 100), a = SALSprite('http://res/half.png'), b = SALSprite('http://res/half.png');"
                + "SAL_addElement(stage, a); SAL_addElement(stage, b); SAL_setTransparencyFiltering(a, true);");
        frames(1);
        Sprite a = (Sprite) Engine.displayList.getItems().get(0), b = (Sprite) Engine.displayList.getItems().get(1);
        // Both sprites load the same address, so they hold the same texture object.
        assertSame(a.texture, b.texture);
        assertTrue(a.hitTest(2, 2));
        // Filtering is on for a, so x 6 in the transparent half misses. b has no filtering and
        // still hits there.
        assertFalse(a.hitTest(6, 2));
        assertTrue(b.hitTest(6, 2));

        renderer.runScript("SAL_destroyElement(a);");
        frames(1);
        // b still holds the texture, so destroying a leaves it in the cache.
        assertNotNull(TextureRenderer.getInstance().getCachedTexture("http://res/half.png"));
        renderer.runScript("SAL_destroyElement(b);");
        frames(1);
        // With both holders destroyed, the texture is gone from the cache.
        assertNull(TextureRenderer.getInstance().getCachedTexture("http://res/half.png"));
    }
}
