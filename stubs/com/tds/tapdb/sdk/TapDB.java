// Stand-in for the TapDB analytics SDK: its one entry point, init, logs the call.
package com.tds.tapdb.sdk;

import android.content.Context;
import android.util.Log;

public final class TapDB {
    private TapDB() {
    }

    public static void init(Context context, String clientId, String channel, String gameVersion, boolean requestPermission) {
        // Only logs; TapDB's init sets up its event tracking.
        Log.i("TapDB", "init clientId=" + clientId + " channel=" + channel + " version=" + gameVersion
                + " requestPermission=" + requestPermission);
    }
}
