/*
 * Hosts the game in a portrait activity and ties it to the ad, anti-addiction and analytics
 * services. onCreate sets up the window and layout, then setupGame starts the ad SDK, configures
 * anti-addiction with a page callback that turns page types into analytics events, and launches a
 * GameLauncher inside the game_fl layout. The resume and pause callbacks forward to the game view,
 * analytics and the anti-addiction listener. A back press needs a second press within two seconds
 * to exit, and exitApp ends the whole process.
 */
package com.lanvilia.alone;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cgsdk.ad.home.callback.listener.AdHomeListener;

import com.lanvilia.alone.analytics.UmengAnalytics;
import com.lanvilia.alone.game.GameLauncher;
import com.lanvilia.alone.touch.TouchHandler;
import com.lanvilia.alone.util.LogUtil;
import com.velnelia.cgad.CgAdSdk;
import com.velnelia.cgad.ad.listener.CgAdInitListener;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.util.AntiAddictionPageCallback;
import com.velnelia.opalyer.antiaddictionkit.util.ScreenUtils;
import com.velnelia.opalyer.antiaddictionkit.v2.arch.AntiAddictionLifecycleListener;
import com.velnelia.opalyer.antiaddictionkit.v2.upload.DataReportManager;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public final class MainActivity extends AppCompatActivity {

    private GameLauncher gameView;
    /**
     * Only null-checked before use in dispatchTouchEvent, so down events are forwarded only when a
     * handler has been set.
     */
    private TouchHandler touchHandler;
    /**
     * True for the two seconds after a first back press; a second press while it is true exits the
     * app.
     */
    private boolean exitPending;
    private final String TAG = MainActivity.class.getSimpleName();
    private final String backKeyName = "is_back_key";
    /**
     * Maps a view id to its view once it has been looked up; created lazily by getCachedView.
     */
    private HashMap viewCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int is_back = 0;
        if (savedInstanceState != null) {
            is_back = savedInstanceState.getInt(backKeyName, is_back);
        }

        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the screen on for as long as the activity window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later the window must draw its own system bar backgrounds before the
            // black status bar colour takes effect.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.BLACK);
        }
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The layout must be set before setupGame, because setupGame looks up game_fl in it.
        setContentView(R.layout.activity_main);
        UmengAnalytics.Companion.onEvent(this, "game_progress_event", MapsKt.hashMapOf(new Pair("type", "1"), new Pair("progress_name", "entry_app_event")));
        // The ad SDK starts first, anti-addiction is configured next, and the game view is created
        // last.
        setupGame(savedInstanceState);
        CgAntiAddiction.getInstance().setSourceGindex("878682");
        DataReportManager.INSTANCE.reportData(this, "start_game");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogUtil.logger.debug(TAG, "onSaveInstanceState");

        super.onSaveInstanceState(outState);
    }

    private final void setupGame(Bundle savedInstanceState) {
        initAdSdk();
        CgAntiAddiction.getInstance().setGameName("围场风云").setPageCallback(new AntiAddictionPageCallback() {

            @Override
            public final void currentPage(String type, String mode) {
                // A switch on a null String would throw NullPointerException, so a null page type
                // is dropped here.
                if (type == null) {
                    return;
                }
                // Only types "4" to "8" are reported; any other type sends no event. Only the
                // register page ("4") and the input login page ("8") also send the mode.
                switch (type) {
                    case "4":
                        //注册页面
                        UmengAnalytics.Companion.onEvent(MainActivity.this, "game_progress_event", MapsKt.hashMapOf(new Pair("type", type), new Pair("progress_name", "register_page_event"), new Pair("mode", mode)));
                        break;
                    case "5":
                        //注册成功
                        UmengAnalytics.Companion.onEvent(MainActivity.this, "game_progress_event", MapsKt.hashMapOf(new Pair("type", type), new Pair("progress_name", "register_success_event")));
                        break;
                    case "6":
                        //一键登陆页面
                        UmengAnalytics.Companion.onEvent(MainActivity.this, "game_progress_event", MapsKt.hashMapOf(new Pair("type", type), new Pair("progress_name", "direct_login_page_event")));
                        break;
                    case "7":
                        //一键登陆成功
                        UmengAnalytics.Companion.onEvent(MainActivity.this, "game_progress_event", MapsKt.hashMapOf(new Pair("type", type), new Pair("progress_name", "direct_login_success_event")));
                        break;
                    case "8":
                        UmengAnalytics.Companion.onEvent(MainActivity.this, "game_progress_event", MapsKt.hashMapOf(new Pair("type", type), new Pair("progress_name", "input_login_page_event"), new Pair("mode", mode)));
                        break;
                }
            }
        }).init(this).setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT).setSourcePlatFrom(1).setViewStyle(1);
        // Sizes the game view to the full screen width and height rather than to the frame's
        // measured size.
        FrameLayout gameLayout = (FrameLayout) getCachedView(R.id.game_fl);
        gameView = new GameLauncher(this, gameLayout, ScreenUtils.getScreenWidth(this), ScreenUtils.getScreenHeight(this));
        gameView.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null-checked because setupGame assigns the view during onCreate.
        if (this.gameView != null) {
            gameView.onResume();
        }
        UmengAnalytics.Companion.onResume(this);
        AntiAddictionLifecycleListener.onResume();
    }

    @Override
    protected void onPause() {
        // The game view is paused before the activity's own pause handling runs, which is the
        // reverse of the order used in onResume.
        if (this.gameView != null) {
            gameView.onPause();
        }
        super.onPause();
        UmengAnalytics.Companion.onPause(this);
        AntiAddictionLifecycleListener.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // For example, a press at 0 ms shows the toast and sets the flag, and a press at 1500 ms
        // exits. A press at 2500 ms comes after the timer has cleared the flag, so it shows the
        // toast again.
        if (!exitPending) {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            this.exitPending = true;
            (new Timer()).schedule(new TimerTask() {
                @Override
                public void run() {
                    MainActivity.this.exitPending = false;
                }
            }, 2000L);
        } else {
            this.exitApp();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            if (event != null) {
                // Only ACTION_DOWN is logged and forwarded; move and up events pass straight to
                // the normal dispatch.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    LogUtil.logger.debug(TAG, "" + event.getRawX() + ":" + event.getRawY());

                    if (this.touchHandler != null) {
                        this.touchHandler.dispatchTouch(event);
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception from logging or from the handler is swallowed, so the event still
            // reaches super.dispatchTouchEvent and the views.
            ex.printStackTrace();
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Finishes the activity and lets analytics end its process handling, then System.exit(0)
     * terminates the JVM, so no code after this runs.
     */
    public final void exitApp() {
        this.finish();
        UmengAnalytics.Companion.killProcess(this);
        System.exit(0);
    }

    /**
     * Configures the ad SDK through chained setters on its config object and then calls init();
     * the result of init is only logged by the init listener.
     */
    private final void initAdSdk() {
        String appId = "YOUR_CGAD_APP_ID";
        String secret = "YOUR_CGAD_APP_SECRET";
        String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCzNWEmjXyE/ApbjPMq2O9m1N/zHgz17VhzHxvCN4cftK6OkQHws9ZrZ/M3F4LxQwTbmM2K/QB5Y2O8Pzv9AE43PEqE+QSvePKeW3XePeq4aRp+o6qN8TOPgNT105In914aAytPdDJCMIKo9cYr2gPtySqGquHHGygOECKSO8tqrwIDAQAB";
        CgAdSdk.getInstance().getConfig()
                .setAppId(appId)
                .setLibName("独立包_SDK")
                .setAppSecret(secret)
                .setPublicKey(publicKey)
                .setCgAdHomeListener(NoOpAdHomeListener.instance)
                .setCgAdInitListener(new CgAdInitListener() {
                    @Override
                    public void initFail(String msg) {
                        Log.d(TAG, "cg ad sdk init fail.");
                    }

                    @Override
                    public void initSuccess() {
                        Log.d(TAG, "cg ad sdk init success.");
                    }
                })
                .setCgAdHomeListener(new AdHomeListener() {
                    @Override
                    public final void onAdExit(String adId, int time) {
                        // Reports each ad exit with type "3", the ad id and the time value the SDK
                        // passes in.
                        UmengAnalytics.Companion.onEvent(MainActivity.this, "ad_exit_event", MapsKt.hashMapOf(new Pair("type", "3"), new Pair("ad_id", adId), new Pair("ad_exit_tiem", time)));
                    }
                });
        CgAdSdk.getInstance().init();

    }

    /**
     * Looks a view up once and returns the cached one after that. The id is boxed as an Integer
     * key, and a null result from findViewById is also stored, so a missing id is searched again
     * on every call.
     */
    public View getCachedView(int id) {
        if (null == viewCache) {
            viewCache = new HashMap();
        }

        View view = (View) viewCache.get(id);
        if (null == view) {
            view = findViewById(id);
            viewCache.put(id, view);
        }

        return view;
    }
}
