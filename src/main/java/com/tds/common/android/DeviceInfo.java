/*
 * Reports the running Android API level as a string and a fixed platform name.
 */
package com.tds.common.android;

import android.os.Build;

public class DeviceInfo {

    public static String getSdkVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static String getPlatformName(){
        return "Android";
    }
}
