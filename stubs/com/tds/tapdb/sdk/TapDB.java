// Stand-in for the TapDB analytics SDK: its one entry point (obfuscated as P) logs the call.
package com.tds.tapdb.sdk;

import android.content.Context;
import android.util.Log;

public final class TapDB {
    private TapDB() {
    }

    public static void P(Context context, String clientId, String channel, String gameVersion, boolean requestPermission) {
        Log.i("TapDB", "init clientId=" + clientId + " channel=" + channel + " version=" + gameVersion
                + " requestPermission=" + requestPermission);
    }
}
