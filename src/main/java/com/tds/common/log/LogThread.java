package com.tds.common.log;

import android.os.HandlerThread;

public class LogThread extends HandlerThread {

    public LogThread(String name) {
        super(name, 1);
    }

    private LogHandler handler;

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // The handler binds to this thread's looper once it is ready; Logger posts to it.
        getHandler();
    }

    synchronized LogHandler getHandler() {
        if (handler == null) handler = new LogHandler(getLooper());
        return handler;
    }
}
