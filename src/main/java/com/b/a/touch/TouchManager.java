/*
 * Turns Android motion events into touch states for the tree of SpriteNode display items.
 * onTouchEvent converts screen coordinates to engine coordinates and queues each new state.
 * processQueue takes one queued state per call, or re-delivers the current state, and walks the
 * display list to deliver down, enter, move, click, up or cancel. It then advances the state and
 * runs the listener calls that were queued in Engine.pendingTouches. elementFlags stop each kind
 * of event from going past the first touchable node that consumes it.
 */
package com.b.a.touch;

import android.view.MotionEvent;

import com.b.a.animation.FboGroup;
import com.b.a.animation.SpriteNode;
import com.game.engine.core.Engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TouchManager {
    /**
     * Compared as squared distances: movement counts as a drag once dx² + dy² reaches 25. Example:
     * dx 3 and dy 4 give 25, which counts as moved.
     */
    private static final int touchSlop = 5;

    private static TouchManager instance = null;

    private TouchType currentState;
    private boolean holding = false;

    private int currentX = 0;
    private int currentY = 0;
    private int downX;
    private int downY;

    /**
     * Indices are 0 down, 1 click, 2 up, 3 enter and 4 move, as dispatchToElement reads them. All
     * five are reset at the start of each processQueue pass.
     */
    private boolean[] elementFlags =
            {
                    false, // down flag
                    false, // click flag
                    false, // up flag
                    false, // enter flag
                    false  // move flag
            };

    private List<QueuedTouch> queuedTouches;

    public static TouchManager getInstance() {
        if (instance == null)
            instance = new TouchManager();
        return instance;
    }

    private TouchManager() {
        // Filled on the UI thread and drained on the GL thread.
        queuedTouches = Collections.synchronizedList(new ArrayList<QueuedTouch>());
        setState(TouchType.touchNone, true);
    }

    public boolean onTouchEvent(MotionEvent e) {
        boolean handled = true;
        int actionType = e.getAction();

        // Removes the engine offset and divides by the scale. Example: x 300, offsetX 60 and scale
        // 2 give 120.
        currentX = (int) ((e.getX() - Engine.offsetX) / Engine.scale);
        currentY = (int) ((e.getY() - Engine.offsetY) / Engine.scale);

        if (actionType == MotionEvent.ACTION_DOWN) {
            downX = currentX;
            downY = currentY;
            setState(TouchType.touchDown, true);
        } else if (actionType == MotionEvent.ACTION_MOVE) {
            // A move that stays within the slop radius of the down point is reported as touchHold,
            // so small jitter does not start a drag.
            if (isMovedBeyondSlop(currentX, currentY))
                setState(TouchType.touchMove, true);
            else
                setState(TouchType.touchHold, true);
        } else if (actionType == MotionEvent.ACTION_UP)
            setState(TouchType.touchUp, true);
        else
            handled = false;

        return handled;
    }

    public void processQueue() {
        int x = currentX;
        int y = currentY;
        TouchType curState = currentState;

        // Only one queued event is handled per call. With an empty queue, the current state is
        // delivered again with the latest position.
        if (queuedTouches.size() > 0) {
            QueuedTouch curInfo = queuedTouches.remove(0);
            curState = curInfo.state;
            x = curInfo.touchX;
            y = curInfo.touchY;
        }

        if (curState == TouchType.touchNone)
            return;
        resetElementFlags();
        dispatchToElements(x, y, curState, Engine.displayList.getItems());
        // The state advances only if no newer event has changed currentState meanwhile: down and
        // move become touchHold, and up becomes touchNone. These unforced changes queue nothing.
        if (currentState == curState) {
            if (curState == TouchType.touchDown)
                setState(TouchType.touchHold, false);
            else if (curState == TouchType.touchUp)
                setState(TouchType.touchNone, false);
            else if (curState == TouchType.touchMove)
                setState(TouchType.touchHold, false);
        }

        // Listener calls run only after every node has handled this event.
        for (int i = 0; i < Engine.pendingTouches.size(); i++) {
            Engine.pendingTouches.get(i).dispatch();
        }
        Engine.pendingTouches.clear();
    }

    /**
     * Visits items from last to first, and each item's children before the item itself, so later
     * and deeper nodes get the first chance to consume an event. A node that fails hitTest passes
     * touchCancel to itself and its whole subtree. Children of an FboGroup get coordinates
     * relative to the group.
     */
    private void dispatchToElements(int x, int y, TouchType touchType, List<SpriteNode> elementList) {
        if (elementList == null || elementList.size() <= 0)
            return;

        for (int i = elementList.size() - 1; i >= 0; i--) {
            // Re-checks the index because a handler may shrink the list during the loop.
            if (i >= elementList.size())
                continue;
            SpriteNode curObj = elementList.get(i);
            if (curObj == null || !curObj.isInputEnabled() || !curObj.isVisible() || curObj.getTotalOpacity() <= 0)
                continue;

            TouchType execType = touchType;
            int effectX = x;
            int effectY = y;

            if (!curObj.hitTest(x, y))
                execType = TouchType.touchCancel;
            if (curObj instanceof FboGroup) {
                effectX -= curObj.getAbsoluteX();
                effectY -= curObj.getAbsoluteY();
            }

            dispatchToElements(effectX, effectY, execType, curObj.getChildren());
            dispatchToElement(curObj, execType, x, y);
        }
    }

    private void dispatchToElement(SpriteNode obj, TouchType touchType, int x, int y) {
        if (obj == null)
            return;

        boolean result = false;

        // Every node under the pointer becomes focused. Only the first one that returns true and
        // is touchable stops later nodes from receiving the down.
        if (touchType == TouchType.touchDown) {
            if (!elementFlags[0])
                result = obj.dispatchTouch(touchType, x, y);
            obj.setFocused(true);
            if (result) {
                if (obj.isTouchable())
                    elementFlags[0] = true;
            }
            return;
        }

        if (touchType == TouchType.touchMove) {
            // A move onto a node that is not yet focused sends touchEnter first and focuses it, so
            // enter fires once per focus.
            if (!elementFlags[3] && !obj.isFocused()) {
                result = obj.dispatchTouch(TouchType.touchEnter, x, y);
                obj.setFocused(true);
                if (result) {
                    if (obj.isTouchable())
                        elementFlags[3] = true;
                }
            }
            if (!elementFlags[4]) {
                result = obj.dispatchTouch(touchType, x, y);
                if (result) {
                    if (obj.isTouchable())
                        elementFlags[4] = true;
                }
            } else
                cancelElement(obj, x, y);
            return;
        }

        if (touchType == TouchType.touchUp) {
            boolean cancelled = false;
            // A click needs the node to be focused and the pointer to be within slop of the down
            // point. After the first consuming node, later ones are cancelled, and cancelled keeps
            // them from being cancelled a second time below.
            if (obj.isFocused() && !isMovedBeyondSlop(x, y)) {
                if (!elementFlags[1]) {
                    result = obj.dispatchTouch(TouchType.click, x, y);
                    if (result) {
                        if (obj.isTouchable())
                            elementFlags[1] = true;
                    }
                } else {
                    cancelElement(obj, x, y);
                    cancelled = true;
                }
            }

            if (!elementFlags[2]) {
                result = obj.dispatchTouch(touchType, x, y);
                if (result) {
                    if (obj.isTouchable())
                        elementFlags[2] = true;
                }
            } else if(!cancelled)
                cancelElement(obj, x, y);

            // Every node reached by an up loses focus.
            obj.setFocused(false);
            return;
        }

        if (touchType == TouchType.touchCancel) {
            cancelElement(obj, x, y);
        }
    }

    /**
     * touchCancel reaches only focused nodes, and clearing focus means each node gets at most one
     * cancel per focus.
     */
    private void cancelElement(SpriteNode curObj, int x, int y) {
        if (curObj == null)
            return;
        if (curObj.isFocused())
            curObj.dispatchTouch(TouchType.touchCancel, x, y);
        curObj.setFocused(false);
    }

    /**
     * Forced calls come from onTouchEvent and the constructor and queue a snapshot at the current
     * coordinates. Unforced calls from processQueue only change currentState.
     */
    private void setState(TouchType s, boolean forceSet) {
        if (!forceSet && holding)
            return;
        holding = true;

        currentState = s;
        holding = false;

        if (forceSet)
            queuedTouches.add(new QueuedTouch(s, currentX, currentY));
    }

    private void resetElementFlags() {
        elementFlags[0] = false;
        elementFlags[1] = false;
        elementFlags[2] = false;
        elementFlags[3] = false;
        elementFlags[4] = false;
    }

    // Measures from the touch-down point to the latest pointer position; the arguments are not used.
    private boolean isMovedBeyondSlop(int x, int y) {
        int dx = downX - currentX;
        int dy = downY - currentY;
        if (dx * dx + dy * dy >= touchSlop * touchSlop)
            return true;
        else
            return false;
    }
}
