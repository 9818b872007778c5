/*
 * Turns each ad event into a CgAdUploadParam on a background thread, adding the device params, the
 * game index, the time and a fresh key, and posts it as JSON through AdApiClient.post. upload is
 * also the entry point for resending kept reports. It decides from the answer whether to drop the
 * report or keep it under its key.
 */
package lib.ad.base.report;

import ad.sys.util.JsonUtils;
import ad.sys.util.SpCache;
import ad.sys.util.SystemParamBuilder;
import ad.sys.util.ThreadHelper;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.velnelia.cgad.CgAdSdk;
import com.velnelia.cgad.ad.data.CgAdAppParam;
import com.velnelia.cgad.ad.data.CgAdBaseResult;
import com.velnelia.cgad.ad.data.CgAdDetail;
import com.velnelia.cgad.ad.data.CgAdUploadParam;
import com.velnelia.cgad.ad.data.CgAdUserParam;
import com.velnelia.cgad.config.CgAdSdkConfig;

import lib.ad.base.api.AdApiClient;
import sdk.common.task.ThreadTask;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Sends the ad events (play_ad, close_ad, click_ad, ad_home) to the ad service. A report that
 * cannot be sent is kept in SpCache under its key, and CgAdSdk.init sends it again.
 */
public class AdEventReporter {
    /**
     * Relative to AdApiClient's base URL, so it has no leading '/'.
     */
    public static final String UPLOAD_PATH = "advertisingInfo/uploadEvent";
    // Keys only grow, and start from the clock so they stay above 0 and apart from kept ones.
    private static final AtomicLong lastKey = new AtomicLong(System.currentTimeMillis());

    /**
     * Builds the report on a new thread (the device params are read there) and uploads it.
     */
    public static void report(final String event, final int gameIndex, final CgAdDetail detail, final int watchedTime, final int duration) {
        // Both building and posting run on this one thread; post blocks until the service answers
        // or fails.
        new ThreadHelper().runOnNewThread(new ThreadTask() {
            @Override
            public void run() {
                CgAdSdkConfig config = CgAdSdk.getInstance().getConfig();
                CgAdAppParam param = new CgAdAppParam();
                param.event = event;
                // Without a detail the ad number is sent as 0.
                param.advertisingNo = detail != null ? detail.getAdvertisingNo() : 0;
                param.applicationNo = config.getAppNo();
                param.watchedTime = watchedTime;
                param.duration = duration;
                CgAdUserParam user = new CgAdUserParam();
                user.setGindex(gameIndex);
                user.setPlatform_name("android");
                CgAdUploadParam upload = new CgAdUploadParam();
                upload.setParam(param);
                upload.setSystem_param(SystemParamBuilder.buildSystemParam());
                upload.setUser_param(user);
                // Whole seconds, while the keys grow from a millisecond clock.
                upload.setTimestamp(System.currentTimeMillis() / 1000L);
                upload.setAppId(config.getAppId());
                // Each report takes the next key, e.g. from a start of 1000 the first two reports
                // get 1001 and 1002.
                upload.setKey(lastKey.incrementAndGet());
                upload(upload);
            }
        });
    }

    /**
     * Sends one report on the calling thread (never the main one). Sent, it is no longer kept;
     * otherwise it is kept under its key.
     */
    public static void upload(CgAdUploadParam param) {
        // The key as text is the name under which this report is kept or dropped.
        String key = String.valueOf(param.getKey());
        try {
            CgAdBaseResult<Object> result = JsonUtils.fromJsonType(AdApiClient.post(UPLOAD_PATH, JsonUtils.toJson(param)),
                    new TypeToken<CgAdBaseResult<Object>>() {
                    }.getType());
            // Only an answer marked as success clears the kept copy, which also removes a report
            // kept earlier when it is sent again.
            if (result != null && result.isSuccess()) {
                SpCache.remove(key);
                return;
            }
        } catch (Exception e) {
            Log.e("AdEventReporter", "upload failed: " + e);
        }
        // Reached on a failure answer, a null parse or any exception; the report keeps its own
        // key, so a later successful resend removes this same entry.
        SpCache.put(key, param);
    }
}
