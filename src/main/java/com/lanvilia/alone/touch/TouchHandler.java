/*
 * Receives the down-touch events that MainActivity forwards through dispatchTouch.
 */
package com.lanvilia.alone.touch;

import android.view.MotionEvent;

public final class TouchHandler {

    public final void dispatchTouch(MotionEvent event) {
        throw null;
    }
}
