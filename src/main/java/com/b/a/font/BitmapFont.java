/*
 * Holds a glyph table keyed by one-character strings and turns a set of page images into textures
 * for drawing text. load asks the engine to fetch the page files and only records that the fetch
 * finished. The owner must then call onPagesLoaded, which builds one texture per page, fills each
 * glyph's UV rectangle, takes the tallest glyph as the line height, marks the font ready and fires
 * the load callback. Until then measureWidth returns 0 and getPageTextureId returns -1. dispose
 * deletes the page textures and drops the glyph table.
 */
package com.b.a.font;

import android.graphics.Bitmap;

import com.game.engine.core.Engine;
import com.game.engine.core.JsonCallback;
import com.game.engine.core.Texture;
import com.b.a.geometry.ResourceStore;
import com.b.a.geometry.TextureRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class BitmapFont {
    /**
     * Keys are one-character strings, as getGlyph builds them; each Glyph's page field indexes
     * pageTextures.
     */
    private HashMap<String, Glyph> glyphs;
    /**
     * Filled in pageUrls order, so index i holds the texture built from pageUrls[i].
     */
    private List<Texture> pageTextures;
    private String[] pageUrls;

    /**
     * Largest glyph height found by computeUvs; stays 0 until the pages are processed.
     */
    private int lineHeight;
    private boolean pagesLoaded;
    private boolean ready;

    private JsonCallback loadCallback;

    public BitmapFont(HashMap<String, Glyph> glyphs) {
        this.glyphs = glyphs;
        pageTextures = new ArrayList<>();
        pagesLoaded = false;
        ready = false;
        lineHeight = 0;
        loadCallback = null;
    }

    /**
     * A null array is ignored, and the font then never becomes ready. The request runs
     * asynchronously, so this returns before any page arrives.
     */
    public void load(String[] pageUrls) {
        if (pageUrls == null)
            return;
        this.pageUrls = pageUrls;

        Engine.requestFiles(pageUrls, new JsonCallback() {
            @Override
            public void onComplete(JSONObject param) {
                // A missing "process" value counts as complete. Completion only sets pagesLoaded;
                // the textures are built later, in onPagesLoaded.
                double prog = param.optDouble("process", 1);
                if (prog == 1)
                    BitmapFont.this.pagesLoaded = true;
            }
        }, false);
    }

    public void onPagesLoaded() {
        // Runs the build at most once: it waits for the fetch to finish and does nothing once
        // ready is set.
        if (!pagesLoaded || ready)
            return;

        for (byte i = 0; i < pageUrls.length; i++) {
            Bitmap bmp = ResourceStore.getInstance().loadBitmap(pageUrls[i]);
            pageTextures.add(Texture.fromBitmap(bmp));
        }

        // UVs need each page's pixel size, so they are computed only after every texture exists.
        // Setting ready last keeps the getters from touching a half-built list.
        computeUvs();
        ready = true;

        if (loadCallback != null)
            loadCallback.onComplete(null);
    }

    /**
     * Converts each glyph's pixel rectangle into normalized coordinates on its page. Example: srcX
     * 32 and width 16 on a 256-wide page give u0 = 0.125 and u1 = 0.1875.
     */
    private void computeUvs() {
        Iterator<String> iter = glyphs.keySet().iterator();
        while (iter.hasNext()) {
            String curKey = iter.next();
            Glyph fd = glyphs.get(curKey);

            if (fd.height > lineHeight)
                lineHeight = fd.height;

            Texture page = pageTextures.get(fd.page);

            float u0 = (fd.srcX * 1.0f / page.width);
            float v0 = (fd.srcY * 1.0f / page.height);

            float u1 = ((fd.srcX + fd.width) * 1.0f / page.width);
            float v1 = ((fd.srcY + fd.height) * 1.0f / page.height);

            // Writes four (u, v) pairs: (u0,v0), (u1,v0), (u0,v1), (u1,v1).
            for (int i = 0; i < 8; i++) {
                if (i % 4 == 0)
                    fd.uvCoords[i] = u0;
                else if (i % 4 == 2)
                    fd.uvCoords[i] = u1;
                else if (i < 4)
                    fd.uvCoords[i] = v0;
                else
                    fd.uvCoords[i] = v1;
            }
        }
    }

    /**
     * Adds up the glyphs' pixel widths with no spacing; characters without a glyph add nothing.
     * Example: "ab" with widths 7 and 9 returns 16.
     */
    public int measureWidth(String text) {
        int width = 0;

        if (!ready || text == null)
            return width;
        for (int i = 0; i < text.length(); i++) {
            Glyph fd = getGlyph(text.charAt(i));
            if (fd != null)
                width += fd.width;
        }

        return width;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public Glyph getGlyph(char c) {
        // Concatenating with an empty string yields the one-character key that the glyph map uses.
        return glyphs.get("" + c);
    }

    public int getPageTextureId(byte page) {
        if (!ready)
            return -1;
        // page is used directly as the list index.
        return pageTextures.get(page).textureId;
    }

    public boolean isReady() {
        return ready;
    }

    public void setLoadCallback(JsonCallback cb) {
        loadCallback = cb;
    }

    /**
     * Deletes every page texture through TextureRenderer and then nulls both collections.
     */
    public void dispose() {
        if (glyphs != null) {
            glyphs.clear();
            glyphs = null;
        }

        if (pageTextures != null) {
            for (byte i = 0; i < pageTextures.size(); i++) {
                Texture info = pageTextures.get(i);
                if (info != null)
                    TextureRenderer.getInstance().deleteTexture(info.textureId);
            }
            pageTextures.clear();
            pageTextures = null;
        }
    }
}
