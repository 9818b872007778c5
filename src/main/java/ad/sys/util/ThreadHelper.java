/*
 * Runs ThreadTask callbacks either on a newly created background thread or on the main thread,
 * through a Handler bound to the main looper, optionally after a delay.
 */
package ad.sys.util;

import android.os.Handler;
import android.os.Looper;

import sdk.common.task.ThreadTask;

/**
 * <p>
 * 线程帮助类
 */
public class ThreadHelper {
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 线程内运行
     * @param task  task
     */
    public void runOnNewThread(final ThreadTask task) {
        // Each call starts a separate thread, and nothing limits how many run at once.
        Thread thread = new Thread() {
            @Override
            public void run() {
                task.run();
            }
        };

        thread.start();
    }

    /**
     * 主线程内运行
     * @param task task
     */
    public void runOnMain(final ThreadTask task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        });
    }


    public void runDelayed(final ThreadTask task, long delay) {
        // The delay is in milliseconds and is counted by the main looper.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        }, delay);
    }

}
