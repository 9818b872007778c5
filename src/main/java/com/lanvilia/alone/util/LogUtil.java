/*
 * Wraps Android's Log.d and Log.e behind one shared Logger. The Logger is created when LogUtil is
 * initialised. Each call rejects a null tag or content, then passes both to the platform log.
 */
package com.lanvilia.alone.util;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class LogUtil {

    public final static LogUtil.Logger logger;

    public static final class Logger {

        /**
         * Private, so the static logger field holds the only instance created in the shown code.
         */
        private Logger() {
        }

        public final void debug(String tag, String content) {
            Intrinsics.checkParameterIsNotNull(tag, "tag");
            Intrinsics.checkParameterIsNotNull(content, "content");
            Log.d(tag,content);
        }

        public final void error(String tag, String content) {
            Intrinsics.checkParameterIsNotNull(tag, "tag");
            Intrinsics.checkParameterIsNotNull(content, "content");
            Log.e(tag,content);
        }
    }

    static {
        logger = new LogUtil.Logger();
    }
}
