/*
 * Holds the anti-addiction kit's process-wide settings and session hooks in one lazily created
 * singleton. init stores the host activity weakly, and start then shows the login dialog on the UI
 * thread. getCallback returns a wrapper that clears the dialog and activity registries, restarts
 * the play timer on continue, and then forwards each event to the callback given to setCallback.
 * The environment and the saved login record come from shared preferences through
 * SharePreferenceUtil, and each user getter rereads the record on every call.
 */
package com.velnelia.opalyer.antiaddictionkit;

import android.app.Activity;
import android.content.Intent;

import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult;
import com.velnelia.opalyer.antiaddictionkit.dialog.BaseActivityDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.BaseDialog;
import com.velnelia.opalyer.antiaddictionkit.util.ActivityManager;
import com.velnelia.opalyer.antiaddictionkit.util.AntiAddictionCheckCallback;
import com.velnelia.opalyer.antiaddictionkit.util.AntiAddictionPageCallback;
import com.velnelia.opalyer.antiaddictionkit.util.DateUtil;
import com.velnelia.opalyer.antiaddictionkit.util.Func0;
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil;
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper;
import com.velnelia.opalyer.antiaddictionkit.v2.account.V2LoginDialog;
import com.velnelia.opalyer.antiaddictionkit.v2.timer.LongRunningService;

import java.lang.ref.WeakReference;

public class CgAntiAddiction {

    /**
     * Volatile so the double-checked lock in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile CgAntiAddiction cgAntiAddiction;
    /**
     * Starts empty rather than null because getEnv calls isEmpty on it; an empty value means it is
     * reloaded from preferences.
     */
    private String env="";

    /**
     * Held weakly so the singleton does not keep a destroyed activity alive. It is null until init
     * or updateActivity runs, and get() may return null later.
     */
    private WeakReference<Activity>  activityWeakReference;
    /**
     * 之前登陆过，又返回游戏
     */
    private int hadLoginBgImgId =-1;

    /**
     * 登陆背景
     */
    private int loginBgImgId = -1;

    /**
     * 注册背景
     */
    private int registerBgImgId = -1;


    /**
     * 横竖屏幕
     * default：1
     */
    private int screenOrientation =1;
    private volatile AntiAddictionPageCallback pageCallback;


    /**
     * 来源渠道 平台
     */
    private int sourcePlatFrom = 1;

    /**
     * 来源渠道 游戏id
     */
    private String sourceGindex;


    /**
     * 页面显示风格
     */
    private int viewStyle =1;


    /**
     * 登陆页面图片路径
     */
    private String loginPicPath;


    /**
     * 登陆页面 年龄限制图片路径
     */
    private String ageLimitPicPath;




    /**
     * 登陆页面 年龄限制文字
     */
    private String ageLimitTxt;


    private int gameWidth =0;

    private int gameHeight=0;


    private boolean debugMode =false;


    private String gameName;


    /**
     * Built lazily by getCallback; it wraps the caller's antiAddictionCheckCallback rather than
     * replacing it.
     */
    private  volatile AntiAddictionCheckCallback defaultCallback;


    /**
     * Returns one shared wrapper, creating it on the first call. The wrapper reads
     * antiAddictionCheckCallback only when an event fires, so a setCallback made after getCallback
     * still takes effect.
     */
    public AntiAddictionCheckCallback getCallback() {
        if(defaultCallback == null){
            defaultCallback = new AntiAddictionCheckCallback() {
                @Override
                public void continuePlay() {
                    // Empties the activity registry and both dialog registries before resuming.
                    ActivityManager.INSTANCE.clear();
                    BaseDialog.Companion.clear();
                    BaseActivityDialog.Companion.clear();

                    // The activity may be gone. In that case the play-time reset and the
                    // LongRunningService start are skipped, but the caller is still told to
                    // continue.
                    if(getActivityWeakReference() != null && getActivityWeakReference().get() != null){
                        SharePreferenceUtil.INSTANCE.resetPlayTime(getActivityWeakReference().get());
                        Intent intent = new Intent(getActivityWeakReference().get(), LongRunningService.class);
                        getActivityWeakReference().get().startService(intent);
                    }
                    if (antiAddictionCheckCallback != null) {
                        antiAddictionCheckCallback.continuePlay();
                    }
                }

                @Override
                public void exit() {
                    // Exit clears only the activity registry and BaseDialog, not
                    // BaseActivityDialog, and starts no service.
                    ActivityManager.INSTANCE.clear();
                    BaseDialog.Companion.clear();

                    if (antiAddictionCheckCallback != null) {
                        antiAddictionCheckCallback.exit();
                    }

                }
            };
        }
        return defaultCallback;
    }


    /**
     * Caller-supplied receiver of continuePlay and exit; while it is null, events end in the
     * wrapper.
     */
    private AntiAddictionCheckCallback antiAddictionCheckCallback;


    private CgAntiAddiction(){
    }

    /**
     * Double-checked locking: the unsynchronised read serves the common case, and the second check
     * inside the lock stops two racing threads from each creating an instance.
     */
    public static CgAntiAddiction getInstance(){
        if(cgAntiAddiction != null){
            return cgAntiAddiction;
        }
        synchronized (CgAntiAddiction.class){
            if(cgAntiAddiction ==null){
                cgAntiAddiction = new CgAntiAddiction();
            }
            return cgAntiAddiction;
        }
    }


    /**
     * Posts dialog creation to the UI thread. init must have run first, because
     * activityWeakReference is dereferenced without a null check; if the activity has been
     * collected, the call does nothing.
     */
    public void start() {

        ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
            @Override
            public void call() {

                Activity activity = activityWeakReference.get();
                if (activity == null) return;
                V2LoginDialog dialog = new V2LoginDialog(activity);

                dialog.show();
            }
        });

    }

    /**
     * A null context returns this with nothing changed. Otherwise it calls DateUtil.getServiceDate
     * and then stores the activity weakly, replacing any earlier one.
     */
    public CgAntiAddiction init(Activity context){


        if(context == null){
            return this;
        }

        DateUtil.INSTANCE.getServiceDate();

        activityWeakReference = new WeakReference<>(context);


        return this;
    }




    public WeakReference<Activity> getActivityWeakReference(){
        return activityWeakReference;
    }



    /**
     * Unlike init, this stores whatever is passed, including null, and skips the DateUtil call.
     */
    public void updateActivity(Activity activity){
        activityWeakReference = new WeakReference<>(activity);
    }


    /**
     * Always keeps env in memory, but persists it only when the activity reference exists, so a
     * value set before init is not saved to preferences.
     */
    public CgAntiAddiction setEnv(String env) {
        this.env = env;
        if(activityWeakReference != null){
            SharePreferenceUtil.INSTANCE.saveEnv(activityWeakReference.get(),env);
        }
        return this;
    }


    public CgAntiAddiction setCallback(AntiAddictionCheckCallback callback){
        this.antiAddictionCheckCallback = callback;
        return this;
    }

    /**
     * Reloads from preferences while the cached value is empty and a reference exists; a non-empty
     * value is never reread.
     */
    public String getEnv(){
        if(env.isEmpty() && activityWeakReference != null){
            env = SharePreferenceUtil.INSTANCE.getEnv(activityWeakReference.get());
        }
        return env;
    }

    public int getHadLoginBgImgId() {
        return hadLoginBgImgId;
    }

    public CgAntiAddiction setHadLoginBgImgId(int hadLoginBgImgId) {
        this.hadLoginBgImgId = hadLoginBgImgId;
        return this;
    }

    public int getLoginBgImgId() {
        return loginBgImgId;
    }

    public CgAntiAddiction setLoginBgImgId(int loginBgImgId) {
        this.loginBgImgId = loginBgImgId;
        return this;
    }

    public int getRegisterBgImgId() {
        return registerBgImgId;
    }

    public CgAntiAddiction setRegisterBgImgId(int registerBgImgId) {
        this.registerBgImgId = registerBgImgId;
        return this;
    }

    /**
     * Reads the saved LoginResult on every call. It returns an empty string when there is no
     * activity, no record or a uid of 0, and otherwise the uid as text, so 1024 becomes "1024".
     */
    public String getUserId() {
        if(activityWeakReference == null){
            return "";
        }
        if(activityWeakReference.get() == null ){
            return "";
        }
        LoginResult loginResult = SharePreferenceUtil.INSTANCE.getUserInfo(activityWeakReference.get());

        if(loginResult != null && loginResult.getUid() != 0){
            return  ""+loginResult.getUid();
        }

        return "";
    }

    /**
     * Same lookup as getUserId but without the uid check; string concatenation turns a null
     * password field into the text "null".
     */
    public String getPwd() {
        if(activityWeakReference == null){
            return "";
        }
        if(activityWeakReference.get() == null ){
            return "";
        }
        LoginResult loginResult = SharePreferenceUtil.INSTANCE.getUserInfo(activityWeakReference.get());

        if(loginResult != null){
            return  ""+loginResult.getLoginPassword();
        }

        return "";

    }


    /**
     * As with getPwd, a record with no login name yields "null", not an empty string.
     */
    public String getUserName() {
        if(activityWeakReference == null){
            return "";
        }
        if(activityWeakReference.get() == null ){
            return "";
        }
        LoginResult loginResult = SharePreferenceUtil.INSTANCE.getUserInfo(activityWeakReference.get());

        if(loginResult != null){
            return  ""+loginResult.getLoginName();
        }

        return "";
    }

    public int getScreenOrientation() {
        return screenOrientation;
    }

    public CgAntiAddiction setScreenOrientation(int screenOrientation) {
        this.screenOrientation = screenOrientation;
        return this;
    }

    public AntiAddictionPageCallback getPageCallback() {
        return pageCallback;
    }

    public CgAntiAddiction setPageCallback(AntiAddictionPageCallback pageCallback) {
        this.pageCallback = pageCallback;
        return this;
    }

    public int getSourcePlatFrom() {
        return sourcePlatFrom;
    }

    public CgAntiAddiction setSourcePlatFrom(int sourcePlatFrom) {
        this.sourcePlatFrom = sourcePlatFrom;
        return this;
    }

    public String getSourceGindex() {
        return sourceGindex;
    }

    public CgAntiAddiction setSourceGindex(String sourceGindex) {
        this.sourceGindex = sourceGindex;
        return this;
    }

    public int getViewStyle() {
        return viewStyle;
    }

    public CgAntiAddiction setViewStyle(int viewStyle) {
        this.viewStyle = viewStyle;
        return this;
    }

    public String getLoginPicPath() {
        return loginPicPath;
    }

    public CgAntiAddiction setLoginPicPath(String loginPicPath) {
        this.loginPicPath = loginPicPath;
        return this;
    }

    public String getAgeLimitPicPath() {
        return ageLimitPicPath;
    }

    public CgAntiAddiction setAgeLimitPicPath(String ageLimitPicPath) {
        this.ageLimitPicPath = ageLimitPicPath;
        return this;
    }

    public String getAgeLimitTxt() {
        return ageLimitTxt;
    }

    public CgAntiAddiction setAgeLimitTxt(String ageLimitTxt) {
        this.ageLimitTxt = ageLimitTxt;
        return this;
    }

    public int getGameWidth() {
        return gameWidth;
    }

    public CgAntiAddiction setGameWidth(int gameWidth) {
        this.gameWidth = gameWidth;
        return this;
    }

    public int getGameHeight() {
        return gameHeight;
    }

    public CgAntiAddiction setGameHeight(int gameHeight) {
        this.gameHeight = gameHeight;
        return this;
    }


    public boolean isDebugMode() {
        return debugMode;
    }

    public CgAntiAddiction setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        return this;
    }


    public String getGameName() {
        return gameName;
    }

    public CgAntiAddiction setGameName(String gameName) {
        this.gameName = gameName;
        return this;
    }
}
