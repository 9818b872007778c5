/*
 * Keeps one list of JavaScript touch listeners for each touch type. listFor returns null for
 * touchHold and touchNone, so adding, removing or dispatching those types does nothing. Adding
 * replaces any entry with the same function, and removing with a null function empties that type's
 * list. removeListener reports the number of listeners left across all types. enqueueDispatch does
 * not call listeners itself; it adds PendingTouch entries to Engine.pendingTouches, which
 * TouchManager.processQueue runs afterwards.
 */
package com.b.a.touch;

import android.graphics.Point;

import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.game.engine.core.Engine;

import java.util.ArrayList;
import java.util.List;

public class TouchListenerRegistry {
    private List<JsTouchCallback> clickListeners;
    private List<JsTouchCallback> touchDownListeners;
    private List<JsTouchCallback> touchUpListeners;
    private List<JsTouchCallback> touchMoveListeners;
    private List<JsTouchCallback> touchEnterListeners;
    private List<JsTouchCallback> touchCancelListeners;

    public TouchListenerRegistry() {
        clickListeners = new ArrayList<>();
        touchDownListeners = new ArrayList<>();
        touchUpListeners = new ArrayList<>();
        touchMoveListeners = new ArrayList<>();
        touchEnterListeners = new ArrayList<>();
        touchCancelListeners = new ArrayList<>();
    }


    public void addListener(TouchType touchType, V8Function callback, Object param, V8Object caller) {
        List<JsTouchCallback> list = listFor(touchType);
        if (list != null)
            addToList(list, callback, param, caller);
    }

    /**
     * The result counts all six lists, not just touchType; 0 means no listener of any type
     * remains.
     */
    public int removeListener(TouchType touchType, V8Function callback) {
        List<JsTouchCallback> list = listFor(touchType);
        if (list != null)
            removeFromList(list, callback);
        return countListeners();
    }

    private List<JsTouchCallback> listFor(TouchType touchType) {
        List<JsTouchCallback> list = null;
        switch (touchType) {
            case touchDown:
                list = touchDownListeners;
                break;

            case touchUp:
                list = touchUpListeners;
                break;

            case touchMove:
                list = touchMoveListeners;
                break;

            case click:
                list = clickListeners;
                break;

            case touchEnter:
                list = touchEnterListeners;
                break;

            case touchCancel:
                list = touchCancelListeners;
                break;
        }
        return list;
    }

    /**
     * Matching uses V8Function.equals. A function that is added again moves to the end of the list
     * with its new param and caller.
     */
    private void addToList(List<JsTouchCallback> list, V8Function callback, Object param, V8Object caller) {
        for (int i = 0; i < list.size(); i++) {
            JsTouchCallback cb = list.get(i);
            if (cb.matches(callback))
                list.remove(i);
        }
        list.add(new JsTouchCallback(callback, param, caller));
    }

    private void removeFromList(List<JsTouchCallback> list, V8Function callback) {
        if (list == null)
            return;
        // A null callback removes every listener of this type at once.
        if (callback == null) {
            list.clear();
            return;
        }

        for (int i = 0; i < list.size(); i++) {
            JsTouchCallback cb = list.get(i);
            // cb.clear nulls the wrapper, so a PendingTouch already queued with it dispatches
            // nothing. Only the first match is removed.
            if (cb.matches(callback)) {
                cb.clear();
                list.remove(i);
                break;
            }
        }
    }

    /**
     * Sums the sizes of all six lists.
     */
    private int countListeners() {
        int count = 0;
        if (touchDownListeners != null)
            count += touchDownListeners.size();
        if (touchUpListeners != null)
            count += touchUpListeners.size();
        if (touchMoveListeners != null)
            count += touchMoveListeners.size();
        if (clickListeners != null)
            count += clickListeners.size();
        if (touchEnterListeners != null)
            count += touchEnterListeners.size();
        if (touchCancelListeners != null)
            count += touchCancelListeners.size();
        return count;
    }


    /**
     * Queues one PendingTouch per listener, all with the same position, into
     * Engine.pendingTouches; they run at the end of the next TouchManager.processQueue. Returns
     * false when the type has no listeners.
     */
    public boolean enqueueDispatch(TouchType touchType, Point pos) {
        // Each PendingTouch copies pos when it is built, so later changes to pos do not affect
        // calls already queued.
        boolean handled = true;
        List<JsTouchCallback> list = listFor(touchType);
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                Engine.pendingTouches.add(new PendingTouch(list.get(i), pos, touchType));
            }
        } else
            handled = false;
        return handled;
    }
}
