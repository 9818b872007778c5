/*
 * Draws one textured node by turning its position, scale, pivot, rotation, crop, flip and optional
 * nine-slice insets into normalized vertex and texture-coordinate buffers, then passing them to
 * TextureRenderer, optionally with a mask, a timed effect or a scissor rectangle. update()
 * rebuilds the buffers only while needsRedraw is set and, once a rebuild clears it, recomputes the
 * scissor box and the in-view flag. draw() only reads those results, so update must run before
 * draw for changed state to appear. getSpriteInfo supplies the parent-relative placement that
 * every geometry step uses, and a parent that owns an FBO makes drawing go into that framebuffer.
 */
package com.b.a.animation;

import android.opengl.GLES20;

import com.game.engine.core.Engine;
import com.game.engine.core.JsonCallback;
import com.game.engine.core.Texture;
import com.b.a.geometry.GlGeometry;
import com.b.a.geometry.ResourceStore;
import com.b.a.geometry.TextureRenderer;
import com.b.a.model.FilterEffect;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import org.json.JSONObject;

public class Sprite extends SpriteNode {
    /**
     * Starts false and becomes true only in release().
     */
    protected boolean destroyed = false;
    public Texture maskTexture = null;
    public Texture texture = null;
    /**
     * Eight floats, x then y for the corners top-left, top-right, bottom-left and bottom-right in
     * normalized coordinates; the nine-slice path replaces it with 32 floats for a 4x4 grid.
     */
    private FloatBuffer vertexBuffer;
    /**
     * Same corner order as vertexBuffer, holding u and v instead of x and y.
     */
    private FloatBuffer texCoordBuffer;
    /**
     * 0 keeps the texture as is, 1 swaps left and right, 2 swaps top and bottom, 3 does both; any
     * other value acts like 0.
     */
    protected int flipMode;
    /**
     * Crop rectangle in texture pixels; while width and height are both 0 the whole texture is
     * used.
     */
    private int cropX;
    private int cropY;
    private int cropWidth;
    private int cropHeight;
    /**
     * Target size of the nine-slice grid; a positive value also overrides getWidth/getHeight.
     */
    protected int zoomWidth;
    protected int zoomHeight;
    /**
     * Insets in pixels: [0] left, [1] right, [2] top, [3] bottom, as the grid builders read them.
     */
    protected int[] sliceParts;
    private ShortBuffer indexBuffer;
    private JsonCallback successCallback;
    private JsonCallback failCallback;
    /**
     * Set only by createFbo; child sprites read it through getFboInfo to draw into this sprite's
     * framebuffer.
     */
    private Texture fboInfo;

    /**
     * Single instance that getSpriteInfo overwrites and returns, so no allocation happens per
     * frame.
     */
    private SpriteInfo spriteInfo;
    /**
     * Left, right, top, bottom edges in pixels, handed to setVertexRect.
     */
    private float[] vertexCoords;
    /**
     * x, y, width, height of the GL scissor; a first element below 0 means no scissor.
     */
    private int[] scissorBox;

    /**
     * Written by updateClipState; draw skips the node while it is false.
     */
    private boolean inView;
    private boolean transparencyFiltering;
    /**
     * Compared in setMaskUrl so that passing the current URL again does nothing.
     */
    private String maskUrl;
    /**
     * True only after loadMask obtained a texture; drawContent then sizes the mask by its own
     * dimensions.
     */
    private boolean maskReady;

    private FilterEffect animData;
    /**
     * Advanced by animData.deltaTime on each drawn frame, not by wall-clock time.
     */
    private float animElapsed;

    public Sprite() {
        // Set so the first update() builds geometry.
        needsRedraw = true;

        // 8 floats of 4 bytes each for four x,y corners, in a direct native-order buffer as GL
        // client arrays need.
        vertexBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        flipMode = 0;
        zoomWidth = zoomHeight = 0;
        sliceParts = null;
        indexBuffer = null;
        resetCrop();
        successCallback = failCallback = null;
        fboInfo = null;

        // Unit scale and no parent FBO until getSpriteInfo fills it in.
        spriteInfo = new SpriteInfo(0, 0, 1, 1, null);
        vertexCoords = new float[4];
        // No scissor until updateClipState finds a clipping parent.
        scissorBox = new int[] {-1, -1, -1, -1};
        inView = false;
        transparencyFiltering = false;

        destroyed = false;
        maskUrl = "";
        maskReady = false;
        animElapsed = 0;
    }

    /**
     * Returns early when hidden, fully transparent or without texture. The accumulated opacity
     * replaces the node's own value only for this draw and is restored afterwards, so it is not
     * multiplied in again on the next frame.
     */
    @Override
    public void draw() {
        if (!isVisible() || opacity <= 0 || texture == null) return;

        boolean isVisible = isInView();
        if (isVisible) {
            float currentOpa = opacity;
            opacity = getTotalOpacity();
            Texture parentFbo = null;
            // The parent is cast to Sprite, so any parent must be a Sprite or null.
            Sprite spriteParent = (Sprite) parent;
            if (spriteParent != null) {
                parentFbo = spriteParent.getFboInfo();
            }
            // Slot 0 receives the previously bound framebuffer and slots 1 to 4 the viewport x, y,
            // width and height.
            int[] bound = new int[5];
            if (parentFbo != null) {
                GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
                GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, bound, 1);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, parentFbo.textureId);
                // The viewport matches the FBO size, which is the size the vertex builders
                // normalized against.
                GLES20.glViewport(0, 0, parentFbo.width, parentFbo.height);
            }
            // The scissor is only set and cleared around drawContent when updateClipState stored a
            // box.
            if (scissorBox[0] >= 0) {
                applyScissor();
            }
            drawContent();
            if (scissorBox[0] >= 0) {
                endRender();
            }
            // The framebuffer and viewport bound before are restored, so later siblings (a shape
            // binds nothing itself) still draw into the group's FBO while it draws its children.
            if (parentFbo != null) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bound[0]);
                GLES20.glViewport(bound[1], bound[2], bound[3], bound[4]);
            }
            opacity = currentOpa;
        }
    }

    private void drawContent() {
        // The effect path ignores nine-slice indices and mask ratios and passes the elapsed time
        // as it was before this frame's increment.
        if (animData != null && animData.effectType != Engine.EffectType.NONE) {
            TextureRenderer.getInstance().drawEffect(texture, animData, vertexBuffer, texCoordBuffer,
                    maskTexture, opacity, animElapsed);
            animElapsed += animData.deltaTime;
            // With index > 0, the effect starts over once elapsed time covers index durations; for
            // example, duration 500 and index 2 restart it when animElapsed reaches 1000.
            if (animData.index > 0 && animElapsed / animData.duration >= animData.index) {
                animElapsed = 0;
            }
        } else {
            // Mask parameters: [0] mask uses its own size, [1]/[2] size ratio, [3] sprite renders to its own FBO
            float[] maskInfo = null;
            // Example: no own FBO, mask loaded, sprite 200x100, mask 100x100 gives flags [0]=1,
            // [3]=0 and ratios 2 and 1.
            if (maskTexture != null) {
                maskInfo = new float[4];
                maskInfo[0] = maskInfo[3] = 0;
                maskInfo[1] = maskInfo[2] = 1;
                int dstW = width, dstH = height;
                int maskW = width, maskH = height;
                if (fboInfo != null) {
                    maskInfo[3] = 1;
                    dstW = texture.width;
                    dstH = texture.height;
                }
                // While a new mask URL is downloading, the previous mask texture is still drawn
                // but maskReady is false, so maskW/H equal the destination size and both ratios
                // stay 1.
                if (maskReady) {
                    maskInfo[0] = 1;
                    maskW = maskTexture.width;
                    maskH = maskTexture.height;
                }
                // When the mask is loaded and this sprite has its own FBO, both flags are cleared,
                // but the ratios still use the texture size over the mask size, e.g. 512 over 256
                // gives 2.
                if (maskInfo[0] * maskInfo[3] != 0) {
                    maskInfo[3] = maskInfo[0] = 0;
                }
                maskInfo[1] = dstW * 1.f / maskW;
                maskInfo[2] = dstH * 1.f / maskH;
            }
            // The index buffer goes out only in nine-slice mode, so the renderer draws the
            // 16-vertex grid; otherwise it draws the plain four-vertex quad.
            TextureRenderer.getInstance().drawTexture(texture, vertexBuffer, texCoordBuffer, opacity,
                    maskTexture, sliceParts != null ? indexBuffer : null, maskInfo);
        }
    }

    /**
     * Stores the mode even when the size is negative, then writes the single-quad texture
     * coordinates. The crop is applied only when a texture exists; it turns the pixel rectangle
     * into 0..1 fractions and replaces width and height with the crop size. Example: texture 256
     * wide, cropX 64, cropWidth 128 gives left 0.25 and right 0.75; mode 1 then swaps them.
     */
    public void setFlipMode(int type) {
        flipMode = type;
        if (width < 0 || height < 0) return;

        float left = 0, right = 1, top = 0, bottom = 1;
        if (cropWidth > 0 || cropHeight > 0) {
            if (texture != null) {
                left = cropX * 1.f / texture.width;
                right = (cropX + cropWidth) * 1.f / texture.width;
                top = cropY * 1.f / texture.height;
                bottom = (cropY + cropHeight) * 1.f / texture.height;
                width = cropWidth;
                height = cropHeight;
            }
        }
        float tmp;
        if (type == 1) {
            tmp = right;
            right = left;
            left = tmp;
        } else if (type == 2) {
            tmp = top;
            top = bottom;
            bottom = tmp;
        } else if (type == 3) {
            tmp = right;
            right = left;
            left = tmp;
            tmp = top;
            top = bottom;
            bottom = tmp;
        }
        // Index 0 and 4 get left, 2 and 6 get right, 1 and 3 get top, 5 and 7 get bottom, matching
        // the corner order of the vertex buffer.
        for (int i = 0; i < 8; i++) {
            if (i % 4 == 0) {
                texCoordBuffer.put(i, left);
            } else if (i % 4 == 2) {
                texCoordBuffer.put(i, right);
            } else if (i < 4) {
                texCoordBuffer.put(i, top);
            } else {
                texCoordBuffer.put(i, bottom);
            }
        }
    }

    @Override
    public void update() {
        super.update();
        // Nine-slice sprites rebuild the grid, other sprites the quad.
        if (needsRedraw) {
            if (sliceParts != null) {
                updateSliced();
            } else {
                updateVertices();
            }
            // Both builders return early without a texture and leave needsRedraw set, so clipping
            // is recomputed only after geometry was actually rebuilt, and the rebuild is tried
            // again on the next update.
            if (!needsRedraw) {
                updateClipState();
            }
        }
    }

    private void updateSimpleVertices() {
        SpriteInfo info = getSpriteInfo();
        float x = info.posX, y = info.posY, zx = info.zoomX, zy = info.zoomY;
        // This local holds the parent's FBO, not the field of the same name that belongs to this
        // sprite.
        Texture fboInfo = info.parentFbo;
        // Example: pivotX 0.5, width 100, scale 2 moves the left edge 100 pixels left, so the
        // sprite is centered on its position.
        if (pivotX != 0 || pivotY != 0) {
            x -= pivotX * width * zx;
            y -= pivotY * height * zy;
        }

        // Coordinates are normalized against the parent FBO when drawing into one, otherwise
        // against the design canvas.
        int canvasWidth = Engine.designWidth, canvasHeight = Engine.designHeight;
        if (fboInfo != null) {
            canvasWidth = fboInfo.width;
            canvasHeight = fboInfo.height;
        }

        vertexCoords[0] = x;
        vertexCoords[1] = width * zx + x;
        vertexCoords[2] = y;
        vertexCoords[3] = height * zy + y;
        GlGeometry.getInstance().setVertexRect(vertexBuffer, 0, vertexCoords, canvasWidth, canvasHeight);
        ((Buffer) vertexBuffer).position(0);
        needsRedraw = false;
    }

    /**
     * Only a nonzero rotation needs the per-corner path; otherwise an axis-aligned rectangle is
     * enough.
     */
    protected void updateVertices() {
        if (texture == null) return;
        if (rotation != 0) {
            updateRotatedVertices();
        } else {
            updateSimpleVertices();
        }
    }

    /**
     * Builds the unrotated box with right and bottom edges truncated to whole pixels, rotates each
     * corner about the center and writes them in the same corner order as the texture coordinates.
     */
    private void updateRotatedVertices() {
        SpriteInfo info = getSpriteInfo();
        float x = info.posX, y = info.posY, zx = info.zoomX, zy = info.zoomY;
        Texture fboInfo = info.parentFbo;

        if (pivotX != 0 || pivotY != 0) {
            x -= pivotX * width * zx;
            y -= pivotY * height * zy;
        }

        float right = (int) (width * zx) + x;
        float bottom = (int) (height * zy) + y;
        float centerX = (x + right) / 2;
        float centerY = (y + bottom) / 2;
        // Rotation center fractions of the scaled size replace the box middle; e.g. width 100,
        // scale 1, rotationCenterX 0 puts the center on the left edge.
        if (rotationCenterX >= 0 || rotationCenterY >= 0) {
            centerX = (int) (rotationCenterX * width * zx) + x;
            centerY = (int) (rotationCenterY * height * zy) + y;
        }
        // Java's remainder keeps the sign, so 450 becomes 90 and -90 stays -90.
        int angle = rotation % 360;

        float x0 = GlGeometry.getInstance().rotatePointX(x, y, centerX, centerY, angle), y0 = GlGeometry.getInstance().rotatePointY(x, y, centerX, centerY, angle),
                x1 = GlGeometry.getInstance().rotatePointX(right, y, centerX, centerY, angle), y1 = GlGeometry.getInstance().rotatePointY(right, y, centerX, centerY, angle),
                x2 = GlGeometry.getInstance().rotatePointX(x, bottom, centerX, centerY, angle), y2 = GlGeometry.getInstance().rotatePointY(x, bottom, centerX, centerY, angle),
                x3 = GlGeometry.getInstance().rotatePointX(right, bottom, centerX, centerY, angle), y3 = GlGeometry.getInstance().rotatePointY(right, bottom, centerX, centerY, angle);

        ((Buffer) vertexBuffer).position(0);
        // Inside a parent FBO each corner is normalized against that FBO's size; otherwise the
        // design-canvas conversion is used.
        if (fboInfo != null) {
            vertexBuffer.put(GlGeometry.getInstance().normalizeX(x0, fboInfo.width));
            vertexBuffer.put(GlGeometry.getInstance().normalizeY(y0, fboInfo.height));
            vertexBuffer.put(GlGeometry.getInstance().normalizeX(x1, fboInfo.width));
            vertexBuffer.put(GlGeometry.getInstance().normalizeY(y1, fboInfo.height));
            vertexBuffer.put(GlGeometry.getInstance().normalizeX(x2, fboInfo.width));
            vertexBuffer.put(GlGeometry.getInstance().normalizeY(y2, fboInfo.height));
            vertexBuffer.put(GlGeometry.getInstance().normalizeX(x3, fboInfo.width));
            vertexBuffer.put(GlGeometry.getInstance().normalizeY(y3, fboInfo.height));
        } else {
            vertexBuffer.put(GlGeometry.getInstance().toNormalizedX(x0));
            vertexBuffer.put(GlGeometry.getInstance().toNormalizedY(y0));
            vertexBuffer.put(GlGeometry.getInstance().toNormalizedX(x1));
            vertexBuffer.put(GlGeometry.getInstance().toNormalizedY(y1));
            vertexBuffer.put(GlGeometry.getInstance().toNormalizedX(x2));
            vertexBuffer.put(GlGeometry.getInstance().toNormalizedY(y2));
            vertexBuffer.put(GlGeometry.getInstance().toNormalizedX(x3));
            vertexBuffer.put(GlGeometry.getInstance().toNormalizedY(y3));
        }
        ((Buffer) vertexBuffer).position(0);
        needsRedraw = false;
    }

    @Override
    public void release() {
        // Runs the base release first, then frees GL resources. Because texture ends up null, draw
        // and updateVertices return early afterwards, and updateSliced also returns because
        // sliceParts is null.
        super.release();
        if (sliceParts != null) {
            sliceParts = null;
        }
        if (indexBuffer != null) {
            indexBuffer = null;
        }

        releaseTexture();

        spriteInfo = null;
        vertexCoords = null;
        scissorBox = null;
        vertexBuffer = null;
        texCoordBuffer = null;
        // This flag makes a pending setMaskUrl download callback return without loading.
        destroyed = true;
    }

    /**
     * Frees the main texture, deletes this sprite's own framebuffer if createFbo made one, and
     * frees the mask; children then see a null FBO from getFboInfo.
     */
    public void releaseTexture() {
        TextureRenderer.getInstance().releaseTextureInfo(texture);
        texture = null;
        if (fboInfo != null) {
            TextureRenderer.getInstance().deleteFrameBuffer(fboInfo.textureId);
            fboInfo = null;
        }
        releaseMask();
    }

    /**
     * Applied through setFlipMode so the crop and the current flip produce one set of texture
     * coordinates; this also sets width and height to the crop size once a texture exists.
     */
    public void setCrop(int x, int y, int w, int h) {
        cropX = x;
        cropY = y;
        cropWidth = w;
        cropHeight = h;

        setFlipMode(flipMode);
        invalidate();
    }

    private void resetCrop() {
        // All zero means no crop, which both texture-coordinate builders check.
        cropHeight = cropWidth = cropY = cropX = 0;
    }

    protected void updateSliced() {
        // Texture coordinates are built before vertices because they may replace width and height
        // with the crop size. The index buffer is made only once.
        if (texture == null || sliceParts == null) return;
        initGridIndices();
        updateGridTexCoords(flipMode);
        if (rotation == 0) updateGridVertices();
        needsRedraw = false;
    }

    @Override
    public int getWidth() {
        // A positive zoomWidth from setSlice wins over the base width, so clipping tests use the
        // nine-slice size.
        int w = super.getWidth();
        if (zoomWidth > 0) w = zoomWidth;
        return w;
    }

    @Override
    public int getHeight() {
        int w = super.getHeight();
        if (zoomHeight > 0) w = zoomHeight;
        return w;
    }

    public void setMaskUrl(String url) {
        // Setting the current URL again neither reloads nor resets maskReady.
        if (maskUrl.equals(url)) return;
        maskUrl = url;
        maskReady = false;

        boolean textureReady = true;
        // A URL already in ResourceStore is loaded at once; otherwise it is requested first and
        // loaded when the request completes.
        if (url.length() > 0 && !ResourceStore.getInstance().hasResource(maskUrl)) {
            textureReady = false;
        }
        if (!textureReady) {
            Engine.requestFiles(new String[] {url}, new JsonCallback() {
                @Override
                public void onComplete(JSONObject result) {
                    if (destroyed) return;
                    // maskUrl is read when the download completes, so if the URL changed
                    // meanwhile, the latest one is loaded.
                    loadMask(maskUrl);
                }
            }, false);
        } else {
            loadMask(maskUrl);
        }
    }

    /**
     * Frees any previous mask first so only one mask texture is held; maskReady reports whether
     * the new load returned a texture.
     */
    private void loadMask(String url) {
        releaseMask();
        maskTexture = TextureRenderer.getInstance().loadTexture(url);
        maskReady = maskTexture != null;
    }

    public void releaseMask() {
        // Leaves maskUrl and maskReady unchanged.
        if (maskTexture == null) return;
        TextureRenderer.getInstance().releaseTextureInfo(maskTexture);
        maskTexture = null;
    }

    public void setTransparencyFiltering(boolean option) {
        // When true, hitTest also checks that the touched texture pixel is visible.
        transparencyFiltering = option;
    }

    public boolean isTransparencyFiltering() {
        return transparencyFiltering;
    }

    private void updateGridVertices() {
        // Grows to 32 floats (16 vertices, 128 bytes) the first time the grid is built; later
        // calls reuse the buffer.
        if (vertexBuffer.capacity() < 32) {
            vertexBuffer = ByteBuffer.allocateDirect(16 * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        SpriteInfo info = getSpriteInfo();
        float x = info.posX, y = info.posY, zx = info.zoomX, zy = info.zoomY;
        Texture fboInfo = info.parentFbo;

        // The pivot offset uses zoomWidth/zoomHeight, the size of the stretched grid, not the
        // texture width.
        if (pivotX != 0 || pivotY != 0) {
            x -= pivotX * zoomWidth * zx;
            y -= pivotY * zoomHeight * zy;
        }

        // Vertex i lies in column i % 4 and row i / 4. Example: zoomWidth 300, insets 20 and 30,
        // scale 1, x 0 gives columns at 0, 20, 270 and 300, so only the middle column stretches.
        for (int i = 0; i < 16; i++) {
            int px = i % 4;
            int py = i / 4;
            float tmpX, tmpY;
            if (px == 0) tmpX = x;
            else if (px == 1) tmpX = (int) (sliceParts[0] * zx) + x;
            else if (px == 2) tmpX = (int) ((zoomWidth - sliceParts[1]) * zx) + x;
            else tmpX = (int) (zoomWidth * zx) + x;

            if (py == 0) tmpY = y;
            else if (py == 1) tmpY = (int) (sliceParts[2] * zy) + y;
            else if (py == 2) tmpY = (int) ((zoomHeight - sliceParts[3]) * zy) + y;
            else tmpY = (int) (zoomHeight * zy) + y;

            if (fboInfo != null) {
                vertexBuffer.put(i * 2, GlGeometry.getInstance().normalizeX(tmpX, fboInfo.width));
                vertexBuffer.put(i * 2 + 1, GlGeometry.getInstance().normalizeY(tmpY, fboInfo.height));
            } else {
                vertexBuffer.put(i * 2, GlGeometry.getInstance().toNormalizedX(tmpX));
                vertexBuffer.put(i * 2 + 1, GlGeometry.getInstance().toNormalizedY(tmpY));
            }
        }
        ((Buffer) vertexBuffer).position(0);
    }

    /**
     * Maps the grid columns and rows to texture fractions; inset lines are measured from the crop
     * origin. Example: texture 100 wide, no crop, width 100, insets 20 and 30 give 0, 0.2, 0.7 and
     * 1. Modes 1 and 3 reverse the column order, modes 2 and 3 the row order.
     */
    private void updateGridTexCoords(int type) {
        flipMode = type;
        if (width <= 0 || height <= 0 || texture == null) return;
        if (texCoordBuffer.capacity() < 32) {
            texCoordBuffer = ByteBuffer.allocateDirect(16 * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        float left = 0, right = 1, top = 0, bottom = 1;
        if (cropWidth > 0 || cropHeight > 0) {
            left = cropX * 1.f / texture.width;
            right = (cropX + cropWidth) * 1.f / texture.width;
            top = cropY * 1.f / texture.height;
            bottom = (cropY + cropHeight) * 1.f / texture.height;
            width = cropWidth;
            height = cropHeight;
        }

        float tmpX1, tmpY1, tmpX2, tmpY2;
        tmpX1 = (cropX + sliceParts[0]) * 1.f / texture.width;
        tmpX2 = (cropX + width - sliceParts[1]) * 1.f / texture.width;
        tmpY1 = (cropY + sliceParts[2]) * 1.f / texture.height;
        tmpY2 = (cropY + height - sliceParts[3]) * 1.f / texture.height;

        for (int i = 0; i < 16; i++) {
            int tx = i % 4, ty = i / 4;
            float tmpX, tmpY;
            if (type == 1 || type == 3) {
                if (tx == 0) tmpX = right;
                else if (tx == 1) tmpX = tmpX2;
                else if (tx == 2) tmpX = tmpX1;
                else tmpX = left;
            } else {
                if (tx == 0) tmpX = left;
                else if (tx == 1) tmpX = tmpX1;
                else if (tx == 2) tmpX = tmpX2;
                else tmpX = right;
            }

            if (type == 2 || type == 3) {
                if (ty == 0) tmpY = bottom;
                else if (ty == 1) tmpY = tmpY2;
                else if (ty == 2) tmpY = tmpY1;
                else tmpY = top;
            } else {
                if (ty == 0) tmpY = top;
                else if (ty == 1) tmpY = tmpY1;
                else if (ty == 2) tmpY = tmpY2;
                else tmpY = bottom;
            }

            texCoordBuffer.put(i * 2, tmpX);
            texCoordBuffer.put(i * 2 + 1, tmpY);
        }
    }

    // Two triangles per cell of the 4x4 nine-slice vertex grid
    private void initGridIndices() {
        if (indexBuffer != null) return;
        short[] indices = new short[] {
                0, 1, 4,
                5, 4, 1,
                1, 2, 5,
                6, 5, 2,
                2, 3, 6,
                7, 6, 3,
                4, 5, 8,
                9, 8, 5,
                5, 6, 9,
                10, 9, 6,
                6, 7, 10,
                11, 10, 7,
                8, 9, 12,
                13, 12, 9,
                9, 10, 13,
                14, 13, 10,
                10, 11, 14,
                15, 14, 11
        };
        // Two bytes per short index; the position is reset so GL reads from the first index.
        indexBuffer = ByteBuffer.allocateDirect(2 * indices.length).order(ByteOrder.nativeOrder())
                .asShortBuffer().put(indices);
        ((Buffer) indexBuffer).position(0);
    }

    public void setSlice(int[] parts, int zoomW, int zoomH) {
        // Arrays without exactly four entries are ignored. The array is compared by reference, so
        // passing the same array again with the same sizes does nothing even if its entries
        // changed.
        if (parts.length != 4 || (sliceParts == parts && zoomW == zoomWidth && zoomHeight == zoomH)) return;
        sliceParts = parts;
        zoomWidth = zoomW;
        zoomHeight = zoomH;
        invalidate();
    }

    public void clearSlice() {
        // The next update returns to the four-vertex quad; the index buffer and the larger buffers
        // are kept and reused.
        if (sliceParts == null) return;
        sliceParts = null;
        invalidate();
    }

    /**
     * Assumes visible, then clears inView if the size from getWidth/getHeight, placed and scaled
     * by getSpriteInfo, lies outside the view. In the clip branch viewW and viewH hold the right
     * and bottom edges rather than sizes. The box used is unrotated.
     */
    private void updateClipState() {
        inView = true;
        int viewX = 0, viewY = 0, viewW = Engine.designWidth, viewH = Engine.designHeight;
        SpriteInfo info = getSpriteInfo();
        float x = info.posX, y = info.posY, zx = info.zoomX, zy = info.zoomY;
        int w = getWidth(), h = getHeight();
        // Inside an FboGroup the view is the whole FBO and no scissor is used.
        if (parent instanceof FboGroup) {
            viewW = info.parentFbo.width;
            viewH = info.parentFbo.height;
            scissorBox[0] = -1;
        } else if (parent instanceof ClipGroup) {
            Texture fboInfo = ((ClipGroup) parent).getFboInfo();
            boolean hasClip = ((ClipGroup) parent).hasClip();
            if (hasClip) {
                int[] scissor = ((ClipGroup) parent).getScissorRect();
                viewX = scissor[0];
                viewW = scissor[0] + scissor[2];
                viewY = scissor[1];
                viewH = scissor[1] + scissor[3];

                // A clip rectangle with no width or height hides the sprite entirely.
                if (scissor[2] <= 0 || scissor[3] <= 0) {
                    inView = false;
                }
                // Flip to GL's bottom-left scissor origin
                if (fboInfo == null) {
                    // Example: designHeight 720, scissor y 100 and height 200 give a GL y of 420,
                    // which is then scaled and offset into window pixels.
                    scissor[1] = Engine.designHeight - scissor[1] - scissor[3];
                    scissorBox[0] = Math.round(Engine.offsetX + scissor[0] * Engine.scale);
                    scissorBox[1] =  Math.round(Engine.offsetY + scissor[1] * Engine.scale);
                    scissorBox[2] = Math.round(scissor[2] * Engine.scale);
                    scissorBox[3] = Math.round(scissor[3] * Engine.scale);
                } else {
                    // Inside the clip group's FBO the rectangle is flipped against the FBO height
                    // and kept in FBO pixels, with no screen scale or offset.
                    scissor[1] = fboInfo.height - scissor[1] - scissor[3];
                    System.arraycopy(scissor, 0, scissorBox, 0, 4);
                }
            } else {
                scissorBox[0] = -1;
            }
        } else {
            scissorBox[0] = -1;
        }
        if (pivotX != 0 || pivotY != 0) {
            x -= pivotX * w * zx;
            y -= pivotY * h * zy;
        }
        // Example: width 100, scale 1, x -100 puts the right edge at 0, which does not pass a view
        // starting at 0, so the sprite is culled.
        if (w * zx + x <= viewX) {
            inView = false;
        } else if (x > viewW) {
            inView = false;
        }

        if (h * zy + y <= viewY) {
            inView = false;
        } else if (y > viewH) {
            inView = false;
        }
    }

    protected void applyScissor() {
        // Checks for null because release() clears scissorBox.
        if (scissorBox != null && scissorBox[0] >= 0) {
            TextureRenderer.getInstance().enableScissor(scissorBox);
        }
    }

    protected void endRender() {
        TextureRenderer.getInstance().disableScissor();
    }

    protected boolean isInView() {
        return inView;
    }

    public FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    public FloatBuffer getTexCoordBuffer() {
        return texCoordBuffer;
    }

    public void setTexture(Texture texture) {
        // Only stores the reference; it neither rebuilds geometry nor frees the previous texture.
        this.texture = texture;
    }

    class SpriteInfo {
        /**
         * Mutable holder that getSpriteInfo refills on each call.
         */
        public float posX, posY, zoomX, zoomY;
        public Texture parentFbo;

        public SpriteInfo(float x, float y, float zx, float zy, Texture parentFbo) {
            posX = x;
            posY = y;
            zoomX = zx;
            zoomY = zy;
            this.parentFbo = parentFbo;
        }
    }

    public void setCallbacks(JsonCallback success, JsonCallback fail) {
        successCallback = success;
        failCallback = fail;
    }

    public void fireSuccess() {
        // Callbacks receive a null result and are skipped when not set.
        if (successCallback != null) successCallback.onComplete(null);
    }

    public void fireFail() {
        if (failCallback != null) failCallback.onComplete(null);
    }

    public Texture getFboInfo() {
        return fboInfo;
    }

    /**
     * fboInfo.textureId holds the framebuffer id rather than the colour texture, which is why
     * draw() binds it and releaseTexture deletes it as a framebuffer.
     */
    public void createFbo(int textureId, int width, int height) {
        int fboId = TextureRenderer.getInstance().createFrameBuffer(textureId, width, height);
        // Wraps the new framebuffer id with its size so children can normalize against it.
        fboInfo = Texture.create(fboId, width, height);
    }

    @Override
    public boolean hitTest(int touchX, int touchY) {
        boolean result = super.hitTest(touchX, touchY);
        // Only sprites with transparency filtering test the texture pixel; for example, a 256 px
        // texture shown 128 px wide at scale 1 maps a touch 10 px in to pixel 20.
        if (result && transparencyFiltering) {
            if (texture != null) {
                // The touch offset from the sprite's absolute top-left is scaled by texture pixels
                // per screen pixel; without a texture a filtered sprite never counts as hit.
                int x = getAbsoluteX(), y = getAbsoluteY();
                float newX = texture.width / (getTotalScaleX() * width);
                float newY = texture.height / (getTotalScaleY() * height);
                result = TextureRenderer.getInstance().isPixelVisible(texture.textureId,
                        (int) ((touchX - x) * newX), (int) ((touchY - y) * newY));
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns the one shared spriteInfo instance and overwrites it on every call, so a caller
     * that needs the values after another call must copy them.
     */
    public SpriteInfo getSpriteInfo() {
        float x, y, zx, zy;
        x = getDrawX();
        y = getDrawY();
        zx = scaleX;
        zy = scaleY;
        Texture fboInfo = null;
        // The parent is cast to Sprite, and clip and FBO groups to LayoutContainer.
        if (parent != null) {
            fboInfo = ((Sprite) parent).getFboInfo();
            if (parent instanceof ClipGroup) {
                LayoutContainer scrollParent = (LayoutContainer) parent;
                float tzx = scrollParent.getTotalScaleX();
                float tzy = scrollParent.getTotalScaleY();
                // Example: x 10, scrollX -5, total scale 2, parent absolute x 100 gives (10 - 5) *
                // 2 + 100 = 110, and the sprite's zoom is multiplied by 2.
                x = (x + scrollParent.scrollX) * tzx;
                y = (y + scrollParent.scrollY) * tzy;
                x += parent.getAbsoluteX();
                y += parent.getAbsoluteY();
                zx *= tzx;
                zy *= tzy;
            } else if (parent instanceof FboGroup) {
                LayoutContainer scrollParent = (LayoutContainer) parent;
                // Inside an FboGroup only the scroll offset is added, because drawing happens in
                // the FBO's own coordinates.
                x += scrollParent.scrollX;
                y += scrollParent.scrollY;
            }
        }

        spriteInfo.posX = x;
        spriteInfo.posY = y;
        spriteInfo.zoomX = zx;
        spriteInfo.zoomY = zy;
        spriteInfo.parentFbo = fboInfo;

        return spriteInfo;
    }

    public void setAnimData(FilterEffect data) {
        // A new effect starts from zero elapsed time; null or an effect of type NONE falls back to
        // plain texture drawing.
        animData = data;
        animElapsed = 0;
    }
}
