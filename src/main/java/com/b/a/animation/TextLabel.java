/*
 * Renders a text string as a sprite in one of two modes chosen at construction: drawing the lines
 * onto an Android Bitmap with Canvas and Paint and uploading it as one texture, or building
 * textured quads from a BitmapFont, grouped by the font page each glyph sits on. Setters only
 * record values and set a dirty flag. update() then rebuilds: measureSize re-splits the text into
 * lines (wrapping to the fixed width when one is set), and buildBitmap or buildFontMesh produces
 * the texture or the per-page index and UV data. In font mode the vertex positions are filled
 * separately by buildOutlineQuads through updateVertices, using the sprite's position and zoom.
 * draw() binds the parent's framebuffer and scissor if needed, draws outline quads before text
 * quads, and restores the previous GL state.
 */
package com.b.a.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;

import com.game.engine.core.Engine;
import com.game.engine.core.Texture;
import com.b.a.font.BitmapFont;
import com.b.a.font.Glyph;
import com.b.a.geometry.GlGeometry;
import com.b.a.geometry.TextureRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Width, height, texture, flipMode, opacity, parent and needsRedraw used below are inherited from
 * Sprite; only the font-mode paths replace how vertices are built and drawn.
 */
public class TextLabel extends Sprite {
    private String text;        // 文字内容
    private int color;          // 文字颜色
    /**
     * Filled by splitLines on every measureSize call, so it always reflects the last measure
     * rather than the last setText; it is null after release.
     */
    private List<String> lines; // 每一行文字的列表
    private int fontSize;       // 文字大小
    private int letterSpacing;  // 字间距。文字渲染的过程之中，所用测量宽度值offsetX，会加上letterSpacing
    private int lineHeight;     // 行高
    /**
     * Zero or less means no wrapping. A positive value makes splitLines wrap lines to this many
     * pixels and is returned as-is by getWidth.
     */
    private int fixedWidth;     // 定宽
    /**
     * Only getHeight reads this; the bitmap height and the mesh still follow the measured line
     * count.
     */
    private int fixedHeight;    // 定高

    /**
     * Drives all Canvas drawing and the Paint-based measuring fallback; its text size is set to
     * fontSize before each use, so fontSize changes take effect without re-creating it.
     */
    private Paint paint;

    private boolean dirty;      // 脏。脏之后会在下一次update的时候重新构建

    private boolean useBitmapFont;  // 是否使用bitmapFont
    /**
     * Null means Engine.defaultFont is used for measuring, meshing and drawing.
     */
    private BitmapFont font;

    /**
     * Font page numbers in the order they are first met in the text; a page's position here is the
     * index into uvBuffers, vertexBuffers, indexArrays and the outline lists. For example, if the
     * first glyph is on page 1 and the next on page 0, this holds [1, 0].
     */
    private List<Byte> textureIds;           // 纹理id列表
    private List<FloatBuffer> uvBuffers;     // 每一张纹理用到的uv坐标Buffer列表
    private List<FloatBuffer> vertexBuffers; // 每一张纹理用到的顶点坐标Buffer列表
    private List<short[]> indexArrays;       // 每一张纹理用到的indexArray列表。indexArray本身与纹理无关，但是因为每一张纹理绘制的数量个数不一样，所以最后每一张纹理都给一个indexArray
    private ShortBuffer indexBuffer;         // 每一次批量绘制的时候，传递给OpenGL用的indexBuffer。这个东西不能够每一次都创建，不然会创建太多的ShortBuffer

    private int outlineStyle; // 0：无描边。1：描边(outline)。2：高亮(highlight)。3：加粗(bold)。4：下划线(underline)
    /**
     * Colour for the outline copies (style 1), the offset shadow (style 2) and, in Canvas mode,
     * the underline (style 4).
     */
    private int outlineColor;

    // 描边(outline/highlight)用的buffer
    private List<FloatBuffer> outlineUvBuffers;
    /**
     * Style 1 stores four quads per glyph here, style 2 stores one, and any other style leaves
     * these outline lists empty.
     */
    private List<FloatBuffer> outlineVertexBuffers;
    private List<short[]> outlineIndexArrays;

    /**
     * Starts with empty text and dirty cleared, so nothing is built until a non-empty text or
     * another setter marks the label dirty; input is switched off for the label.
     */
    public TextLabel(boolean useBitmapFont) {
        super();
        setInputEnabled(false);

        this.useBitmapFont = useBitmapFont;

        this.font = null;
        this.text = "";
        this.color = 0xffffffff;
        this.lines = new ArrayList<>();
        this.fontSize = 20;
        this.letterSpacing = 0;
        this.lineHeight = 0;
        this.fixedHeight = 0;
        this.fixedWidth = 0;

        this.dirty = false;

        this.paint = new Paint();
        this.paint.setAntiAlias(true);

        this.textureIds = new ArrayList<>();
        this.uvBuffers = new ArrayList<>();
        this.vertexBuffers = new ArrayList<>();
        this.indexArrays = new ArrayList<>();
        this.indexBuffer = null;

        this.outlineStyle = 0;
        this.outlineColor = 0;

        this.outlineUvBuffers = new ArrayList<>();
        this.outlineVertexBuffers = new ArrayList<>();
        this.outlineIndexArrays = new ArrayList<>();
    }

    /**
     * 设置文字
     * @param text 文字内容
     */
    public void setText(String text) {
        // null is kept as empty text. Unchanged text returns early, so the texture or mesh is not
        // rebuilt needlessly.
        if(text == null) {
            text = "";
        }
        if(this.text.equals(text)) {
            return;
        }
        this.text = text;
        dirty = true;
    }

    /**
     * 设置颜色
     * @param color 颜色值
     */
    public void setColor(int color) {
        this.color = color;
        // In font mode the colour is passed as a tint at draw time, so no rebuild is needed; in
        // Canvas mode the colour is baked into the bitmap.
        if(!useBitmapFont) {
            dirty = true;
        }
    }

    /**
     * 设置字号与行高。注意有的时候行高会小于等于字号，这时候就看起来字符会叠在一起
     *
     * @param fontSize 字号。这个参数始终不能够为0
     * @param lineHeight 行高。设置为0的话，就是按照字体本身的行高
     */
    public void setFontSize(int fontSize, int lineHeight) {
        // fontSize only feeds Paint, so in font mode with a font available it changes nothing but
        // still triggers a rebuild.
        if(this.fontSize == fontSize && this.lineHeight == lineHeight) {
            return;
        }
        this.fontSize = fontSize;
        this.lineHeight = lineHeight;
        dirty = true;
    }

    /**
     * 设置字间距
     * @param space 字间距
     */
    public void setLetterSpacing(int space) {
        if(this.letterSpacing == space) {
            return;
        }
        this.letterSpacing = space;
        dirty = true;
    }

    /**
     * 设定宽高
     * @param width 固定宽度
     * @param height 固定高度
     */
    @Override
    public void setSize(int width, int height) {
        // Always marks dirty, even when the values are unchanged. The width becomes the wrap
        // width, not the bitmap width.
        this.fixedWidth = width;
        this.fixedHeight = height;
        dirty = true;
    }

    /**
     * 判断是不是需要重建
     */
    private void rebuildIfDirty() {
        if(!dirty) {
            return;
        }
        String curText = text;
        // With empty text the method returns while dirty stays set, leaving the existing texture
        // or mesh as it is until non-empty text arrives.
        if(curText == null || curText.length() <= 0){
            return;
        }

        if(!useBitmapFont) {
            buildBitmap();
        }
        else {
            buildFontMesh();
        }
    }

    /**
     * 创建纹理并且在上面画出文字的内容
     */
    private void buildBitmap() {
        // measureSize also re-splits lines, so this call both sizes the bitmap and prepares the
        // lines drawn below; the size already includes outline padding.
        int[] size = measureSize();
        // A zero width or height (for example when every line measures 0 pixels) leaves dirty set,
        // so the build is tried again on the next update.
        if(size[0] <= 0 || size[1] <= 0) {
            String curText = text;
            System.out.println("cur text: " + curText);
            measureSize();
            return;
        }

        // Example: with two lines, a 24-pixel line height, a widest line of 100 pixels and style
        // 1, the bitmap is 102 by 50.
        Bitmap bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        paint.setTextSize(fontSize);

        Paint.FontMetricsInt fontInfo = paint.getFontMetricsInt();
        int curLineHeight = getLineHeight();

        // The outline draws copies one pixel left and up, so everything shifts one pixel right
        // (and down below) to keep those copies inside the bitmap, matching the two pixels
        // measureSize adds.
        int stylePaddingLeft = outlineStyle == 1 ? 1 : 0;

        for(int i = 0; i < lines.size(); i++) {
            int offsetX = stylePaddingLeft;
            // Canvas draws text at its baseline, and ascent is negative, so subtracting it moves
            // the baseline below the top of the line. Example: line height 24, ascent -19 gives a
            // baseline of 43 for the second line (44 with style 1).
            int offsetY = i * curLineHeight - fontInfo.ascent;
            if(outlineStyle == 1) {
                offsetY += 1;
            }
            if(outlineStyle > 0) {
                paint.setColor(outlineColor);
                if(outlineStyle == 1) {
                    // draw outline
                    if(letterSpacing > 0) {
                        String cur = "";
                        for(int j = 0; j < lines.get(i).length(); j++) {
                            String str = "" + lines.get(i).charAt(j);
                            canvas.drawText(str, offsetX - 1, offsetY - 1, paint);
                            canvas.drawText(str, offsetX + 1, offsetY - 1, paint);
                            canvas.drawText(str, offsetX - 1, offsetY + 1, paint);
                            canvas.drawText(str, offsetX + 1, offsetY + 1, paint);
                            cur += str;
                            offsetX = stylePaddingLeft + (int)paint.measureText(cur) + j * letterSpacing;
                        }
                    }
                    else {
                        // Four copies at the diagonal one-pixel offsets in outlineColor form the
                        // outline; the main text drawn later covers their centre.
                        canvas.drawText(lines.get(i), offsetX - 1, offsetY - 1, paint);
                        canvas.drawText(lines.get(i), offsetX + 1, offsetY - 1, paint);
                        canvas.drawText(lines.get(i), offsetX - 1, offsetY + 1, paint);
                        canvas.drawText(lines.get(i), offsetX + 1, offsetY + 1, paint);
                    }
                }
                else if(outlineStyle == 2) {
                    // draw highlight
                    if(letterSpacing > 0) {
                        String cur = "";
                        for(int j = 0; j < lines.get(i).length(); j++) {
                            String str = "" + lines.get(i).charAt(j);
                            // Highlight is a single copy one pixel right and down, drawn first so
                            // it shows as a shadow behind the text.
                            canvas.drawText(str, offsetX + 1, offsetY + 1, paint);
                            cur += str;
                            offsetX = stylePaddingLeft + (int)paint.measureText(cur) + j * letterSpacing;
                        }
                    }
                    else {
                        canvas.drawText(lines.get(i), offsetX + 1, offsetY + 1, paint);
                    }
                }
            }

            // The outline pass advanced offsetX, so both offsets are recomputed from the line
            // start before the main text is drawn.
            offsetX = stylePaddingLeft;
            offsetY = i * curLineHeight - fontInfo.ascent;
            if(outlineStyle == 1) {
                offsetY += 1;
            }

            String postLetter = "";

            if(outlineStyle == 3) {
                // draw bold
                paint.setFakeBoldText(true);
            }
            else if(outlineStyle == 4) {
                // draw underline
                paint.setColor(outlineColor);
                // The underline spans the full bitmap width on the last pixel row of the line and
                // is drawn before the text, so glyphs overlap it.
                canvas.drawLine(0, (i + 1) * curLineHeight - 1, size[0], (i + 1) * curLineHeight - 1, paint);
            }

            // Restores the text colour, since the outline or underline branch left outlineColor on
            // the paint.
            paint.setColor(color);
            if(letterSpacing > 0) {
                String cur = "";
                for(int j = 0; j < lines.get(i).length(); j++) {
                    String str = "" + lines.get(i).charAt(j) + postLetter;
                    canvas.drawText(str, offsetX, offsetY, paint);
                    cur += str;
                    offsetX = stylePaddingLeft + (int)paint.measureText(cur) + j * letterSpacing;
                }
            }
            else {
                canvas.drawText(lines.get(i), offsetX, offsetY, paint);
            }
        }

        // The sprite takes the bitmap's size, which getWidth and getHeight return in Canvas mode
        // unless a fixed size is set.
        width = size[0];
        height = size[1];
        if(texture != null) {
            // The previous GL texture is deleted before being replaced, so each rebuild keeps only
            // one texture alive.
            TextureRenderer.getInstance().deleteTexture(texture.textureId);
        }
        texture = Texture.fromBitmap(bitmap);
        // Re-applies the current flip mode with the new texture in place.
        setFlipMode(flipMode);
        invalidate();
        dirty = false;
    }

    /**
     * 重新设置uvBuffers、vertexBuffers、indexBuffer的内容
     */
    private void buildFontMesh() {
        // Uses Engine.defaultFont as the font unless one was given through setFont.
        BitmapFont usedFont = Engine.defaultFont;
        if(font != null) {
            usedFont = font;
        }
        // A missing or unready font leaves dirty set, so the mesh is built on a later update once
        // the font is ready.
        if(usedFont == null || !usedFont.isReady()) {
            return;
        }

        // Every rebuild starts from empty lists and allocates fresh direct buffers sized to the
        // current text.
        clearBuffers();

        // Called for its side effect of re-splitting the text into lines; the returned size is not
        // needed in font mode.
        measureSize();

        int maxIndexCount = 0;
        // Parallel to textureIds: the number of glyph quads that page will hold.
        List<Integer> pageCounts = new ArrayList<>(); // quad count of each texture

        // count texture count & quad count per texture
        for(int i = 0; i < lines.size(); i++) {
            for(int j = 0; j < lines.get(i).length(); j++) {
                Glyph glyph = usedFont.getGlyph(lines.get(i).charAt(j));
                // Characters with no glyph are skipped here and in the fill pass below, so the
                // counts match the slots later written.
                if(glyph == null) {
                    continue;
                }

                if(!textureIds.contains(glyph.page)) {
                    textureIds.add(glyph.page);
                    pageCounts.add(1);
                }
                else {
                    int pageIndex = textureIds.indexOf(glyph.page);
                    pageCounts.set(pageIndex, pageCounts.get(pageIndex) + 1);
                }
            }
        }

        int pageCount = textureIds.size();           // 有多少张Texture
        int[] curIndexes = new int[pageCount];       // 每个Texture正在hold的字符计数

        for(int i = 0; i < pageCount; i++) {
            curIndexes[i] = 0;
            // Per glyph quad: 6 indices (two triangles), 8 floats (four x,y or u,v pairs) at 4
            // bytes each. Example: a page with 5 glyphs gets 30 indices and two 160-byte buffers.
            indexArrays.add(new short[pageCounts.get(i) * 6]);
            uvBuffers.add(ByteBuffer.allocateDirect(pageCounts.get(i) * 8 * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer());
            vertexBuffers.add(ByteBuffer.allocateDirect(pageCounts.get(i) * 8 * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer());

            // Tracks the largest per-page index count so the single shared indexBuffer can hold
            // any page's indices.
            if(maxIndexCount < pageCounts.get(i) * 6) {
                maxIndexCount = pageCounts.get(i) * 6;
            }

            if(outlineStyle == 1) {
                // Style 1 draws four outline quads per glyph, so these hold four times the indices
                // and floats of the main lists.
                outlineIndexArrays.add(new short[pageCounts.get(i) * 6 * 4]);
                outlineUvBuffers.add(ByteBuffer.allocateDirect(pageCounts.get(i) * 8 * 4 * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer());
                outlineVertexBuffers.add(ByteBuffer.allocateDirect(pageCounts.get(i) * 8 * 4 * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer());
            }
            else if(outlineStyle == 2) {
                outlineIndexArrays.add(new short[pageCounts.get(i) * 6]);
                outlineUvBuffers.add(ByteBuffer.allocateDirect(pageCounts.get(i) * 8 * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer());
                outlineVertexBuffers.add(ByteBuffer.allocateDirect(pageCounts.get(i) * 8 * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer());
            }
        }

        // Multiplying by 4 covers style 1's outline index arrays, the largest ones drawn. Example:
        // the largest page has 5 glyphs, giving 30 indices and room for 120 shorts.
        ensureIndexBuffer(maxIndexCount * 4);

        // 把每个页面用到的indexArray、vertexBuffer填充好
        for(int i = 0; i < lines.size(); i++) {
            for(int j = 0; j < lines.get(i).length(); j++) {
                Glyph glyph = usedFont.getGlyph(lines.get(i).charAt(j));
                if(glyph == null) {
                    continue;
                }

                int pageIndex = textureIds.indexOf(glyph.page);

                // Quad n uses vertices 4n to 4n+3 as triangles (0,1,2) and (2,1,3). Example: the
                // third glyph on a page (n = 2) gets 8, 9, 10, 10, 9, 11. Values wrap in the short
                // cast once a vertex number passes 32767.
                indexArrays.get(pageIndex)[curIndexes[pageIndex] * 6] = (short)(0 + curIndexes[pageIndex] * 4);
                indexArrays.get(pageIndex)[curIndexes[pageIndex] * 6 + 1] = (short)(1 + curIndexes[pageIndex] * 4);
                indexArrays.get(pageIndex)[curIndexes[pageIndex] * 6 + 2] = (short)(2 + curIndexes[pageIndex] * 4);
                indexArrays.get(pageIndex)[curIndexes[pageIndex] * 6 + 3] = (short)(2 + curIndexes[pageIndex] * 4);
                indexArrays.get(pageIndex)[curIndexes[pageIndex] * 6 + 4] = (short)(1 + curIndexes[pageIndex] * 4);
                indexArrays.get(pageIndex)[curIndexes[pageIndex] * 6 + 5] = (short)(3 + curIndexes[pageIndex] * 4);

                FloatBuffer curBuffer = uvBuffers.get(pageIndex);
                // Each glyph's UVs go into its own 8-float slot, in the same order as its indices
                // and vertices.
                curBuffer.position(curIndexes[pageIndex] * 8);
                curBuffer.put(glyph.uvCoords);

                if(outlineStyle == 1) {
                    // Each glyph gets four outline quads, one per diagonal offset. They all sample
                    // the same glyph area, and only their positions differ, which
                    // buildOutlineQuads sets.
                    for(int k = 0; k < 4; k++) {
                        outlineIndexArrays.get(pageIndex)[curIndexes[pageIndex] * 6 * 4 + k * 6] = (short)(0 + curIndexes[pageIndex] * 4 * 4 + k * 4);
                        outlineIndexArrays.get(pageIndex)[curIndexes[pageIndex] * 6 * 4 + k * 6 + 1] = (short)(1 + curIndexes[pageIndex] * 4 * 4 + k * 4);
                        outlineIndexArrays.get(pageIndex)[curIndexes[pageIndex] * 6 * 4 + k * 6 + 2] = (short)(2 + curIndexes[pageIndex] * 4 * 4 + k * 4);
                        outlineIndexArrays.get(pageIndex)[curIndexes[pageIndex] * 6 * 4 + k * 6 + 3] = (short)(2 + curIndexes[pageIndex] * 4 * 4 + k * 4);
                        outlineIndexArrays.get(pageIndex)[curIndexes[pageIndex] * 6 * 4 + k * 6 + 4] = (short)(1 + curIndexes[pageIndex] * 4 * 4 + k * 4);
                        outlineIndexArrays.get(pageIndex)[curIndexes[pageIndex] * 6 * 4 + k * 6 + 5] = (short)(3 + curIndexes[pageIndex] * 4 * 4 + k * 4);
                    }

                    curBuffer = outlineUvBuffers.get(pageIndex);
                    curBuffer.position(curIndexes[pageIndex] * 8 * 4);
                    curBuffer.put(glyph.uvCoords);
                    curBuffer.put(glyph.uvCoords);
                    curBuffer.put(glyph.uvCoords);
                    curBuffer.put(glyph.uvCoords);
                }
                else if(outlineStyle == 2) {
                    // The shadow quad uses the same vertex numbering as the main quad, so the
                    // index block is copied unchanged.
                    System.arraycopy(indexArrays.get(pageIndex), curIndexes[pageIndex] * 6,
                            outlineIndexArrays.get(pageIndex), curIndexes[pageIndex] * 6, 6);

                    curBuffer = outlineUvBuffers.get(pageIndex);
                    curBuffer.position(curIndexes[pageIndex] * 8);
                    curBuffer.put(glyph.uvCoords);
                }

                // Counts glyphs placed on each page so far, which selects the slot for the next
                // glyph on that page.
                curIndexes[pageIndex]++;
            }
        }

        // 把position调整一下
        for(int i = 0; i < pageCount; i++) {
            // The puts moved each position forward; rewinding lets GL read the buffers from the
            // start.
            uvBuffers.get(i).position(0);
            if(outlineStyle == 1 || outlineStyle == 2) {
                outlineUvBuffers.get(i).position(0);
            }
        }

        invalidate();
        dirty = false;
    }

    /**
     * 重写vertex update
     */
    @Override
    protected void updateVertices() {
        // Canvas mode draws one textured quad, so the Sprite's own vertex handling applies.
        if(!useBitmapFont) {
            super.updateVertices();
            return;
        }
        buildOutlineQuads(); // 重新计算文字与outline的quad
    }

    /**
     * 构建文字与outline的quad
     */
    private void buildOutlineQuads() {
        // Nothing is positioned until buildFontMesh has produced at least one page; after release
        // lines is null.
        if(lines == null || textureIds.size() <= 0) {
            return;
        }

        BitmapFont usedFont = Engine.defaultFont;
        if(font != null) {
            usedFont = font;
        }
        if(usedFont == null || !usedFont.isReady()) {
            return;
        }

        // The position and zoom from getSpriteInfo are applied to every glyph below instead of a
        // separate transform.
        Sprite.SpriteInfo info = getSpriteInfo();
        float offx = info.posX;     // 保留最本质的offx
        float offy = info.posY;     // 保留最本质的offy
        float scaleX = info.zoomX;  // 保留最本质的scaleX
        float scaleY = info.zoomY;  // 保留最本质的scaleY
        Texture parentFbo = info.parentFbo;

        // Spacing is scaled and truncated to whole pixels. Example: a spacing of 3 at zoom 1.5
        // gives 4.
        int curLetterSpace = (int)(letterSpacing * scaleX);

        int pageCount = textureIds.size();
        int[] curIndexes = new int[pageCount];
        float[] bounds = new float[4];

        // setVertexRect converts pixel bounds relative to this canvas size, so drawing into a
        // parent FBO uses the FBO's size instead of the design size.
        int canvasWidth = Engine.designWidth;
        int canvasHeight = Engine.designHeight;
        if(parentFbo != null) {
            canvasWidth = parentFbo.width;
            canvasHeight = parentFbo.height;
        }

        for(int i = 0; i < pageCount; i++) {
            curIndexes[i] = 0;
        }

        // 下面开始计算每个字的quad
        for(int i = 0; i < lines.size(); i++) {
            float offsetX = 0;
            // The same one-pixel inset as the Canvas mode keeps the left and upper outline copies
            // at non-negative offsets; the one-pixel offsets are not scaled by zoom.
            if(outlineStyle == 1) {
                offsetX += 1;
            }

            offsetX += offx;
            // Lines are stacked by the line height, scaled like the glyphs.
            float offsetY = i * getLineHeight() * scaleY;
            offsetY += offy;
            if(outlineStyle == 1) {
                offsetY += 1;
            }

            for(int j = 0; j < lines.get(i).length(); j++) {
                Glyph glyph = usedFont.getGlyph(lines.get(i).charAt(j));
                if(glyph == null) {
                    continue;
                }

                // Glyphs whose page was not seen by buildFontMesh are skipped, so writes stay
                // inside the slots allocated there.
                int pageIndex = textureIds.indexOf(glyph.page); // 属于哪一张纹理
                if(pageIndex < 0) {
                    continue;
                }

                // 顶点坐标
                FloatBuffer curVertexBuffer;

                // A glyph's four outline quads fill floats 0, 8, 16 and 24 of its 32-float block.
                // Example: the second glyph on a page (n = 1) writes floats 32 to 63.
                if(outlineStyle == 1) {
                    curVertexBuffer = outlineVertexBuffers.get(pageIndex);

                    bounds[0] = offsetX - 1;
                    bounds[1] = offsetX - 1 + glyph.width * scaleX;
                    bounds[2] = offsetY - 1;
                    bounds[3] = offsetY - 1 + glyph.height * scaleY;
                    GlGeometry.getInstance().setVertexRect(curVertexBuffer, curIndexes[pageIndex] * 8 * 4, bounds, canvasWidth, canvasHeight);

                    bounds[0] = offsetX + 1;
                    bounds[1] = offsetX + 1 + glyph.width * scaleX;
                    bounds[2] = offsetY - 1;
                    bounds[3] = offsetY - 1 + glyph.height * scaleY;
                    GlGeometry.getInstance().setVertexRect(curVertexBuffer, curIndexes[pageIndex] * 8 * 4 + 8, bounds, canvasWidth, canvasHeight);

                    bounds[0] = offsetX - 1;
                    bounds[1] = offsetX - 1 + glyph.width * scaleX;
                    bounds[2] = offsetY + 1;
                    bounds[3] = offsetY + 1 + glyph.height * scaleY;
                    GlGeometry.getInstance().setVertexRect(curVertexBuffer, curIndexes[pageIndex] * 8 * 4 + 16, bounds, canvasWidth, canvasHeight);

                    bounds[0] = offsetX + 1;
                    bounds[1] = offsetX + 1 + glyph.width * scaleX;
                    bounds[2] = offsetY + 1;
                    bounds[3] = offsetY + 1 + glyph.height * scaleY;
                    GlGeometry.getInstance().setVertexRect(curVertexBuffer, curIndexes[pageIndex] * 8 * 4 + 24, bounds, canvasWidth, canvasHeight);
                }
                else if(outlineStyle == 2){
                    curVertexBuffer = outlineVertexBuffers.get(pageIndex);

                    bounds[0] = offsetX + 1;
                    bounds[1] = offsetX + 1 + glyph.width * scaleX;
                    bounds[2] = offsetY + 1;
                    bounds[3] = offsetY + 1 + glyph.height * scaleY;
                    // The shadow quad is the main quad moved one pixel right and down, in the same
                    // slot position as the main quad.
                    GlGeometry.getInstance().setVertexRect(curVertexBuffer, curIndexes[pageIndex] * 8, bounds, canvasWidth, canvasHeight);
                }

                curVertexBuffer = vertexBuffers.get(pageIndex);

                // 把渲染字byte的vertexBuffer更改
                bounds[0] = offsetX;
                bounds[1] = offsetX + glyph.width * scaleX;
                bounds[2] = offsetY;
                bounds[3] = offsetY + glyph.height * scaleY;

                // The main quad is written into the same slot order used for its UVs and indices
                // in buildFontMesh.
                GlGeometry.getInstance().setVertexRect(curVertexBuffer, curIndexes[pageIndex] * 8, bounds, canvasWidth, canvasHeight);

                curIndexes[pageIndex]++;

                // The pen advances by the scaled glyph width plus spacing. Example: width 10, zoom
                // 2, spacing 3 moves the next glyph 23 pixels right.
                offsetX += glyph.width * scaleX + curLetterSpace;
            }
        }

        // 下面把各个vertexBuffer的position归零
        for(int i = 0; i < pageCount; i++) {
            // setVertexRect writes at explicit offsets; positions are reset to 0 so GL reads each
            // buffer from the start.
            vertexBuffers.get(i).position(0);
            if(outlineStyle == 1 || outlineStyle == 2) {
                outlineVertexBuffers.get(i).position(0);
            }
        }

        // Clears the inherited redraw flag now that the quads match the current position and zoom.
        needsRedraw = false;
    }

    @Override
    public void update() {
        // Rebuilding first means super.update sees the new texture, size or mesh in the same
        // frame.
        rebuildIfDirty();
        super.update();
    }

    @Override
    public void release() {
        // The lists are cleared and then nulled; splitLines and buildFontMesh use them without
        // null checks, so no rebuild should follow release.
        super.release();

        if(lines != null) {
            lines.clear();
            lines = null;
        }
        if(textureIds != null) {
            textureIds.clear();
            textureIds = null;
        }
        if(uvBuffers != null) {
            uvBuffers.clear();
            uvBuffers = null;
        }
        if(vertexBuffers != null) {
            vertexBuffers.clear();
            vertexBuffers = null;
        }
        if(indexArrays != null) {
            indexArrays.clear();
            indexArrays = null;
        }
        if(outlineUvBuffers != null) {
            outlineUvBuffers.clear();
            outlineUvBuffers = null;
        }
        if(outlineVertexBuffers != null) {
            outlineVertexBuffers.clear();
            outlineVertexBuffers = null;
        }
        if(outlineIndexArrays != null) {
            outlineIndexArrays.clear();
            outlineIndexArrays = null;
        }

        indexBuffer = null;
        paint = null;
    }

    /**
     * 分割文字
     */
    private void splitLines() {
        String curText = text;
        // With no text the previous lines are kept rather than cleared.
        if(curText == null || curText.length() <= 0) {
            return;
        }
        // Without a fixed width the text is split only at newlines. String.split drops trailing
        // empty strings, so "a\n\n" gives a single line.
        if(fixedWidth <= 0) {
            lines.clear();
            String[] tempLine = curText.split("\n");
            for(int i = 0; i < tempLine.length; i++) {
                lines.add(tempLine[i]);
            }
            return;
        }

        // 这是要排版的逻辑
        lines.clear();

        String[] tempLine = curText.split("\n");
        String curStr = "";

        for(int i = 0; i < tempLine.length; i++) {

            // 本段落直接就可以加到行里
            if(measureWidth(tempLine[i]) <= fixedWidth) {
                lines.add(tempLine[i]);
                continue;
            }

            // 下面就是超过宽度之后的排版
            int curStart = 0;
            // Grows a prefix one character at a time from curStart and measures it each step, so
            // each line gets as many characters as fit.
            for(int j = 1; j <= tempLine[i].length(); j++) {
                curStr = tempLine[i].substring(curStart, j);

                if(measureWidth(curStr) <= fixedWidth) {
                    continue;
                }

                // 当下这个宽度超过限制了
                if(curStr.length() > 1 && j > 0) {
                    j--;
                    curStr = tempLine[i].substring(curStart, j);
                    lines.add(curStr);
                    curStart = j;
                    continue;
                }

                // 当下这个宽度超过限制了，却已经只有一个字符了
                // That one character takes a line of its own.
                lines.add(curStr);
                curStart = j;
                curStr = "";
            }

            // Adds the remaining characters that fit, for example "cd" in the trace above.
            if(curStr.length() > 0) {
                lines.add(curStr);
            }
        }
    }

    /**
     * 测量文字真实的像素宽度
     * @param text 测量内容
     */
    private int measureWidth(String text) {
        int result;

        // Paint is used in Canvas mode, and in font mode when neither a set font nor a default
        // font exists.
        if(!useBitmapFont || (font == null && Engine.defaultFont == null)) {
            paint.setTextSize(fontSize);
            result = (int) paint.measureText(text);
        } else if(font != null) {
            result = font.measureWidth(text);
        } else {
            result = Engine.defaultFont.measureWidth(text);
        }

        // Adds one gap between each pair of characters; spacing of zero or less adds nothing.
        // Example: "abc" measuring 30 with spacing 2 gives 34.
        if(letterSpacing > 0 && text.length() > 1) {
            result += (text.length() - 1) * letterSpacing;
        }
        return result;
    }

    /**
     * 测量文字真实的像素高度
     * @return 文字高度
     */
    private int getLineHeight() {
        int result;
        // An explicit line height set through setFontSize wins; otherwise it is descent minus
        // ascent (for example 5 minus -19 gives 24) or the font's own line height.
        if(lineHeight != 0) {
            result = lineHeight;
        } else if(!useBitmapFont || (font == null && Engine.defaultFont == null)) {
            paint.setTextSize(fontSize);
            Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
            result = fontMetricsInt.descent - fontMetricsInt.ascent;
        } else if(font != null){
            result = font.getLineHeight();
        } else {
            result = Engine.defaultFont.getLineHeight();
        }
        return result;
    }

    /**
     * 测量文字真实的像素宽高度
     * @return 文字宽高度
     */
    public int[] measureSize() {
        int[] result = new int[]{0, 0};

        // Re-splits lines as a side effect, so every call refreshes lines for the current text,
        // width and font.
        splitLines();

        if(lines == null || lines.size() <= 0) {
            return result;
        }

        int curLineHeight = getLineHeight();
        int lineCount = lines.size();
        result[1] = lineCount * curLineHeight;

        // result[0] is still 0 here, so the widest line is always measured.
        if(result[0] <= 0) {
            int curWidth;
            for(int i = 0; i < lineCount; i++) {
                curWidth = measureWidth(lines.get(i));
                if(result[0] < curWidth) {
                    result[0] = curWidth;
                }
            }
        }

        // Padding matches the pixels the outline (two) and shadow (one) extend beyond the text.
        if(outlineStyle == 1) {
            result[0] += 2;
            result[1] += 2;
        }
        else if(outlineStyle == 2) {
            result[0] += 1;
            result[1] += 1;
        }

        return result;
    }

    /**
     * 把文字渲染到FBO或者屏幕上
     */
    @Override
    public void draw() {
        // Uses the label's own opacity here; the combined opacity is only applied below.
        if(!isVisible() || opacity <= 0) {
            return;
        }

        if(!isInView()) {
            return;
        }

        float lastOpacity = opacity;
        // drawMesh reads opacity, so it is swapped for the total opacity and restored at the end.
        opacity = getTotalOpacity();

        boolean willClip = (parent instanceof ClipGroup) && ((ClipGroup)parent).hasClip();

        // 获取到FBO的信息
        Texture fboInfo = null;
        if(parent != null) {
            fboInfo = parent.getFboInfo();
        }

        // 若这个OBJ存在于FBO上，就去把FBO给绑定
        int[] bound = new int[5];
        if(fboInfo != null) {
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, bound, 1);
            // The parent's FBO info carries the framebuffer handle in textureId and sets the
            // viewport to the FBO size.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboInfo.textureId);
            GLES20.glViewport(0, 0, fboInfo.width, fboInfo.height);
        }

        // Scissoring is applied only when the parent is a ClipGroup with an active clip, and is
        // ended after drawing.
        if(willClip) {
            applyScissor();
        }

        drawMesh();

        if(willClip) {
            endRender();
        }

        // 释放掉FBO，还原掉画面的大小
        if(fboInfo != null) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bound[0]);
            // Restores the framebuffer and viewport bound before (the group's, while it draws its
            // children), so later siblings still draw into the group.
            GLES20.glViewport(bound[1], bound[2], bound[3], bound[4]);
        }

        opacity = lastOpacity;
    }

    private void drawMesh() {
        if(!useBitmapFont) {
            // Canvas mode draws the baked bitmap with the Sprite's vertex and texture coordinate
            // buffers and the combined opacity.
            if(texture != null) {
                TextureRenderer.getInstance().drawTexture(texture, getVertexBuffer(), getTexCoordBuffer(), opacity, null, null, null);
            }
            return;
        }

        // 下面是bitmapFont的渲染
        BitmapFont usedFont = Engine.defaultFont;
        if(font != null) {
            usedFont = font;
        }
        if(usedFont == null || !usedFont.isReady()) {
            return;
        }

        // After release textureIds is null, which leaves pageCount at 0 so nothing is drawn.
        int pageCount = 0;
        if(textureIds != null) {
            pageCount = textureIds.size();
        }

        int indexCount;

        // 在下面画出outline
        if(outlineStyle == 1 || outlineStyle == 2) {
            // Outline or shadow quads are drawn first so the text is drawn over them. Bold and
            // underline (3 and 4) have no quads of their own in bitmap font mode.
            for(byte i = 0; i < pageCount; i++) {
                indexCount = outlineIndexArrays.get(i).length;
                // The shared indexBuffer is refilled for each page before its draw call, which is
                // why ensureIndexBuffer sized it for the largest array.
                GlGeometry.getInstance().fillShortBuffer(indexBuffer, outlineIndexArrays.get(i));
                TextureRenderer.getInstance().drawColoredTexture(
                        usedFont.getPageTextureId(textureIds.get(i)),
                        outlineVertexBuffers.get(i),
                        outlineUvBuffers.get(i),
                        outlineColor,
                        indexBuffer,
                        indexCount);
            }
        }

        // 下面画出text
        for(byte i = 0; i < pageCount; i++) {
            // The main text is drawn after the outline quads, tinted with color, using each page's
            // own index count.
            indexCount = indexArrays.get(i).length;
            GlGeometry.getInstance().fillShortBuffer(indexBuffer, indexArrays.get(i));
            TextureRenderer.getInstance().drawColoredTexture(
                    usedFont.getPageTextureId(textureIds.get(i)),
                    vertexBuffers.get(i),
                    uvBuffers.get(i),
                    color,
                    indexBuffer,
                    indexCount);
        }
    }

    /**
     * 重置各个buffer
     */
    private void clearBuffers() {
        // Empties every page-parallel list together so the page indexes stay aligned.
        textureIds.clear();
        uvBuffers.clear();
        vertexBuffers.clear();
        indexArrays.clear();

        outlineUvBuffers.clear();
        outlineVertexBuffers.clear();
        outlineIndexArrays.clear();
    }

    /**
     * 获取宽度
     *
     * @return 宽度
     */
    @Override
    public int getWidth() {
        // A fixed width wins; Canvas mode returns the bitmap width; font mode measures the whole
        // text with a ready font, without letter spacing, wrapping or outline padding. If no font
        // is ready, the Sprite width is returned.
        int w = super.getWidth();
        if(fixedWidth > 0) {
            w = fixedWidth;
        }
        else if(!useBitmapFont){
            return w;
        }
        else if(font != null) {
            if(font.isReady()) {
                w = font.measureWidth(text);
            }
        }
        else if(Engine.defaultFont != null && Engine.defaultFont.isReady()) {
            w = Engine.defaultFont.measureWidth(text);
        }
        return w;
    }

    /**
     * 获取高度
     *
     * @return 高度
     */
    @Override
    public int getHeight() {
        int h = super.getHeight();
        if(fixedHeight > 0) {
            h = fixedHeight;
        }
        else if(!useBitmapFont){
            return h;
        }
        else {
            // Counts newline-separated paragraphs, not wrapped lines, and multiplies by the font's
            // line height rather than any line height set through setFontSize. Example: "a\nb"
            // with a 24-pixel font line height gives 48.
            int lineCount = text.split("\n").length;
            if(font != null) {
                if(font.isReady()) {
                    h = lineCount * font.getLineHeight();
                }
            }
            else if(Engine.defaultFont != null && Engine.defaultFont.isReady()) {
                h = lineCount * Engine.defaultFont.getLineHeight();
            }
        }
        return h;
    }

    /**
     * 确保indexBuffer能够给够用
     * @param count 要使用的index的数量
     */
    private void ensureIndexBuffer(int count) {
        // The buffer only grows and is reused between rebuilds; each index takes 2 bytes, so 120
        // indices need 240 bytes.
        if(indexBuffer == null || indexBuffer.capacity() < count) {
            ByteBuffer indexByteBuffer = ByteBuffer.allocateDirect(count * 2);
            indexByteBuffer.order(ByteOrder.nativeOrder());
            indexBuffer = indexByteBuffer.asShortBuffer();
        }
    }

    /**
     * 设置样式。根据Label的Style
     *
     * @param mode 设置的样式。0：无描边。1：描边(outline)。2：高亮(highlight)。3：加粗(bold)。4：下划线(underline)
     * @param color 颜色
     */
    public void setStyle(int mode, int color) {
        // A style change alters the buffer layout (outline quad counts and padding), so it forces
        // a full rebuild.
        if(outlineColor == color && outlineStyle == mode) {
            return;
        }
        outlineStyle = mode;
        outlineColor = color;
        dirty = true;
    }

    /**
     * 给Label换上指定的BitmapFont
     * @param font 指定的BitmapFont
     */
    public void setFont(BitmapFont font) {
        // Always marks dirty, even for the same font; passing null falls back to
        // Engine.defaultFont.
        this.font = font;
        dirty = true;
    }

}
