package com.velnelia.opalyer.antiaddictionkit.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult;

import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("unused")
public final class SharePreferenceUtil {

    private static final String KEY_OF_PLAY_TIME = "KEY_OF_PLAY_TIME";

    private SharePreferenceUtil() {
    }

    private static final String ANTI_ADDICTION_SP_NAME = "ANTI_ADDICTION_SP_NAME";
    public static final SharePreferenceUtil INSTANCE = new SharePreferenceUtil();

    // <editor-fold desc="手机的Android ID">
    private static final String KYE_OF_ANDROID_ID = "KYE_OF_ANDROID_ID";

    @SuppressLint("ApplySharedPref")
    public final void updateAndroidId(Context context, String androidId) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(ANTI_ADDICTION_SP_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(KYE_OF_ANDROID_ID, androidId);
            edit.commit();
        }
    }

    public final String getAndroidId(Context context) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(ANTI_ADDICTION_SP_NAME, Context.MODE_PRIVATE);
            return sp.getString(KYE_OF_ANDROID_ID, "");
        }
        return "";
    }

    // </editor-fold>


    private static final String KYE_OF_IS_FIRST_IN = "KYE_OF_IS_FIRST_IN";

    @SuppressLint("ApplySharedPref")
    public final void updateIsFirstIn(Context context) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(ANTI_ADDICTION_SP_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(KYE_OF_IS_FIRST_IN, false);
            edit.commit();
        }
    }

    public final boolean isFirstIn(Context context) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(ANTI_ADDICTION_SP_NAME, Context.MODE_PRIVATE);
            return sp.getBoolean(KYE_OF_IS_FIRST_IN, true);
        }
        return false;
    }


    // <editor-fold desc="登录信息">
    private static final String PREFIX_KEY_OF_USER_INFO = "PREFIX_KEY_OF_USER_INFO";

    /**
     * 用户信息缓存, updateUserInfo 之后会重新从 SharedPreferences 读取
     */
    private static LoginResult currentUserInfo;
    private static final AtomicBoolean readUserFlag = new AtomicBoolean(true);

    @SuppressLint("ApplySharedPref")
    public final void updateUserInfo(Context context, String json) {
        if (context != null) {
            readUserFlag.set(true);
            final SharedPreferences sp = context.getSharedPreferences(ANTI_ADDICTION_SP_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(PREFIX_KEY_OF_USER_INFO, json);
            edit.commit();
        }
    }

    public final LoginResult getUserInfo(Context context) {
        if (currentUserInfo != null) {
            if (!readUserFlag.get()) {
                return currentUserInfo;
            }
        }
        if (context != null) {
            final SharedPreferences sp = context.getSharedPreferences(ANTI_ADDICTION_SP_NAME, Context.MODE_PRIVATE);
            String userInfo = sp.getString(PREFIX_KEY_OF_USER_INFO, "");
            currentUserInfo = CgGsonUtil.fromJson(userInfo, LoginResult.class);
            readUserFlag.set(false);
            return currentUserInfo;
        }
        return null;
    }
    // </editor-fold>

    // <editor-fold desc="环境">
    private static final String KYE_OF_ENV = "KYE_OF_ENV";

    @SuppressLint("ApplySharedPref")
    public final void saveEnv(Context context, String env) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(ANTI_ADDICTION_SP_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(KYE_OF_ENV, env);
            edit.commit();
        }
    }

    public final String getEnv(Context context) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(ANTI_ADDICTION_SP_NAME, Context.MODE_PRIVATE);
            String env = sp.getString(KYE_OF_ENV, "");
            return env == null ? "" : env;
        }
        return "";
    }


    public void savePlayTime(Context context, long time) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(ANTI_ADDICTION_SP_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putLong(KEY_OF_PLAY_TIME, time);
            edit.commit();
        }
    }

    public void resetPlayTime(Context context) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(ANTI_ADDICTION_SP_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putLong(KEY_OF_PLAY_TIME, 0);
            edit.commit();
        }
    }

    public long getPlayTime(Context context) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(ANTI_ADDICTION_SP_NAME, Context.MODE_PRIVATE);
            return sp.getLong(KEY_OF_PLAY_TIME, 0L);
        }
        return 0;
    }
}
