/*
 * Reads the device's ANDROID_ID from the secure settings, using the content resolver of the static
 * CgInitContentProvider.appContext, which must already be set.
 */
package ad.sys.util;

import android.provider.Settings;

import com.velnelia.cgad.util.CgInitContentProvider;

/**
 * The device id sent with event reports: the device's ANDROID_ID.
 */
public class DeviceIdProvider {

    public static String getDeviceId() {
        return Settings.Secure.getString(CgInitContentProvider.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
