package com.tds.common.log;

import android.os.HandlerThread;

public class LogThread extends HandlerThread {

    public LogThread(String name) {
        super(name, 1);
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // The handler binds to this thread's looper once it is ready; no reference to it is kept.
        new LogHandler(getLooper());
    }
}
