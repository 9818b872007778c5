/*
 * Keeps the kit's small persistent state in one private SharedPreferences file: the Android ID, a
 * first-launch flag, the logged-in user as JSON, an environment string and a play-time counter.
 * Every method takes a Context and, when it is null, writes nothing and returns a fixed default.
 * User info is cached in static fields and read from disk again only after updateUserInfo marks
 * the cache stale. On API 23 and later the login password is kept out of the user JSON and stored
 * apart, AES-GCM encrypted with a key held in the Android Keystore. Writes use commit, so the
 * value is on disk when the setter returns.
 */
package com.velnelia.opalyer.antiaddictionkit.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

@SuppressWarnings("unused")
public final class SharePreferenceUtil {

    private static final String KEY_OF_PLAY_TIME = "KEY_OF_PLAY_TIME";

    private SharePreferenceUtil() {
    }

    private static final String ANTI_ADDICTION_SP_NAME = "ANTI_ADDICTION_SP_NAME";
    /**
     * All state is static and the constructor is private, so this one instance serves only as the
     * entry point for callers.
     */
    public static final SharePreferenceUtil INSTANCE = new SharePreferenceUtil();

    // <editor-fold desc="手机的Android ID">
    private static final String KYE_OF_ANDROID_ID = "KYE_OF_ANDROID_ID";

    @SuppressLint("ApplySharedPref")
    public final void updateAndroidId(Context context, String androidId) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(ANTI_ADDICTION_SP_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(KYE_OF_ANDROID_ID, androidId);
            // commit blocks until the file is written. Passing a null androidId removes the entry,
            // and getAndroidId then returns "".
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

    /**
     * Only ever writes false. Nothing in this class sets the flag back to true.
     */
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
            // Defaults to true until updateIsFirstIn has run once. A null context returns false,
            // so a missing context counts as not first.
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
    /**
     * Starts true so that the first getUserInfo reads from disk. updateUserInfo sets it to true
     * and every disk read clears it.
     */
    private static final AtomicBoolean readUserFlag = new AtomicBoolean(true);

    /**
     * API 23 起密码不写进用户信息: 它用 Android Keystore 中的密钥加密后另存, 本进程内记在这里;
     * 更早的系统没有这种密钥, 密码照旧留在用户信息里, 重启后的自动登录才读得到
     */
    private static final String KEY_OF_USER_PASSWORD = "KEY_OF_USER_PASSWORD";
    /**
     * Holds the plaintext password from the last updateUserInfo in this process. It is null after
     * a restart, until updateUserInfo runs again.
     */
    private static volatile String userPassword;

    /**
     * Parses the JSON only to pull out the password, then stores the user JSON and the sealed
     * password together in one commit.
     */
    @SuppressLint("ApplySharedPref")
    public final void updateUserInfo(Context context, String json) {
        if (context != null) {
            LoginResult user = CgGsonUtil.fromJson(json, LoginResult.class);
            userPassword = user != null ? user.getLoginPassword() : null;
            // With a password on API 23 and later, the password is cleared and the user is
            // serialized again, so the stored JSON holds no password. Earlier systems store the
            // JSON unchanged.
            if (userPassword != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                user.setLoginPassword(null);
                json = CgGsonUtil.toJson(user);
            }
            final SharedPreferences sp = context.getSharedPreferences(ANTI_ADDICTION_SP_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(PREFIX_KEY_OF_USER_INFO, json);
            // Writes "" when there is no password, when the API level is below 23, or when
            // encryption fails. Any earlier sealed value is overwritten either way.
            edit.putString(KEY_OF_USER_PASSWORD, sealPassword(userPassword));
            edit.commit();
            // Marks the cache stale, so the next getUserInfo reads from disk and picks up this
            // write.
            readUserFlag.set(true);
        }
    }

    /**
     * Returns the cached user while it is fresh. Otherwise it reads from disk, or returns null
     * when the context is null.
     */
    public final LoginResult getUserInfo(Context context) {
        if (currentUserInfo != null) {
            if (!readUserFlag.get()) {
                return currentUserInfo;
            }
        }
        if (context != null) {
            // The flag is cleared before the read, so a concurrent updateUserInfo that sets it
            // afterwards still forces another read.
            readUserFlag.set(false);
            final SharedPreferences sp = context.getSharedPreferences(ANTI_ADDICTION_SP_NAME, Context.MODE_PRIVATE);
            String userInfo = sp.getString(PREFIX_KEY_OF_USER_INFO, "");
            LoginResult user = CgGsonUtil.fromJson(userInfo, LoginResult.class);
            // 密码另存着; 旧版本存下的用户信息里带着密码, 照旧读出
            if (user != null && user.getLoginPassword() == null) {
                // The in-memory password is preferred. After a restart it is null, so the stored
                // value is decrypted, and the password stays null if decryption returns null.
                user.setLoginPassword(userPassword != null ? userPassword : openPassword(sp.getString(KEY_OF_USER_PASSWORD, "")));
            }
            // A null user is cached as null, and the check at the top then sends the next call
            // back to disk.
            currentUserInfo = user;
            return currentUserInfo;
        }
        return null;
    }

    /**
     * Output is "iv,ciphertext", each part Base64 with no line wrapping. The cipher picks a new IV
     * on every call, so the same password encrypts differently each time.
     */
    private static String sealPassword(String password) {
        if (password == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, passwordKey());
            byte[] sealed = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            // The Base64 alphabet has no comma, so split(",") in openPassword yields exactly the
            // IV and the ciphertext.
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "," + Base64.encodeToString(sealed, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reverses sealPassword. It returns null for an empty input, on API levels below 23, and on
     * any failure, such as a missing key, malformed text or a failed GCM tag check.
     */
    private static String openPassword(String sealed) {
        if (sealed == null || sealed.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        try {
            String[] parts = sealed.split(",");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first part is the IV and the tag length is given as 128 bits. A ciphertext that
            // was altered fails in doFinal and ends in the catch.
            cipher.init(Cipher.DECRYPT_MODE, passwordKey(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Finds or creates the AES key under the alias KEY_OF_USER_PASSWORD. load(null) must run
     * before the keystore can be queried.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static Key passwordKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias(KEY_OF_USER_PASSWORD)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The key is limited to GCM with no padding, so only the "AES/GCM/NoPadding" cipher
            // used above can use it.
            generator.init(new KeyGenParameterSpec.Builder(KEY_OF_USER_PASSWORD,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            return generator.generateKey();
        }
        // Keystore entries are fetched with a null password.
        return keyStore.getKey(KEY_OF_USER_PASSWORD, null);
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
            // Collapses a stored null into "", so callers never receive null.
            return env == null ? "" : env;
        }
        return "";
    }


    /**
     * Replaces the stored value. It does not add to it.
     */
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
            // Writes 0 rather than removing the entry. getPlayTime returns the same 0 in both
            // cases.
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
