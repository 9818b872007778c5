/*
 * Tests GameRenderer and GameView through the GL callbacks that ScriptEngineTest calls by hand:
 * surface binding and fitting the design to the screen, the order of work inside one frame, stage
 * calls, pause and resume, runtime replacement when the surface is recreated, and the frame timer
 * following the view's attachment. Every test starts from the runtime and handler set up in
 * startEngine.
 */
package com.engine.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.widget.FrameLayout;

import com.b.a.animation.TextLabel;
import com.eclipsesource.v8.V8;
import com.game.engine.core.Engine;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GameRendererTest extends ScriptEngineTest {

    @Test
    public void surfaceCreatedBindsTheScriptAndSurfaceChangedFitsTheDesign() {
        assertTrue(initCalled);
        assertEquals(true, js("typeof SAL_getCanvas === 'function' && typeof SAL_sendMessage === 'function'"));
        renderer.runScript("var stage = SAL_getCanvas(0, 0, 720, 1280);");
        // Design 720x1280 on 1080x2400: the scale is min(1080/720, 2400/1280) = min(1.5, 1.875) =
        // 1.5, and the scaled height is 1920, so the 480 spare pixels split into offsetY 240 with
        // offsetX 0.
        renderer.onSurfaceChanged(null, 1080, 2400);
        assertEquals(1.5f, Engine.scale, 0);
        assertEquals(0, Engine.offsetX);
        assertEquals(240, Engine.offsetY);
    }

    @Test
    public void frameRunsItsPhasesInOrderAndReportsErrors() throws Exception {
        // The zero-length action finishes at once, the update sets a 1 ms timer on its first run
        // only (t < 0), and openMenu's reply waits for a frame.
        renderer.runScript("var log = [], t = -1, stage = SAL_getCanvas(0, 0, 100, 100), s = SALSprite('');"
                + "SAL_addElement(stage, s);"
                + "SAL_runAction(s, SALAction({type: 'move', duration: 0}), function () { log.push('action'); });"
                + "SAL_globalUpdate(stage, function () { log.push('update');"
                + "  if (t < 0) t = SAL_setTimeout(function () { log.push('timer'); }, 1); });"
                + "SAL_openMenu(function (ok, data) { log.push('reply'); });");
        // Frame one logs update, reply, action; the timer is not due yet, so the sleep lets it
        // fire on frame two, before that frame's update.
        frames(1);
        Thread.sleep(5);
        frames(1);
        assertEquals("update,reply,action,timer,update", js("log.join()"));

        // A throwing update callback is caught and handed to reportError rather than escaping
        // onDrawFrame.
        renderer.runScript("SAL_globalUpdate(stage, function () { throw new Error('boom'); });");
        frames(1);
        assertTrue(errors.get(0), errors.get(0).contains("boom"));
    }

    @Test
    public void stageCallsSetCanvasFpsDebuggerAndCount() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A live GameView for the stage calls; its renderTimer is cancelled below so that only
        // frames(...) draws.
        GameView view = new GameView(activity, null);
        // The later SAL_setCanvas decides the design size, 800x600, over the earlier 640x480
        // canvas.
        renderer.runScript("var stage = SAL_getCanvas(0, 0, 640, 480), other = SAL_setCanvas(0, 0, 800, 600);"
                + "SAL_addElement(other, SALSprite('')); SAL_addElement(stage, SALText('x'));"
                + "SAL_setFPS(0, 30); SAL_openDebugger();");
        assertEquals(800, Engine.designWidth);
        assertEquals(600, Engine.designHeight);
        assertEquals(2, js("SAL_getElementCount(stage)"));
        // SAL_setFPS(0, 30) sets Engine.frameRate from its second argument.
        assertEquals(30, Engine.frameRate);
        Field timer = GameView.class.getDeclaredField("renderTimer");
        timer.setAccessible(true);
        ((Timer) timer.get(view)).cancel();

        // The overlay starts on the next frame and shows its first report on the one after.
        frames(1);
        Thread.sleep(50);
        frames(1);
        // debugText is private, so reflection reads it; a non-null texture shows the overlay has
        // drawn its report.
        Field overlay = GameRenderer.class.getDeclaredField("debugText");
        overlay.setAccessible(true);
        TextLabel text = (TextLabel) overlay.get(renderer);
        assertNotNull(text.texture);
    }

    @Test
    public void pauseAndResumeTellTheScriptAndSkipFramesBetween() {
        GameView view = new GameView(Robolectric.buildActivity(Activity.class).setup().get(), null);
        renderer.runScript("var seen = [], count = 0, stage = SAL_getCanvas(0, 0, 10, 10);"
                + "SAL_setVisibleChangeListener(function (hidden) { seen.push(hidden); });"
                + "SAL_globalUpdate(stage, function () { count++; });");
        frames(1);
        // While paused, the three frames run no update, and the listener gets true on pause and
        // false on resume.
        view.pause();
        frames(3);
        view.resume();
        frames(1);
        assertEquals("true,false", js("seen.join()"));
        // The first frame after resume still leaves count at 1; only the next frame runs the
        // update again.
        assertEquals(1, js("count"));
        frames(1);
        assertEquals(2, js("count"));
    }

    @Test
    public void aRecreatedSurfaceReleasesTheRuntimeItReplaces() {
        GameView view = new GameView(Robolectric.buildActivity(Activity.class).setup().get(), null);
        V8 first = runtime();
        // A second onSurfaceCreated makes a new runtime and releases the one it replaces.
        renderer.onSurfaceCreated(null, null);
        assertTrue(first.isReleased());
        // Paused, the GL thread has let go of the runtime's lock.
        view.pause();
        frames(1);
        V8 second = runtime();
        // This replacement happens while paused; after resume the released runtime must not have
        // caused any reported error.
        renderer.onSurfaceCreated(null, null);
        view.resume();
        frames(1);
        assertTrue(second.isReleased() && errors.isEmpty());
    }

    @Test
    public void theFrameTimerStopsWhileDetachedAndStartsAgainWhenAttached() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        GameView view = new GameView(activity, null);
        parent.addView(view);
        // Attaching to the parent started the timer, and setFPS(30) runs while the view is
        // attached.
        view.setFPS(30);
        Field timer = GameView.class.getDeclaredField("renderTimer");
        timer.setAccessible(true);
        TimerTask noop = new TimerTask() { public void run() { } };
        // Detaching cancels the Timer; a cancelled java.util.Timer throws IllegalStateException on
        // schedule, which is what this checks.
        parent.removeView(view);
        try {
            ((Timer) timer.get(view)).schedule(noop, 0);
            fail("timer still running");
        } catch (IllegalStateException cancelled) {
        }
        // Reattaching stores a new Timer in renderTimer, since a cancelled one can never run
        // again, so the field is read afresh; the final cancel stops its thread.
        parent.addView(view);
        ((Timer) timer.get(view)).schedule(noop, 0);
        ((Timer) timer.get(view)).cancel();
    }
}
