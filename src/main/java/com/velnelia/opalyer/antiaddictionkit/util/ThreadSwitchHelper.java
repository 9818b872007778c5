/*
 * A lazily created singleton that moves work between threads. doInBackGround starts a new Thread
 * for each call, and doOnUiThread posts the work to a Handler bound to the main Looper, with an
 * optional delay in milliseconds.
 */
package com.velnelia.opalyer.antiaddictionkit.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 描述：线程切换helper, 使用handler+thread方式切换线程
 */
@SuppressWarnings({"unused"})
public class ThreadSwitchHelper {

    private static volatile ThreadSwitchHelper threadSwitchHelper = null;

    private Handler handler = null;

    private ThreadSwitchHelper() {
        handler = new Handler(Looper.getMainLooper());
    }

    // Double-checked locking. The volatile field ensures other threads see a fully built instance,
    // and the lock is taken only while the field is still null.
    public static ThreadSwitchHelper getInstance() {
        if (threadSwitchHelper != null) {
            return threadSwitchHelper;
        }
        synchronized (ThreadSwitchHelper.class) {
            if (threadSwitchHelper == null) {
                threadSwitchHelper = new ThreadSwitchHelper();
            }
        }
        return threadSwitchHelper;
    }

    /**
     * 在新的线程中执行
     */
    public void doInBackGround(final Func0 func0) {

        // No pool is used. Every call starts a fresh thread, and an exception thrown by func0 ends
        // only that thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                func0.call();
            }
        }.start();
    }

    /**
     * 在UI线程上执行
     */
    public void doOnUiThread(final Func0 func0) {

        // The work is posted even when the caller is already on the main thread, so it runs after
        // the current message finishes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                func0.call();
            }
        });
    }

    /**
     * 在UI线程上执行, 延时执行
     */
    public void doOnUiThread(final Func0 func0, long delay) {

        // delay is in milliseconds. The 600 ms and 60000 ms timers in NetRequestManager rely on
        // this method.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                func0.call();
            }
        }, delay);
    }
}
