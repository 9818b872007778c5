/*
 * Checks that touch events given to a GameView reach the script listeners of the element that was
 * hit. Each touch is delivered, a frame is run, and the script's log is read and cleared. The
 * blocking, removal and mouse-enable settings change which elements are notified. A second test
 * delivers a whole tap before any frame and checks that no script object handles are left behind.
 */
package com.b.a.touch;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;

import com.engine.render.GameView;
import com.engine.render.ScriptEngineTest;
import com.game.engine.core.Engine;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TouchManagerTest extends ScriptEngineTest {
    /**
     * Each test creates the view before sending touches.
     */
    private GameView view;

    private String touch(int action, int x, int y) {
        // obtain takes downTime, eventTime, action, x, y and metaState; the events only reach
        // script on the next frame.
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        frames(1);
        // Returns the log joined with spaces and empties it, so each call sees only its own
        // events.
        return (String) js("var l = log.join(' '); log = []; l");
    }

    private String tap(int x, int y) {
        return touch(MotionEvent.ACTION_DOWN, x, y) + " | " + touch(MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void touchesReachTheListenersOfTheElementsHit() {
        view = new GameView(Robolectric.buildActivity(Activity.class).setup().get(), null);
        Engine.soundEnabled = true;
        renderer.runScript("var log = [], stage = SAL_getCanvas(0, 0, 720, 1280), back = SALSprite(''), top = SALSprite('');"
                + "function on(name) { return function (e) { log.push(name + '@' + e.x + ',' + e.y); }; }"
                + "var click = on('click');"
                + "[back, top].forEach(function (e) { SAL_setElementSize(e, 100, 100); SAL_addElement(stage, e); });"
                + "SAL_addTouchDown(top, on('down')); SAL_addTouchUp(top, on('up')); SAL_addClick(top, click);"
                + "SAL_addTouchMove(top, on('move')); SAL_addTouchCancel(top, on('cancel')); SAL_addTouchDown(back, on('back'));");
        frames(1);
        // top is above back and blocks touches, so back gets nothing. The click is logged before
        // the up.
        assertEquals("down@10,20 | click@10,20 up@10,20", tap(10, 20));
        assertEquals("down@10,20", touch(MotionEvent.ACTION_DOWN, 10, 20));
        assertEquals("move@50,60", touch(MotionEvent.ACTION_MOVE, 50, 60));
        assertEquals("up@50,60", touch(MotionEvent.ACTION_UP, 50, 60));
        touch(MotionEvent.ACTION_DOWN, 10, 20);
        // A move to (300, 300), outside the 100 by 100 sprite, turns the touch into a cancel.
        assertEquals("cancel@300,300", touch(MotionEvent.ACTION_MOVE, 300, 300));
        touch(MotionEvent.ACTION_UP, 300, 300);

        renderer.runScript("SAL_removeClick(top, click); SAL_setElementBlockTouch(top, false);");
        // With blocking off, back also gets the down, and the removed click no longer fires.
        assertEquals("down@10,20 back@10,20 | up@10,20", tap(10, 20));
        renderer.runScript("SAL_setElementMouseEnable(top, false);");
        // With the mouse disabled on top, only back responds.
        assertEquals("back@10,20 | ", tap(10, 20));
    }

    @Test
    public void aTapWithinOneFrameArrivesWholeAndLeavesNoHandles() {
        view = new GameView(Robolectric.buildActivity(Activity.class).setup().get(), null);
        Engine.soundEnabled = false;
        renderer.runScript("var log = [], stage = SAL_getCanvas(0, 0, 720, 1280), s = SALSprite(''); SAL_setElementSize(s, 100, 100);"
                + "SAL_addElement(stage, s); function on(name) { return function (e) { log.push(name + '@' + e.x); }; }"
                + "SAL_addTouchDown(s, on('down')); SAL_addClick(s, on('click')); SAL_addTouchUp(s, on('up'));");
        frames(1);
        // Counts the runtime's object references before the tap, to compare after the events are
        // handled.
        long handles = runtime().getObjectReferenceCount();
        // Down and up are both delivered before any frame runs.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 20, 0));
        frames(2);
        assertEquals("down@10 click@10 up@10", js("log.join(' ')"));
        // The same count afterwards shows that handling the events kept no references.
        assertEquals(handles, runtime().getObjectReferenceCount());
    }
}
