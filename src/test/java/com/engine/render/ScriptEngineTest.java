/*
 * Each test gets fresh temporary folders as the engine's root, cache and save paths, resets the
 * static Engine fields, and gets a renderer whose surface is created and sized to 720x1280.
 * Subclasses run scripts with runScript and js and move time with frames or framesUntil, while the
 * WebBridge fixture records platform calls and errors for assertions. stopEngine draws one
 * shutdown frame, so every test leaves no live runtime behind.
 */
package com.engine.render;

import android.graphics.Bitmap;

import com.b.a.geometry.ResourceStore;
import com.b.bridge.SalBridge;
import com.b.bridge.WebBridge;
import com.eclipsesource.v8.V8;
import com.game.engine.core.Engine;
import com.game.engine.core.JsonCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the device's GL thread for the engine: onSurfaceCreated (whose init listener reloads the
 * resource store and sets the platform handler, as GameLauncher does), scripts and frames by hand,
 * and the engine's own teardown, which releases the runtime. Every V8 test extends this, so all of
 * them share one Robolectric sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScriptEngineTest {
    /**
     * Deleted after each test, so resources saved by one test never appear in the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected GameRenderer renderer;
    /**
     * Set by the init listener while onSurfaceCreated runs in startEngine.
     */
    protected boolean initCalled;
    /** Every platform call as "name:argument", and what reportError handed on. */
    protected final List<String> platformCalls = new ArrayList<>();
    protected final List<String> errors = new ArrayList<>();
    /** The reply the platform gives at once to calls that take a callback (null: none). */
    protected JSONObject platformReply = new JSONObject();

    /**
     * Callback-taking methods go through record, so their reply is delivered at once inside the
     * handler call; getGameInfo and getUserData return platformReply itself.
     */
    protected final WebBridge platform = new WebBridge() {
        public void recharge() { record("recharge", null, null); }
        public String showAdVideo(String type, JsonCallback cb) { record("showAdVideo", type, cb); return "ad:" + type; }
        public void openWebView(String url, JsonCallback cb) { record("openWebView", url, cb); }
        public void collect(String data, JsonCallback cb) { record("collect", data, cb); }
        public void exit() { record("exit", null, null); }
        public void payMoney(int productId, JSONObject item, JsonCallback cb) { record("payMoney", productId + "," + item, cb); }
        public void sendMessage(String message, JsonCallback cb) { record("sendMessage", message, cb); }
        public void openMenu(JsonCallback cb) { record("openMenu", null, cb); }
        // reportError only collects the message, in order, for tests to assert on.
        public void reportError(String error) { errors.add(error); }
        public void login(JsonCallback cb) { record("login", null, cb); }
        public void share(String title, String imageUrl, JsonCallback cb) { record("share", title + "," + imageUrl, cb); }
        public JSONObject getGameInfo() { return platformReply; }
        public JSONObject getUserData() { return platformReply; }
    };

    /**
     * The argument is appended only when non-null, e.g. "login" but "collect:fav"; payMoney's
     * argument is "productId,item" with the item's JSON text.
     */
    private void record(String name, String arg, JsonCallback cb) {
        platformCalls.add(arg == null ? name : name + ":" + arg);
        // A null platformReply makes every call go unanswered, while a call without a callback is
        // only recorded.
        if (cb != null && platformReply != null) {
            cb.onComplete(platformReply);
        }
    }

    @Before
    public void startEngine() throws Exception {
        File root = tmp.newFolder("obb");
        // Each path is stored with a trailing "/", and Common and save are created inside obb.
        Engine.rootPath = root + "/";
        Engine.cachePath = tmp.newFolder("obb", "Common") + "/";
        Engine.docPath = tmp.newFolder("obb", "save") + "/";
        // Process-wide engine state that earlier tests may have changed.
        Engine.frameRate = 60;
        Engine.debugOverlay = false;
        Engine.defaultFont = null;
        Engine.renderer = null;
        // The listener runs during onSurfaceCreated, so every new runtime gets the recording
        // handler again, even after a test set it to null.
        renderer = new GameRenderer(new GameInitListener() {
            @Override
            public void onInit() {
                initCalled = true;
                ResourceStore.getInstance().reload();
                SalBridge.getInstance().setActionHandler(platform);
            }
        });
        renderer.onSurfaceCreated(null, null);
        // A 720x1280 surface, the size the tests' design sizes are measured against.
        renderer.onSurfaceChanged(null, 720, 1280);
    }

    @After
    public void stopEngine() {
        // Shutdown request: the next frame tears down and releases the runtime.
        Engine.shutdownRequested = true;
        // The frame sees shutdownRequested and tears down and releases the runtime, leaving
        // nothing live for the next test.
        renderer.onDrawFrame(null);
    }

    protected V8 runtime() {
        // Always the current runtime, so after a test calls onSurfaceCreated again this returns
        // the new one.
        return Engine.jsArgs.getRuntime();
    }

    protected Object js(String script) {
        // J2V8 returns JavaScript values as Java objects: strings, Booleans, and numbers as
        // Integer or Double.
        return runtime().executeScript(script);
    }

    protected void frames(int count) {
        for (int i = 0; i < count; i++) {
            renderer.onDrawFrame(null);
        }
    }

    /**
     * Draws frames (a few ms apart) until the script condition holds, for work on other threads.
     */
    protected void framesUntil(String condition) throws InterruptedException {
        // At most 500 tries of a frame plus 5 ms, about 2.5 s, stopping as soon as the condition
        // is exactly true; on timeout it just returns and leaves the check to the caller.
        for (int i = 0; i < 500 && !Boolean.TRUE.equals(js(condition)); i++) {
            renderer.onDrawFrame(null);
            Thread.sleep(5);
        }
    }

    /**
     * Stores a w x h PNG under url as a finished download does, so the engine finds it at once.
     */
    protected void storeImage(String url, int w, int h, int argb) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The bitmap is filled with one ARGB colour; PNG is lossless, so the quality value 100 has
        // no effect.
        bmp.eraseColor(argb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        ResourceStore.getInstance().saveResource(url, out.toByteArray(), false, false);
    }
}
