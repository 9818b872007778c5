/*
 * Entry point of an ad SDK, held as one shared instance together with its config. init builds an
 * encrypted auth token from the app secret and the current time and asks the server for ad info.
 * It stores the returned application number in the config and reports success or failure to the
 * config's init listener. On success it also uploads, on a new thread, the upload params returned
 * by DailyReadLimit, with fresh timestamps. openAdPage picks a landscape or portrait player
 * activity from the current screen orientation, launches it, and returns its time-based request
 * code.
 */
package com.velnelia.cgad;

import ad.sys.net.AdPlayActivity;
import ad.sys.util.DailyReadLimit;
import ad.sys.util.ThreadHelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.util.Log;

import lib.ad.base.report.AdEventReporter;
import sdk.common.task.ThreadTask;
import lib.ad.base.api.AdApiClient;
import lib.ad.base.api.ApiCallback;

import com.google.gson.reflect.TypeToken;
import com.velnelia.cgad.ad.data.CgAdAuth;
import com.velnelia.cgad.ad.data.CgAdBaseResult;
import com.velnelia.cgad.ad.data.CgAdDetail;
import com.velnelia.cgad.ad.data.CgAdUploadParam;
import com.velnelia.cgad.config.CgAdSdkConfig;
import com.velnelia.cgad.player.CgAdLandScapePlayActivity;
import com.velnelia.cgad.player.CgAdPortraitScapePlayActivity;
import com.velnelia.cgad.util.CgInitContentProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 广告入口类
 */
public class CgAdSdk {
    public static String logTag = "CgAdSdkLog";
    /**
     * 广告sdk配置类
     */
    public CgAdSdkConfig config = new CgAdSdkConfig();

    /**
     * 广告入口实例
     */
    @SuppressLint("StaticFieldLeak")
    public static volatile CgAdSdk instance;

    /**
     * 单例构造，返回广告入口实例
     */
    public static synchronized CgAdSdk getInstance() {
        // Creates the instance on the first call and returns the same one afterwards. The method
        // lock means concurrent first calls still create only one instance.
        if (instance == null) {
            synchronized (CgAdSdk.class) {
                if (instance == null) {
                    instance = new CgAdSdk();
                }
            }
        }
        return instance;
    }
    /**
     * 初始化
     */
    public void init() {
        Log.d(logTag, "init config start");
        HashMap<String, String> map = new HashMap<>();
        map.put("appId", config.getAppId());
        map.put("platform_name", "android");

        CgAdAuth auth = new CgAdAuth();
        // Seconds since the epoch, truncated and cast to int; for example, 5,432 ms gives 5.
        auth.setTimestamp((int) (System.currentTimeMillis() / 1000L));
        auth.setAppSecret(config.getAppSecret());

        String cgAdToken = AdApiClient.encryptAuth(auth);
        // A null or empty token ends init before any network call, and "init config error" goes to
        // the listener if one is set.
        if(cgAdToken== null || cgAdToken.isEmpty()){
            if(config.getCgAdInitListener()!=null){
                config.getCgAdInitListener().initFail("init config error");
            }
            return;
        }
        map.put("auth",cgAdToken);
        // The query carries appId, platform_name "android" and the token under "auth".
        String query = AdApiClient.buildQuery(map);

        // The anonymous TypeToken subclass keeps the generic type CgAdBaseResult<CgAdDetail> at
        // runtime, so Gson can parse the response into it.
        AdApiClient.request(
                "advertisingInfo/getAdvertisingInfoRandom",
                query, new TypeToken<CgAdBaseResult<CgAdDetail>>() {

                }.getType(), new ApiCallback<CgAdBaseResult<CgAdDetail>>() {
                    @Override
                    public void onStart() {
                        Log.d(logTag, "init query onStart");
                    }

                    @Override
                    public void onSuccess(CgAdBaseResult<CgAdDetail> result) {
                        Log.d(logTag, "init query onSuccess");
                        // Both the success flag and non-null data are needed. Otherwise the
                        // server's message goes to initFail.
                        if (result.isSuccess() && result.getData() != null) {
                            int appNo = result.getData().getApplicationNo();
                            config.setAppNo(appNo);
                            if(config.getCgAdInitListener()!=null){
                                config.getCgAdInitListener().initSuccess();
                            }
                            // Uploads run on a separate thread. Each param gets the current time
                            // in seconds just before it is sent, replacing any earlier timestamp.
                            ThreadHelper threadHelper = new ThreadHelper();
                            threadHelper.runOnNewThread(new ThreadTask() {
                                @Override
                                public void run() {
                                    ArrayList<CgAdUploadParam> paramList = DailyReadLimit.getUploadParams();
                                    if (paramList != null && !paramList.isEmpty()) {
                                        Iterator<CgAdUploadParam> iterator = paramList.iterator();
                                        while (iterator.hasNext()) {
                                            CgAdUploadParam p = iterator.next();
                                            p.setTimestamp(System.currentTimeMillis() / 1000L);
                                            AdEventReporter.upload(p);
                                        }
                                    }
                                }
                            });
                        } else if(config.getCgAdInitListener()!=null){
                            config.getCgAdInitListener().initFail(result.getMessage());
                        }

                    }

                    @Override
                    public void onError(Exception e) {
                        Log.d(logTag, "init query onError" + e.toString());
                        // The listener receives the exception's toString text, the same text that
                        // is logged.
                        if(config.getCgAdInitListener()!=null){
                            config.getCgAdInitListener().initFail(e.toString());
                        }
                    }
                });

    }

    /**
     * 打开广告，返回本次请求的requestCode
     * @param gameId 游戏index
     * @return
     */
    public String openAdPage(String gameId) {
        // Uses the application context held by CgInitContentProvider, so no activity is needed.
        // Starting an activity from such a context requires the FLAG_ACTIVITY_NEW_TASK added in
        // startPlayActivity.
        Context context = CgInitContentProvider.appContext;
        int orientation = context.getResources().getConfiguration().orientation;
        //要归一成纯数字
        String requestCode ="" + SystemClock.elapsedRealtime();
        // Landscape maps to orientation 0; portrait and undefined both map to 1.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            startPlayActivity(CgInitContentProvider.appContext, 0, true, requestCode, gameId);
        } else {
            startPlayActivity(CgInitContentProvider.appContext, 1, true, requestCode, gameId);
        }

        return requestCode;
    }

    /**
     * 打开广告页面
     * @param orientation 0为横屏，其他为竖屏
     * @param gameIndex 游戏index
     */
    public final void startPlayActivity(Context context, int orientation, boolean isFullScreen, String requestCode, String gameIndex) {
        Intent intent;
        if (orientation == 0) {
            intent = new Intent(context, CgAdLandScapePlayActivity.class);
        } else {
            intent = new Intent(context, CgAdPortraitScapePlayActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try{
            // A gameIndex that is null or not a decimal int throws, is printed, and is skipped.
            // The player then starts without the game index extra rather than failing.
            int index = Integer.parseInt(gameIndex);
            intent.putExtra(AdPlayActivity.gameIndexExtraKey, index);
        }catch (Exception e){
            e.printStackTrace();
        }

        intent.putExtra(AdPlayActivity.fullScreenExtraKey, isFullScreen);
        intent.putExtra(AdPlayActivity.requestCodeExtraKey, requestCode);
        context.startActivity(intent);
    }

    public CgAdSdkConfig getConfig() {
        return config;
    }

}
