/*
 * Drives the game on the GL thread. On each new surface it rebuilds the V8 runtime and the texture
 * renderer. On each frame it runs, in a fixed order, pause and resume handling, touch, action
 * callbacks, node destruction, timers, fonts, loaders, drawing, script callbacks, audio completion
 * and cache trimming. Most of this work reads and empties shared lists and flags kept as statics
 * on Engine, which other code fills between frames. A shutdown flag makes one frame tear
 * everything down, and later frames draw nothing until a new surface clears the flag.
 */
package com.engine.render;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.b.bridge.SalBridge;
import com.b.a.animation.SpriteNode;
import com.b.a.animation.TextLabel;
import com.media.playback.AudioPlayer;
import com.game.engine.core.Engine;
import com.b.a.font.BitmapFont;
import com.b.a.geometry.ResourceStore;
import com.b.a.geometry.TextureRenderer;
import com.b.a.geometry.Ticker;
import com.b.a.http.BaseTask;
import com.b.a.touch.TouchManager;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {
    /**
     * Recreated in each onSurfaceCreated and set to null by the shutdown teardown.
     */
    private V8 v8Runtime;
    private GameInitListener initListener;
    /**
     * Millisecond checkpoint for the debug timings: each stage adds the time since the checkpoint
     * to its counter, then moves the checkpoint forward.
     */
    private long lastTickTime;
    /**
     * Scratch list that updateTimers reuses to collect the timers it drops this frame; it is
     * cleared at the start of each non-empty pass.
     */
    private List<Ticker> activeTimers;
    /**
     * debugEnabled tracks whether the overlay is running; infoDue is set once a second by the
     * overlay's timer thread and consumed by updateDebugInfo.
     */
    private boolean debugEnabled, infoDue;
    /**
     * Counter i is shown in place of %(i+1) in infoTemplate: slot 0 counts frames and the others
     * sum milliseconds per stage; all are zeroed each time the text is rebuilt.
     */
    private int[] profileCounters;
    private String infoTemplate;
    private Timer fpsTimer;
    private TextLabel debugText;

    public GameRenderer(GameInitListener listener) {
        initListener = listener;
        lastTickTime = 0;
        activeTimers = new ArrayList<>();
        debugEnabled = false;
        infoDue = false;
        profileCounters = new int[15];
        infoTemplate = "FPS: %1\n" +
                "swap buffer: %2\n" +
                "exit: %3\n" +
                "interrupt: %4\n" +
                "touch: %5\n" +
                "action call back: %6\n" +
                "global update: %7\n" +
                "global draw: %8\n" +
                "js main loop: %9\n" +
                "destroy obj: %10\n" +
                "audio call back: %11\n" +
                "update texture: %12\n" +
                "update debug: %13";
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        try {
            // Engine state and every resource from the previous context are dropped first, because
            // GL objects from an earlier context cannot be used in the new one.
            Engine.reset();

            releaseResources();

            if (v8Runtime != null) {
                // The lost context's runtime is released here; its lock is taken back first, as a
                // pause leaves it released.
                v8Runtime.getLocker().acquire();
                v8Runtime.terminateExecution();
                v8Runtime.release(false);
            }
            // The new runtime is bound to SalBridge before the shutdown flags are cleared and
            // before onInit runs.
            v8Runtime = V8.createV8Runtime();
            SalBridge.getInstance().bindRuntime(v8Runtime);

            // Cleared so that a surface created after a shutdown runs frames again.
            Engine.shutdownRequested = false;
            Engine.shutdownDone = false;

            TextureRenderer.getInstance().init();
            GLES20.glClearColor(0, 0, 0, 0);

            // Runs last, once the runtime and the texture renderer exist.
            if (initListener != null) {
                initListener.onInit();
            }

        } catch (Throwable ex) {
            // A failure is reported as a stack trace string instead of being thrown to
            // GLSurfaceView.
            SalBridge.getInstance().reportError(Engine.stackTraceOf(ex));
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Engine.onSurfaceChanged(width, height);
        // The viewport is the design size times the scale, placed at Engine's offsets; for example
        // designWidth 720 at scale 1.5 gives 1080 pixels, and the int cast drops any fraction.
        GLES20.glViewport(Engine.offsetX, Engine.offsetY, (int)(Engine.designWidth * Engine.scale), (int)(Engine.designHeight * Engine.scale));
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // pause() leaves suspendCount above zero, so every frame is skipped until resume() resets it.
        if (Engine.suspendCount > 0) {
            return;
        }
        if (debugEnabled) {
            profileCounters[0]++;
            // Slot 1 sums the gap since the previous frame's last checkpoint; on the very first
            // frame lastTickTime is still 0, so nothing is added.
            profileCounters[1] += (int)((lastTickTime != 0) ? System.currentTimeMillis() - lastTickTime : 0);
            lastTickTime = System.currentTimeMillis();
        }
        // After a shutdown request, teardown runs once, guarded by shutdownDone,
        // and later frames draw nothing.
        if (Engine.shutdownRequested) {
            if (!Engine.shutdownDone) {
                Engine.reset();

                if (v8Runtime != null) {
                    v8Runtime.terminateExecution();
                    v8Runtime.release(false);
                    v8Runtime = null;
                }
                SalBridge.getInstance().release();
                releaseResources();

                Engine.shutdownDone = true;
            }
            return;
        }
        if (debugEnabled) {
            // Slots follow the template labels rather than the order of the calls, so
            // destroyRecycledObjects charges slot 9 between slots 5 and 6; here slot 2 covers the
            // shutdown check.
            profileCounters[2] += (int)(System.currentTimeMillis() - lastTickTime);
            lastTickTime = System.currentTimeMillis();
        }

        try {
            // A frame that handles a pause or resume request does nothing else; any other frame
            // resets focusClaimed and carries on.
            if (handleSuspend()) {
                return;
            } else {
                Engine.focusClaimed = false;
            }

            if (debugEnabled) {
                profileCounters[3] += (int)(System.currentTimeMillis() - lastTickTime);
                lastTickTime = System.currentTimeMillis();
            }

            // The touch queue is drained on the GL thread before any callbacks or updates see the
            // input.
            TouchManager.getInstance().processQueue();

            if (debugEnabled) {
                profileCounters[4] += (int)(System.currentTimeMillis() - lastTickTime);
                lastTickTime = System.currentTimeMillis();
            }

            fireActionCallbacks();

            if (debugEnabled) {
                profileCounters[5] += (int)(System.currentTimeMillis() - lastTickTime);
                lastTickTime = System.currentTimeMillis();
            }

            destroyRecycledObjects();

            if (debugEnabled) {
                profileCounters[9] += (int)(System.currentTimeMillis() - lastTickTime);
                lastTickTime = System.currentTimeMillis();
            }

            runUpdates();

            if (debugEnabled) {
                profileCounters[6] += (int)(System.currentTimeMillis() - lastTickTime);
                lastTickTime = System.currentTimeMillis();
            }

            render();

            if (debugEnabled) {
                profileCounters[7] += (int)(System.currentTimeMillis() - lastTickTime);
                lastTickTime = System.currentTimeMillis();
            }

            // Script-facing callbacks run only after the frame has been drawn.
            Engine.invokeReadyCallback();

            Engine.flushPendingCallback(v8Runtime);

            if (debugEnabled) {
                profileCounters[8] += (int)(System.currentTimeMillis() - lastTickTime);
                lastTickTime = System.currentTimeMillis();
            }

            updateAudio();

            if (debugEnabled) {
                profileCounters[10] += (int)(System.currentTimeMillis() - lastTickTime);
                lastTickTime = System.currentTimeMillis();
            }

            TextureRenderer.getInstance().trimCache();

            if (debugEnabled) {
                profileCounters[11] += (int)(System.currentTimeMillis() - lastTickTime);
                lastTickTime = System.currentTimeMillis();
            }

            // Runs last, so the overlay is drawn over the finished frame and its own cost lands in
            // slot 12.
            updateDebugInfo();

            if (debugEnabled) {
                profileCounters[12] += (int)(System.currentTimeMillis() - lastTickTime);
                lastTickTime = System.currentTimeMillis();
            }
        } catch (Throwable e) {
            // An error ends the frame early, and the remaining stages wait for the next frame.
            SalBridge.getInstance().reportError(Engine.stackTraceOf(e));
        }
    }

    /**
     * Timers run first, then fonts and loaders, and the display list updates last, after the
     * others have changed it.
     */
    private void runUpdates() {
        updateTimers();
        updateFonts();
        pumpLoaders();

        Engine.displayList.lateUpdateAll();
    }

    private void render() {
        // While the display list is inactive, the buffer is neither cleared nor drawn that frame.
        if (Engine.displayList.getActive()) {
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            // The viewport is set again on each frame, with the same values as in
            // onSurfaceChanged.
            GLES20.glViewport(Engine.offsetX, Engine.offsetY, (int)(Engine.designWidth * Engine.scale), (int)(Engine.designHeight * Engine.scale));
            Engine.displayList.drawAll();
        }
    }

    /**
     * Shared by surface creation and shutdown teardown: it stops the overlay, then releases the
     * display list nodes, the texture renderer and the resource store.
     */
    public void releaseResources() {
        stopDebugInfo();
        // Cleared so that the next frame starts the overlay again while Engine.debugOverlay is on.
        debugEnabled = false;

        Engine.displayList.releaseAll();
        TextureRenderer.getInstance().destroy();
        ResourceStore.getInstance().reset();
    }

    private void pumpLoaders() {
        // Requests run one at a time from the head of Engine.requests.
        final int len = Engine.requests.size();
        if (0 >= len) {
            return;
        }
        BaseTask task = Engine.requests.get(0);
        task.dispatch();
        // A finished head is dropped and the next one starts in the same frame; for example, with
        // [A, B], A finishing leaves [B] and B.start() runs now. Otherwise start() is called on
        // the same head.
        if (task.isFinished()) {
            Engine.requests.remove(0);
            if (0 >= Engine.requests.size()) {
                return;
            }
            task = Engine.requests.get(0);
        }
        task.start();
    }

    public void runScript(final String jsCommand) {
        v8Runtime.executeVoidScript(jsCommand);
    }

    private void updateTimers() {
        // len is read once, so timers added while others update are first visited on the next
        // frame.
        final int len = Engine.timers.size();
        if (0 >= len) {
            return;
        }
        activeTimers.clear();
        for (int i = 0; i < len; i++) {
            final Ticker timer = Engine.timers.get(i);
            // Timers already marked as removed are collected without being updated.
            if (Engine.removedTimers.contains(timer)) {
                activeTimers.add(timer);
                continue;
            }

            timer.update();
            if (timer.isFinished()) {
                activeTimers.add(timer);
            }
        }
        // This pass catches timers marked as removed during the first pass after they were
        // visited; for example, in [A, B], if B's update removes A, A is found only here.
        for (int i = 0; i < len; i++) {
            final Ticker timer = Engine.timers.get(i);
            if (Engine.removedTimers.contains(timer) && !activeTimers.contains(timer)) {
                activeTimers.add(timer);
            }
        }
        // Collected timers are reset and removed only after both passes, so Engine.timers does not
        // change while it is being indexed.
        for (int i = 0; i < activeTimers.size(); i++) {
            final Ticker timer = activeTimers.get(i);
            timer.reset();
            Engine.timers.remove(timer);
        }
        Engine.removedTimers.clear();
    }

    private void updateFonts() {
        if (Engine.loadingFonts == null) {
            return;
        }
        final int len = Engine.loadingFonts.size();
        if (0 >= len) {
            return;
        }
        // Every loading font gets onPagesLoaded first; readiness is checked in a separate pass.
        for (int i = 0; i < len; i++) {
            final BitmapFont obj = Engine.loadingFonts.get(i);
            if (obj != null) {
                obj.onPagesLoaded();
            }
        }

        int i = 0;
        // The index advances only when nothing is removed, because a removal shifts the next font
        // into slot i.
        while (i < Engine.loadingFonts.size()) {
            final BitmapFont obj = Engine.loadingFonts.get(i);
            if (obj.isReady()) {
                Engine.loadingFonts.remove(i);
            } else {
                i++;
            }
        }
    }

    private void fireActionCallbacks() {
        if (Engine.actionCallbackNodes == null || Engine.actionCallbackNodes.size() <= 0) {
            return;
        }

        // size() is read on each iteration, so nodes appended by a callback also fire in this pass
        // before the list is cleared.
        for (int i = 0; i < Engine.actionCallbackNodes.size(); i++) {
            SpriteNode disp = Engine.actionCallbackNodes.get(i);
            disp.fireActionCallback();
        }
        Engine.actionCallbackNodes.clear();
    }

    private void destroyRecycledObjects() {
        if (Engine.nodesToDestroy == null || Engine.nodesToDestroy.size() <= 0) {
            return;
        }

        // size() is read on each iteration, so nodes queued during destruction are destroyed in
        // the same pass.
        for (int i = 0; i < Engine.nodesToDestroy.size(); i++) {
            SpriteNode node = Engine.nodesToDestroy.get(i);
            Engine.displayList.destroy(node);
        }
        Engine.nodesToDestroy.clear();
    }

    private void updateAudio() {
        if (Engine.audioPlayers == null || Engine.audioPlayers.size() <= 0) {
            return;
        }

        // Allocated only when some player has completed, so frames with no completions allocate
        // nothing.
        List<AudioPlayer> finished = null;

        for (int i = 0; i < Engine.audioPlayers.size(); i++) {
            AudioPlayer source = Engine.audioPlayers.get(i);
            if (source.isCompleted()) {
                if (finished == null) {
                    finished = new ArrayList<>();
                }
                finished.add(source);
            }
        }

        if (finished == null) {
            return;
        }

        // All completed players leave the list before any completion fires, so the callbacks run
        // after the scan is over and see the list without them.
        for (int i = 0; i < finished.size(); i++) {
            AudioPlayer source = finished.get(i);
            Engine.audioPlayers.remove(source);
        }

        for (int i = 0; i < finished.size(); i++) {
            AudioPlayer source = finished.get(i);
            source.fireCompletion();
        }
    }

    private void startDebugInfo() {
        debugText = new TextLabel(false);
        debugText.setFontSize(36, 0);
        debugText.setColor(Color.RED);

        fpsTimer = new Timer();
        // Fires at once and then every 1000 ms on the timer thread. It only sets infoDue, so the
        // text is rebuilt on the GL thread, and the frames counted between two rebuilds give the
        // FPS figure.
        fpsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                infoDue = true;
            }
        }, 0, 1000);
    }

    private void stopDebugInfo() {
        // The null checks let this run even when the overlay never started.
        if (fpsTimer != null) {
            fpsTimer.cancel();
            fpsTimer = null;
        }

        if (debugText != null) {
            debugText.release();
            debugText = null;
        }
    }

    private void updateDebugInfo() {
        // The overlay follows Engine.debugOverlay and is started or stopped at most once per
        // frame.
        if (Engine.debugOverlay && !debugEnabled) {
            debugEnabled = true;
            startDebugInfo();
        } else if (!Engine.debugOverlay && debugEnabled) {
            debugEnabled = false;
            stopDebugInfo();
        }

        // Null while the overlay is off, including the frame in which it was just stopped.
        if (debugText == null) {
            return;
        }

        if (infoDue) {
            infoDue = false;
            String curInfo = infoTemplate;
            // Placeholders are replaced from the highest number down, so %13 gets its value before
            // %1 runs; going upward, %1 would also match the start of %10 to %13. The pattern is a
            // regex, but % and digits are literal in it.
            for (int i = profileCounters.length - 1; i >= 0; i--) {
                curInfo = curInfo.replaceAll("%" + (i + 1), "" + profileCounters[i]);
                profileCounters[i] = 0;
            }
            debugText.setText(curInfo);
        }
        // The label is updated and drawn on every frame, even when its text has not changed.
        debugText.update();
        debugText.draw();
    }

    // suspendRequest 1 pauses (script notified, then the runtime lock is released), 2 resumes (lock reacquired first)
    private boolean handleSuspend() {
        if (Engine.suspendRequest == 0) {
            return false;
        }

        if (Engine.suspendRequest == 2) {
            // The lock is taken back before the callback, because the callback runs inside the
            // runtime.
            v8Runtime.getLocker().acquire();
        }

        if (Engine.interruptCallback != null) {
            V8Function callback = Engine.interruptCallback;
            // The callback receives true for a pause and false for a resume.
            V8Array args = new V8Array(v8Runtime).push(Engine.suspendRequest == 1);
            callback.call(callback, args);
            args.release();
        }

        if (Engine.suspendRequest == 1) {
            v8Runtime.getLocker().release();
            // This makes onDrawFrame skip frames until resume() sets suspendCount back to 0.
            Engine.suspendCount++;
        }

        // The request is cleared once handled, and true tells onDrawFrame to do nothing else this
        // frame.
        Engine.suspendRequest = 0;
        return true;
    }
}
