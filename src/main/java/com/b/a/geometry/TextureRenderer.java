/*
 * Draws the engine's sprites, text, shapes, particles, video frames and shader effects with
 * GLES20, and owns the textures, framebuffers and buffers those draws use. init must run on the GL
 * context before any draw; until then, and again after destroy, every draw method returns at once
 * because its program is null. Textures come from loadTexture and are given back through
 * releaseByKey or releaseTextureInfo, and trimCache later deletes the ones nobody holds. Every
 * quad draw follows the same path: pick a program, bind textures to units 0 to 2, set uniforms,
 * point attributes at client-side buffers, then draw. Framebuffers made by createFrameBuffer serve
 * offscreen rendering and let isPixelVisible hit-test drawn content.
 */
package com.b.a.geometry;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.b.a.animation.SpriteNode;
import com.b.a.model.FilterEffect;
import com.game.engine.core.Engine;
import com.game.engine.core.Texture;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The engine's GLES20 drawing layer and its texture cache. Textures loaded by URL are shared and
 * reference counted; one whose count drops to 0 is deleted by the next trimCache, so a texture
 * released and loaded again within one frame is reused. Used on the GL thread only. Coordinates
 * arrive already normalised by GlGeometry, and quads are 4-vertex triangle strips. Colours are
 * drawn premultiplied, as GLUtils uploads bitmaps.
 */
public class TextureRenderer {
    private static final String TAG = "TextureRenderer";

    /**
     * Created by the first getInstance call; it holds only GL-thread state.
     */
    private static TextureRenderer instance = null;

    /**
     * Shared textures by URL, filled only by loadTexture.
     */
    private final HashMap<String, Texture> cache = new HashMap<>();
    /**
     * Holds per URL. An entry exists exactly while the matching cache entry does, because
     * loadTexture adds both, trimCache removes both and destroy clears both.
     */
    private final HashMap<String, Integer> refCounts = new HashMap<>();
    /**
     * Alpha of every uploaded bitmap by texture id, kept for isPixelVisible; GLES20 cannot read a
     * texture back.
     */
    private final HashMap<Integer, byte[]> alphaMasks = new HashMap<>();
    /**
     * {width, height} of each bitmap in alphaMasks, under the same texture id; isPixelVisible
     * needs it to index the row-major alpha array.
     */
    private final HashMap<Integer, int[]> alphaSizes = new HashMap<>();
    /**
     * Texture id to {framebuffer id, width, height} for the textures createFrameBuffer attached.
     */
    private final HashMap<Integer, int[]> frameBuffers = new HashMap<>();

    /**
     * Built by init and nulled by destroy; the draw methods test for null and skip drawing.
     */
    private Program textureProgram, colorTextureProgram, shapeProgram, particleProgram, yuvProgram, externalProgram;
    /**
     * One compiled program per effect type, built lazily by drawEffect and dropped on init and
     * destroy.
     */
    private final HashMap<Engine.EffectType, Program> effectPrograms = new HashMap<>();

    /**
     * Positions pass through without any matrix, so callers must supply clip-space coordinates in
     * -1..1.
     */
    private static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  vTexCoord = aTexCoord;\n" +
            "  gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
            "}\n";

    // uMaskInfo: x mask keeps its own size, y/z drawn size over mask size, w texture is an FBO (rows flipped)
    private static final String TEXTURE_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform sampler2D uMask;\n" +
            "uniform float uOpacity;\n" +
            "uniform float uUseMask;\n" +
            "uniform vec4 uMaskInfo;\n" +
            "void main() {\n" +
            "  vec4 c = texture2D(uTexture, vTexCoord) * uOpacity;\n" +
            "  if (uUseMask > 0.5) {\n" +
            "    vec2 m = vec2(vTexCoord.x, uMaskInfo.w > 0.5 ? 1.0 - vTexCoord.y : vTexCoord.y) * uMaskInfo.yz;\n" +
            "    float inside = step(0.0, m.x) * step(m.x, 1.0) * step(0.0, m.y) * step(m.y, 1.0);\n" +
            "    c *= texture2D(uMask, m).a * inside;\n" +
            "  }\n" +
            "  gl_FragColor = c;\n" +
            "}\n";

    /**
     * Multiplies each texel by a premultiplied tint, so a white glyph texel comes out exactly in
     * the tint colour and a transparent one stays transparent.
     */
    private static final String COLOR_TEXTURE_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform vec4 uColor;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(uTexture, vTexCoord) * uColor;\n" +
            "}\n";

    /**
     * Position only: shapes have no texture coordinates.
     */
    private static final String SHAPE_VERTEX_SHADER =
            "attribute vec2 aPosition;\n" +
            "void main() {\n" +
            "  gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
            "}\n";

    /**
     * One flat premultiplied colour, set by setColor.
     */
    private static final String SHAPE_SHADER =
            "precision mediump float;\n" +
            "uniform vec4 uColor;\n" +
            "void main() {\n" +
            "  gl_FragColor = uColor;\n" +
            "}\n";

    // Ten floats per particle (see ParticleNode.initParticles): a direction, a size factor pair,
    // a phase, a start angle, a spin, a size and a life. Each particle loops outward from the
    // centre while it turns and fades.
    private static final String PARTICLE_VERTEX_SHADER =
            "attribute vec3 aDirection;\n" +
            "attribute vec2 aScale;\n" +
            "attribute float aPhase;\n" +
            "attribute float aAngle;\n" +
            "attribute float aSpin;\n" +
            "attribute float aSize;\n" +
            "attribute float aLife;\n" +
            "uniform float uElapsed;\n" +
            "uniform float uSpread;\n" +
            "uniform float uSpeed;\n" +
            "varying float vAlpha;\n" +
            "void main() {\n" +
            "  float t = fract(uElapsed * uSpeed * 10.0 / aLife + aPhase);\n" +
            "  float a = aAngle + aSpin * t;\n" +
            "  vec2 pos = vec2(cos(a), sin(a)) * length(aDirection.xy) * t * uSpread * aScale;\n" +
            "  gl_Position = vec4(pos, 0.0, 1.0);\n" +
            "  gl_PointSize = (aSize + 5.0) * (1.0 + aDirection.z * 0.5);\n" +
            "  vAlpha = 1.0 - t;\n" +
            "}\n";

    /**
     * gl_PointCoord spans the whole texture across each point sprite; multiplying all four
     * channels by vAlpha fades the premultiplied colour with its alpha.
     */
    private static final String PARTICLE_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D uTexture;\n" +
            "varying float vAlpha;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(uTexture, gl_PointCoord) * vAlpha;\n" +
            "}\n";

    /**
     * U and V are stored around 0.5, so 0.5 is subtracted to centre them on zero before a fixed
     * YUV-to-RGB matrix is applied; alpha is always 1 before the opacity.
     */
    private static final String YUV_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D uY;\n" +
            "uniform sampler2D uU;\n" +
            "uniform sampler2D uV;\n" +
            "uniform float uOpacity;\n" +
            "void main() {\n" +
            "  float y = texture2D(uY, vTexCoord).r;\n" +
            "  float u = texture2D(uU, vTexCoord).r - 0.5;\n" +
            "  float v = texture2D(uV, vTexCoord).r - 0.5;\n" +
            "  gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0) * uOpacity;\n" +
            "}\n";

    /**
     * samplerExternalOES needs the OES extension line first, and the texture must be bound to
     * GL_TEXTURE_EXTERNAL_OES rather than GL_TEXTURE_2D.
     */
    private static final String EXTERNAL_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES uTexture;\n" +
            "uniform float uOpacity;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(uTexture, vTexCoord) * uOpacity;\n" +
            "}\n";

    // Shared head of the effect shaders. uProgress is elapsed over duration (0..1), uPhase one turn
    // of 2*pi per duration. Each body sets c; the tail applies the opacity.
    private static final String EFFECT_HEAD =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform sampler2D uMask;\n" +
            "uniform float uOpacity;\n" +
            "uniform float uTime;\n" +
            "uniform float uProgress;\n" +
            "uniform float uPhase;\n" +
            "uniform float uStrength;\n" +
            "uniform float uParams[5];\n" +
            "uniform vec4 uColor;\n" +
            "uniform mat4 uColorMatrix;\n" +
            "uniform int uBlendMode;\n" +
            "uniform vec2 uTexSize;\n" +
            "uniform vec2 uMaskSize;\n" +
            "float lum(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }\n" +
            "void main() {\n" +
            "  vec2 uv = vTexCoord;\n" +
            "  vec4 c;\n";

    /**
     * c is premultiplied, so scaling all four channels by uOpacity fades the pixel correctly under
     * the ONE, ONE_MINUS_SRC_ALPHA blend.
     */
    private static final String EFFECT_TAIL =
            "  gl_FragColor = c * uOpacity;\n" +
            "}\n";

    /**
     * Returns the fragment body for one effect type, placed between EFFECT_HEAD and EFFECT_TAIL;
     * types without a case just sample the texture unchanged.
     */
    private static String effectBody(Engine.EffectType type) {
        switch (type) {
            case BLUR:
                // A 3x3 box average whose taps lie strength texels apart, never less than 1. With
                // strength 4 on a 200-texel-wide texture, d.x is 0.02.
                return "  vec2 d = max(uStrength, 1.0) / uTexSize;\n" +
                        "  c = vec4(0.0);\n" +
                        "  for (int i = -1; i <= 1; i++) {\n" +
                        "    for (int j = -1; j <= 1; j++) c += texture2D(uTexture, uv + vec2(float(i), float(j)) * d);\n" +
                        "  }\n" +
                        "  c /= 9.0;\n";
            // Example at progress 0.25: f is 0.75. At uv.x 0.8 the pixel is cleared; at 0.6, sx is
            // 0.9 and the shaded flap shows; at 0.4, sx is 1.1 and the page shows unchanged.
            case PAGE_FOLD:
                // The flap right of the fold line is turned over onto the page, its back shaded.
                return "  float f = 1.0 - uProgress;\n" +
                        "  float sx = 2.0 * f - uv.x;\n" +
                        "  if (uv.x > f) c = vec4(0.0);\n" +
                        "  else if (sx <= 1.0) c = texture2D(uTexture, vec2(sx, uv.y)) * 0.8;\n" +
                        "  else c = texture2D(uTexture, uv);\n";
            // Example at progress 0.5: f is 0.5. At uv.x 0.55, t is asin(0.5), about 0.524, so x
            // about 0.552 is sampled and shaded by about 0.946; beyond 0.6 the page is cleared.
            case PAGE_CYLINDER:
                // The page right of the line is rolled onto a cylinder of radius 0.1.
                return "  float f = 1.0 - uProgress;\n" +
                        "  if (uv.x <= f) c = texture2D(uTexture, uv);\n" +
                        "  else if (uv.x < f + 0.1) {\n" +
                        "    float t = asin((uv.x - f) / 0.1);\n" +
                        "    c = texture2D(uTexture, vec2(f + 0.1 * t, uv.y)) * (0.6 + 0.4 * cos(t));\n" +
                        "  } else c = vec4(0.0);\n";
            // Example at progress 0.25: the line is x + y = 1.5. At uv (0.7, 0.6) the sum is 1.3
            // and s is (0.9, 0.8), so the shaded flap shows there.
            case PAGE_CONE:
                // A fold along the diagonal x + y = 2f, turned over from the bottom-right corner.
                return "  float f = 1.0 - uProgress;\n" +
                        "  vec2 s = vec2(2.0 * f - uv.y, 2.0 * f - uv.x);\n" +
                        "  if (uv.x + uv.y > 2.0 * f) c = vec4(0.0);\n" +
                        "  else if (s.x <= 1.0 && s.y <= 1.0) c = texture2D(uTexture, s) * 0.8;\n" +
                        "  else c = texture2D(uTexture, uv);\n";
            case PALPITATION:
                // Coordinates are divided by s, so s = 1.1 (strength 1, phase pi/2) enlarges the
                // picture by 10%; samples falling outside 0..1 are made transparent by the step
                // products.
                return "  float s = 1.0 + 0.1 * uStrength * sin(uPhase);\n" +
                        "  vec2 p = (uv - 0.5) / s + 0.5;\n" +
                        "  c = texture2D(uTexture, p) * step(0.0, p.x) * step(p.x, 1.0) * step(0.0, p.y) * step(p.y, 1.0);\n";
            case DRUG:
                // Wobbles and turns the hue around the grey axis (YIQ).
                return "  uv.x += sin(uv.y * 10.0 + uPhase) * 0.01 * uStrength;\n" +
                        "  vec4 t = texture2D(uTexture, uv);\n" +
                        "  float y = lum(t.rgb);\n" +
                        "  float i = dot(t.rgb, vec3(0.596, -0.274, -0.322));\n" +
                        "  float q = dot(t.rgb, vec3(0.211, -0.523, 0.312));\n" +
                        "  float i2 = i * cos(uPhase) - q * sin(uPhase);\n" +
                        "  float q2 = i * sin(uPhase) + q * cos(uPhase);\n" +
                        "  c = vec4(y + 0.956 * i2 + 0.621 * q2, y - 0.272 * i2 - 0.647 * q2, y - 1.106 * i2 + 1.703 * q2, t.a);\n";
            case SHAKE:
                // The offset is measured in texels (strength times the sine terms) and fades to
                // nothing as progress reaches 1. With strength 10 at progress 0.5 it reaches up to
                // 5 texels.
                return "  vec2 o = vec2(sin(uPhase * 7.0), cos(uPhase * 5.0)) * uStrength * (1.0 - uProgress) / uTexSize;\n" +
                        "  c = texture2D(uTexture, uv + o);\n";
            case MOSAIC:
                // The texture is cut into blocks of strength texels, and each block takes the
                // colour at its centre. With strength 8 on 64 texels, b is 0.125 and uv 0.3
                // samples 0.3125.
                return "  vec2 b = max(uStrength, 1.0) / uTexSize;\n" +
                        "  c = texture2D(uTexture, (floor(uv / b) + 0.5) * b);\n";
            case GLITCH:
                // n is a pseudo-random value per band of 1/40 of the height, changing four times
                // per turn. Only bands with n of 0.8 or more shift; red is also taken 0.005 times
                // strength further right.
                return "  float n = fract(sin(floor(uv.y * 40.0) * 12.9898 + floor(uPhase * 4.0)) * 43758.5453);\n" +
                        "  float o = (n - 0.5) * 0.05 * uStrength * step(0.8, n);\n" +
                        "  vec4 r = texture2D(uTexture, uv + vec2(o + 0.005 * uStrength, 0.0));\n" +
                        "  vec4 g = texture2D(uTexture, uv + vec2(o, 0.0));\n" +
                        "  c = vec4(r.r, g.g, g.b, g.a);\n";
            case GRAY:
                // strength 0 keeps the colours and 1 turns them fully grey; values outside 0..1
                // are clamped.
                return "  vec4 t = texture2D(uTexture, uv);\n" +
                        "  c = vec4(mix(t.rgb, vec3(lum(t.rgb)), clamp(uStrength, 0.0, 1.0)), t.a);\n";
            case SCALE:
                // Zoom runs from 1 at progress 0 to strength at progress 1. With strength 2 at
                // progress 0.5 the picture is 1.5 times larger; the max guards against dividing by
                // zero when strength is 0.
                return "  vec2 p = (uv - 0.5) / max(mix(1.0, uStrength, uProgress), 0.0001) + 0.5;\n" +
                        "  c = texture2D(uTexture, p) * step(0.0, p.x) * step(p.x, 1.0) * step(0.0, p.y) * step(p.y, 1.0);\n";
            case WAVE:
                // Rows shift sideways along a sine of the row height, offset by one phase turn per
                // duration.
                return "  uv.x += sin(uv.y * 20.0 + uPhase) * 0.01 * uStrength;\n" +
                        "  c = texture2D(uTexture, uv);\n";
            case TWIRL:
                // The turn angle is greatest at the centre and falls to zero at radius 0.5, so
                // corners never move; it grows with progress.
                return "  vec2 d = uv - 0.5;\n" +
                        "  float a = uStrength * uProgress * max(0.5 - length(d), 0.0) * 2.0;\n" +
                        "  c = texture2D(uTexture, 0.5 + vec2(d.x * cos(a) - d.y * sin(a), d.x * sin(a) + d.y * cos(a)));\n";
            case LIQUID:
                // Like WAVE, but shifts both axes, each driven by the other coordinate.
                return "  uv += vec2(sin(uv.y * 12.0 + uPhase), cos(uv.x * 12.0 + uPhase)) * 0.008 * uStrength;\n" +
                        "  c = texture2D(uTexture, uv);\n";
            case HUE:
                // uColor is r, g, b added and the grey amount; uColorMatrix the hue shift from
                // GlGeometry.applyHueShift (row-major, hence the vector on the left).
                return "  vec4 t = texture2D(uTexture, uv);\n" +
                        "  vec3 h = (vec4(t.rgb, 1.0) * uColorMatrix).rgb;\n" +
                        "  h = mix(h, vec3(lum(h)), clamp(uColor.a, 0.0, 1.0)) + uColor.rgb * t.a;\n" +
                        "  c = vec4(clamp(h, 0.0, t.a), t.a);\n";
            case ERASE:
                // Pixels whose mask alpha (or, without a mask, x) is below the progress are gone.
                return "  float m = uMaskSize.x > 0.0 ? texture2D(uMask, uv).a : uv.x;\n" +
                        "  c = texture2D(uTexture, uv) * step(uProgress, m);\n";
            case BLEND:
                // The mask texture is laid over the sprite at uParams offset x, y and zoom x, y,
                // blended by uBlendMode (Engine.BlendMode order) with uParams[4] as its alpha.
                return "  vec4 b = texture2D(uTexture, uv);\n" +
                        "  vec2 p = (uv * uTexSize - vec2(uParams[0], uParams[1])) / (max(uMaskSize, 1.0) * vec2(uParams[2], uParams[3]));\n" +
                        "  vec4 o = texture2D(uMask, p) * step(0.0, p.x) * step(p.x, 1.0) * step(0.0, p.y) * step(p.y, 1.0);\n" +
                        "  vec3 bc = b.a > 0.0 ? b.rgb / b.a : vec3(0.0);\n" +
                        "  vec3 oc = o.a > 0.0 ? o.rgb / o.a : vec3(0.0);\n" +
                        "  vec3 r = oc;\n" +
                        "  if (uBlendMode == 1) r = bc * oc;\n" +
                        "  else if (uBlendMode == 2) r = 1.0 - (1.0 - bc) * (1.0 - oc);\n" +
                        "  else if (uBlendMode == 3) r = max(bc, oc);\n" +
                        "  else if (uBlendMode == 4) r = max(bc - oc, 0.0);\n" +
                        "  else if (uBlendMode == 5) r = oc + (lum(bc) - lum(oc));\n" +
                        "  else if (uBlendMode == 6) {\n" +
                        "    float sb = max(max(bc.r, bc.g), bc.b) - min(min(bc.r, bc.g), bc.b);\n" +
                        "    float so = max(max(oc.r, oc.g), oc.b) - min(min(oc.r, oc.g), oc.b);\n" +
                        "    r = vec3(lum(bc)) + (bc - vec3(lum(bc))) * (sb > 0.0 ? so / sb : 0.0);\n" +
                        "  }\n" +
                        "  float k = o.a * uParams[4];\n" +
                        "  c = vec4(mix(bc, clamp(r, 0.0, 1.0), k) * b.a, b.a);\n";
            default:
                return "  c = texture2D(uTexture, uv);\n";
        }
    }

    /**
     * Lazily created on first call, with no locking; it is reached from the GL thread only.
     */
    public static TextureRenderer getInstance() {
        if (instance == null) {
            instance = new TextureRenderer();
        }
        return instance;
    }

    private TextureRenderer() {
    }

    /**
     * Builds the shader programs for the current GL context and sets premultiplied blending. The
     * effect programs are built on first use.
     */
    public void init() {
        // All the fixed programs compile against the context current on this thread, so init has
        // to run after that context exists.
        textureProgram = new Program(VERTEX_SHADER, TEXTURE_SHADER);
        colorTextureProgram = new Program(VERTEX_SHADER, COLOR_TEXTURE_SHADER);
        shapeProgram = new Program(SHAPE_VERTEX_SHADER, SHAPE_SHADER);
        particleProgram = new Program(PARTICLE_VERTEX_SHADER, PARTICLE_SHADER);
        yuvProgram = new Program(VERTEX_SHADER, YUV_SHADER);
        externalProgram = new Program(VERTEX_SHADER, EXTERNAL_SHADER);
        // Program ids belong to the previous context, so effect programs are dropped here and
        // rebuilt by drawEffect on their next use.
        effectPrograms.clear();

        // Premultiplied source over: the result is src plus dst times (1 minus the source alpha).
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // There is no depth test, so whatever draws later lies on top.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        // With alignment 1, rows of any byte length upload correctly; a 90-pixel-wide YUV frame
        // has 45-byte chroma rows, which the default alignment of 4 would misread.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
    }

    /**
     * Deletes every cached texture, framebuffer and program.
     */
    public void destroy() {
        // deleteTexture also drops each cached texture's alpha entry.
        for (Texture t : cache.values()) {
            deleteTexture(t.textureId);
        }
        cache.clear();
        refCounts.clear();
        // Copied first because deleteFrameBuffer removes from frameBuffers, and iterating the live
        // map would throw ConcurrentModificationException.
        for (int[] fbo : new ArrayList<>(frameBuffers.values())) {
            deleteFrameBuffer(fbo[0]);
        }
        // Clears alpha left behind by bitmaps uploaded outside the cache.
        alphaMasks.clear();
        alphaSizes.clear();
        Program[] programs = {textureProgram, colorTextureProgram, shapeProgram, particleProgram, yuvProgram, externalProgram};
        for (Program p : programs) {
            if (p != null) {
                GLES20.glDeleteProgram(p.id);
            }
        }
        for (Program p : effectPrograms.values()) {
            GLES20.glDeleteProgram(p.id);
        }
        effectPrograms.clear();
        // Null programs make every draw method return early until init is called again.
        textureProgram = colorTextureProgram = shapeProgram = particleProgram = yuvProgram = externalProgram = null;
    }

    /**
     * Deletes the textures no one holds any more.
     */
    public void trimCache() {
        // Iterator.remove lets entries be dropped while walking the map; entries with a count
        // above 0 are kept.
        Iterator<Map.Entry<String, Integer>> it = refCounts.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> entry = it.next();
            if (entry.getValue() <= 0) {
                Texture t = cache.remove(entry.getKey());
                if (t != null) {
                    deleteTexture(t.textureId);
                }
                it.remove();
            }
        }
    }

    /**
     * Returns the shared texture for url and holds it once more, or loads it from ResourceStore.
     * Null when the image cannot be read.
     */
    public Texture loadTexture(String url) {
        // A null or empty URL returns null without creating or changing any count.
        if (url == null || url.length() <= 0) {
            return null;
        }
        // A cache hit skips loading and only adds one hold.
        Texture t = cache.get(url);
        if (t == null) {
            Bitmap bmp = ResourceStore.getInstance().loadBitmap(url);
            // A failed load caches nothing, so the next call with the same URL tries again.
            if (bmp == null) {
                return null;
            }
            t = Texture.fromBitmap(bmp);
            cache.put(url, t);
            // Starts at 0 so the increment below yields 1 for the first holder; a second
            // loadTexture call for the same URL makes it 2.
            refCounts.put(url, 0);
        }
        refCounts.put(url, refCounts.get(url) + 1);
        return t;
    }

    /**
     * The texture loaded for url, without holding it.
     */
    public Texture getCachedTexture(String url) {
        // The texture is not held, so trimCache can delete it once its count is 0.
        return cache.get(url);
    }

    /**
     * Drops one hold on url. Unknown URLs and counts already at 0 are ignored, so the count never
     * goes negative; held twice and released three times, it ends at 0.
     */
    public void releaseByKey(String url) {
        Integer count = refCounts.get(url);
        if (count != null && count > 0) {
            refCounts.put(url, count - 1);
        }
    }

    /**
     * Releases each URL once; a URL listed twice is released twice.
     */
    public void releaseByKey(List<String> urls) {
        for (int i = 0; i < urls.size(); i++) {
            releaseByKey(urls.get(i));
        }
    }

    /**
     * A cached texture is released by one hold; any other texture (a label's bitmap, a
     * framebuffer's colour texture) belongs to its one caller and is deleted at once.
     */
    public void releaseTextureInfo(Texture texture) {
        if (texture == null) {
            return;
        }
        // Matches by identity, scanning the whole cache, so the cost grows with the number of
        // cached textures.
        for (Map.Entry<String, Texture> entry : cache.entrySet()) {
            if (entry.getValue() == texture) {
                releaseByKey(entry.getKey());
                return;
            }
        }
        // Not from the cache, so its GL texture and any kept alpha are freed right away.
        deleteTexture(texture.textureId);
    }

    /**
     * Uploads the bitmap to a new texture and keeps its alpha for isPixelVisible.
     */
    public int uploadBitmapTexture(Bitmap bmp) {
        // Must come first: generateTextureId leaves the new texture bound, and texImage2D uploads
        // into whatever is bound.
        int textureId = generateTextureId();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);

        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] pixels = new int[w * h];
        // getPixels fills top row first, so alpha[y * w + x] belongs to texel (x, y) from the
        // top-left, as isPixelVisible reads it.
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] alpha = new byte[w * h];
        for (int i = 0; i < pixels.length; i++) {
            // The unsigned shift keeps only the alpha byte, 0..255; the byte cast turns 255 into
            // -1, which still differs from 0 as isPixelVisible checks.
            alpha[i] = (byte) (pixels[i] >>> 24);
        }
        alphaMasks.put(textureId, alpha);
        alphaSizes.put(textureId, new int[] {w, h});
        return textureId;
    }

    /**
     * A new 2D texture, bound, with linear filtering and clamped edges.
     */
    public int generateTextureId() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        // The texture stays bound on the active unit, which uploadBitmapTexture and
        // createFrameBuffer rely on.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        setTextureParameters(GLES20.GL_TEXTURE_2D);
        return ids[0];
    }

    /**
     * A texture for a SurfaceTexture (video frames).
     */
    public int createExternalTextureId() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        // Same filtering and clamping, set on the external target that SurfaceTexture frames use.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, ids[0]);
        setTextureParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        return ids[0];
    }

    /**
     * Linear filtering without mipmaps plus edge clamping is what GLES20 requires for
     * non-power-of-two textures to sample at all.
     */
    private void setTextureParameters(int target) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * The alpha entries go too, because GL can hand the same id to a new texture, which would
     * otherwise answer isPixelVisible with stale alpha.
     */
    public void deleteTexture(int textureId) {
        GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
        alphaMasks.remove(textureId);
        alphaSizes.remove(textureId);
    }

    /**
     * Gives textureId w x h of storage and attaches it to a new framebuffer, whose id is returned.
     */
    public int createFrameBuffer(int textureId, int width, int height) {
        // A null data pointer gives the texture uninitialised storage, cleared below.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);
        // Starts fully transparent, so isPixelVisible reports nothing before anything is drawn.
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Rebinds the default framebuffer, so the caller's drawing is not redirected.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Keyed by texture id, so isPixelVisible can find the framebuffer and its size from the
        // texture alone.
        frameBuffers.put(textureId, new int[] {ids[0], width, height});
        return ids[0];
    }

    public void deleteFrameBuffer(int frameBufferId) {
        GLES20.glDeleteFramebuffers(1, new int[] {frameBufferId}, 0);
        // The map is keyed by texture id, so finding the entry takes a scan over the values.
        Iterator<int[]> it = frameBuffers.values().iterator();
        while (it.hasNext()) {
            if (it.next()[0] == frameBufferId) {
                it.remove();
            }
        }
    }

    /**
     * Copies the whole buffer (bytesPerValue bytes each) into a new GL array buffer.
     */
    public int createVertexBuffer(FloatBuffer data, int bytesPerValue) {
        int[] ids = new int[1];
        GLES20.glGenBuffers(1, ids, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ids[0]);
        ((Buffer) data).position(0);
        // The byte size is capacity times bytesPerValue: 100 particles of 10 floats at 4 bytes
        // each make 4000 bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.capacity() * bytesPerValue, data, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        return ids[0];
    }

    public void deleteBuffer(int bufferId) {
        // Ids of 0 or below name no buffer and are skipped.
        if (bufferId <= 0) {
            return;
        }
        GLES20.glDeleteBuffers(1, new int[] {bufferId}, 0);
    }

    /**
     * Draws a quad strip, or the triangles of indices (a nine-slice grid), optionally masked; see
     * TEXTURE_SHADER for maskInfo.
     */
    public void drawTexture(Texture texture, FloatBuffer vertices, FloatBuffer texCoords, float opacity,
                            Texture mask, ShortBuffer indices, float[] maskInfo) {
        // A null textureProgram means init has not run or destroy has.
        if (texture == null || textureProgram == null) {
            return;
        }
        Program p = textureProgram;
        GLES20.glUseProgram(p.id);
        bindTexture(0, GLES20.GL_TEXTURE_2D, texture.textureId, p.uniform("uTexture"));
        GLES20.glUniform1f(p.uniform("uOpacity"), opacity);
        // Masking needs both a mask texture and its info; if either is missing uUseMask is 0 and
        // the mask branch is skipped.
        boolean useMask = mask != null && maskInfo != null;
        GLES20.glUniform1f(p.uniform("uUseMask"), useMask ? 1 : 0);
        if (useMask) {
            bindTexture(1, GLES20.GL_TEXTURE_2D, mask.textureId, p.uniform("uMask"));
            // Example: a sprite 200 wide over a mask 100 wide with its own size kept gives y = 2,
            // so texture x 0.6 maps to mask x 1.2, which is outside and hides the pixel.
            GLES20.glUniform4f(p.uniform("uMaskInfo"), maskInfo[0], maskInfo[1], maskInfo[2], maskInfo[3]);
        }
        // With indices null, one 4-vertex strip is drawn; otherwise every index in the buffer is
        // drawn as triangles.
        drawQuads(p, vertices, texCoords, indices);
    }

    /**
     * Draws the texture through the shader of the effect's type; elapsed runs from 0 over the
     * effect's duration.
     */
    public void drawEffect(Texture texture, FilterEffect effect, FloatBuffer vertices, FloatBuffer texCoords,
                           Texture mask, float opacity, float elapsed) {
        // textureProgram is tested as the sign that init has run, since effect programs are built
        // lazily.
        if (texture == null || effect == null || textureProgram == null) {
            return;
        }
        // The first draw of each type compiles and links a program, so that frame does extra work.
        Program p = effectPrograms.get(effect.effectType);
        if (p == null) {
            p = new Program(VERTEX_SHADER, EFFECT_HEAD + effectBody(effect.effectType) + EFFECT_TAIL);
            effectPrograms.put(effect.effectType, p);
        }
        GLES20.glUseProgram(p.id);
        bindTexture(0, GLES20.GL_TEXTURE_2D, texture.textureId, p.uniform("uTexture"));
        float maskW = 0, maskH = 0;
        if (mask != null) {
            bindTexture(1, GLES20.GL_TEXTURE_2D, mask.textureId, p.uniform("uMask"));
            maskW = mask.width;
            maskH = mask.height;
        }
        // Example with duration 2: at elapsed 1 progress is 0.5 and phase is pi; at elapsed 3
        // progress stays at 1 while phase reaches 3 pi and keeps turning. With duration 0,
        // progress stays 0 and phase is 2 pi times elapsed.
        float progress = effect.duration > 0 ? Math.min(elapsed / effect.duration, 1) : 0;
        float phase = (float) (2 * Math.PI * (effect.duration > 0 ? elapsed / effect.duration : elapsed));
        // Uniforms a given effect body does not use are often removed by the compiler; their
        // location is then -1, and GL ignores those calls.
        GLES20.glUniform1f(p.uniform("uOpacity"), opacity);
        GLES20.glUniform1f(p.uniform("uTime"), elapsed);
        GLES20.glUniform1f(p.uniform("uProgress"), progress);
        GLES20.glUniform1f(p.uniform("uPhase"), phase);
        GLES20.glUniform1f(p.uniform("uStrength"), effect.strength);
        // The shader holds five floats in uParams, and BLEND reads all five.
        GLES20.glUniform1fv(p.uniform("uParams"), effect.params.length, effect.params, 0);
        GLES20.glUniform4fv(p.uniform("uColor"), 1, effect.colorValues, 0);
        GLES20.glUniformMatrix4fv(p.uniform("uColorMatrix"), 1, false, effect.colorMatrix, 0);
        // A null blend mode is sent as 0, the plain overlay in the BLEND body.
        GLES20.glUniform1i(p.uniform("uBlendMode"), effect.blendMode == null ? 0 : effect.blendMode.ordinal());
        // Sizes in texels let BLUR, SHAKE, MOSAIC and BLEND turn texel counts into texture
        // coordinates.
        GLES20.glUniform2f(p.uniform("uTexSize"), texture.width, texture.height);
        GLES20.glUniform2f(p.uniform("uMaskSize"), maskW, maskH);
        // Indices are never passed here, so effects always draw a single 4-vertex strip.
        drawQuads(p, vertices, texCoords, null);
    }

    /**
     * Draws indexCount indices of glyph quads from one font page, tinted by argb.
     */
    public void drawColoredTexture(int textureId, FloatBuffer vertices, FloatBuffer texCoords, int argb,
                                   ShortBuffer indices, int indexCount) {
        if (colorTextureProgram == null) {
            return;
        }
        Program p = colorTextureProgram;
        GLES20.glUseProgram(p.id);
        bindTexture(0, GLES20.GL_TEXTURE_2D, textureId, p.uniform("uTexture"));
        // Opacity is fixed at 1; the tint's own alpha controls fading.
        setColor(p.uniform("uColor"), argb, 1);
        bindAttribute(p.attrib("aPosition"), 2, vertices);
        bindAttribute(p.attrib("aTexCoord"), 2, texCoords);
        ((Buffer) indices).position(0);
        // Only indexCount indices are drawn, so a shared index buffer can be larger than the
        // glyphs in use.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, indices);
        GLES20.glDisableVertexAttribArray(p.attrib("aPosition"));
        GLES20.glDisableVertexAttribArray(p.attrib("aTexCoord"));
    }

    /**
     * Mode 0 draws triangles. Mode 1 draws lines: each pair of points is one segment, as the
     * weather layers lay out their drops.
     */
    public void drawShape(int mode, FloatBuffer vertices, int argb, float opacity, int vertexCount) {
        if (vertices == null || shapeProgram == null) {
            return;
        }
        Program p = shapeProgram;
        GLES20.glUseProgram(p.id);
        setColor(p.uniform("uColor"), argb, opacity);
        bindAttribute(p.attrib("aPosition"), 2, vertices);
        // Any mode other than 1 draws triangles; vertexCount counts points, so two 2-float points
        // make one line.
        GLES20.glDrawArrays(mode == 1 ? GLES20.GL_LINES : GLES20.GL_TRIANGLES, 0, vertexCount);
        GLES20.glDisableVertexAttribArray(p.attrib("aPosition"));
    }

    /**
     * Draws count point sprites from the vertex buffer createVertexBuffer made (10 floats each).
     */
    public void drawParticles(int textureId, float elapsed, float spread, float speed, int bufferId, int count) {
        if (particleProgram == null) {
            return;
        }
        Program p = particleProgram;
        GLES20.glUseProgram(p.id);
        bindTexture(0, GLES20.GL_TEXTURE_2D, textureId, p.uniform("uTexture"));
        GLES20.glUniform1f(p.uniform("uElapsed"), elapsed);
        GLES20.glUniform1f(p.uniform("uSpread"), spread);
        GLES20.glUniform1f(p.uniform("uSpeed"), speed);
        // Unlike the quad draws, attributes come from this GL buffer, so the offsets below are
        // byte offsets into it.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
        String[] names = {"aDirection", "aScale", "aPhase", "aAngle", "aSpin", "aSize", "aLife"};
        int[] sizes = {3, 2, 1, 1, 1, 1, 1};
        int offset = 0;
        for (int i = 0; i < names.length; i++) {
            int handle = p.attrib(names[i]);
            GLES20.glEnableVertexAttribArray(handle);
            // The stride is 40 bytes per particle; the attributes start at float 0, 3, 5, 6, 7, 8
            // and 9, that is byte 0, 12, 20, 24, 28, 32 and 36.
            GLES20.glVertexAttribPointer(handle, sizes[i], GLES20.GL_FLOAT, false, 10 * 4, offset * 4);
            offset += sizes[i];
        }
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, count);
        for (int i = 0; i < names.length; i++) {
            GLES20.glDisableVertexAttribArray(p.attrib(names[i]));
        }
        // Unbinds so later client-side attribute pointers are not taken as offsets into this
        // buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * box is x, y, width, height in window pixels, measured from the bottom-left as GL counts;
     * clipping stays on until disableScissor.
     */
    public void enableScissor(int[] box) {
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glScissor(box[0], box[1], box[2], box[3]);
    }

    public void disableScissor() {
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }

    /**
     * Whether texel (x, y), counted from the image's top-left, is not fully transparent. Uploaded
     * bitmaps answer from their kept alpha, framebuffer textures by reading the pixel back, and a
     * point outside the texture is never visible.
     */
    public boolean isPixelVisible(int textureId, int x, int y) {
        // Uploaded bitmaps are checked first; only textures with no kept alpha fall back to the
        // framebuffer.
        byte[] alpha = alphaMasks.get(textureId);
        if (alpha != null) {
            int[] size = alphaSizes.get(textureId);
            if (x < 0 || y < 0 || x >= size[0] || y >= size[1]) {
                return false;
            }
            // Example: in a 10x4 bitmap, texel (3, 2) is alpha[23].
            return alpha[y * size[0] + x] != 0;
        }
        int[] fbo = frameBuffers.get(textureId);
        if (fbo == null || x < 0 || y < 0 || x >= fbo[1] || y >= fbo[2]) {
            return false;
        }
        // Framebuffer rows run bottom-up, while the drawn content's top is the texture's last row.
        ByteBuffer pixel = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
        // Example: with height 100, y = 0 reads GL row 99.
        GLES20.glReadPixels(x, fbo[2] - 1 - y, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixel);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return pixel.get(3) != 0;
    }

    /**
     * Draws the nodes, in order, over the whole design area into a width x height framebuffer and
     * reads it back.
     */
    public Bitmap renderToBitmap(List<SpriteNode> nodes, int width, int height) {
        // A temporary texture and framebuffer are used, and both are deleted before returning.
        int textureId = generateTextureId();
        int fbo = createFrameBuffer(textureId, width, height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
        // The viewport has to match the framebuffer, or nodes would be drawn at screen scale and
        // offset.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        for (int i = 0; i < nodes.size(); i++) {
            // Each node draws with the renderer's normal methods, so the framebuffer must stay
            // bound until every node is done.
            nodes.get(i).draw();
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Restores the on-screen viewport, using the engine's offset and its design size scaled.
        GLES20.glViewport(Engine.offsetX, Engine.offsetY, (int) (Engine.designWidth * Engine.scale),
                (int) (Engine.designHeight * Engine.scale));
        deleteFrameBuffer(fbo);
        deleteTexture(textureId);

        // RGBA rows, bottom row first, to ARGB colours, top row first.
        int[] colors = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int i = (row * width + col) * 4;
                // Example: in a 2x2 read, GL row 0 (the bottom) goes to colors indices 2 and 3;
                // bytes R, G, B, A become A in the top byte, then R, G, B.
                colors[(height - 1 - row) * width + col] = ((buffer.get(i + 3) & 0xff) << 24)
                        | ((buffer.get(i) & 0xff) << 16) | ((buffer.get(i + 1) & 0xff) << 8) | (buffer.get(i + 2) & 0xff);
            }
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Uploads the decoded Y, U and V planes (U and V at half size) to the three textures and draws
     * them converted to RGB.
     */
    public void drawYuvFrame(int[] textureIds, FloatBuffer vertices, FloatBuffer texCoords, float opacity,
                             byte[] y, byte[] u, byte[] v, int width, int height) {
        if (yuvProgram == null) {
            return;
        }
        Program p = yuvProgram;
        GLES20.glUseProgram(p.id);
        byte[][] planes = {y, u, v};
        String[] names = {"uY", "uU", "uV"};
        for (int i = 0; i < 3; i++) {
            // Chroma planes are half size in both directions: a 640x480 frame has 320x240 U and V
            // planes, and odd sizes round down.
            int w = i == 0 ? width : width / 2, h = i == 0 ? height : height / 2;
            bindTexture(i, GLES20.GL_TEXTURE_2D, textureIds[i], p.uniform(names[i]));
            // The plane is uploaded into the texture bindTexture just bound on unit i, every
            // frame; the byte arrays must hold at least w times h bytes.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(planes[i]));
        }
        GLES20.glUniform1f(p.uniform("uOpacity"), opacity);
        drawQuads(p, vertices, texCoords, null);
    }

    /**
     * Draws a SurfaceTexture frame as a 4-vertex strip; the caller must have updated the
     * SurfaceTexture's image for the frame.
     */
    public void drawExternalTexture(int textureId, FloatBuffer vertices, FloatBuffer texCoords, float opacity) {
        if (externalProgram == null) {
            return;
        }
        Program p = externalProgram;
        GLES20.glUseProgram(p.id);
        bindTexture(0, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId, p.uniform("uTexture"));
        GLES20.glUniform1f(p.uniform("uOpacity"), opacity);
        drawQuads(p, vertices, texCoords, null);
    }

    /**
     * Makes unit the active unit, binds the texture there and points the sampler at that unit.
     */
    private void bindTexture(int unit, int target, int textureId, int samplerHandle) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(target, textureId);
        GLES20.glUniform1i(samplerHandle, unit);
    }

    private void bindAttribute(int handle, int size, FloatBuffer data) {
        ((Buffer) data).position(0);
        GLES20.glEnableVertexAttribArray(handle);
        // Stride 0 means the floats are tightly packed, and the pointer reads client memory, so no
        // array buffer may be bound at this point.
        GLES20.glVertexAttribPointer(handle, size, GLES20.GL_FLOAT, false, 0, data);
    }

    /**
     * Assumes the program has aPosition and aTexCoord, as every program built on VERTEX_SHADER
     * does.
     */
    private void drawQuads(Program p, FloatBuffer vertices, FloatBuffer texCoords, ShortBuffer indices) {
        bindAttribute(p.attrib("aPosition"), 2, vertices);
        bindAttribute(p.attrib("aTexCoord"), 2, texCoords);
        if (indices != null) {
            ((Buffer) indices).position(0);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.capacity(), GLES20.GL_UNSIGNED_SHORT, indices);
        } else {
            // 4 vertices in strip order make two triangles covering the quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
        GLES20.glDisableVertexAttribArray(p.attrib("aPosition"));
        GLES20.glDisableVertexAttribArray(p.attrib("aTexCoord"));
        // Resets to unit 0, so later binds such as generateTextureId's do not land on the sampler
        // units 1 or 2 used by masks and YUV planes.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    /**
     * argb to a premultiplied colour, its alpha scaled by opacity.
     */
    private void setColor(int handle, int argb, float opacity) {
        // Example: 0x80FF0000 at opacity 0.5 gives a of about 0.251, red 0.251, and green and blue
        // 0.
        float a = ((argb >>> 24) & 0xff) / 255f * opacity;
        GLES20.glUniform4f(handle, ((argb >> 16) & 0xff) / 255f * a, ((argb >> 8) & 0xff) / 255f * a,
                (argb & 0xff) / 255f * a, a);
    }

    /**
     * A linked program with its attribute and uniform locations looked up once each.
     */
    private static class Program {
        /**
         * The GL program id, which destroy passes to glDeleteProgram.
         */
        final int id;
        /**
         * Attributes and uniforms share this map, so no attribute may share a uniform's name; the
         * a and u prefixes keep them apart.
         */
        private final HashMap<String, Integer> locations = new HashMap<>();

        /**
         * Compile and link failures are only logged; the program object is still created and used,
         * so its draws show nothing.
         */
        Program(String vertexSource, String fragmentSource) {
            id = GLES20.glCreateProgram();
            int vs = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
            int fs = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
            GLES20.glAttachShader(id, vs);
            GLES20.glAttachShader(id, fs);
            GLES20.glLinkProgram(id);
            int[] status = new int[1];
            GLES20.glGetProgramiv(id, GLES20.GL_LINK_STATUS, status, 0);
            if (status[0] == 0) {
                Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(id));
            }
            // Shaders can be deleted once they are attached and linked; GL frees them together
            // with the program.
            GLES20.glDeleteShader(vs);
            GLES20.glDeleteShader(fs);
        }

        /**
         * Returns the shader even when compilation fails, so the link then fails and is logged
         * too.
         */
        private static int compile(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] status = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
            if (status[0] == 0) {
                Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
            }
            return shader;
        }

        /**
         * The location is asked of GL once per name; -1 for a missing attribute is cached as well.
         */
        int attrib(String name) {
            Integer loc = locations.get(name);
            if (loc == null) {
                loc = GLES20.glGetAttribLocation(id, name);
                locations.put(name, loc);
            }
            return loc;
        }

        /**
         * Cached like attrib; a -1 location makes the following glUniform call do nothing.
         */
        int uniform(String name) {
            Integer loc = locations.get(name);
            if (loc == null) {
                loc = GLES20.glGetUniformLocation(id, name);
                locations.put(name, loc);
            }
            return loc;
        }
    }
}
