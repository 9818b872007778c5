/*
 * Sends one analytics event to the report endpoint as a JSON body. reportData gathers the device
 * id and the game and user fields from CgAntiAddiction, adds the fixed platform name and the app's
 * versionName, and posts them via HttpUtil. The outcome is only logged. A null event sends
 * nothing, and any throwable, checked or not, reaches the caller unchanged.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.upload;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult;
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil;
import com.velnelia.opalyer.antiaddictionkit.util.NetCallback;
import com.velnelia.opalyer.antiaddictionkit.util.NetPathManager;

import kotlin.Unit;

public final class DataReportManager {
    /**
     * Eager singleton; the private constructor keeps INSTANCE the only instance.
     */
    public static final DataReportManager INSTANCE = new DataReportManager();

    private DataReportManager() {}

    public final void reportData(Context context, String event) {
        try {
            if (event != null) {
                final JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("deviceId", HttpUtil.generatePhoneId(context));
                jsonObject.addProperty("gindex", CgAntiAddiction.getInstance().getSourceGindex());
                jsonObject.addProperty("gname", CgAntiAddiction.getInstance().getGameName());
                jsonObject.addProperty("uid", CgAntiAddiction.getInstance().getUserId());
                jsonObject.addProperty("platformName", "android");
                jsonObject.addProperty("sourcePlatform", CgAntiAddiction.getInstance().getSourcePlatFrom());
                jsonObject.addProperty("reportEvent", event);
                PackageManager packageManager;
                // With a null context, packageManager and packageInfo stay null and version is
                // added as JSON null.
                if (context != null) {
                    packageManager = context.getPackageManager();
                } else {
                    packageManager = null;
                }

                PackageInfo packageInfo;
                if (packageManager != null) {
                    // getPackageInfo throws the checked NameNotFoundException for an unknown
                    // package; it is caught below and rethrown without being declared.
                    packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                } else {
                    packageInfo = null;
                }

                jsonObject.addProperty("version", packageInfo != null ? packageInfo.versionName : null);
                String queryMsg = jsonObject.toString();
                HttpUtil.post(NetPathManager.PATH_REPORT_DATA, queryMsg, new TypeToken<BaseResult<Unit>>() {
                }.getType(), (new NetCallback<BaseResult<Unit>>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onNext(BaseResult<Unit> result) {
                        if (result.isOk()) {
                            Log.d("DataReportManager", "上报成功: " + jsonObject.toString());
                        } else {
                            Log.d("DataReportManager", result.getErrorMsg() + " 上报失败: " + jsonObject.toString());
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.d("DataReportManager", "上报错误: " + jsonObject.toString());
                    }
                }));
            }
        } catch (Throwable throwable) {
            // sneakyThrow never returns; the throw keyword only lets the compiler see that this
            // path ends.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions (e.g. from getPackageInfo) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so no ClassCastException occurs and the original
        // throwable is thrown as is.
        throw (T) thrown;
    }
}
