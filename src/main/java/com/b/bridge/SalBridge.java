/*
 * Exposes a set of global functions to a V8 script runtime so that script code can build and drive
 * engine scene objects, actions, timers, audio and video, local storage, network requests and
 * platform services. Native objects never cross into script: each one is stored in an
 * integer-keyed table, and script code receives only its id. Later calls pass that id back, and
 * each handler looks it up and checks its type, then ignores the call or returns a default when
 * the id is unknown or names the wrong kind. bindRuntime must run first, because it builds every
 * callback, registers it under its script name and clears the engine's shutdown flag. Arguments
 * are read either as typed V8 values through the get*At helpers or from the argument list's string
 * form split on commas. Replies go to script either by calling the function directly or through
 * Engine.setPendingCallback.
 */
package com.b.bridge;

import android.graphics.Bitmap;

import com.b.a.animation.AnimationSprite;
import com.b.a.animation.ClipGroup;
import com.b.a.animation.FboGroup;
import com.b.a.animation.ImageNode;
import com.b.a.animation.LayoutContainer;
import com.b.a.animation.ParticleNode;
import com.b.a.animation.ShapeNode;
import com.b.a.animation.Sprite;
import com.b.a.animation.SpriteNode;
import com.b.a.animation.TextLabel;
import com.b.a.animation.TextNode;
import com.b.a.model.FilterEffect;
import com.b.a.model.LayerData;
import com.b.a.font.BitmapFont;
import com.b.a.font.Glyph;
import com.b.a.geometry.ResourceStore;
import com.b.a.geometry.TextureRenderer;
import com.b.a.geometry.Ticker;
import com.b.a.touch.TouchType;
import com.media.playback.AudioPlayer;
import com.media.playback.VideoPlayer;
import com.b.a.http.HttpClient;
import com.engine.render.GameView;
import com.game.engine.core.Action;
import com.game.engine.core.Engine;
import com.game.engine.core.JsonCallback;
import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8ArrayBuffer;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalBridge {
    /**
     * Created lazily by getInstance and set back to null by release, so one bridge exists between
     * those two calls.
     */
    private static SalBridge instance;

    /**
     * The runtime given to bindRuntime. Every callback field below is registered on it as a global
     * function.
     */
    private V8 runtime;

    /**
     * Maps each id handed to script code to its native object. registerObject is the only place
     * that adds entries. destroyElement, clearTimeout, runAction, the action factory,
     * removeChildObjects and clearObjects remove them.
     */
    private HashMap<Integer, Object> objects = new HashMap<>();

    /**
     * The next id to hand out. It starts at 0 and grows by one per registration, and only
     * clearObjects resets it to 0, so ids are not reused within one session.
     */
    private int nextId = 0;

    /**
     * The raw value most recently read by any argument helper. getStringValue, getStringAt and
     * fillStringMap format numbers from it right after storing it, so it must be written before
     * those reads.
     */
    private Object lastValue = null;

    /**
     * Platform handler installed by setActionHandler and cleared by clearObjects. While it is
     * null, login, payment, share, menu, exit, collect and sendMessage return without doing
     * anything, and getUserData and getGameInfo return empty objects.
     */
    private WebBridge platform = null;

    private SalBridge() {
    }

    /**
     * Builds the bridge on the first call. After release() has cleared the field, the next call
     * returns a new bridge with an empty table and its id counter at 0.
     */
    public static SalBridge getInstance() {
        if (instance == null) {
            instance = new SalBridge();
        }
        return instance;
    }

    /**
     * Must run before script calls any SAL function, because until then no global function exists
     * in the runtime.
     */
    public void bindRuntime(V8 runtime) {
        this.runtime = runtime;
        // Many wrappers below pass Engine.jsArgs as the argument list when they call script, so it
        // is created from this runtime before any callback can fire.
        Engine.jsArgs = new V8Array(runtime);
        // registerMethods hands the callback fields to the runtime, so they are built first;
        // otherwise they would still be null when registered.
        createCallbacks();
        registerMethods();
        // Cleared last. While this flag is true, the load, action, font, preload, upload and
        // request wrappers skip calling into script.
        Engine.shutdownRequested = false;
    }

    /**
     * Each create*Callbacks method only fills callback fields. Nothing becomes visible to script
     * until registerMethods runs.
     */
    private void createCallbacks() {
        createCanvasCallbacks();
        createAnimationCallbacks();
        createTouchCallbacks();
        createStorageCallbacks();
        createNetworkCallbacks();
        createAudioCallbacks();
        createTimerCallbacks();
        createSystemCallbacks();
    }

    /**
     * Binds each callback field to a global function name. When script calls SAL_x(...), J2V8
     * invokes that field's invoke method with the arguments as a V8Array. JavaCallback fields
     * return a value to script, and JavaVoidCallback fields return nothing.
     */
    private void registerMethods() {
        runtime.registerJavaMethod(openDebugger, "SAL_openDebugger");
        runtime.registerJavaMethod(setFPS, "SAL_setFPS");
        runtime.registerJavaMethod(globalUpdate, "SAL_globalUpdate");
        runtime.registerJavaMethod(getCanvas, "SAL_getCanvas");
        runtime.registerJavaMethod(setCanvas, "SAL_setCanvas");
        runtime.registerJavaMethod(setBitmapFont, "SAL_setBitmapFont");
        runtime.registerJavaMethod(getCapture, "SAL_getCapture");
        runtime.registerJavaMethod(animation, "SALAnimation");
        runtime.registerJavaMethod(color, "SALColor");
        runtime.registerJavaMethod(sprite, "SALSprite");
        runtime.registerJavaMethod(texture, "SALTexture");
        runtime.registerJavaMethod(button, "SALButton");
        runtime.registerJavaMethod(graphic, "SALGraphic");
        runtime.registerJavaMethod(weather, "SALWeather");
        runtime.registerJavaMethod(text, "SALText");
        runtime.registerJavaMethod(container, "SALContainer");
        runtime.registerJavaMethod(showContainer, "SALShowContainer");
        runtime.registerJavaMethod(action, "SALAction");
        runtime.registerJavaMethod(addElement, "SAL_addElement");
        runtime.registerJavaMethod(setElementIndex, "SAL_setElementIndex");
        runtime.registerJavaMethod(removeElement, "SAL_removeElement");
        runtime.registerJavaMethod(setPosition, "SAL_setPosition");
        runtime.registerJavaMethod(setRotate, "SAL_setRotate");
        runtime.registerJavaMethod(resetElement, "SAL_resetElement");
        runtime.registerJavaMethod(runAction, "SAL_runAction");
        runtime.registerJavaMethod(getElementPosX, "SAL_getElementPosX");
        runtime.registerJavaMethod(getElementPosY, "SAL_getElementPosY");
        runtime.registerJavaMethod(getElementWidth, "SAL_getElementWidth");
        runtime.registerJavaMethod(getElementHeight, "SAL_getElementHeight");
        runtime.registerJavaMethod(getElementCurWidth, "SAL_getElementCurWidth");
        runtime.registerJavaMethod(getElementCurHeight, "SAL_getElementCurHeight");
        runtime.registerJavaMethod(ninePartDivide, "SAL_ninePartDivide");
        runtime.registerJavaMethod(destroyElement, "SAL_destroyElement");
        runtime.registerJavaMethod(setTextColor, "SAL_setTextColor");
        runtime.registerJavaMethod(setElementClip, "SAL_setElementClip");
        runtime.registerJavaMethod(setElementMirrorType, "SAL_setElementMirrorType");
        runtime.registerJavaMethod(setElementAnchor, "SAL_setElementAnchor");
        runtime.registerJavaMethod(setElementVisible, "SAL_setElementVisible");
        runtime.registerJavaMethod(setContainerOffset, "SAL_setContainerOffset");
        runtime.registerJavaMethod(setElementSize, "SAL_setElementSize");
        runtime.registerJavaMethod(setElementScale, "SAL_setElementScale");
        runtime.registerJavaMethod(setElementOpacity, "SAL_setElementOpacity");
        runtime.registerJavaMethod(setTextFont, "SAL_setTextFont");
        runtime.registerJavaMethod(setTextStyle, "SAL_setTextStyle");
        runtime.registerJavaMethod(getTextSize, "SAL_getTextSize");
        runtime.registerJavaMethod(setTextFontSize, "SAL_setTextFontSize");
        runtime.registerJavaMethod(stopElementAction, "SAL_stopElementAction");
        runtime.registerJavaMethod(getElementCount, "SAL_getElementCount");
        runtime.registerJavaMethod(getContainerSize, "SAL_getContainerSize");
        runtime.registerJavaMethod(setTransparencyFiltering, "SAL_setTransparencyFiltering");
        runtime.registerJavaMethod(setMask, "SAL_setMask");
        runtime.registerJavaMethod(setElementMouseEnable, "SAL_setElementMouseEnable");
        runtime.registerJavaMethod(setElementBlockTouch, "SAL_setElementBlockTouch");
        runtime.registerJavaMethod(setAnimationPlay, "SAL_setAnimationPlay");
        runtime.registerJavaMethod(addClick, "SAL_addClick");
        runtime.registerJavaMethod(addTouchDown, "SAL_addTouchDown");
        runtime.registerJavaMethod(addTouchUp, "SAL_addTouchUp");
        runtime.registerJavaMethod(addTouchCancel, "SAL_addTouchCancel");
        runtime.registerJavaMethod(addTouchMove, "SAL_addTouchMove");
        runtime.registerJavaMethod(removeClick, "SAL_removeClick");
        runtime.registerJavaMethod(removeTouchDown, "SAL_removeTouchDown");
        runtime.registerJavaMethod(removeTouchUp, "SAL_removeTouchUp");
        runtime.registerJavaMethod(removeTouchCancel, "SAL_removeTouchCancel");
        runtime.registerJavaMethod(removeTouchMove, "SAL_removeTouchMove");
        runtime.registerJavaMethod(addTouchEnter, "SAL_addTouchEnter");
        runtime.registerJavaMethod(removeTouchEnter, "SAL_removeTouchEnter");
        runtime.registerJavaMethod(clearStorage, "SAL_clearStorage");
        runtime.registerJavaMethod(setStorage, "SAL_setStorage");
        runtime.registerJavaMethod(getStorage, "SAL_getStorage");
        runtime.registerJavaMethod(removeStorage, "SAL_removeStorage");
        runtime.registerJavaMethod(getStorageInfo, "SAL_getStorageInfo");
        runtime.registerJavaMethod(request, "SAL_request");
        runtime.registerJavaMethod(uploadImage, "SAL_uploadImage");
        runtime.registerJavaMethod(audio, "SALAudio");
        runtime.registerJavaMethod(playAudio, "SAL_playAudio");
        runtime.registerJavaMethod(resumeAudio, "SAL_resumeAudio");
        runtime.registerJavaMethod(pauseAudio, "SAL_pauseAudio");
        runtime.registerJavaMethod(stopAudio, "SAL_stopAudio");
        runtime.registerJavaMethod(setAudioVolume, "SAL_setAudioVolume");
        runtime.registerJavaMethod(video, "SALVideo");
        runtime.registerJavaMethod(playVideo, "SAL_playVideo");
        runtime.registerJavaMethod(videoFinish, "SAL_videoFinish");
        runtime.registerJavaMethod(setTimeout, "SAL_setTimeout");
        runtime.registerJavaMethod(setInterval, "SAL_setInterval");
        runtime.registerJavaMethod(clearTimeout, "SAL_clearTimeout");
        // SAL_clearInterval shares the clearTimeout callback, which cancels any Ticker id whether
        // setTimeout or setInterval created it.
        runtime.registerJavaMethod(clearTimeout, "SAL_clearInterval");
        runtime.registerJavaMethod(log, "SAL_log");
        runtime.registerJavaMethod(alert, "SAL_alert");
        runtime.registerJavaMethod(addUploadLog, "SAL_addUploadLog");
        runtime.registerJavaMethod(preload, "SAL_preload");
        runtime.registerJavaMethod(setVisibleChangeListener, "SAL_setVisibleChangeListener");
        runtime.registerJavaMethod(localToGlobal, "SAL_localToGlobal");
        runtime.registerJavaMethod(openWebView, "SAL_openWebView");
        runtime.registerJavaMethod(manualGC, "SAL_manualGC");
        runtime.registerJavaMethod(share, "SAL_share");
        runtime.registerJavaMethod(openShareMenu, "SAL_openShareMenu");
        runtime.registerJavaMethod(showADVideo, "SAL_showADVideo");
        runtime.registerJavaMethod(recorder, "SAL_Recorder");
        runtime.registerJavaMethod(getCurrency, "SAL_getCurrency");
        runtime.registerJavaMethod(recharge, "SAL_recharge");
        runtime.registerJavaMethod(login, "SAL_Login");
        runtime.registerJavaMethod(isLogin, "SAL_isLogin");
        runtime.registerJavaMethod(checkSession, "SAL_checkSession");
        runtime.registerJavaMethod(payMoney, "SAL_payMoney");
        runtime.registerJavaMethod(getUserData, "SAL_getUserData");
        runtime.registerJavaMethod(getGameInfo, "SAL_getGameInfo");
        runtime.registerJavaMethod(getHTTPProtocol, "SAL_getHTTPProtocol");
        runtime.registerJavaMethod(exit, "SAL_exit");
        runtime.registerJavaMethod(openMenu, "SAL_openMenu");
        runtime.registerJavaMethod(getScreenState, "SAL_getScreenState");
        runtime.registerJavaMethod(exitOrFullScreen, "SAL_exitOrFullScreen");
        runtime.registerJavaMethod(checkSRCPreloaded, "SAL_checkSRCPreloaded");
        runtime.registerJavaMethod(collect, "SAL_collect");
        runtime.registerJavaMethod(sendMessage, "SAL_sendMessage");
    }

    /**
     * Canvas functions that return a value to script: a Stage id or a capture file name.
     */
    private JavaCallback getCanvas, setCanvas, getCapture;

    private JavaVoidCallback openDebugger, setFPS, globalUpdate;

    private JavaCallback setBitmapFont;

    /**
     * Builds the canvas, frame-rate, global-update, bitmap-font and capture callbacks. They reach
     * the engine through Engine's static members and the object table.
     */
    private void createCanvasCallbacks() {

        // Width and height come from positions 2 and 3. Positions 0 and 1 are not read, and a
        // missing size defaults to 1.
        getCanvas = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                int len = args.length();
                int w = 1, h = 1;
                if (len > 2) {
                    w = args.getInteger(2);
                }
                if (len > 3) {
                    h = args.getInteger(3);
                }
                // Example: getCanvas(a, b, 750, 1334) sets the design size to 750 by 1334 and then
                // returns the next free id for a new Stage marker.
                Engine.setDesignSize(w, h);
                // Each call registers a new Stage. Its id matters only because setGlobalUpdate,
                // createBitmapFont, preload, addElement and the other container handlers check for
                // the Stage type.
                return registerObject(new Stage());
            }
        };

        // Behaves like getCanvas: it updates the design size and returns a fresh Stage id. Stage
        // ids handed out earlier stay in the table and remain valid.
        setCanvas = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                int len = args.length();
                int w = 1, h = 1;
                if (len > 2) {
                    w = args.getInteger(2);
                }
                if (len > 3) {
                    h = args.getInteger(3);
                }
                Engine.setDesignSize(w, h);
                return registerObject(new Stage());
            }
        };

        // Ignores its arguments and switches on Engine.debugOverlay through openDebugger.
        openDebugger = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                openDebugger(0);
            }
        };

        // The rate is read from position 1, not position 0. A call with fewer than two arguments
        // uses 60, and fractions are truncated, so 59.9 becomes 59.
        setFPS = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                int fps = 60;
                if (len > 1) {
                    fps = getIntAt(args, 1);
                }

                // When no renderer exists yet, the rate is dropped rather than stored for later.
                GameView glView = Engine.renderer;
                if (glView != null) {
                    glView.setFPS(fps);
                }
            }
        };

        // Position 0 must be a Stage id and position 1 a function. setGlobalUpdate ignores the
        // call for any other id.
        globalUpdate = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                int objID = -1;
                V8Function callback = null;
                if (len > 0) {
                    objID = args.getInteger(0);
                }
                if (len > 1) {
                    callback = getFunctionAt(args, 1);
                }
                setGlobalUpdate(objID, callback);
            }
        };

        // Arguments in order are a Stage id, an array of glyph descriptor objects, an array of
        // texture paths, an optional load function and an optional main flag that defaults to
        // true. Returns the font id, or -1 when createBitmapFont rejects the input.
        setBitmapFont = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                int len = args.length();
                int objID = -1;
                V8Array keyList = null, picInfo = null;
                boolean main = true;
                V8Function callback = null;
                if (len > 0) {
                    objID = getIntAt(args, 0);
                }
                if (len > 1) {
                    keyList = getArrayAt(args, 1);
                }
                if (len > 2) {
                    picInfo = getArrayAt(args, 2);
                }
                if (len > 3) {
                    callback = getFunctionAt(args, 3);
                }
                if (len > 4) {
                    main = getBoolAt(args, 4);
                }
                return createBitmapFont(objID, keyList, picInfo, callback, main);
            }
        };

        // Arguments are an array of element ids, the output width, the output height and a name
        // fragment. Returns the file name the capture was saved under.
        getCapture = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                int len = args.length();
                V8Array idList = null;
                int w = 0;
                int h = 0;
                String url = "";
                if (len > 0) {
                    idList = getArrayAt(args, 0);
                }
                if (len > 1) {
                    w = getIntAt(args, 1);
                }
                if (len > 2) {
                    h = getIntAt(args, 2);
                }
                if (len > 3) {
                    url = getStringAt(args, 3);
                }
                return captureCanvas(idList, w, h, url);
            }
        };
    }

    /**
     * Factories. Each registers a new native object and returns its id to script.
     */
    private JavaCallback animation, color;

    private JavaCallback sprite, texture;

    private JavaCallback button;

    private JavaCallback graphic, weather;

    private JavaCallback text;

    private JavaCallback container, showContainer;

    private JavaCallback action;

    /**
     * Scene tree and transform setters. They return nothing to script and ignore ids of the wrong
     * kind.
     */
    private JavaVoidCallback addElement, setElementIndex, removeElement;

    private JavaVoidCallback setPosition, setRotate, resetElement, destroyElement;

    /**
     * Getters. An unknown id yields -1 for position and size queries, and an empty array for
     * getContainerSize.
     */
    private JavaCallback getElementPosX, getElementPosY, getElementWidth, getElementHeight, getElementCurWidth,
            getElementCurHeight, getContainerSize;

    private JavaVoidCallback ninePartDivide;

    private JavaVoidCallback setTextColor;

    private JavaVoidCallback setElementClip, setElementMirrorType, setElementAnchor;

    private JavaVoidCallback setElementVisible, setContainerOffset;

    private JavaVoidCallback setElementSize, setElementScale, setElementOpacity;

    private JavaVoidCallback setTextStyle, setTextFont, setTextFontSize;

    private JavaCallback getTextSize;

    private JavaVoidCallback runAction, stopElementAction;

    private JavaCallback getElementCount;

    /**
     * Effect and mask setters that apply only to Sprite ids.
     */
    private JavaVoidCallback setTransparencyFiltering, setMask;

    private JavaVoidCallback setElementMouseEnable, setElementBlockTouch, setAnimationPlay;

    /**
     * Builds the callbacks that create scene objects and actions and that read or change them by
     * id. Many of them parse the comma-split string form of their arguments instead of typed
     * values.
     */
    private void createAnimationCallbacks() {

        animation = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                // The argument list's string form is parsed as one JSON object, so script passes
                // the animation description as a single JSON text.
                String param = args.toString();
                JSONObject json = null;
                try {
                    json = new JSONObject(param);
                } catch (Exception ex) {
                    System.out.println("sal animation data error!");
                }

                // A parse failure has already been printed. The factory returns -1 instead of an
                // id.
                if (json == null) {
                    return -1;
                }

                // width, height and loop default to 0 through optInt when absent.
                int width = json.optInt("width");
                int height = json.optInt("height");
                int playLoop = json.optInt("loop");
                JSONArray frameData = json.optJSONArray("frames");
                // Without a "frames" array no sprite is created, and -1 is returned.
                if (frameData == null) {
                    return -1;
                }

                // A non-array frame becomes a null entry, so frame positions stay aligned with the
                // JSON.
                List<List<LayerData>> frameList = parseAnimationFrames(frameData);
                AnimationSprite spt = new AnimationSprite(width, height);
                spt.setPlayMode(playLoop);
                spt.setFrames(frameList, true);

                return registerObject(spt);
            }
        };

        // Packs r, g, b and an optional alpha (default 255) into one ARGB int, keeping only the
        // low 8 bits of each. For example, "255,128,0" gives 0xFF<<24 | 255<<16 | 128<<8 | 0 =
        // 0xFFFF8000, which script receives as -32768. A component of 300 wraps to 44.
        color = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int alpha = 255, r = 0, g = 0, b = 0;
                if (len > 0) {
                    // Values are parsed as floats and truncated, so "12.7" gives 12. Text that is
                    // not a number gives 0.
                    r = parseIntParam(data[0]);
                }
                if (len > 1) {
                    g = parseIntParam(data[1]);
                }
                if (len > 2) {
                    b = parseIntParam(data[2]);
                }
                if (len > 3) {
                    alpha = parseIntParam(data[3]);
                }
                return ((alpha & 255) << 24) | ((r & 255) << 16)
                        | ((g & 255) << 8) | (b & 255);
            }
        };

        // The url is the first comma-separated field of the argument string. The load and error
        // functions are then read by position 1 and 2 from the typed list, guarded by the field
        // count.
        sprite = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                String url = "";
                V8Function callback = null;
                V8Function errorCallback = null;
                if (len > 0) {
                    url = data[0];
                }
                if (len > 1) {
                    callback = getFunctionAt(args, 1);
                }
                if (len > 2) {
                    errorCallback = getFunctionAt(args, 2);
                }
                // The callbacks are attached before setTexturePath, so they are already in place
                // when the path is applied.
                ImageNode spt = new ImageNode();
                bindCallbacks(spt, callback, errorCallback);
                spt.setTexturePath(url);
                return registerObject(spt);
            }
        };

        // SALTexture only logs a notice and returns null to script.
        texture = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                logUnsupported("SALTexture");
                return null;
            }
        };

        // Fields 0 to 2 are two image urls and the label text, taken from the comma-split string.
        // The load and error functions come from positions 3 and 4, and the bitmap-font flag comes
        // from position 5. Only the part of the text before its first comma is kept.
        button = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                String url1 = "";
                String url2 = "";
                String text = "";
                V8Function callback = null;
                V8Function errorCallback = null;
                boolean useBitmapFont = false;
                if (len > 0) {
                    url1 = data[0];
                }
                if (len > 1) {
                    url2 = data[1];
                }
                if (len > 2) {
                    text = data[2];
                }
                if (len > 3) {
                    callback = getFunctionAt(args, 3);
                }
                if (len > 4) {
                    errorCallback = getFunctionAt(args, 4);
                }
                if (len > 5) {
                    useBitmapFont = getBoolAt(args, 5);
                }
                // The bitmap-font choice is fixed at construction, so resetElement can change urls
                // and text but not this flag.
                TextNode spt = new TextNode(useBitmapFont);
                bindCallbacks(spt, callback, errorCallback);
                spt.loadResources(url1, url2, text);
                return registerObject(spt);
            }
        };

        // Position 0 is the mode, position 1 an array of numbers and position 2 an ARGB color that
        // defaults to opaque white. Every number passes through getIntAt, so fractions are
        // truncated even where the vertex arrays are float.
        graphic = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                int len = args.length();
                int mode = 0, color = 0xffffffff;
                V8Array data = null;
                if (len > 0) {
                    mode = getIntAt(args, 0);
                }
                if (len > 1) {
                    data = getArrayAt(args, 1);
                }
                if (len > 2) {
                    color = getIntAt(args, 2);
                }

                // getArrayAt returns an empty array rather than null, so this -1 appears only when
                // fewer than two arguments arrive. An empty array still yields a registered, empty
                // shape.
                if (data == null) {
                    return -1;
                }

                ShapeNode shape = new ShapeNode();
                int size = data.length();

                switch (mode) {
                    // Mode 0 takes [x, y, w, h] and positions the shape before drawing. Fewer than
                    // four values leave it empty.
                    case 0:
                        if (size >= 4) {
                            shape.setPosition(getIntAt(data, 0), getIntAt(data, 1));
                            shape.drawRect(getIntAt(data, 2), getIntAt(data, 3), color);
                        }
                        break;
                    // Mode 1 uses every value as a vertex coordinate and needs at least six. No
                    // position is set.
                    case 1:
                        if (size >= 6) {
                            float[] vertex = new float[size];
                            for (int i = 0; i < size; i++)
                                vertex[i] = getIntAt(data, i);
                            shape.drawTriangles(vertex, color);
                        }
                        break;
                    // Mode 2 takes [x, y, radius] and draws a full 0 to 360 arc. Start and end are
                    // read only when at least five values exist, so [x, y, r, 90] still draws 0 to
                    // 360.
                    case 2:
                        if (size >= 3) {
                            shape.setPosition(getIntAt(data, 0), getIntAt(data, 1));
                            int radius = getIntAt(data, 2);
                            int start = 0, end = 360;
                            if (data.length() > 4) {
                                start = getIntAt(data, 3);
                                end = getIntAt(data, 4);
                            }
                            shape.drawArc(radius, start, end, color);
                        }
                        break;
                    // Mode 3 uses the whole array as a point list and needs at least two values.
                    case 3:
                        if (size >= 2) {
                            float[] points = new float[size];
                            for (int i = 0; i < size; i++)
                                points[i] = getIntAt(data, i);
                            shape.drawLineStrip(points, color);
                        }
                        break;
                    // Mode 4 takes [x, y, w, h] and draws a plain rectangle. A fifth value
                    // switches to drawRoundRect, passing that value as its third argument.
                    case 4:
                        if (size >= 4) {
                            int[] points = new int[size];
                            for (int i = 0; i < size; i++)
                                points[i] = getIntAt(data, i);

                            shape.setPosition(points[0], points[1]);
                            if (size > 4) {
                                shape.drawRoundRect(points[2], points[3], points[4], 0, color);
                            } else {
                                shape.drawRect(points[2], points[3], color);
                            }
                        }
                        break;
                }
                // Any other mode, or too few values, still registers and returns an empty shape.
                return registerObject(shape);
            }
        };

        // Only the first comma field is used, as the particle resource path.
        weather = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                String url = "";
                if (len > 0) {
                    url = data[0];
                }
                ParticleNode spt = new ParticleNode(url);
                return registerObject(spt);
            }
        };

        // Field 0 is the text and field 2 is the bitmap-font flag; field 1 is skipped. Text
        // containing a comma is cut at the first comma, and only "true" in any letter case enables
        // the bitmap font.
        text = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                String msg = "";
                boolean useBitmapFont = false;
                if (len > 0) {
                    msg = data[0];
                }
                if (len > 2) {
                    useBitmapFont = parseBoolParam(data[2]);
                }
                TextLabel spt = new TextLabel(useBitmapFont);
                spt.setText(msg);
                return registerObject(spt);
            }
        };

        // The ClipGroup gets a size only when both fields are positive. "0,0", negative values or
        // missing fields leave it at its own default size.
        container = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int w = 0, h = 0;
                if (len > 0) {
                    w = parseIntParam(data[0]);
                }
                if (len > 1) {
                    h = parseIntParam(data[1]);
                }
                ClipGroup con = new ClipGroup();
                if (w > 0 && h > 0) {
                    con.setSize(w, h);
                }
                return registerObject(con);
            }
        };

        // Needs both sizes positive. Otherwise it returns null to script instead of an id, and
        // nothing is registered.
        showContainer = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int w = 0, h = 0;
                if (len > 0) {
                    w = parseIntParam(data[0]);
                }
                if (len > 1) {
                    h = parseIntParam(data[1]);
                }
                if (w > 0 && h > 0) {
                    FboGroup con = new FboGroup(w, h);
                    return registerObject(con);
                } else
                    return null;
            }
        };

        // Builds an Action from a description object. Combined group or sequence actions consume
        // the ids of their children; single actions get a numeric type and their own fields.
        action = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                int len = args.length();
                V8Object param = null;
                if (len > 0) {
                    param = getObjectAt(args, 0);
                }
                // getObjectAt gives null for a missing or non-object argument, and the factory
                // returns -1.
                if (param == null) {
                    return -1;
                }

                // A missing "type" reads as an empty string, which matches no word and produces a
                // single action of type 0.
                String type = getStringValue(param, "type");
                JSONObject json = new JSONObject();
                int actionType = 0;
                try {
                    // "group" is tested first, so a type containing both words becomes group type
                    // 4. A sequence is type 5.
                    if (type.contains("group") || type.contains("sequence")) {
                        V8Array actions = getArrayValue(param, "actions");
                        List<Integer> idList = new ArrayList<>();
                        int groupType = type.contains("group") ? 4 : 5;
                        json.put("type", groupType);
                        // The array has one slot per listed id. Ids that do not resolve to an
                        // Action leave null slots instead of being skipped.
                        Action[] list = new Action[actions.length()];
                        for (int i = 0; i < list.length; i++) {
                            int cur = getIntAt(actions, i);
                            Object curObj = objects.get(cur);
                            if (curObj instanceof Action) {
                                list[i] = (Action) curObj;
                                idList.add(cur);
                            }
                        }
                        json.put("actions", list);
                        // The child actions leave the table, so their ids stop resolving once
                        // combined and cannot be combined or run again.
                        for (int i = 0; i < idList.size(); i++) {
                            objects.remove(idList.get(i));
                        }
                    } else {
                        // Words are matched by substring in this order: zoom gives 1, fade gives
                        // 3, rotate gives 2 and anything else gives 0.
                        if (type.contains("zoom")) {
                            actionType = 1;
                        } else if (type.contains("fade")) {
                            actionType = 3;
                        } else if (type.contains("rotate")) {
                            actionType = 2;
                        }
                        json.put("type", actionType);
                        int duration = getIntValue(param, "duration");
                        json.put("duration", duration);
                        // Fade actions carry only an opacity. Every other single action gets
                        // targetX and targetY, each defaulting to 0.5 when absent.
                        if (actionType == 3) {
                            float opacity = getFloatValue(param, "opacity");
                            json.put("opacity", opacity);
                        } else {
                            float tx = getFloatOrDefault(param, "targetX", 0.5f);
                            json.put("targetX", tx);
                            float ty = getFloatOrDefault(param, "targetY", 0.5f);
                            json.put("targetY", ty);
                        }
                        // Rotation adds an angle and a loop flag. The loop flag accepts true, the
                        // number 1, or the strings "1" and "true".
                        if (actionType == 2) {
                            int angle = getIntValue(param, "angle");
                            json.put("angle", angle);
                            boolean loop = getBoolValue(param, "loop");
                            json.put("loop", loop);
                        }
                    }
                } catch (Exception ex) {
                    // A failure partway through is printed, and the action is still built from
                    // whatever fields were already put.
                    ex.printStackTrace();
                    System.out.println("SAL action error!");
                }
                Action act = new Action(json);
                return registerObject(act);
            }
        };

        // Fields are a container id (a Stage id or a container id) followed by an element id.
        // Missing or unparsable fields become 0.
        addElement = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int groupID = -1, eleID = -1;
                if (len > 0) {
                    groupID = parseIntParam(data[0]);
                }
                if (len > 1) {
                    eleID = parseIntParam(data[1]);
                }
                addElement(groupID, eleID);
            }
        };

        // Fields are a container id, an element id and a target index that defaults to 0.
        setElementIndex = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int groupID = -1, eleID = -1, idx = 0;
                if (len > 0) {
                    groupID = parseIntParam(data[0]);
                }
                if (len > 1) {
                    eleID = parseIntParam(data[1]);
                }
                if (len > 2) {
                    idx = parseIntParam(data[2]);
                }
                setElementIndex(groupID, eleID, idx);
            }
        };

        // Fields are a container id and an element id. The element stays registered and can be
        // added again.
        removeElement = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int groupID = -1, eleID = -1;
                if (len > 0) {
                    groupID = parseIntParam(data[0]);
                }
                if (len > 1) {
                    eleID = parseIntParam(data[1]);
                }
                removeElement(groupID, eleID);
            }
        };

        // Field 0 is the id to destroy. destroyElement handles elements, timers and audio players.
        destroyElement = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int elementID = -1;
                if (len > 0) {
                    elementID = parseIntParam(data[0]);
                }
                destroyElement(elementID);
            }
        };

        // Returns the engine's top-level count for a Stage id, the child count for a container id,
        // and 0 for anything else.
        getElementCount = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int objID = -1;
                if (len > 0) {
                    objID = parseIntParam(data[0]);
                }
                return getElementCount(objID);
            }
        };

        // Position 1 is passed raw, because its expected type (array, string, integer or object)
        // depends on the kind of element resetElement finds.
        resetElement = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                int objID = -1;
                Object param = null;

                if (len > 0) {
                    objID = getIntAt(args, 0);
                }
                if (len > 1) {
                    param = args.get(1);
                }

                resetElement(objID, param);
            }
        };

        // Coordinates go through parseIntParam, so fractions are already truncated: "10.8" gives
        // 10.
        setPosition = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int objID = -1;
                float x = 0, y = 0;
                if (len > 0) {
                    objID = parseIntParam(data[0]);
                }
                if (len > 1) {
                    x = parseIntParam(data[1]);
                }
                if (len > 2) {
                    y = parseIntParam(data[2]);
                }
                setPosition(objID, x, y);
            }
        };

        // The angle is truncated to an int. Pivot values keep their fractions and default to 0
        // when missing.
        setRotate = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int objID = -1, angle = 0;
                float px = 0, py = 0;
                if (len > 0) {
                    objID = parseIntParam(data[0]);
                }
                if (len > 1) {
                    angle = parseIntParam(data[1]);
                }
                if (len > 2) {
                    px = parseFloatParam(data[2]);
                }
                if (len > 3) {
                    py = parseFloatParam(data[3]);
                }
                setRotate(objID, angle, px, py);
            }
        };

        // Returns -1 for an id that is not an element.
        getElementPosX = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int elementID = -1;
                if (len > 0) {
                    elementID = parseIntParam(data[0]);
                }
                return getElementPosX(elementID);
            }
        };

        getElementPosY = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int elementID = -1;
                if (len > 0) {
                    elementID = parseIntParam(data[0]);
                }
                return getElementPosY(elementID);
            }
        };

        // Containers report the measured extent of their children. The other getters in this group
        // follow the same dispatch.
        getElementWidth = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int elementID = -1;
                if (len > 0) {
                    elementID = parseIntParam(data[0]);
                }
                return getElementWidth(elementID);
            }
        };

        getElementHeight = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int elementID = -1;
                if (len > 0) {
                    elementID = parseIntParam(data[0]);
                }
                return getElementHeight(elementID);
            }
        };

        // The size is multiplied by the element's total X scale, as traced in getElementCurWidth.
        getElementCurWidth = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int elementID = -1;
                if (len > 0) {
                    elementID = parseIntParam(data[0]);
                }
                return getElementCurWidth(elementID);
            }
        };

        getElementCurHeight = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int elementID = -1;
                if (len > 0) {
                    elementID = parseIntParam(data[0]);
                }
                return getElementCurHeight(elementID);
            }
        };

        // Returns [width, height] from measureSize for a TextLabel and an empty array for any
        // other id. A new V8Array is built on every call.
        getTextSize = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int elementID = -1;
                if (len > 0) {
                    elementID = parseIntParam(data[0]);
                }
                V8Array size = new V8Array(obj.getRuntime());
                Object ele = objects.get(elementID);
                if (ele instanceof TextLabel) {
                    int[] list = ((TextLabel) ele).measureSize();
                    size.push(list[0]);
                    size.push(list[1]);
                }
                return size;
            }
        };

        // Unlike getElementWidth, this reports the container's own width and height, not the
        // measured extent of its children.
        getContainerSize = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int elementID = -1;
                if (len > 0) {
                    elementID = parseIntParam(data[0]);
                }
                V8Array size = new V8Array(obj.getRuntime());
                Object ele = objects.get(elementID);
                if (ele instanceof LayoutContainer) {
                    size.push(((LayoutContainer) ele).getWidth());
                    size.push(((LayoutContainer) ele).getHeight());
                }
                return size;
            }
        };

        // Position 1 must hold exactly four numbers to slice the image. Any other count, or no
        // array at all, clears slicing in ninePartDivide.
        ninePartDivide = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                int elementID = -1, w = 0, h = 0;
                V8Array parts = null;
                if (len > 0) {
                    elementID = getIntAt(args, 0);
                }
                if (len > 1) {
                    parts = getArrayAt(args, 1);
                }
                if (len > 2) {
                    w = getIntAt(args, 2);
                }
                if (len > 3) {
                    h = getIntAt(args, 3);
                }
                ninePartDivide(elementID, parts, w, h);
            }
        };

        // Arguments are an element id, an action id and an optional completion function.
        runAction = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                int objID = -1, actionID = -1;
                V8Function callback = null;

                if (len > 0) {
                    objID = getIntAt(args, 0);
                }
                if (len > 1) {
                    actionID = getIntAt(args, 1);
                }
                if (len > 2) {
                    callback = getFunctionAt(args, 2);
                }

                runAction(objID, actionID, callback);
            }
        };

        // Stops the element's running actions through resetAnimations.
        stopElementAction = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int elementID = -1;
                if (len > 0) {
                    elementID = parseIntParam(data[0]);
                }
                stopElementAction(elementID);
            }
        };

        // Only "true" in any letter case enables filtering. Any other text, including "1",
        // disables it.
        setTransparencyFiltering = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int objID = -1;
                boolean filter = false;

                if (len > 0) {
                    objID = parseIntParam(data[0]);
                }

                if (len > 1) {
                    filter = parseBoolParam(data[1]);
                }

                setTransparencyFiltering(objID, filter);
            }
        };

        // Arguments are an element id, a mask path and an optional effect description object. A
        // missing object reaches setMask as null and clears the effect.
        setMask = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                int objID = -1;
                String url = "";
                V8Object param = null;

                if (len > 0) {
                    objID = getIntAt(args, 0);
                }
                if (len > 1) {
                    url = getStringAt(args, 1);
                }
                if (len > 2) {
                    param = getObjectAt(args, 2);
                }

                setMask(objID, url, param);
            }
        };

        // The mirror mode number is passed to setFlipMode unchanged.
        setElementMirrorType = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int eleID = -1, mirror = 0;

                if (len > 0) {
                    eleID = parseIntParam(data[0]);
                }
                if (len > 1) {
                    mirror = parseIntParam(data[1]);
                }

                setElementMirrorType(eleID, mirror);
            }
        };

        // Anchor values keep their fractions and default to 0.
        setElementAnchor = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int eleID = -1;
                float x = 0, y = 0;

                if (len > 0) {
                    eleID = parseIntParam(data[0]);
                }
                if (len > 1) {
                    x = parseFloatParam(data[1]);
                }
                if (len > 2) {
                    y = parseFloatParam(data[2]);
                }

                setElementAnchor(eleID, x, y);
            }
        };

        // "true" shows the element. Any other text, including "1", hides it, because parseBoolean
        // accepts only "true".
        setElementVisible = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int eleID = -1;
                boolean visible = false;

                if (len > 0) {
                    eleID = parseIntParam(data[0]);
                }
                if (len > 1) {
                    visible = parseBoolParam(data[1]);
                }

                setElementVisible(eleID, visible);
            }
        };

        // Offsets are truncated to ints before setScroll.
        setContainerOffset = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int eleID = -1, x = 0, y = 0;

                if (len > 0) {
                    eleID = parseIntParam(data[0]);
                }
                if (len > 1) {
                    x = parseIntParam(data[1]);
                }
                if (len > 2) {
                    y = parseIntParam(data[2]);
                }

                setContainerOffset(eleID, x, y);
            }
        };

        // Missing width or height passes 0.
        setElementSize = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int eleID = -1, w = 0, h = 0;

                if (len > 0) {
                    eleID = parseIntParam(data[0]);
                }
                if (len > 1) {
                    w = parseIntParam(data[1]);
                }
                if (len > 2) {
                    h = parseIntParam(data[2]);
                }

                setElementSize(eleID, w, h);
            }
        };

        // Each scale defaults to 1 when its field is missing, and to 0 when the field cannot be
        // parsed.
        setElementScale = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int eleID = -1;
                float scaleX = 1, scaleY = 1;

                if (len > 0) {
                    eleID = parseIntParam(data[0]);
                }
                if (len > 1) {
                    scaleX = parseFloatParam(data[1]);
                }
                if (len > 2) {
                    scaleY = parseFloatParam(data[2]);
                }

                setElementScale(eleID, scaleX, scaleY);
            }
        };

        // With no second field the opacity passed is 0.
        setElementOpacity = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int eleID = -1;
                float opacity = 0;
                if (len > 0) {
                    eleID = parseIntParam(data[0]);
                }
                if (len > 1) {
                    opacity = parseFloatParam(data[1]);
                }

                setElementOpacity(eleID, opacity);
            }
        };

        // Defaults to -1 when no color field is given. The value goes through a float, which holds
        // integers exactly only up to 2^24 in size; an opaque color such as -65536 therefore
        // survives unchanged.
        setTextColor = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int eleID = -1, color = -1;
                if (len > 0) {
                    eleID = parseIntParam(data[0]);
                }
                if (len > 1) {
                    color = parseIntParam(data[1]);
                }

                setTextColor(eleID, color);
            }
        };

        // Field order is id, width, height, x, y, while setElementClip hands them to setCrop as x,
        // y, width, height.
        setElementClip = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int eleID = -1, w = 0, h = 0;
                int x = 0, y = 0;
                if (len > 0) {
                    eleID = parseIntParam(data[0]);
                }
                if (len > 1) {
                    w = parseIntParam(data[1]);
                }
                if (len > 2) {
                    h = parseIntParam(data[2]);
                }
                if (len > 3) {
                    x = parseIntParam(data[3]);
                }
                if (len > 4) {
                    y = parseIntParam(data[4]);
                }

                setElementClip(eleID, w, h, x, y);
            }
        };

        // Position 1 is an object with numeric "style" and "color" fields.
        setTextStyle = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                int elementID = -1;
                V8Object style = null;
                if (len > 0) {
                    elementID = getIntAt(args, 0);
                }
                if (len > 1) {
                    style = getObjectAt(args, 1);
                }
                setTextStyle(elementID, style);
            }
        };

        // The font id must come from SAL_setBitmapFont. Any other id leaves the text unchanged.
        setTextFont = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int elementID = -1, fontID = -1;
                if (len > 0) {
                    elementID = parseIntParam(data[0]);
                }
                if (len > 1) {
                    fontID = parseIntParam(data[1]);
                }

                setTextFont(elementID, fontID);
            }
        };

        // Fields are id, size, leading and kerning. Each missing value defaults to 0.
        setTextFontSize = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int eleID = -1, size = 0, leading = 0, kerning = 0;

                if (len > 0) {
                    eleID = parseIntParam(data[0]);
                }
                if (len > 1) {
                    size = parseIntParam(data[1]);
                }
                if (len > 2) {
                    leading = parseIntParam(data[2]);
                }
                if (len > 3) {
                    kerning = parseIntParam(data[3]);
                }

                setTextFontSize(eleID, size, leading, kerning);
            }
        };

        // Only "true" enables input.
        setElementMouseEnable = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int eleID = -1;
                boolean enable = false;

                if (len > 0) {
                    eleID = parseIntParam(data[0]);
                }
                if (len > 1) {
                    enable = parseBoolParam(data[1]);
                }

                setElementMouseEnable(eleID, enable);
            }
        };

        // Only "true" blocks touch.
        setElementBlockTouch = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int eleID = -1;
                boolean block = false;

                if (len > 0) {
                    eleID = parseIntParam(data[0]);
                }
                if (len > 1) {
                    block = parseBoolParam(data[1]);
                }

                setElementBlockTouch(eleID, block);
            }
        };

        // Field 1 set to "true" pauses the animation. Any other text, or no field, plays it. Ids
        // that do not name an AnimationSprite are ignored.
        setAnimationPlay = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int eleID = -1;
                boolean stop = false;

                if (len > 0) {
                    eleID = parseIntParam(data[0]);
                }

                // The flag is parsed only after the id is known to name an AnimationSprite.
                Object curObj = objects.get(eleID);
                if (curObj instanceof AnimationSprite) {
                    if (len > 1) {
                        stop = parseBoolParam(data[1]);
                    }
                    if (stop) {
                        ((AnimationSprite) curObj).pause();
                    } else {
                        ((AnimationSprite) curObj).play();
                    }
                }
            }
        };
    }

    /**
     * Touch listener registration. The enter variants only log a notice.
     */
    private JavaVoidCallback addClick, addTouchDown, addTouchUp, addTouchCancel, addTouchMove, addTouchEnter;

    private JavaVoidCallback removeClick, removeTouchDown, removeTouchUp, removeTouchCancel, removeTouchMove,
            removeTouchEnter;

    /**
     * Each add or remove callback reads an element id, a function, an optional extra value and an
     * optional caller object. It returns before looking at the element when the function is
     * missing.
     */
    private void createTouchCallbacks() {

        addClick = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                int objID = -1;
                V8Function callback = null;
                Object param = null;
                V8Object caller = null;
                if (len > 0) {
                    objID = getIntAt(args, 0);
                }
                if (len > 1) {
                    callback = getFunctionAt(args, 1);
                }
                // A listener with no function is never registered.
                if (callback == null) {
                    return;
                }
                if (len > 2) {
                    // The extra value is forwarded as the raw object J2V8 returns, without
                    // conversion.
                    param = args.get(2);
                }
                if (len > 3) {
                    caller = getObjectAt(args, 3);
                }
                addClick(objID, callback, param, caller);
            }
        };

        addTouchDown = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                int objID = -1;
                V8Function callback = null;
                Object param = null;
                V8Object caller = null;
                if (len > 0) {
                    objID = getIntAt(args, 0);
                }
                if (len > 1) {
                    callback = getFunctionAt(args, 1);
                }
                if (callback == null) {
                    return;
                }
                if (len > 2) {
                    param = args.get(2);
                }
                if (len > 3) {
                    caller = getObjectAt(args, 3);
                }
                addTouchDown(objID, callback, param, caller);
            }
        };

        addTouchUp = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                int objID = -1;
                V8Function callback = null;
                Object param = null;
                V8Object caller = null;
                if (len > 0) {
                    objID = getIntAt(args, 0);
                }
                if (len > 1) {
                    callback = getFunctionAt(args, 1);
                }
                if (callback == null) {
                    return;
                }
                if (len > 2) {
                    param = args.get(2);
                }
                if (len > 3) {
                    caller = getObjectAt(args, 3);
                }
                addTouchUp(objID, callback, param, caller);
            }
        };

        addTouchCancel = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                int objID = -1;
                V8Function callback = null;
                Object param = null;
                V8Object caller = null;
                if (len > 0) {
                    objID = getIntAt(args, 0);
                }
                if (len > 1) {
                    callback = getFunctionAt(args, 1);
                }
                if (callback == null) {
                    return;
                }
                if (len > 2) {
                    param = args.get(2);
                }
                if (len > 3) {
                    caller = getObjectAt(args, 3);
                }
                addTouchCancel(objID, callback, param, caller);
            }
        };

        addTouchMove = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                int objID = -1;
                V8Function callback = null;
                Object param = null;
                V8Object caller = null;
                if (len > 0) {
                    objID = getIntAt(args, 0);
                }
                if (len > 1) {
                    callback = getFunctionAt(args, 1);
                }
                if (callback == null) {
                    return;
                }
                if (len > 2) {
                    param = args.get(2);
                }
                if (len > 3) {
                    caller = getObjectAt(args, 3);
                }
                addTouchMove(objID, callback, param, caller);
            }
        };

        // Touch-enter listeners are not supported; the call only logs.
        addTouchEnter = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                logUnsupported("SAL_addTouchEnter");
            }
        };

        // The extra value and caller are read to match the add signature, but only the element,
        // the touch type and the function pick the listener to remove.
        removeClick = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                int objID = -1;
                V8Function callback = null;
                V8Array param = null;
                V8Object caller = null;
                if (len > 0) {
                    objID = getIntAt(args, 0);
                }
                if (len > 1) {
                    callback = getFunctionAt(args, 1);
                }
                if (callback == null) {
                    return;
                }
                if (len > 2) {
                    param = getArrayAt(args, 2);
                }
                if (len > 3) {
                    caller = getObjectAt(args, 3);
                }
                removeClick(objID, callback, param, caller);
            }
        };

        removeTouchDown = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                int objID = -1;
                V8Function callback = null;
                V8Array param = null;
                V8Object caller = null;
                if (len > 0) {
                    objID = getIntAt(args, 0);
                }
                if (len > 1) {
                    callback = getFunctionAt(args, 1);
                }
                if (callback == null) {
                    return;
                }
                if (len > 2) {
                    param = getArrayAt(args, 2);
                }
                if (len > 3) {
                    caller = getObjectAt(args, 3);
                }
                removeTouchDown(objID, callback, param, caller);
            }
        };

        removeTouchUp = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                int objID = -1;
                V8Function callback = null;
                V8Array param = null;
                V8Object caller = null;
                if (len > 0) {
                    objID = getIntAt(args, 0);
                }
                if (len > 1) {
                    callback = getFunctionAt(args, 1);
                }
                if (callback == null) {
                    return;
                }
                if (len > 2) {
                    param = getArrayAt(args, 2);
                }
                if (len > 3) {
                    caller = getObjectAt(args, 3);
                }
                removeTouchUp(objID, callback, param, caller);
            }
        };

        removeTouchCancel = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                int objID = -1;
                V8Function callback = null;
                V8Array param = null;
                V8Object caller = null;
                if (len > 0) {
                    objID = getIntAt(args, 0);
                }
                if (len > 1) {
                    callback = getFunctionAt(args, 1);
                }
                if (callback == null) {
                    return;
                }
                if (len > 2) {
                    param = getArrayAt(args, 2);
                }
                if (len > 3) {
                    caller = getObjectAt(args, 3);
                }
                removeTouchCancel(objID, callback, param, caller);
            }
        };

        removeTouchMove = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                int objID = -1;
                V8Function callback = null;
                V8Array param = null;
                V8Object caller = null;
                if (len > 0) {
                    objID = getIntAt(args, 0);
                }
                if (len > 1) {
                    callback = getFunctionAt(args, 1);
                }
                if (callback == null) {
                    return;
                }
                if (len > 2) {
                    param = getArrayAt(args, 2);
                }
                if (len > 3) {
                    caller = getObjectAt(args, 3);
                }
                removeTouchMove(objID, callback, param, caller);
            }
        };

        // Only logs a notice.
        removeTouchEnter = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                logUnsupported("SAL_removeTouchEnter");
            }
        };
    }

    /**
     * Local storage, backed by ResourceStore paths.
     */
    private JavaVoidCallback clearStorage, setStorage, getStorage, removeStorage, getStorageInfo;

    private void createStorageCallbacks() {

        // Ignores its arguments and only prints a notice. Stored files stay in place.
        clearStorage = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                System.out.println("this function is not available now!");
            }
        };

        // Arguments are a path, text content and an optional function. The file is written only
        // for a non-empty path, and the function is then called with Engine.jsArgs whether or not
        // anything was written.
        setStorage = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                String url = "";
                String content = "";
                V8Function callback = null;
                if (len > 0) {
                    url = getStringAt(args, 0);
                }
                if (len > 1) {
                    content = getStringAt(args, 1);
                }
                if (len > 2) {
                    callback = getFunctionAt(args, 2);
                }
                if (url != null && url.length() > 0) {
                    System.out.println("save file: " + url);
                    // The script path is turned into a full path by ResourceStore before writing.
                    String path = ResourceStore.getInstance().getFullPath(url);
                    ResourceStore.getInstance().writeTextFile(path, content, false, true);
                }
                if (callback != null) {
                    callback.call(obj.getRuntime(), Engine.jsArgs);
                }
            }
        };

        // The file is read only when a function is given. The function receives the content
        // returned by ResourceStore.readEncryptedText as its single argument.
        getStorage = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                String url = "";
                V8Function callback = null;
                if (len > 0) {
                    url = getStringAt(args, 0);
                }
                if (len > 1) {
                    callback = getFunctionAt(args, 1);
                }
                if (callback != null) {
                    String content = ResourceStore.getInstance().readEncryptedText(url);
                    V8Array params = new V8Array(obj.getRuntime());
                    params.push(content);
                    callback.call(obj.getRuntime(), params);
                }
            }
        };

        // Deletion is attempted even for an empty path, and the function is called afterward with
        // no result.
        removeStorage = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                String url = "";
                V8Function callback = null;
                if (len > 0) {
                    url = getStringAt(args, 0);
                }
                if (len > 1) {
                    callback = getFunctionAt(args, 1);
                }

                ResourceStore.getInstance().deleteResource(url, true);

                if (callback != null) {
                    callback.call(obj.getRuntime(), Engine.jsArgs);
                }
            }
        };

        // Every listed path is pushed as a separate argument, so the function receives the paths
        // as individual arguments rather than as one array.
        getStorageInfo = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                V8Function callback = null;
                if (len > 0) {
                    callback = getFunctionAt(args, 0);
                }
                if (callback != null) {
                    V8Array params = new V8Array(obj.getRuntime());
                    String[] pathList = ResourceStore.getInstance().listFiles();
                    for (int i = 0; i < pathList.length; i++) {
                        params.push(pathList[i]);
                    }
                    callback.call(obj, params);
                }
            }
        };
    }

    private JavaVoidCallback request, uploadImage;

    /**
     * Network requests and image uploads. Both parse script arguments here and hand the work to
     * request and uploadImage below.
     */
    private void createNetworkCallbacks() {

        // Arguments are url, method, response type, function, body, header object and a cache
        // flag.
        request = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                String url = "", reqType = "", respType = "";
                V8Object param = null;
                HashMap<String, String> cfg = null;
                V8Function callback = null;
                boolean useCache = false;

                if (len > 0) {
                    url = getStringAt(args, 0);
                }
                if (len > 1) {
                    reqType = getStringAt(args, 1);
                }
                if (len > 2) {
                    respType = getStringAt(args, 2);
                }
                if (len > 3) {
                    callback = getFunctionAt(args, 3);
                }
                if (len > 4) {
                    param = getObjectAt(args, 4);
                }
                // Headers are copied into a string map only when the sixth argument exists.
                // Otherwise header stays null.
                if (len > 5) {
                    cfg = new HashMap<String, String>();
                    V8Object tempP = getObjectAt(args, 5);
                    fillStringMap(cfg, tempP);
                }
                if (len > 6) {
                    useCache = getBoolAt(args, 6);
                }

                request(url, reqType, respType, callback, param, cfg, useCache);
            }
        };

        // Arguments are url, an object of form fields copied as strings, a local file path and a
        // function. The field map is always non-null and is empty when absent.
        uploadImage = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                String url = "";
                String path = "";
                HashMap<String, String> param = new HashMap<>();
                V8Function callback = null;
                if (len > 0) {
                    url = getStringAt(args, 0);
                }
                if (len > 1) {
                    V8Object tempP = getObjectAt(args, 1);
                    fillStringMap(param, tempP);
                }
                if (len > 2) {
                    path = getStringAt(args, 2);
                }
                if (len > 3) {
                    callback = getFunctionAt(args, 3);
                }

                uploadImage(url, param, path, callback);
            }
        };
    }

    /**
     * Audio and video factories and controls, all addressed by registered id.
     */
    private JavaCallback audio;

    private JavaVoidCallback playAudio, resumeAudio, pauseAudio, stopAudio, setAudioVolume;

    private JavaCallback video;

    private JavaVoidCallback playVideo;

    private JavaCallback videoFinish;

    private void createAudioCallbacks() {

        // Each SALAudio call creates a new player and returns its id. The play, pause, resume,
        // stop and volume calls look it up by that id.
        audio = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                AudioPlayer audio = new AudioPlayer();
                return registerObject(audio);
            }
        };

        // Arguments are player id, url, volume (default 1), loop (default false) and an optional
        // end function. A missing or wrong id returns before anything else is read.
        playAudio = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                AudioPlayer audio = null;
                if (len > 0) {
                    int objID = getIntAt(args, 0);
                    Object curObj = objects.get(objID);
                    if (curObj instanceof AudioPlayer) {
                        audio = ((AudioPlayer) curObj);
                    }
                }
                if (audio == null) {
                    return;
                }

                String url = "";
                float volume = 1;
                boolean loop = false;
                if (len > 1) {
                    url = getStringAt(args, 1);
                }
                if (len > 2) {
                    volume = getFloatAt(args, 2);
                }
                if (len > 3) {
                    loop = getBoolAt(args, 3);
                }

                JsonCallback cb = null;
                if (len > 4) {
                    V8Function callback = getFunctionAt(args, 4);
                    if (callback != null) {
                        final V8Function func = callback;
                        cb = new JsonCallback() {
                            @Override
                            public void onComplete(JSONObject jsonObject) {
                                // This completion wrapper calls the function without checking
                                // Engine.shutdownRequested, unlike the load wrappers.
                                func.call(func, Engine.jsArgs);
                            }
                        };
                    }
                }

                // Only a player given an end function gets a completion callback and is passed to
                // Engine.addAudioPlayer. Without one it just plays.
                if (cb != null) {
                    audio.setCompletionCallback(cb);
                    Engine.addAudioPlayer(audio);
                }

                audio.play(url, volume, loop);
            }
        };

        // Reads the player id from the comma-split string form; a wrong id is ignored.
        pauseAudio = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                AudioPlayer audio = null;
                if (len > 0) {
                    int objID = parseIntParam(data[0]);
                    Object curObj = objects.get(objID);
                    if (curObj instanceof AudioPlayer) {
                        audio = ((AudioPlayer) curObj);
                    }
                }
                if (audio == null) {
                    return;
                }
                audio.pause();
            }
        };

        resumeAudio = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                AudioPlayer audio = null;
                if (len > 0) {
                    int objID = parseIntParam(data[0]);
                    Object curObj = objects.get(objID);
                    if (curObj instanceof AudioPlayer) {
                        audio = ((AudioPlayer) curObj);
                    }
                }
                if (audio == null) {
                    return;
                }
                audio.resume();
            }
        };

        stopAudio = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                AudioPlayer audio = null;
                if (len > 0) {
                    int objID = parseIntParam(data[0]);
                    Object curObj = objects.get(objID);
                    if (curObj instanceof AudioPlayer) {
                        audio = ((AudioPlayer) curObj);
                    }
                }
                if (audio == null) {
                    return;
                }
                audio.stop();
            }
        };

        // The volume defaults to 1 when the second field is missing, and becomes 0 when it cannot
        // be parsed.
        setAudioVolume = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                AudioPlayer audio = null;
                if (len > 0) {
                    int objID = parseIntParam(data[0]);
                    Object curObj = objects.get(objID);
                    if (curObj instanceof AudioPlayer) {
                        audio = ((AudioPlayer) curObj);
                    }
                }
                if (audio == null) {
                    return;
                }
                float volume = 1;
                if (len > 1) {
                    volume = parseFloatParam(data[1]);
                }
                audio.setVolume(volume);
            }
        };

        // Each call creates a new VideoPlayer and returns its id.
        video = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                VideoPlayer video = new VideoPlayer(false);
                return registerObject(video);
            }
        };

        // The path is field 1 of the comma-split string, so a path containing a comma is cut
        // there.
        playVideo = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int videoID = -1;
                String path = "";
                if (len > 0) {
                    videoID = parseIntParam(data[0]);
                }
                if (len > 1) {
                    path = data[1];
                }
                setVideoPath(videoID, path);
            }
        };

        // Returns false for an unknown id as well as for a video that has not ended.
        videoFinish = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int videoID = -1;
                boolean ended = false;
                if (len > 0) {
                    videoID = parseIntParam(data[0]);
                }
                Object video = objects.get(videoID);
                if (video instanceof VideoPlayer) {
                    ended = ((VideoPlayer) video).isEnded();
                }
                return ended;
            }
        };
    }

    /**
     * Timer factories and cancel. Timers are stored in the table like elements.
     */
    private JavaCallback setTimeout, setInterval;

    private JavaVoidCallback clearTimeout;

    private void createTimerCallbacks() {

        // The delay defaults to 1000 when missing. The timer is created with period -1, while
        // setInterval passes delay 0 and the interval as the period; setInterval(f, 250), for
        // example, calls createTimer(f, 0, 250). Without a function both return -1.
        setTimeout = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                int len = args.length();
                V8Function callback = null;
                int delay = 1000;
                if (len > 0) {
                    callback = getFunctionAt(args, 0);
                }
                if (len > 1) {
                    delay = getIntAt(args, 1);
                }

                if (callback == null) {
                    return -1;
                }

                Ticker timer = createTimer(callback, delay, -1);
                return registerObject(timer);
            }
        };

        setInterval = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                int len = args.length();
                V8Function callback = null;
                int delay = 1000;
                if (len > 0) {
                    callback = getFunctionAt(args, 0);
                }
                if (len > 1) {
                    delay = getIntAt(args, 1);
                }

                if (callback == null) {
                    return -1;
                }

                Ticker timer = createTimer(callback, 0, delay);
                return registerObject(timer);
            }
        };

        // The id is removed only when it names a Ticker, so clearing an element id leaves that
        // element alone.
        clearTimeout = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                int objID = -1;
                if (len > 0) {
                    objID = getIntAt(args, 0);
                }

                Object timer = objects.get(objID);
                if (timer instanceof Ticker) {
                    Engine.cancelTimer((Ticker) timer);
                    objects.remove(objID);
                }
            }
        };
    }

    /**
     * System and platform calls. Most of them forward to the platform handler and do nothing when
     * it is absent.
     */
    private JavaVoidCallback log, alert, addUploadLog, preload, setVisibleChangeListener;

    private JavaCallback localToGlobal;

    private JavaVoidCallback openWebView, manualGC, share, openShareMenu;

    private JavaCallback showADVideo;

    private JavaVoidCallback recorder, getCurrency, recharge, login;

    private JavaCallback isLogin;

    private JavaVoidCallback checkSession, payMoney;

    private JavaCallback getUserData, getGameInfo, getHTTPProtocol;

    private JavaVoidCallback exit, openMenu;

    private JavaCallback getScreenState;

    private JavaVoidCallback exitOrFullScreen;

    private JavaCallback checkSRCPreloaded;

    private JavaVoidCallback collect, sendMessage;

    /**
     * Builds logging, preload, platform, account, payment and messaging callbacks. Platform
     * replies are wrapped in JsonCallback objects and delivered to script through
     * Engine.setPendingCallback.
     */
    private void createSystemCallbacks() {

        log = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                String msg = "";
                if (len > 0) {
                    msg = getStringAt(args, 0);
                }
                logMessage(msg);
            }
        };

        // Alerts are printed to standard output with the same prefix as log messages.
        alert = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                String msg = "";
                if (len > 0) {
                    msg = getStringAt(args, 0);
                }
                alertMessage(msg);
            }
        };

        // Only logs a notice.
        addUploadLog = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                logUnsupported("SAL_addUploadLog");
            }
        };

        // Arguments are a Stage id, an array of paths, a progress function and, at position 4, a
        // cache flag. Position 3 is not read.
        preload = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                int objID = -1;
                V8Array pathList = null;
                V8Function callback = null;
                boolean cachedToCommon = false;

                if (len > 0) {
                    objID = getIntAt(args, 0);
                }
                if (len > 1) {
                    pathList = getArrayAt(args, 1);
                }
                if (len > 2) {
                    callback = getFunctionAt(args, 2);
                }
                if (len > 4) {
                    cachedToCommon = getBoolAt(args, 4);
                }

                preload(objID, pathList, callback, cachedToCommon);
            }
        };

        // Hands the function, or null, to Engine.setInterruptCallback.
        setVisibleChangeListener = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                V8Function callback = null;
                if (len > 0) {
                    callback = getFunctionAt(args, 0);
                }
                setVisibleListener(callback);
            }
        };

        // Only logs a notice and returns null to script.
        localToGlobal = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                logUnsupported("SAL_localToGlobal");
                return null;
            }
        };

        // Opens the page through the platform handler with a null callback.
        openWebView = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                if (platform == null) {
                    return;
                }

                int len = args.length();
                String url = "";
                if (len > 0) {
                    url = getStringAt(args, 0);
                }
                // the callback argument is read but not passed on
                if (len > 1) {
                    getFunctionAt(args, 1);
                }

                platform.openWebView(url, null);
            }
        };

        // Reads an id and a level that defaults to 2 and hands both to manualGC.
        manualGC = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                int objID = -1, quality = 2;
                if (len > 0) {
                    objID = getIntAt(args, 0);
                }
                if (len > 1) {
                    quality = getIntAt(args, 1);
                }
                manualGC(objID, quality);
            }
        };

        // Arguments are title, image url and an optional function. The platform reply reaches
        // script through Engine.setPendingCallback with the flag false and the reply JSON.
        share = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                if (platform == null) {
                    return;
                }

                int len = args.length();
                String title = "";
                String imageUrl = "";
                V8Function callback = null;
                if (len > 0) {
                    title = getStringAt(args, 0);
                }
                if (len > 1) {
                    imageUrl = getStringAt(args, 1);
                }
                if (len > 2) {
                    callback = getFunctionAt(args, 2);
                }

                JsonCallback cb = null;
                if (callback != null) {
                    final V8Function success = callback;
                    cb = new JsonCallback() {
                        @Override
                        public void onComplete(JSONObject param) {
                            Engine.setPendingCallback(success, false, param);
                        }
                    };
                }

                platform.share(title, imageUrl, cb);
            }
        };

        // Only logs a notice.
        openShareMenu = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                logUnsupported("SAL_openShareMenu");
            }
        };

        // Arguments are a success function, an error function and a type string. Returns whatever
        // string the platform returns, or null when no platform handler is set.
        showADVideo = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                int len = args.length();
                V8Function success = null;
                V8Function error = null;
                String type = "";

                if (len > 0) {
                    success = getFunctionAt(args, 0);
                }
                if (len > 1) {
                    error = getFunctionAt(args, 1);
                }
                if (len > 2) {
                    type = getStringAt(args, 2);
                }

                return showADVideoRequest(success, error, type);
            }
        };

        // Only logs a notice.
        recorder = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                logUnsupported("SAL_Recorder");
            }
        };

        // Calls the function right away with the two arguments 0 and 0, without asking the
        // platform.
        getCurrency = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                int len = args.length();
                V8Function callback = null;
                if (len > 0) {
                    callback = getFunctionAt(args, 0);
                }
                if (callback == null) {
                    return;
                }
                V8Array params = new V8Array(callback.getRuntime());
                callback.call(callback, params.push(0).push(0));
            }
        };

        // Ignores its arguments. Nothing happens when no platform handler is set.
        recharge = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                if (platform != null) {
                    platform.recharge();
                }
            }
        };

        // The platform reply reaches script through Engine.setPendingCallback with the flag false.
        login = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                if (platform == null) {
                    return;
                }

                int len = args.length();
                V8Function callback = null;
                if (len > 0) {
                    callback = getFunctionAt(args, 0);
                }

                JsonCallback cb = null;
                if (callback != null) {
                    final V8Function success = callback;
                    cb = new JsonCallback() {
                        @Override
                        public void onComplete(JSONObject param) {
                            Engine.setPendingCallback(success, false, param);
                        }
                    };
                }

                platform.login(cb);
            }
        };

        // Only logs a notice and always returns false.
        isLogin = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                logUnsupported("SAL_isLogin");
                return false;
            }
        };

        // Only logs a notice.
        checkSession = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                logUnsupported("SAL_checkSession");
            }
        };

        // Arguments are a product id, an item JSON text, an object mapping keys to image paths, an
        // unread position 3 and an optional function at position 4. The item JSON is passed to the
        // platform with each image embedded as a data url.
        payMoney = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                if (platform == null) {
                    return;
                }

                int len = args.length();
                int productID = 0;
                JSONObject param = null;
                String imageData = "";
                V8Function callback = null;
                if (len > 0) {
                    productID = getIntAt(args, 0);
                }
                // An item text that is not valid JSON leaves param null. Images are then skipped,
                // and the platform receives null.
                if (len > 1) {
                    String itemDetail = getStringAt(args, 1);
                    try {
                        param = new JSONObject(itemDetail);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        System.out.println("no item info!");
                    }
                }
                // Each key of the picture object is replaced in the item JSON by its image
                // converted at quality 100. The same data string variable serves all keys.
                if (len > 2 && param != null) {
                    V8Object picInfo = args.getObject(2);
                    String[] keyList = picInfo.getKeys();
                    for (int i = 0; i < keyList.length; i++) {
                        String key = keyList[i];
                        String picUrl = picInfo.getString(key);
                        Bitmap source = ResourceStore.getInstance().loadBitmap(picUrl);
                        // an image that fails to load keeps the previously converted data
                        if (source != null) {
                            imageData = ResourceStore.getInstance().bitmapToDataUrl(source, 100);
                        }
                        try {
                            param.put(key, imageData);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            System.out.println("image convert error: " + i);
                        }
                    }
                }
                if (len > 4) {
                    callback = getFunctionAt(args, 4);
                }

                JsonCallback cb = null;
                if (callback != null) {
                    final V8Function purchase = callback;
                    cb = new JsonCallback() {
                        @Override
                        public void onComplete(JSONObject param) {
                            // The success flag comes from the reply's "result" field and is false
                            // when that field is absent.
                            boolean success = param.optBoolean("result");
                            Engine.setPendingCallback(purchase, success, param);
                        }
                    };
                }

                platform.payMoney(productID, param, cb);
            }
        };

        // Returns a new object filled from the platform's user JSON, or an empty object when no
        // platform handler is set.
        getUserData = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                V8Object param = new V8Object(obj.getRuntime());
                if (platform != null) {
                    fillV8Object(param, SalBridge.this.platform.getUserData());
                }
                return param;
            }
        };

        // Same as getUserData but filled from the platform's game information.
        getGameInfo = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                V8Object param = new V8Object(obj.getRuntime());
                if (platform != null) {
                    fillV8Object(param, SalBridge.this.platform.getGameInfo());
                }
                return param;
            }
        };

        // Returns the scheme reported by HttpClient.
        getHTTPProtocol = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                return HttpClient.getInstance().getScheme();
            }
        };

        // Asks the platform to exit. Nothing happens when no platform handler is set.
        exit = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                if (platform == null) {
                    return;
                }
                platform.exit();
            }
        };

        // The platform reply reaches script through Engine.setPendingCallback with the flag false.
        openMenu = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                if (platform == null) {
                    return;
                }

                int len = args.length();
                V8Function callback = null;
                if (len > 0) {
                    callback = getFunctionAt(args, 0);
                }

                JsonCallback cb = null;
                if (callback != null) {
                    final V8Function success = callback;
                    cb = new JsonCallback() {
                        @Override
                        public void onComplete(JSONObject param) {
                            Engine.setPendingCallback(success, false, param);
                        }
                    };
                }

                platform.openMenu(cb);
            }
        };

        // Only logs a notice and always returns 1.
        getScreenState = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                logUnsupported("SAL_getScreenState");
                return 1;
            }
        };

        // Only logs a notice.
        exitOrFullScreen = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                logUnsupported("SAL_exitOrFullScreen");
            }
        };

        // Fields are a Stage id and a path from the comma-split string. For a Stage id, an empty
        // path counts as loaded; otherwise the result is ResourceStore.hasResource(path).
        checkSRCPreloaded = new JavaCallback() {
            @Override
            public Object invoke(V8Object obj, V8Array args) {
                String param = args.toString();
                String[] data = param.split(",");
                int len = data.length;
                int objID = -1;
                String path = "";
                boolean ready = false;
                if (len > 0) {
                    objID = parseIntParam(data[0]);
                }
                if (len > 1) {
                    path = data[1];
                }

                // anything other than a canvas reports as already loaded
                Object curObj = objects.get(objID);
                if (!(curObj instanceof Stage)) {
                    return true;
                }

                if (path.length() > 0) {
                    ready = ResourceStore.getInstance().hasResource(path);
                } else {
                    ready = true;
                }
                return ready;
            }
        };

        // Arguments are a text value and an optional function. The reply reaches script through
        // Engine.setPendingCallback with the flag false.
        collect = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                if (platform == null) {
                    return;
                }

                int len = args.length();
                String param = "";
                V8Function fun = null;
                if (len > 0) {
                    param = getStringAt(args, 0);
                }
                if (len > 1) {
                    fun = getFunctionAt(args, 1);
                }

                JsonCallback cb = null;
                if (fun != null) {
                    final V8Function success = fun;
                    cb = new JsonCallback() {
                        @Override
                        public void onComplete(JSONObject param) {
                            Engine.setPendingCallback(success, false, param);
                        }
                    };
                }

                platform.collect(param, cb);
            }
        };

        // Same shape as collect. A JSONException from the platform is printed and not passed to
        // script.
        sendMessage = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object obj, V8Array args) {
                if (platform == null) {
                    return;
                }

                int len = args.length();
                String param = "";
                V8Function fun = null;
                if (len > 0) {
                    param = getStringAt(args, 0);
                }
                if (len > 1) {
                    fun = getFunctionAt(args, 1);
                }
                JsonCallback cb = null;
                if (fun != null) {
                    final V8Function success = fun;
                    cb = new JsonCallback() {
                        @Override
                        public void onComplete(JSONObject param) {
                            Engine.setPendingCallback(success, false, param);
                        }
                    };
                }

                try {
                    platform.sendMessage(param, cb);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    /**
     * The code argument is ignored. The call only sets Engine.debugOverlay.
     */
    private void openDebugger(int code) {
        Engine.debugOverlay = true;
    }

    /**
     * Only a Stage id is accepted. The function, which may be null, becomes the engine's ready
     * callback.
     */
    private void setGlobalUpdate(int objID, V8Function callback) {
        Object curObj = objects.get(objID);
        if (!(curObj instanceof Stage)) {
            return;
        }
        Engine.setReadyCallback(callback);
    }

    /**
     * Requires a Stage id and two non-empty arrays, or returns -1. Each glyph descriptor object
     * supplies key, page, x, y, width and height. A descriptor that throws while being read is
     * printed with its index and skipped. A repeated key overwrites the earlier glyph, because
     * HashMap.put replaces it.
     */
    private int createBitmapFont(int objID, V8Array keyList, V8Array picInfo, V8Function loadCallback, boolean main) {
        Object curObj = objects.get(objID);
        if (!(curObj instanceof Stage) || keyList == null || keyList.length() <= 0
                || picInfo == null || picInfo.length() <= 0) {
            return -1;
        }

        int size = picInfo.length();
        HashMap<String, Glyph> fontData = new HashMap<>();

        // Texture paths are kept in array order.
        String[] texturePath = new String[size];
        for (int i = 0; i < size; i++) {
            texturePath[i] = getStringAt(picInfo, i);
        }

        size = keyList.length();
        for (int i = 0; i < size; i++) {
            try {
                V8Object cur = getObjectAt(keyList, i);
                String key = getStringValue(cur, "key");
                int page = getIntValue(cur, "page");

                int x = getIntValue(cur, "x");
                int y = getIntValue(cur, "y");
                int w = getIntValue(cur, "width");
                int h = getIntValue(cur, "height");

                // The fields are narrowed to the Glyph types. Page, width and height are
                // signed bytes, so a width of 200 becomes -56. x and y are shorts, so x = 40000
                // becomes -25536.
                Glyph glyph = new Glyph((byte) page, (short) x, (short) y, (byte) w, (byte) h);
                fontData.put(key, glyph);
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("index: " + i);
            }
        }

        // The font is added to the engine's loading fonts before loading starts. It becomes the
        // default font only when main is true.
        BitmapFont font = new BitmapFont(fontData);
        Engine.loadingFonts.add(font);
        if (loadCallback != null) {
            font.setLoadCallback(new JsonCallback() {
                @Override
                public void onComplete(JSONObject jsonObject) {
                    // The load callback calls the script only while Engine.shutdownRequested is false.
                    if(!Engine.shutdownRequested) {
                        loadCallback.call(loadCallback, Engine.jsArgs);
                    }
                }
            });
        }
        font.load(texturePath);
        if (main) {
            Engine.defaultFont = font;
        }
        // The font is registered like any other object, so setTextFont can find it by the returned
        // id.
        return registerObject(font);
    }

    /**
     * Ids that do not name an element are skipped. The remaining elements are rendered together
     * into one bitmap of the given size and saved as JPEG under a generated name.
     */
    private String captureCanvas(V8Array idList, int width, int height, String url) {
        List<SpriteNode> objList = new ArrayList<>();
        for (int i = 0; i < idList.length(); i++) {
            int cur = getIntAt(idList, i);
            Object curObj = objects.get(cur);
            if (curObj instanceof SpriteNode) {
                objList.add((SpriteNode) curObj);
            }
        }
        Bitmap bmp = TextureRenderer.getInstance().renderToBitmap(objList, width, height);
        // The timestamp query keeps repeated captures distinct. If currentTimeMillis returned
        // 1000, url "score" would give "Capscore?v=1000".
        String finalUrl = "Cap" + url + "?v=" + System.currentTimeMillis();
        ResourceStore.getInstance().saveBitmap(finalUrl, bmp, Bitmap.CompressFormat.JPEG);
        return finalUrl;
    }

    /**
     * The element must be a SpriteNode. A Stage id adds it to the engine's top level, a container
     * id makes it a child, and any other container id is ignored.
     */
    private void addElement(int groupID, int elementID) {
        Object curObj = objects.get(elementID);
        if (!(curObj instanceof SpriteNode)) {
            return;
        }

        Object container = objects.get(groupID);
        if (container instanceof Stage) {
            Engine.addObject((SpriteNode) curObj);
        } else if (container instanceof LayoutContainer) {
            ((LayoutContainer) container).addChild((SpriteNode) curObj);
        }
    }

    /**
     * Moves an element within the engine's top level for a Stage id, or within a container
     * otherwise. The index is passed on unchecked.
     */
    private void setElementIndex(int groupID, int elementID, int idx) {
        Object curObj = objects.get(elementID);
        if (!(curObj instanceof SpriteNode)) {
            return;
        }

        Object container = objects.get(groupID);
        if (container instanceof Stage) {
            Engine.setObjectIndex((SpriteNode) curObj, idx);
        } else if (container instanceof LayoutContainer) {
            ((LayoutContainer) container).setChildIndex((SpriteNode) curObj, idx);
        }
    }

    /**
     * Removal only detaches the element. Its id stays in the table, so it can be added again
     * later.
     */
    private void removeElement(int groupID, int elementID) {
        Object curObj = objects.get(elementID);
        if (!(curObj instanceof SpriteNode)) {
            return;
        }

        Object container = objects.get(groupID);
        if (container instanceof Stage) {
            Engine.removeObject((SpriteNode) curObj);
        } else if (container instanceof LayoutContainer) {
            ((LayoutContainer) container).removeChild((SpriteNode) curObj);
        }
    }

    /**
     * Handles three kinds of id: elements are destroyed, timers cancelled and audio players
     * stopped, each then leaving the table. Actions, fonts, Stage markers and video players are
     * left untouched.
     */
    private void destroyElement(int elementID) {
        Object curObj = objects.get(elementID);
        if (curObj instanceof SpriteNode) {
            if (curObj instanceof LayoutContainer) {
                // The ids of every descendant of a container are dropped from the table before the
                // container is recycled. Only the container itself is passed to destroyObject.
                removeChildObjects((LayoutContainer) curObj);
            }
            Engine.destroyObject((SpriteNode) curObj);
            objects.remove(elementID);
        } else if (curObj instanceof Ticker) {
            Engine.cancelTimer((Ticker) curObj);
            objects.remove(elementID);
        } else if (curObj instanceof AudioPlayer) {
            ((AudioPlayer) curObj).stop();
            objects.remove(elementID);
        }
    }

    /**
     * The branches are tested in this order, and the first matching type wins. Each kind expects
     * its own raw parameter type, and a parameter of the wrong type falls back to an empty or zero
     * value where the branch assigns one.
     */
    private void resetElement(int objID, Object param) {
        Object curObj = objects.get(objID);
        if (curObj == null) {
            return;
        }

        if (curObj instanceof TextNode) {
            String url1 = "";
            String url2 = "";
            String text = "";

            // A non-array parameter leaves both urls and the text empty, so the button is reloaded
            // with empty resources.
            if (param instanceof V8Array) {
                V8Array data = (V8Array) param;
                int len = data.length();
                if (len > 0) {
                    url1 = getStringAt(data, 0);
                }
                if (len > 1) {
                    url2 = getStringAt(data, 1);
                }
                if (len > 2) {
                    text = getStringAt(data, 2);
                }
            }
            ((TextNode) curObj).loadResources(url1, url2, text);
        } else if (curObj instanceof ImageNode) {
            String url = "";
            // A non-string parameter sets an empty texture path.
            if (param instanceof String) {
                url = (String) param;
            }
            ((ImageNode) curObj).setTexturePath(url);
        } else if (curObj instanceof TextLabel) {
            if (param instanceof String) {
                ((TextLabel) curObj).setText((String) param);
            }
        } else if (curObj instanceof ParticleNode) {
            int mode = 0;
            // J2V8 returns whole numbers as Integer and others as Double, so a mode of 2.5 arrives
            // as a Double and leaves mode at 0.
            if (param instanceof Integer) {
                mode = (Integer) param;
            }
            ((ParticleNode) curObj).setMode(mode);
        } else if (curObj instanceof ShapeNode) {
            if (param instanceof Integer) {
                ((ShapeNode) curObj).setColor((Integer) param);
            }
        } else if (curObj instanceof AnimationSprite) {
            int playMode = 0;
            // The play mode comes from the object's "playType" field, and is 0 when the parameter
            // is not an object.
            if (param instanceof V8Object) {
                playMode = getIntValue((V8Object) param, "playType");
            }
            ((AnimationSprite) curObj).setPlayMode(playMode);
        }
    }

    /**
     * Coordinates are truncated to ints before being applied.
     */
    private void setPosition(int elementID, float x, float y) {
        Object curObj = objects.get(elementID);
        if (curObj instanceof SpriteNode) {
            ((SpriteNode) curObj).setPosition((int) x, (int) y);
        }
    }

    private void setRotate(int elementID, int angle, float pivotX, float pivotY) {
        Object curObj = objects.get(elementID);
        if (curObj instanceof SpriteNode) {
            ((SpriteNode) curObj).setRotation(angle, pivotX, pivotY);
        }
    }

    /**
     * Starts an action on an element, optionally with a completion function, and then drops the
     * action's id from the table.
     */
    private void runAction(int objID, final int actionID, final V8Function callback) {
        final Object curObj = objects.get(objID);
        Object action = objects.get(actionID);
        // Both ids must resolve to the right types; otherwise nothing runs and the action id stays
        // registered.
        if (!(curObj instanceof SpriteNode) || !(action instanceof Action)) {
            return;
        }

        if (callback == null) {
            ((SpriteNode) curObj).runAction((Action) action, null);
        } else {
            JsonCallback func = new JsonCallback() {
                @Override
                public void onComplete(JSONObject jsonObject) {
                    // The completion wrapper calls the script only while Engine.shutdownRequested is
                    // false.
                    if (!Engine.shutdownRequested) {
                        callback.call(callback, Engine.jsArgs);
                    }
                }
            };
            ((SpriteNode) curObj).runAction((Action) action, func);
        }
        // The action id stops resolving after one run, so running the same id a second time does
        // nothing.
        objects.remove(actionID);
    }

    /**
     * Returns -1 for any id that is not an element.
     */
    private int getElementPosX(int objID) {
        int x = -1;
        Object curObj = objects.get(objID);
        if (curObj instanceof SpriteNode) {
            x = ((SpriteNode) curObj).getX();
        }
        return x;
    }

    private int getElementPosY(int objID) {
        int y = -1;
        Object curObj = objects.get(objID);
        if (curObj instanceof SpriteNode) {
            y = ((SpriteNode) curObj).getY();
        }
        return y;
    }

    /**
     * Containers are tested first, so they report the width measured over their children. A Stage
     * reports 1, and anything else -1.
     */
    private int getElementWidth(int objID) {
        int w = -1;
        Object curObj = objects.get(objID);
        if (curObj instanceof LayoutContainer) {
            int[] size = ((LayoutContainer) curObj).measureChildren();
            w = size[0];
        } else if (curObj instanceof SpriteNode) {
            w = ((SpriteNode) curObj).getWidth();
        } else if (curObj instanceof Stage) {
            w = 1;
        }
        return w;
    }

    /**
     * Mirrors getElementWidth for the height, using the second measured value.
     */
    private int getElementHeight(int objID) {
        int h = -1;
        Object curObj = objects.get(objID);
        if (curObj instanceof LayoutContainer) {
            int[] size = ((LayoutContainer) curObj).measureChildren();
            h = size[1];
        } else if (curObj instanceof SpriteNode) {
            h = ((SpriteNode) curObj).getHeight();
        } else if (curObj instanceof Stage) {
            h = 1;
        }
        return h;
    }

    /**
     * Example: an element 100 wide with a total X scale of 1.5 returns (int)(100 * 1.5) = 150. An
     * unknown id keeps width -1 and zoom 1 and returns -1. A Stage returns 1.
     */
    private int getElementCurWidth(int objID) {
        int w = -1;
        float zoom = 1;
        Object curObj = objects.get(objID);
        if (curObj instanceof SpriteNode) {
            zoom = ((SpriteNode) curObj).getTotalScaleX();
        }
        if (curObj instanceof LayoutContainer) {
            int[] size = ((LayoutContainer) curObj).measureChildren();
            w = size[0];
        } else if (curObj instanceof SpriteNode) {
            w = ((SpriteNode) curObj).getWidth();
        } else if (curObj instanceof Stage) {
            w = 1;
        }
        return (int) (w * zoom);
    }

    /**
     * Same rule as getElementCurWidth, using the height and the total Y scale.
     */
    private int getElementCurHeight(int objID) {
        int h = -1;
        float zoom = 1;
        Object curObj = objects.get(objID);
        if (curObj instanceof SpriteNode) {
            zoom = ((SpriteNode) curObj).getTotalScaleY();
        }
        if (curObj instanceof LayoutContainer) {
            int[] size = ((LayoutContainer) curObj).measureChildren();
            h = size[1];
        } else if (curObj instanceof SpriteNode) {
            h = ((SpriteNode) curObj).getHeight();
        } else if (curObj instanceof Stage) {
            h = 1;
        }
        return (int) (h * zoom);
    }

    /**
     * Only ImageNode and TextNode ids are sliced. Exactly four values set the slice with the given
     * size, and anything else clears it.
     */
    private void ninePartDivide(int elementID, V8Array parts, int width, int height) {
        Object curObj = objects.get(elementID);
        if (curObj instanceof ImageNode || curObj instanceof TextNode) {
            if (parts == null || parts.length() != 4) {
                ((Sprite) curObj).clearSlice();
            } else {
                int[] cur = new int[4];
                for (int i = 0; i < 4; i++) {
                    cur[i] = getIntAt(parts, i);
                }
                ((Sprite) curObj).setSlice(cur, width, height);
            }
        }
    }

    /**
     * TextLabel and TextNode use different setters for the same color.
     */
    private void setTextColor(int elementID, int color) {
        Object curObj = objects.get(elementID);
        if (curObj instanceof TextLabel) {
            ((TextLabel) curObj).setColor(color);
        } else if (curObj instanceof TextNode) {
            ((TextNode) curObj).setTextColor(color);
        }
    }

    /**
     * The fields arrive as width, height, x, y but setCrop receives them as x, y, width, height.
     */
    private void setElementClip(int elementID, int w, int h, int x, int y) {
        Object curObj = objects.get(elementID);
        if (curObj instanceof Sprite) {
            ((Sprite) curObj).setCrop(x, y, w, h);
        }
    }

    /**
     * Applies only to Sprite ids.
     */
    private void setElementMirrorType(int elementID, int mirror) {
        Object curObj = objects.get(elementID);
        if (curObj instanceof Sprite) {
            ((Sprite) curObj).setFlipMode(mirror);
        }
    }

    /**
     * The anchor is applied as the element's pivot.
     */
    private void setElementAnchor(int elementID, float x, float y) {
        Object curObj = objects.get(elementID);
        if (curObj instanceof SpriteNode) {
            ((SpriteNode) curObj).setPivot(x, y);
        }
    }

    private void setElementVisible(int elementID, boolean visible) {
        Object curObj = objects.get(elementID);
        if (curObj instanceof SpriteNode) {
            ((SpriteNode) curObj).setVisible(visible);
        }
    }

    /**
     * Applies only to containers, as their scroll offset.
     */
    private void setContainerOffset(int elementID, int x, int y) {
        Object curObj = objects.get(elementID);
        if (curObj instanceof LayoutContainer) {
            ((LayoutContainer) curObj).setScroll(x, y);
        }
    }

    private void setElementSize(int elementID, int w, int h) {
        Object curObj = objects.get(elementID);
        if (curObj instanceof SpriteNode) {
            ((SpriteNode) curObj).setSize(w, h);
        }
    }

    private void setElementScale(int elementID, float scaleX, float scaleY) {
        Object curObj = objects.get(elementID);
        if (curObj instanceof SpriteNode) {
            ((SpriteNode) curObj).setScale(scaleX, scaleY);
        }
    }

    private void setElementOpacity(int elementID, float opacity) {
        Object curObj = objects.get(elementID);
        if (curObj instanceof SpriteNode) {
            ((SpriteNode) curObj).setOpacity(opacity);
        }
    }

    /**
     * The style and color fields are read before the element's type is checked. Both default to 0
     * when absent.
     */
    private void setTextStyle(int elementID, V8Object style) {
        Object curObj = objects.get(elementID);
        int overlay = getIntValue(style, "style");
        int color = getIntValue(style, "color");
        if (curObj instanceof TextLabel) {
            ((TextLabel) curObj).setStyle(overlay, color);
        } else if (curObj instanceof TextNode) {
            ((TextNode) curObj).setTextStyle(overlay, color);
        }
    }

    /**
     * The font id must name a BitmapFont; otherwise nothing changes.
     */
    private void setTextFont(int elementID, int fontID) {
        Object curObj = objects.get(elementID);
        Object font = objects.get(fontID);
        if (!(font instanceof BitmapFont)) {
            return;
        }
        if (curObj instanceof TextLabel) {
            ((TextLabel) curObj).setFont((BitmapFont) font);
        } else if (curObj instanceof TextNode) {
            ((TextNode) curObj).setFont((BitmapFont) font);
        }
    }

    /**
     * Letter spacing is set before the size and leading, for both text types.
     */
    private void setTextFontSize(int elementID, int size, int leading, int kerning) {
        Object curObj = objects.get(elementID);
        if (curObj instanceof TextLabel) {
            ((TextLabel) curObj).setLetterSpacing(kerning);
            ((TextLabel) curObj).setFontSize(size, leading);
        } else if (curObj instanceof TextNode) {
            ((TextNode) curObj).setLetterSpacing(kerning);
            ((TextNode) curObj).setFontSize(size, leading);
        }
    }

    /**
     * Ids that do not name an element are ignored.
     */
    private void stopElementAction(int elementID) {
        Object curObj = objects.get(elementID);
        if (!(curObj instanceof SpriteNode)) {
            return;
        }
        ((SpriteNode) curObj).resetAnimations();
    }

    /**
     * Returns 0 for any id that is neither a Stage nor a container.
     */
    private int getElementCount(int objID) {
        int num = 0;

        Object curObj = objects.get(objID);
        if (curObj instanceof Stage) {
            num = Engine.getObjectCount();
        } else if (curObj instanceof LayoutContainer) {
            num = ((LayoutContainer) curObj).getChildCount();
        }

        return num;
    }

    /**
     * Applies only to Sprite ids.
     */
    private void setTransparencyFiltering(int objID, boolean filter) {
        Object curObj = objects.get(objID);
        if (!(curObj instanceof Sprite)) {
            return;
        }
        ((Sprite) curObj).setTransparencyFiltering(filter);
    }

    /**
     * The mask path is always stored first, with an empty string standing for null or empty. A
     * missing or undefined effect object clears the effect data. Flags 21 to 27 select a blend
     * effect and flag 19 a hue effect. Any other flag returns after setting the mask path, leaving
     * the previous effect data in place.
     */
    private void setMask(int objID, String url, V8Object material) {
        Object curObj = objects.get(objID);
        if (!(curObj instanceof Sprite)) {
            return;
        }

        if (url == null || url.length() <= 0) {
            url = "";
        }
        ((Sprite) curObj).setMaskUrl(url);
        if (material == null || material.isUndefined()) {
            ((Sprite) curObj).setAnimData(null);
        } else {
            int flag = getIntValue(material, "type");
            float duration = getFloatValue(material, "duration");
            float intensity = getFloatValue(material, "strength");
            float deltaTime = getFloatValue(material, "deltaTime");
            Engine.EffectType type = Engine.EffectType.NONE;
            Engine.BlendMode mode = Engine.BlendMode.BLEND_NORMAL;
            // Example: flag 23 gives BLEND with BLEND_SCREEN, while flag 21 keeps BLEND_NORMAL.
            if (flag >= 21 && flag <= 27) {
                type = Engine.EffectType.BLEND;
                switch (flag) {
                    case 21:
                        break;
                    case 22:
                        mode = Engine.BlendMode.BLEND_MULTIPLY;
                        break;
                    case 23:
                        mode = Engine.BlendMode.BLEND_SCREEN;
                        break;
                    case 24:
                        mode = Engine.BlendMode.BLEND_LIGHTEN;
                        break;
                    case 25:
                        mode = Engine.BlendMode.BLEND_SUBTRACT;
                        break;
                    case 26:
                        mode = Engine.BlendMode.BLEND_COLOR;
                        break;
                    case 27:
                        mode = Engine.BlendMode.BLEND_SATURATION;
                        break;
                }
            } else if (flag == 19) {
                type = Engine.EffectType.HUE;
            }

            if (type == Engine.EffectType.NONE) {
                return;
            }

            // The constructor takes duration, deltaTime and strength, in a different order from
            // the reads above.
            FilterEffect data = new FilterEffect(type, duration, deltaTime, intensity);
            if (type == Engine.EffectType.BLEND) {
                int rX = getIntValue(material, "offsetX");
                int rY = getIntValue(material, "offsetY");
                float sX = getFloatValue(material, "zoomX");
                float sY = getFloatValue(material, "zoomY");
                float opacity = getFloatValue(material, "alpha");
                data.setBlendMode(mode);
                // The offsets are read as ints and stored as floats, in the order offsetX,
                // offsetY, zoomX, zoomY, alpha.
                data.setParams(new float[]{rX, rY, sX, sY, opacity});
            } else if (type == Engine.EffectType.HUE) {
                float r = getFloatValue(material, "r");
                float g = getFloatValue(material, "g");
                float b = getFloatValue(material, "b");
                float a = getFloatValue(material, "gray");
                int spread = getIntValue(material, "hue");
                // The "gray" field is passed fourth and "hue" as the integer spread.
                data.setColor(r, g, b, a, spread);
            }
            ((Sprite) curObj).setAnimData(data);
        }
    }

    /**
     * Applies only to elements.
     */
    private void setElementMouseEnable(int objID, boolean enable) {
        Object curObj = objects.get(objID);
        if (!(curObj instanceof SpriteNode)) {
            return;
        }
        ((SpriteNode) curObj).setInputEnabled(enable);
    }

    /**
     * Applies only to elements.
     */
    private void setElementBlockTouch(int objID, boolean enable) {
        Object curObj = objects.get(objID);
        if (!(curObj instanceof SpriteNode)) {
            return;
        }
        ((SpriteNode) curObj).setTouchable(enable);
    }

    /**
     * Ids that do not name a VideoPlayer are ignored.
     */
    private void setVideoPath(int objID, String url) {
        final Object curObj = objects.get(objID);
        if (!(curObj instanceof VideoPlayer)) {
            return;
        }
        ((VideoPlayer) curObj).play(url, false);
    }

    /**
     * The five add methods differ only in the touch type they register. Each forwards the
     * function, the extra value and the caller to the element.
     */
    private void addClick(int objID, V8Function callback, Object param, V8Object caller) {
        Object curObj = objects.get(objID);
        if (!(curObj instanceof SpriteNode)) {
            return;
        }
        ((SpriteNode) curObj).addTouchListener(TouchType.click, callback, param, caller);
    }

    private void addTouchDown(int objID, V8Function callback, Object param, V8Object caller) {
        Object curObj = objects.get(objID);
        if (!(curObj instanceof SpriteNode)) {
            return;
        }
        ((SpriteNode) curObj).addTouchListener(TouchType.touchDown, callback, param, caller);
    }

    private void addTouchUp(int objID, V8Function callback, Object param, V8Object caller) {
        Object curObj = objects.get(objID);
        if (!(curObj instanceof SpriteNode)) {
            return;
        }
        ((SpriteNode) curObj).addTouchListener(TouchType.touchUp, callback, param, caller);
    }

    private void addTouchCancel(int objID, V8Function callback, Object param, V8Object caller) {
        Object curObj = objects.get(objID);
        if (!(curObj instanceof SpriteNode)) {
            return;
        }
        ((SpriteNode) curObj).addTouchListener(TouchType.touchCancel, callback, param, caller);
    }

    private void addTouchMove(int objID, V8Function callback, Object param, V8Object caller) {
        Object curObj = objects.get(objID);
        if (!(curObj instanceof SpriteNode)) {
            return;
        }
        ((SpriteNode) curObj).addTouchListener(TouchType.touchMove, callback, param, caller);
    }

    /**
     * The extra value and caller are not used. The listener is found by touch type and function
     * alone.
     */
    private void removeClick(int objID, V8Function callback, V8Array param, V8Object caller) {
        Object curObj = objects.get(objID);
        if (!(curObj instanceof SpriteNode)) {
            return;
        }
        ((SpriteNode) curObj).removeTouchListener(TouchType.click, callback);
    }

    private void removeTouchDown(int objID, V8Function callback, V8Array param, V8Object caller) {
        Object curObj = objects.get(objID);
        if (!(curObj instanceof SpriteNode)) {
            return;
        }
        ((SpriteNode) curObj).removeTouchListener(TouchType.touchDown, callback);
    }

    private void removeTouchUp(int objID, V8Function callback, V8Array param, V8Object caller) {
        Object curObj = objects.get(objID);
        if (!(curObj instanceof SpriteNode)) {
            return;
        }
        ((SpriteNode) curObj).removeTouchListener(TouchType.touchUp, callback);
    }

    private void removeTouchCancel(int objID, V8Function callback, V8Array param, V8Object caller) {
        Object curObj = objects.get(objID);
        if (!(curObj instanceof SpriteNode)) {
            return;
        }
        ((SpriteNode) curObj).removeTouchListener(TouchType.touchCancel, callback);
    }

    private void removeTouchMove(int objID, V8Function callback, V8Array param, V8Object caller) {
        Object curObj = objects.get(objID);
        if (!(curObj instanceof SpriteNode)) {
            return;
        }
        ((SpriteNode) curObj).removeTouchListener(TouchType.touchMove, callback);
    }

    /**
     * Prints to standard output with a fixed prefix.
     */
    private void logMessage(String msg) {
        System.out.println("SAL log: " + msg);
    }

    private void alertMessage(String msg) {
        System.out.println("SAL log: " + msg);
    }

    /**
     * An empty or missing path list is answered at once with progress 1, before the Stage id is
     * checked. A non-empty list needs a Stage id and otherwise is dropped without any reply.
     */
    private void preload(int objID, V8Array pathList, V8Function callback, boolean cachedToCommon) {
        if (pathList == null || pathList.length() <= 0) {
            if (!Engine.shutdownRequested && callback != null) {
                callback.call(callback, new V8Array(callback.getRuntime()).push(1));
            }
            return;
        }

        Object curObj = objects.get(objID);
        if (!(curObj instanceof Stage)) {
            return;
        }

        String[] list = new String[pathList.length()];
        for (int i = 0; i < list.length; i++) {
            list[i] = getStringAt(pathList, i);
        }

        JsonCallback jsCB = null;
        if (callback != null) {
            jsCB = new JsonCallback() {
                @Override
                public void onComplete(JSONObject jsonObject) {
                    if (!Engine.shutdownRequested) {
                        V8Array data = new V8Array(callback.getRuntime());
                        // Progress is truncated to four decimals. A reported 0.123456 becomes
                        // (int)1234.56 = 1234, and script receives 0.1234.
                        int process = (int) (jsonObject.optDouble("process") * 10000);
                        callback.call(callback, data.push(process * 1.0f / 10000));
                    }
                }
            };
        }

        // cachedToCommon is passed straight to the engine's request.
        Engine.requestFiles(list, jsCB, cachedToCommon);
    }

    /**
     * The function, or null, replaces the engine's interrupt callback.
     */
    private void setVisibleListener(V8Function callback) {
        Engine.setInterruptCallback(callback);
    }

    private void manualGC(int objID, int quality) {
    }

    /**
     * Wraps optional load and error functions for a sprite. A missing function yields a null
     * callback. Each wrapper calls its function with no arguments, and only while
     * Engine.shutdownRequested is false.
     */
    private void bindCallbacks(Sprite sprite, V8Function success, V8Function error) {
        JsonCallback loadCallback = null, errorCallback = null;
        if (success != null) {
            loadCallback = new JsonCallback() {
                @Override
                public void onComplete(JSONObject param) {
                    if (!Engine.shutdownRequested) {
                        success.call(success, Engine.jsArgs);
                    }
                }
            };
        }
        if (error != null) {
            errorCallback = new JsonCallback() {
                @Override
                public void onComplete(JSONObject param) {
                    if (!Engine.shutdownRequested) {
                        error.call(error, Engine.jsArgs);
                    }
                }
            };
        }
        sprite.setCallbacks(loadCallback, errorCallback);
    }

    /**
     * Unlike the other wrappers, the timer callback does not check Engine.shutdownRequested; it calls
     * the function on every tick the engine delivers.
     */
    private Ticker createTimer(final V8Function callback, int delay, int period) {
        return Engine.createTimer(new JsonCallback() {
            @Override
            public void onComplete(JSONObject jsonObject) {
                callback.call(callback, Engine.jsArgs);
            }
        }, delay, period);
    }

    /**
     * Stops every audio player first, then drops all ids, resets the counter to 0 and clears the
     * platform handler. Other objects are not stopped or destroyed here.
     */
    private void clearObjects() {
        Iterator<Integer> it = objects.keySet().iterator();
        while (it.hasNext()) {
            int id = it.next();
            Object curObj = objects.get(id);
            if (curObj instanceof AudioPlayer) {
                ((AudioPlayer) curObj).stop();
            }
        }

        objects.clear();
        nextId = 0;
        platform = null;
    }

    /**
     * Example: on a fresh bridge the first object gets id 0 and the second id 1. An element also
     * stores its id in tag.
     */
    private int registerObject(Object obj) {
        int objID = nextId;
        nextId++;

        // The tag mirrors the table key, so removeChildObjects can drop a child's entry from the
        // node alone.
        if (obj instanceof SpriteNode) {
            ((SpriteNode) obj).tag = objID;
        }
        objects.put(objID, obj);
        return objID;
    }

    /**
     * Walks the container's children depth first, removing the id of each descendant. Null
     * children are skipped.
     */
    private void removeChildObjects(LayoutContainer con) {
        List<?> temp = con.getChildren();
        int size = (temp == null) ? 0 : temp.size();
        for (int i = 0; i < size; i++) {
            SpriteNode cur = con.getChild(i);
            if (cur == null) {
                continue;
            }

            if (cur instanceof LayoutContainer) {
                removeChildObjects((LayoutContainer) cur);
            }
            objects.remove(cur.tag);
        }
    }

    /**
     * Maps the method and response names to engine codes, wraps the script function so that it
     * receives (status, data), and sends the request. A method containing "post" in any case gives
     * 1, so "POST" and "xpost" both do. The response type must equal "text" (1) or "json" (2)
     * ignoring case, and anything else, including "", gives binary 0.
     */
    private void request(String url, String method, String responseType, final V8Function callback,
                         V8Object params, HashMap<String, String> header, boolean useCache) {
        int reqType = 0;
        if (method.toLowerCase().contains("post")) {
            reqType = 1;
        }
        int respType = 0;
        if (responseType.toLowerCase().equals("text")) {
            respType = 1;
        } else if (responseType.toLowerCase().equals("json")) {
            respType = 2;
        }

        final int type = respType;
        JsonCallback cb = new JsonCallback() {
            @Override
            public void onComplete(JSONObject param) {
                // Nothing reaches the script once Engine.shutdownRequested is true. bindRuntime sets it
                // false, so only responses arriving while it is false are delivered.
                if (Engine.shutdownRequested) {
                    return;
                }

                int status = param.optInt("status");
                Object data = param.opt("data");

                V8 runtime = callback.getRuntime();
                V8Array params = new V8Array(runtime);
                // Text responses are cast to String and JSON responses to JSONObject before being
                // pushed.
                if (type == 1) {
                    params.push(status);
                    params.push((String) data);
                } else if (type == 2) {
                    JSONObject json = (JSONObject) data;
                    V8Object obj = new V8Object(runtime);
                    fillV8Object(obj, json);
                    params.push(status);
                    params.push(obj);
                } else {
                    // The bytes are read back by url, copied into a direct buffer in native order
                    // and rewound, so the V8 ArrayBuffer sees the data from byte 0.
                    byte[] arr = ResourceStore.getInstance().loadBytes(url);
                    V8ArrayBuffer buffer;
                    if (arr != null) {
                        status = 200;
                        ByteBuffer buff = ByteBuffer.allocateDirect(arr.length);
                        buff.order(ByteOrder.nativeOrder());
                        buff.put(arr);
                        ((Buffer) buff).position(0);
                        buffer = new V8ArrayBuffer(runtime, buff);
                    } else {
                        // A file that cannot be read reports status -1 with a zero-length buffer.
                        status = -1;
                        ByteBuffer buff = ByteBuffer.allocateDirect(0);
                        buff.order(ByteOrder.nativeOrder());
                        buffer = new V8ArrayBuffer(runtime, buff);
                    }
                    params.push(status);
                    params.push(buffer);
                }

                callback.call(callback, params);
            }
        };

        Object param;
        // An array body is sent as bracketed text: the elements 1 and 2 give "[1,2]". An object
        // body becomes a string map, and a null body an empty map.
        if (params instanceof V8Array) {
            param = "[" + ((V8Array) params).toString() + "]";
        } else {
            HashMap<String, String> curParam = new HashMap<>();
            fillStringMap(curParam, params);
            param = curParam;
        }

        // A binary response (type 0) is fetched with requestFilesEncrypted and then read back from
        // ResourceStore by the same url. reqType, the body, the headers and useCache apply only to
        // the text and JSON paths.
        if (type == 0) {
            Engine.requestFilesEncrypted(new String[]{url}, cb, true, false);
        } else {
            Engine.requestUrl(url, reqType, type, cb, param, header, useCache);
        }
    }

    /**
     * The function is called with no result data when the engine reports completion, and is
     * skipped while Engine.shutdownRequested is true.
     */
    private void uploadImage(String url, HashMap<String, String> data, String path, final V8Function callback) {
        JsonCallback cb = new JsonCallback() {
            @Override
            public void onComplete(JSONObject jsonObject) {
                if (!Engine.shutdownRequested) {
                    callback.call(callback, Engine.jsArgs);
                }
            }
        };
        Engine.uploadImage(url, path, cb, data);
    }

    /**
     * Copies JSON values into a V8 object by key, recursing into nested objects and arrays.
     * Doubles are narrowed to float, JSONObject.NULL becomes 0, and values of any other type, such
     * as Long, are left out.
     */
    private void fillV8Object(V8Object target, JSONObject json) {
        if (target == null || json == null) {
            return;
        }

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String curKey = keys.next();
            Object curValue = json.opt(curKey);
            if (curValue instanceof Integer) {
                int curParam = ((Integer) curValue).intValue();
                target.add(curKey, curParam);
            } else if (curValue instanceof Double) {
                float curParam = ((Double) curValue).floatValue();
                target.add(curKey, curParam);
            } else if (curValue instanceof String) {
                target.add(curKey, (String) curValue);
            } else if (curValue instanceof Boolean) {
                boolean curParam = ((Boolean) curValue).booleanValue();
                target.add(curKey, curParam);
            } else if (curValue instanceof JSONObject) {
                V8Object curParam = new V8Object(target.getRuntime());
                fillV8Object(curParam, (JSONObject) curValue);
                target.add(curKey, curParam);
            } else if (curValue instanceof JSONArray) {
                V8Array curParam = new V8Array(target.getRuntime());
                fillV8Array(curParam, (JSONArray) curValue);
                target.add(curKey, curParam);
            } else if (curValue == JSONObject.NULL) {
                target.add(curKey, 0);
            }
        }
    }

    /**
     * Applies the same conversions as fillV8Object, but pushes each value in order.
     */
    private void fillV8Array(V8Array target, JSONArray json) {
        if (target == null || json == null) {
            return;
        }

        for (int i = 0; i < json.length(); i++) {
            Object curValue = json.opt(i);
            if (curValue instanceof Integer) {
                int curParam = ((Integer) curValue).intValue();
                target.push(curParam);
            } else if (curValue instanceof Double) {
                float curParam = ((Double) curValue).floatValue();
                target.push(curParam);
            } else if (curValue instanceof String) {
                target.push((String) curValue);
            } else if (curValue instanceof Boolean) {
                boolean curParam = ((Boolean) curValue).booleanValue();
                target.push(curParam);
            } else if (curValue instanceof JSONObject) {
                V8Object curParam = new V8Object(target.getRuntime());
                fillV8Object(curParam, (JSONObject) curValue);
                target.push(curParam);
            } else if (curValue instanceof JSONArray) {
                V8Array curParam = new V8Array(target.getRuntime());
                fillV8Array(curParam, (JSONArray) curValue);
                target.push(curParam);
            } else if (curValue == JSONObject.NULL) {
                target.push(0);
            }
        }
    }

    /**
     * Frames that are not arrays become null entries, keeping frame positions aligned. Layers that
     * are not objects are skipped. Missing int fields read 0, while org.json's optDouble yields
     * NaN for a missing zoomX, zoomY or opacity.
     */
    private List<List<LayerData>> parseAnimationFrames(JSONArray frameData) {
        List<List<LayerData>> result = new ArrayList<>();
        int size = frameData.length();
        for (int i = 0; i < size; i++) {
            JSONArray curData = frameData.optJSONArray(i);
            if (curData == null) {
                result.add(null);
                continue;
            }
            List<LayerData> cur = new ArrayList<>();
            for (int j = 0; j < curData.length(); j++) {
                JSONObject curPic = curData.optJSONObject(j);
                if (curPic == null) {
                    continue;
                }

                String path = curPic.optString("picPath");
                LayerData curInfo = new LayerData(path);
                curInfo.zOrder = curPic.optInt("depth");
                curInfo.x = curPic.optInt("posX");
                curInfo.y = curPic.optInt("posY");
                curInfo.width = curPic.optInt("width");
                curInfo.height = curPic.optInt("height");
                curInfo.scaleX = (float) curPic.optDouble("zoomX");
                curInfo.scaleY = (float) curPic.optDouble("zoomY");
                curInfo.rotation = curPic.optInt("rotate");
                curInfo.alpha = (float) curPic.optDouble("opacity");
                curInfo.flipMode = curPic.optInt("mirrorType");
                cur.add(curInfo);
            }
            result.add(cur);
        }
        return result;
    }

    /**
     * Truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
     */
    private int getIntValue(V8Object obj, String key) {
        return (int) getFloatValue(obj, key);
    }

    private float getFloatValue(V8Object obj, String key) {
        return getFloatOrDefault(obj, key, 0);
    }

    /**
     * Only Double and Integer values count. A missing key or a string such as "5" gives the
     * default.
     */
    private float getFloatOrDefault(V8Object obj, String key, float defaultValue) {
        float value = defaultValue;
        Object cur = obj.get(key);
        lastValue = cur;
        if (cur instanceof Double) {
            value = ((Double) cur).floatValue();
        } else if (cur instanceof Integer) {
            value = ((Integer) cur).intValue();
        }
        return value;
    }

    /**
     * Accepts a boolean, the strings "1" and "true", or the number 1. Everything else, including
     * 2, is false.
     */
    private boolean getBoolValue(V8Object obj, String key) {
        boolean flag = false;
        Object cur = obj.get(key);
        lastValue = cur;
        if (cur instanceof Boolean) {
            flag = ((Boolean) cur).booleanValue();
        } else if (cur instanceof String) {
            flag = cur.equals("1") || lastValue.equals("true");
        } else if (cur instanceof Double) {
            flag = ((Double) cur).intValue() == 1;
        } else if (cur instanceof Integer) {
            flag = ((Integer) cur).intValue() == 1;
        }
        return flag;
    }

    /**
     * Numbers are turned into text: Integer 7 gives "7" and Double 7.5 gives "7.5". Other types
     * give "".
     */
    private String getStringValue(V8Object obj, String key) {
        String content = "";
        Object cur = obj.get(key);
        lastValue = cur;
        if (cur instanceof String) {
            content = (String) cur;
        } else if (cur instanceof Double || cur instanceof Integer) {
            content = "" + lastValue;
        }
        return content;
    }

    /**
     * Never returns null. A non-array value yields a new empty array.
     */
    private V8Array getArrayValue(V8Object obj, String key) {
        V8Array result = new V8Array(obj.getRuntime());
        Object data = obj.get(key);
        lastValue = data;
        if (data instanceof V8Array) {
            result = ((V8Array) data);
        }
        return result;
    }

    /**
     * Truncates toward zero, like getIntValue.
     */
    private int getIntAt(V8Array param, int i) {
        return (int) getFloatAt(param, i);
    }

    /**
     * Non-numeric or missing entries give 0.
     */
    private float getFloatAt(V8Array param, int i) {
        float value = 0;
        Object cur = param.get(i);
        lastValue = cur;
        if (cur instanceof Double) {
            value = ((Double) cur).floatValue();
        } else if (cur instanceof Integer) {
            value = ((Integer) cur).intValue();
        }
        return value;
    }

    /**
     * An Integer counts as true when above 0 and a Boolean as itself. A Double or string is false,
     * so 2 gives true and 1.5 gives false.
     */
    private boolean getBoolAt(V8Array param, int i) {
        boolean flag = false;
        Object cur = param.get(i);
        lastValue = cur;
        if (cur instanceof Boolean) {
            flag = ((Boolean) cur).booleanValue();
        } else if (cur instanceof Integer) {
            flag = ((Integer) cur).intValue() > 0;
        }
        return flag;
    }

    /**
     * Strings pass through and numbers become text; any other value gives "".
     */
    private String getStringAt(V8Array param, int i) {
        String content = "";
        Object cur = param.get(i);
        lastValue = cur;
        if (cur instanceof String) {
            content = (String) cur;
        } else if (cur instanceof Integer) {
            content = "" + lastValue;
        } else if (cur instanceof Double) {
            content = "" + lastValue;
        }
        return content;
    }

    /**
     * Never returns null. A non-array entry yields a new empty array.
     */
    private V8Array getArrayAt(V8Array param, int i) {
        V8Array result = new V8Array(param.getRuntime());
        Object data = param.get(i);
        lastValue = data;
        if (data instanceof V8Array) {
            result = ((V8Array) data);
        }
        return result;
    }

    /**
     * Returns null for a non-object entry. J2V8 arrays and functions are V8Object subclasses, so
     * they also pass.
     */
    private V8Object getObjectAt(V8Array param, int i) {
        V8Object result = null;
        Object data = param.get(i);
        lastValue = data;
        if (data instanceof V8Object) {
            result = ((V8Object) data);
        }
        return result;
    }

    /**
     * Returns null for anything that is not a function, which the callers use to mean no function
     * given.
     */
    private V8Function getFunctionAt(V8Array param, int i) {
        V8Function result = null;
        Object data = param.get(i);
        lastValue = data;
        if (data instanceof V8Function) {
            result = ((V8Function) data);
        }
        return result;
    }

    /**
     * Replaces any earlier handler. clearObjects sets it back to null.
     */
    public void setActionHandler(WebBridge handler) {
        platform = handler;
    }

    /**
     * Prints the name of a SAL function that has no behaviour here.
     */
    private void logUnsupported(String content) {
        System.out.println("SAL not supported function: " + content);
    }

    /**
     * Booleans and numbers become text, and strings pass through. Any other value is stored as ""
     * with its key still present.
     */
    private void fillStringMap(HashMap<String, String> map, V8Object json) {
        if (json == null) {
            return;
        }

        String[] keyList = json.getKeys();
        for (int i = 0; i < keyList.length; i++) {
            String curKey = keyList[i];
            Object data = json.get(curKey);
            lastValue = data;

            String value = "";
            if (data instanceof Boolean || data instanceof Double || data instanceof Integer) {
                value = "" + lastValue;
            } else if (data instanceof String) {
                value = (String) data;
            }
            map.put(curKey, value);
        }
    }

    /**
     * After this call getInstance builds a new bridge, and the old one's ids no longer resolve
     * there.
     */
    public void release() {
        clearObjects();
        instance = null;
    }

    /**
     * Messages are dropped when no platform handler is set.
     */
    public void reportError(String msg) {
        if (platform != null) {
            platform.reportError(msg);
        }
    }

    /**
     * Truncates the parsed float: "3.9" gives 3 and "-2.5" gives -2.
     */
    private int parseIntParam(String num) {
        return (int) parseFloatParam(num);
    }

    /**
     * Unparsable text, including an empty field, prints a notice and gives 0.
     */
    private float parseFloatParam(String num) {
        float result = 0;
        try {
            result = Float.parseFloat(num);
        } catch (Exception ex) {
            System.out.println("sal error param type, float");
        }
        return result;
    }

    /**
     * Only "true" in any letter case gives true.
     */
    private boolean parseBoolParam(String flag) {
        boolean result = false;
        try {
            result = Boolean.parseBoolean(flag);
        } catch (Exception ex) {
            System.out.println("sal error param type, boolean");
        }
        return result;
    }

    /**
     * Marker with no state. A registered Stage id stands for the engine's top-level scene in the
     * container, preload and font handlers.
     */
    class Stage {
    }

    /**
     * Success requires a non-null reply whose "result" is true. Every other outcome goes to the
     * error function, which may be null, and the flag handed on matches that choice. With no
     * platform handler nothing is asked, no function is called and the result is null.
     */
    private String showADVideoRequest(final V8Function success, final V8Function error, String type) {
        if (platform == null) {
            return null;
        }
        JsonCallback cb = new JsonCallback() {
            @Override
            public void onComplete(JSONObject info) {
                boolean finish = false;
                if (info != null && info.optBoolean("result", false)) {
                    finish = true;
                }
                V8Function callback;
                if (finish) {
                    callback = success;
                } else {
                    callback = error;
                }
                Engine.setPendingCallback(callback, finish, info);
            }
        };
        return platform.showAdVideo(type, cb);
    }
}
