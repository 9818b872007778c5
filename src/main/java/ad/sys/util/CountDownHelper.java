/*
 * Wraps an Android CountDownTimer so subclasses get tick and finish callbacks while millisLeft
 * tracks the time remaining. start creates at most one timer per helper, and cancel or stop
 * discards it, so a later start builds a new timer from the last recorded millisLeft.
 */
package ad.sys.util;

import android.os.CountDownTimer;

public abstract class CountDownHelper {

    public CountDownTimer timer;
    public long millisLeft;
    public long interval;

    public CountDownHelper(long millisInFuture, long countDownInterval) {
        millisLeft = millisInFuture;
        interval = countDownInterval;
    }

    public boolean isFinished() {
        // Anything under one second left counts as finished; for example, a millisLeft of 999
        // returns true.
        return millisLeft < 1000;
    }

    public void start() {
        // A second start while a timer exists is ignored.
        if (timer != null) {
            return;
        }
        timer = new CountDownTimer(millisLeft, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                CountDownHelper.this.onTick(millisUntilFinished);
                // millisLeft is updated after the callback, so onTick still sees the previous
                // value in the field.
                millisLeft = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                CountDownHelper.this.onFinish();
                millisLeft = 0;
            }
        };
        timer.start();
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public void stop() {
        cancel();
    }

    public void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
