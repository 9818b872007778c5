/*
 * Sets up process-wide services when the application starts: multidex, a crash handler, analytics
 * pre-initialisation and TapDB, and finally the full analytics init.
 */
package com.lanvilia.alone;

import android.app.Application;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.lanvilia.alone.analytics.UmengAnalytics;
import com.lanvilia.alone.util.CrashException;
import com.tds.tapdb.sdk.TapDB;

public final class MxApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MxA", "app重启了");
        MultiDex.install(this);

        CrashException.getInstance().init(this);


        UmengAnalytics.Companion.preInit(this);
        TapDB.init( this.getApplicationContext(),
                "YOUR_TAPDB_CLIENT_ID", "taptap",
                null, true);
        // Runs after preInit, so analytics is pre-initialised before it is fully initialised.
        this.initAnalytics();
    }

    public final void initAnalytics() {
        UmengAnalytics.Companion.init(this);
    }
}
