/*
 * Wraps a JavaScript function registered through J2V8, together with an optional extra argument
 * and the receiver to call it on. dispatch passes the extra argument, unless it is null or JS
 * undefined, followed by an event object holding x and y. After the call it releases the temporary
 * V8 handles. clear drops all references, so a wrapper that is still queued then does nothing.
 */
package com.b.a.touch;

import com.eclipsesource.v8.Releasable;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

public class JsTouchCallback {
    private V8Function callback;
    private Object param;
    private V8Object caller;

    public JsTouchCallback(V8Function callback, Object param, V8Object caller) {
        this.callback = callback;
        this.param = param;
        if (caller != null)
            this.caller = caller;
        else
            this.caller = callback.getRuntime();
    }

    public boolean matches(V8Function other) {
        return (this.callback.equals(other));
    }

    public void dispatch(int touchX, int touchY) {
        if (callback != null) {
            V8Array p = new V8Array(callback.getRuntime());

            if (param != null) {
                if (!(param instanceof V8Object) || !((V8Object) param).isUndefined()) {
                    p.push(param);
                }
            }

            V8Object event = new V8Object(callback.getRuntime());
            event.add("x", touchX);
            event.add("y", touchY);
            p.push(event);

            Object result = callback.call(caller, p);
            // The returned V8 value is not used, so its native handle is released right away.
            if (result instanceof Releasable) {
                ((Releasable) result).release();
            }
            event.release();
            p.release();
        }
    }

    public void clear() {
        callback = null;
        param = null;
        caller = null;
    }
}
