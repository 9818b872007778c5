package com.b.a.geometry;

import com.game.engine.core.JsonCallback;

public class Ticker {
    private JsonCallback callback;
    private int delayMs;
    private int periodMs;
    private long lastTime;

    public Ticker(JsonCallback callback, int delayMs, int periodMs) {
        this.callback = callback;
        this.delayMs = delayMs;
        this.periodMs = periodMs;
        this.lastTime = System.currentTimeMillis();
    }

    /**
     * The periodic mode takes priority over the delay. Advancing lastTime by periodMs rather than
     * to now keeps the schedule. After a stall it fires once per update until caught up. A period
     * of 0 fires on every update and a delay of 0 on the first one.
     */
    public void update() {
        long curTime = System.currentTimeMillis();
        if (periodMs >= 0) {
            if (curTime - this.lastTime >= this.periodMs) {
                this.notifyCallback();
                this.lastTime += this.periodMs;
            }
        } else {
            if (curTime - this.lastTime >= this.delayMs) {
                this.notifyCallback();
                this.reset();
            }
        }
    }

    /**
     * Dropping the callback makes isFinished true and update do nothing.
     */
    public void reset() {
        this.callback = null;
        this.periodMs = 0;
        this.delayMs = 0;
        this.lastTime = 0;
    }

    private void notifyCallback() {
        if (this.callback != null) {
            this.callback.onComplete(null);
        }
    }

    public boolean isFinished() {
        return callback == null;
    }
}
