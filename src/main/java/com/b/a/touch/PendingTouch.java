/*
 * One deferred listener call: stores a callback and a position copied from a Point, using 0,0 when
 * the Point is null, and calls the callback when dispatch runs.
 */
package com.b.a.touch;

import android.graphics.Point;

public class PendingTouch {
    private JsTouchCallback callback;
    private int posX;
    private int posY;

    public PendingTouch(JsTouchCallback callback, Point pos, TouchType touchType) {
        this.callback = callback;

        if (pos == null) {
            posX = posY = 0;
        } else {
            posX = pos.x;
            posY = pos.y;
        }
    }

    public void dispatch() {
        if (callback != null)
            callback.dispatch(posX, posY);
    }
}
