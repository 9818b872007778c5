/*
 * Gathers device, app, network and user-state values into one CgAdSystemParam, reading from
 * CgInitContentProvider.appContext and the SDK config. Each field is set on its own, so an unknown
 * orientation, a failed package lookup or an unlisted operator only leaves that field unset. The
 * first-read flag comes from DailyReadLimit and the device id from DeviceIdProvider.
 */
package ad.sys.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.velnelia.cgad.CgAdSdk;
import com.velnelia.cgad.ad.data.CgAdSystemParam;
import com.velnelia.cgad.util.CgInitContentProvider;

import sdk.common.network.NetworkUtils;

import java.util.Calendar;
import java.util.List;

/**
 * <p>
 * 设备信息采集
 */

public class SystemParamBuilder {

    /**
     * 装配设备参数
     * @return ad_param
     */
    public static CgAdSystemParam buildSystemParam() {
        //$ad_direction
        CgAdSystemParam systemParam = new CgAdSystemParam();
        int orientation = CgInitContentProvider.appContext.getResources().getConfiguration().orientation;
        // Portrait maps to 2 and landscape to 1; any other orientation value sets no direction.
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                systemParam.set$ad_direction(2);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                systemParam.set$ad_direction(1);
                break;
        }
        //$screen_height $screen_width
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point point = new Point();
            WindowManager windowManager = (WindowManager) CgInitContentProvider.appContext.getSystemService(Context.WINDOW_SERVICE);
            //得到真实的屏幕尺寸，宽度包含了虚拟导航键的宽度
            //因为 Display 还可以使用 getWidth() 和 getHeight() 分别得到显示内容区域的长和宽度
            windowManager.getDefaultDisplay().getRealSize(point);
            int screenWidth = point.x;
            int screenHeight = point.y;
            systemParam.set$screen_width(screenWidth);
            systemParam.set$screen_height(screenHeight);
        } else {
            WindowManager windowManager = (WindowManager) CgInitContentProvider.appContext.getSystemService(Context.WINDOW_SERVICE);
            int screenWidth = windowManager.getDefaultDisplay().getWidth();
            int screenHeight = windowManager.getDefaultDisplay().getHeight();
            systemParam.set$screen_width(screenWidth);
            systemParam.set$screen_height(screenHeight);
        }
        systemParam.set$lib(CgAdSdk.getInstance().getConfig().getLibName());
        systemParam.set$lib_method("代码埋点");
        systemParam.set$lib_version("1.0");
        //$app_version
        try {
            // Reads the versionName of this app's own package; if the lookup fails, the error is
            // printed and the version stays unset.
            PackageInfo pInfo = CgInitContentProvider.appContext.getPackageManager().getPackageInfo(CgInitContentProvider.appContext.getOpPackageName(), 0);
            systemParam.set$app_version(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Both this timestamp and add_time are whole seconds since the epoch.
        systemParam.set$timestamp(System.currentTimeMillis() / 1000);
        int timezoneOffset = Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis());
        // getOffset returns milliseconds for the current instant, including daylight saving. For
        // example, UTC+8 gives 28800000, which is stored as 28800 seconds.
        systemParam.set$timezone_offset(timezoneOffset / 1000);
        systemParam.set$os("Android");
        systemParam.set$os_version(Build.VERSION.RELEASE);

        //$wifi $network_type
        int netType = NetworkUtils.getNetworkState(CgInitContentProvider.appContext);
        // wifi is 1 only when NetworkUtils reports NETWORK_WIFI, and the type name is derived from
        // the same state code.
        systemParam.set$wifi(netType == NetworkUtils.NETWORK_WIFI ? 1 : 0);
        systemParam.set$network_type(NetworkUtils.getNetworkTypeName(netType));
        //$is_first_day
        systemParam.set$is_first_day(DailyReadLimit.isFirstReadToday() ? 1 : 0);
        //$is_login_id
        if (CgAdSdk.getInstance().getConfig().getCgAdParamRequestCallback() !=null) {
            systemParam.set$is_login_id(CgAdSdk.getInstance().getConfig().getCgAdParamRequestCallback().getLoginStatus());
        } else  {
            systemParam.set$is_login_id(0);
        }
        systemParam.set$device_id(DeviceIdProvider.getDeviceId());
        //$manufacturer
        systemParam.set$manufacturer(android.os.Build.MANUFACTURER);
        //$model
        systemParam.set$model(android.os.Build.MODEL);

        //$add_time
        systemParam.set$add_time(System.currentTimeMillis() / 1000);

        //$browser $browser_version：取第一个可处理浏览请求的应用的名称和版本
        try {
            PackageManager pm = CgInitContentProvider.appContext.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            List<ResolveInfo> info = pm.queryIntentActivities(intent,
                    0);
            // When no activity can handle the intent, both browser fields stay unset.
            if(info.size() > 0) {
                ResolveInfo resolveInfo = info.get(0);
                String packageName = resolveInfo.activityInfo != null
                        ? resolveInfo.activityInfo.packageName : resolveInfo.resolvePackageName;
                PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
                ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName,0);
                String appName =  pm.getApplicationLabel(applicationInfo).toString();//得到应用的名字
                systemParam.set$browser(appName);
                systemParam.set$browser_version(pInfo.versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be looked up leaves the browser fields unset after the error
            // is printed.
            e.printStackTrace();
        }
        //$carrier
        TelephonyManager telManager = (TelephonyManager) CgInitContentProvider.appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM operator code is matched against a fixed list of codes; unlisted or empty codes
        // leave the carrier unset.
        String operator = telManager.getSimOperator();
        if (operator != null) {
            switch (operator) {
                case "46000":
                case "46002":
                case "46007":
                    systemParam.set$carrier("中国移动");
                    break;
                case "46001":
                    systemParam.set$carrier("中国联通");
                    break;
                case "46003":
                    systemParam.set$carrier("中国电信");
                    break;
            }

        }

        return systemParam;
    }
}
