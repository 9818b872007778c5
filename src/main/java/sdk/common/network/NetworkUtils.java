/*
 * Classifies the active network by its ConnectivityManager type and, for mobile, by its
 * TelephonyManager subtype into the constants below. getNetworkTypeName turns a constant into a
 * short label. Any failure while reading, such as a missing network-state permission, gives -1
 * instead of an exception.
 */
package sdk.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The device's current network as a number: -1 when it cannot be read, 0 none, 1 Wi-Fi, 2 to 5 a
 * mobile network of that generation, 6 any other network.
 */
public class NetworkUtils {
    public static final int NETWORK_UNKNOWN = -1;
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_2G = 2;
    public static final int NETWORK_3G = 3;
    public static final int NETWORK_4G = 4;
    public static final int NETWORK_5G = 5;
    public static final int NETWORK_OTHER = 6;

    public static int getNetworkState(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // No active network, or one that is not yet connected, counts as none.
            if (info == null || !info.isConnected()) {
                return NETWORK_NONE;
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return NETWORK_WIFI;
            }
            // Non-mobile types such as Ethernet or Bluetooth all map to 6.
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
                return NETWORK_OTHER;
            }
            // Only the listed 2G subtypes, LTE and NR are named; every other mobile subtype,
            // including unknown and newer ones, falls to 3G.
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return NETWORK_2G;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return NETWORK_4G;
                case TelephonyManager.NETWORK_TYPE_NR:
                    return NETWORK_5G;
                default:
                    return NETWORK_3G;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return NETWORK_UNKNOWN;
        }
    }

    /**
     * 0 gives "NULL", and -1 or any number outside 0 to 6 gives "UNKNOWN"; an LTE connection
     * passed through getNetworkState gives "4G".
     */
    public static String getNetworkTypeName(int state) {
        switch (state) {
            case NETWORK_NONE:
                return "NULL";
            case NETWORK_WIFI:
                return "WIFI";
            case NETWORK_2G:
                return "2G";
            case NETWORK_3G:
                return "3G";
            case NETWORK_4G:
                return "4G";
            case NETWORK_5G:
                return "5G";
            case NETWORK_OTHER:
                return "OTHER";
            default:
                return "UNKNOWN";
        }
    }
}
