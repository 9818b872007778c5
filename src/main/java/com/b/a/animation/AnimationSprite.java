/*
 * Animates a sprite by compositing, on each draw, one frame's stack of image layers into its own
 * offscreen framebuffer texture, which is then drawn like an ordinary sprite. setFrames stores the
 * frames and calls loadTextures, which collects every layer URL, requests the ones ResourceStore
 * lacks through Engine.requestFiles, and builds a pool of child ImageNodes sized to the largest
 * frame. update steps frameIndex by play mode and state, and applyFrame copies the frame's
 * LayerData, sorted by zOrder, onto the pool. draw runs renderFrame before super.draw, and nothing
 * updates or draws until texturesReady is set.
 */
package com.b.a.animation;

import android.opengl.GLES20;

import com.game.engine.core.Engine;
import com.game.engine.core.JsonCallback;
import com.game.engine.core.Texture;
import com.b.a.geometry.GlGeometry;
import com.b.a.geometry.ResourceStore;
import com.b.a.geometry.TextureRenderer;
import com.b.a.model.LayerData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AnimationSprite extends Sprite {
    /**
     * Number of frames given to setFrames, or 0 when they were null.
     */
    private int frameCount;
    /**
     * Step sign used only in round mode; it flips at either end of the frame list.
     */
    private int direction = 1;
    /**
     * Index last copied onto the child nodes; starting at -1 makes the first applyFrame run even
     * for frame 0.
     */
    private int lastFrameIndex;
    private int frameIndex;
    private boolean autoRun = false;
    /**
     * Distinct layer URLs in first-seen order; each is loaded once downloads finish and released
     * by key in releaseTexture.
     */
    private List<String> textureKeys;
    private List<List<LayerData>> frames;
    private boolean texturesReady = false;
    /**
     * Pool of child nodes, one per layer slot of the largest frame; applyFrame gives the i-th
     * layer in z order to entry i.
     */
    private List<ImageNode> sprites;
    /**
     * Scratch list of layer indices reused by applyFrame for sorting, sized like the pool.
     */
    private int[] layerOrder;
    private PlayMode playMode = PlayMode.once;
    private PlayState playState = PlayState.stop;
    
    public AnimationSprite(int w, int h) {
        this.width = GlGeometry.getInstance().nextPowerOfTwo(w);
        this.height = GlGeometry.getInstance().nextPowerOfTwo(h);
        // Must run after width and height are set, because the framebuffer texture takes their
        // padded size.
        createFramebuffer();

        setPosition(0, 0);
        textureKeys = new ArrayList<String>();
        sprites = new ArrayList<ImageNode>();
        frameIndex = 0;
        lastFrameIndex = -1;
        // Show only the requested area of the power-of-two framebuffer
        setCrop(0, this.height - h, w, h);
    }
    
    /**
     * The list is kept by reference, not copied, so release later empties the caller's lists. When
     * autoRun is false the play state is left as it was.
     */
    public void setFrames(List<List<LayerData>> frames, boolean autoRun) {
        this.frames = frames != null ? frames : new ArrayList<List<LayerData>>();
        this.autoRun = autoRun;
        frameCount = frames == null ? 0 : frames.size();
        
        if (this.autoRun) {
            playState = PlayState.run;
        }
        loadTextures();
    }
    
    private void createFramebuffer() {
        int textureId = TextureRenderer.getInstance().generateTextureId();
        texture = Texture.create(textureId, width, height);
        createFbo(textureId, width, height);
    }
    
    public void play() {
        playState = PlayState.run;
    }
    
    public void pause() {
        playState = PlayState.pause;
    }
    
    /**
     * 0 is once, 1 loop, 2 round; any other value falls back to once. direction is not reset here.
     */
    public void setPlayMode(int mode) {
        switch (mode) {
            case 0:
                playMode = PlayMode.once;
                break;
                
            case 1:
                playMode = PlayMode.loop;
                break;
                
            case 2:
                playMode = PlayMode.round;
                break;
                
            default:
                playMode = PlayMode.once;
        }
    }
    
    @Override
    public void update() {
        super.update();
        // Skips everything while textures are pending, the sprite is hidden or fully transparent,
        // or it has no texture.
        if (!texturesReady || !isVisible() || opacity <= 0 || texture == null) {
            return;
        }
        
        // Stop rewinds to frame 0 and pause keeps the current frame; applyFrame still runs in both
        // cases but does nothing when the index is unchanged.
        if (playState == PlayState.stop && frameIndex != 0) {
            frameIndex = 0;
        } else if (playState == PlayState.run) {
            advanceFrame();
        }
        applyFrame();
    }
    
    private void applyFrame() {
        if (frameIndex < 0 || frameIndex >= frames.size() || frameIndex == lastFrameIndex) {
            return;
        }
        // Recorded before the null and empty checks, so such a frame is not retried on every
        // update.
        lastFrameIndex = frameIndex;

        List<LayerData> layers = frames.get(frameIndex);
        if (layers == null)
            return;
        int spriteCount = layers.size();
        if (spriteCount <= 0)
            return;
        // loadTextures sized layerOrder and the pool to the largest frame, so every index here
        // fits.
        for (int i = 0; i < spriteCount; i++)
            layerOrder[i] = i;
        // Order the layer indices by ascending zOrder
        if (spriteCount > 1) {
            // Exchange sort: for each position, any later layer with a smaller zOrder is swapped
            // in. For zOrders 3,1,2 the order becomes indices 1,2,0, which is z 1,2,3. A null
            // layer is skipped as the pivot.
            for (int i = 0; i < spriteCount - 1; i++) {
                LayerData layer = layers.get(layerOrder[i]);
                if (layer == null)
                    continue;
                for (int j = i + 1; j < spriteCount; j++) {
                    LayerData other = layers.get(layerOrder[j]);
                    if (other != null && other.zOrder < layer.zOrder) {
                        int temp = layerOrder[i];
                        layerOrder[i] = layerOrder[j];
                        layerOrder[j] = temp;
                        layer = other;
                    }
                }
            }
        }

        for (int i = 0; i < spriteCount; i++) {
            LayerData layer = layers.get(layerOrder[i]);
            if (layer == null)
                continue;
            // Lower zOrder gets a lower pool slot, and renderFrame draws slots in order, so higher
            // zOrder ends up on top.
            ImageNode sprite = sprites.get(i);
            Texture t = TextureRenderer.getInstance().getCachedTexture(layer.url);
            sprite.setTexture(t);
            // A non-negative layer size wins; otherwise the texture's size, and 1 by 1 when no
            // texture is cached. The LayerData default of 960 by 540 applies unless a negative
            // size was set.
            if (layer.width >= 0 && layer.height >= 0)
                sprite.setSize(layer.width, layer.height);
            else if (t != null)
                sprite.setSize(sprite.texture.width, sprite.texture.height);
            else
                sprite.setSize(1, 1);
            sprite.zIndex = layer.zOrder;
            sprite.setPosition(layer.x, layer.y);
            sprite.setScale(layer.scaleX, layer.scaleY);
            sprite.setOpacity(layer.alpha);
            sprite.setRotation(layer.rotation, -1, -1);
            sprite.setFlipMode(layer.flipMode);
            // Child nodes are only updated here, when the frame changes, not on every update call.
            sprite.propagateChange();
            sprite.update();
        }
    }
    
    private void advanceFrame() {
        // once halts on the last frame; with zero frames (one in round mode) nothing moves.
        if ((playMode == PlayMode.once) && (frameIndex < frameCount - 1)) {
            frameIndex = frameIndex + 1;
            return;
        } else if (playMode == PlayMode.loop && frameCount > 0) {
            // With 3 frames, loop goes 0,1,2,0.
            frameIndex = (++frameIndex) % frameCount;
        } else if (playMode == PlayMode.round && frameCount > 1) {
            // With 3 frames, round goes 0,1,2,1,0,1, reversing on reaching either end.
            if (frameIndex >= frameCount - 1) {
                direction = -1;
            } else if (frameIndex <= 0) {
                direction = 1;
            }
            frameIndex += direction;
        }
    }
    
    @Override
    public void setFlipMode(int mode) {
        // Rendering uses the mode shifted by two (0 becomes 2, 3 becomes 1), while flipMode keeps
        // the caller's value.
        super.setFlipMode((mode + 2) % 4);
        flipMode = mode;
    }
    
    @Override
    public void draw() {
        if (!texturesReady || !isVisible() || opacity <= 0 || texture == null) {
            return;
        }
        // The framebuffer is filled before super.draw runs, so it sees this frame's content.
        renderFrame();
        super.draw();
    }

    // Draws the current frame's layers into this sprite's framebuffer, then restores the framebuffer and viewport bound before
    private void renderFrame() {
        Texture fboInfo = this.getFboInfo();
        int[] bound = new int[5];
        // bound[0] receives the current framebuffer and bound[1] to bound[4] the viewport's x, y,
        // width and height.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, bound, 1);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboInfo.textureId);
        GLES20.glViewport(0, 0, fboInfo.width, fboInfo.height);
        // Cleared to transparent each draw, so the previous frame's layers never show through.
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // An index past the frame list leaves the framebuffer cleared and empty.
        List<LayerData> layers = frameIndex < frames.size() ? frames.get(frameIndex) : null;
        if (layers != null) {
            int spriteCount = layers.size();
            // Only the first size() nodes of the pool are drawn, since larger frames leave extra
            // nodes holding stale layers.
            for (int i = 0; i < spriteCount; i++) {
                ImageNode sprite = sprites.get(i);
                if (sprite != null) {
                    sprite.draw();
                }
            }
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bound[0]);
        // Restores the viewport bound before: the screen's scaled design area, or the group's
        // while the sprite is drawn into one, so later siblings still draw into the group.
        GLES20.glViewport(bound[1], bound[2], bound[3], bound[4]);
    }
            
    /**
     * Loads every non-empty key, including ones that were already present in ResourceStore, then
     * sets the flag that unblocks update and draw.
     */
    private void onTexturesReady() {
        for (int i = 0; i < textureKeys.size(); i++) {
            String resourceUrl = textureKeys.get(i);
            if (resourceUrl != null && resourceUrl.length() > 0)
                TextureRenderer.getInstance().loadTexture(resourceUrl);
        }
        texturesReady = true;
    }
    
    private void loadTextures() {
        List<String> textureDownloadList = new ArrayList<String>();
        int maxSpriteCount = 0;
        for (int i = 0; i < frames.size(); i++) {
            List<LayerData> layers = frames.get(i);
            if (layers == null)
                continue;
            int spriteCount = layers.size();
            if (spriteCount > maxSpriteCount)
                maxSpriteCount = spriteCount;
            for (int j = 0; j < spriteCount; j++) {
                String resourceUrl = layers.get(j).url;
                // Only URLs missing from ResourceStore are downloaded, each once even when several
                // frames share it.
                if (!ResourceStore.getInstance().hasResource(resourceUrl) && !textureDownloadList.contains(resourceUrl))
                    textureDownloadList.add(resourceUrl);
                if (!textureKeys.contains(resourceUrl))
                    textureKeys.add(resourceUrl);
            }
        }
        layerOrder = new int[maxSpriteCount];
        for (int i = 0; i < maxSpriteCount; i++) {
            ImageNode sprite = new ImageNode();
            // Ties each pooled node to this sprite as its parent.
            sprite.parent = this;
            sprites.add(sprite);
        }
        // With nothing to download, textures become ready at once, inside setFrames.
        boolean textureDownloadFinish = textureDownloadList.size() <= 0;
        
        if (!textureDownloadFinish) {            
            String[] list = new String[textureDownloadList.size()];
            for (int i = 0; i < list.length; i++)
                list[i] = textureDownloadList.get(i);
            Engine.requestFiles(list, new JsonCallback() {
                @Override
                public void onComplete(JSONObject param) {
                    // A result arriving after the sprite is destroyed is ignored.
                    if (destroyed) {
                        return;
                    }
                    // Progress reports below 1 are ignored; a missing "process" key counts as
                    // done.
                    double process = param.optDouble("process", 1.0);
                    if (process == 1) {
                        onTexturesReady();
                    }
                }
            }, false);
        } else {
            onTexturesReady();
        }
    }
    
    @Override
    public void releaseTexture() {
        if (textureKeys != null) {
            // Cached textures are released by key before the pool nodes let go of theirs.
            TextureRenderer.getInstance().releaseByKey(textureKeys);
            textureKeys.clear();
        }
        
        if (sprites != null) {
            for (int i = 0; i < sprites.size(); i++) {
                sprites.get(i).setTexture(null);
                sprites.get(i).release();
            }
            sprites.clear();
        }
        super.releaseTexture();
    }
    
    @Override
    public void release() {
        // super.release runs first; the frame lists are emptied afterwards, including those passed
        // to setFrames.
        super.release();
        layerOrder = null;

        if (frames != null) {
            for (int i = 0; i < frames.size(); i++) {
                if (frames.get(i) != null)
                    frames.get(i).clear();
            }
            frames.clear();
        }
    }
}
