/*
 * Snapshot of one touch state and its scaled coordinates, queued by TouchManager.setState.
 */
package com.b.a.touch;

public class QueuedTouch {
    public TouchType state;
    public int touchX;
    public int touchY;

    public QueuedTouch(TouchType s, int touchX, int touchY) {
        this.state = s;
        this.touchX = touchX;
        this.touchY = touchY;
    }
}
