/*
 * Each test starts a fresh StandInServer with sign-in and ad routes, seeds the device state the
 * app reads (shared storage, an ANDROID_ID, no stored account, two files in the save folder),
 * builds MainActivity and takes over the renderer of the GameView once it is added. Script
 * requests go in through runScript, and because replies arrive on a frame, script() keeps drawing
 * frames while it waits. Assertions read the routes' recorded requests, Robolectric's log, toast,
 * dialog and started-activity shadows, and the engine's files on disk. stop() shuts the engine
 * down with one frame and clears the base-url property, so later tests do not reach this server.
 */
package com.lanvilia.alone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.engine.render.GameRenderer;
import com.engine.render.GameView;
import com.game.engine.core.Engine;
import com.lanvilia.alone.web.WebActivity;
import com.velnelia.cgad.CgAdSdk;
import com.velnelia.cgad.player.CgAdPortraitScapePlayActivity;
import com.velnelia.cgad.util.CgInitContentProvider;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil;
import com.velnelia.opalyer.antiaddictionkit.v2.account.V2LoginDialog;
import com.velnelia.opalyer.antiaddictionkit.v2.arch.AntiAddictionLifecycleListener;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.AdRoutes;
import standin.SignInRoutes;
import standin.StandInServer;

/**
 * The app as MainActivity joins it: the stand-in server behind both SDKs, the activity launched,
 * and this test playing the device's GL thread for the GameView that GameLauncher adds.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StandInServer server;
    /**
     * signIn and ads keep what the server received (reports, accounts, adQueries) for the
     * assertions.
     */
    private SignInRoutes signIn;
    private AdRoutes ads;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private GameRenderer renderer;

    @Before
    public void launch() throws Exception {
        server = StandInServer.start(0);
        signIn = SignInRoutes.register(server);
        ads = AdRoutes.register(server);
        System.setProperty(StandInServer.BASE_URL_PROPERTY, server.baseUrl());
        // A device's shared storage, where getObbDir lives.
        ShadowEnvironment.addExternalDir("storage");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // A new install: no account kept by the kit from an earlier test.
        SharePreferenceUtil.INSTANCE.updateUserInfo(RuntimeEnvironment.getApplication(), "");
        // save_1 and notes are written before launch; gameScreenStartsTheSdksAndTheGameScript
        // expects an _en copy of save_1 only.
        File saves = new File(RuntimeEnvironment.getApplication().getObbDir(), "res/SaveLoad_1");
        saves.mkdirs();
        Files.write(new File(saves, "save_1").toPath(), "slot".getBytes());
        Files.write(new File(saves, "notes").toPath(), "n".getBytes());

        // The system creates the manifest's providers before the activity.
        Robolectric.setupContentProvider(CgInitContentProvider.class);
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        FrameLayout game = activity.findViewById(R.id.game_fl);
        // The GameView is added only after main-looper work has run, so the looper is idled until
        // it appears.
        waitFor(() -> game.getChildCount() > 0);
        Field field = GameView.class.getDeclaredField("renderer");
        field.setAccessible(true);
        renderer = (GameRenderer) field.get(game.getChildAt(0));
        renderer.onSurfaceCreated(null, null);
        // One frame after sizing the surface, so every test starts after a first frame has been
        // drawn.
        renderer.onSurfaceChanged(null, 720, 1280);
        renderer.onDrawFrame(null);
    }

    @After
    public void stop() {
        Engine.shutdownRequested = true;
        renderer.onDrawFrame(null);
        // Cleared so a later test does not reach this stopped server.
        System.clearProperty(StandInServer.BASE_URL_PROPERTY);
        server.stop();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 passes of a looper idle plus 5 ms, then one last evaluation that must hold; a
        // condition with side effects therefore runs once more after the loop.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    private Object js(String script) {
        return Engine.jsArgs.getRuntime().executeScript(script);
    }

    /** Runs the script, then draws frames until the condition holds (replies come on a frame). */
    private void script(String source, String condition) throws InterruptedException {
        // Every check draws a frame first; even with condition "true", the loop check and the
        // final check each draw one, so two frames.
        renderer.runScript(source);
        waitFor(() -> {
            renderer.onDrawFrame(null);
            return Boolean.TRUE.equals(js(condition));
        });
    }

    private boolean logged(String tag, String text) {
        // Matches any message under the tag that contains the text.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void gameScreenStartsTheSdksAndTheGameScript() throws Exception {
        // Keep-screen-on flag, black status bar and sensor portrait are set on the window and
        // activity.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(Color.BLACK, activity.getWindow().getStatusBarColor());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        // The SDK start-up log lines, and the entry event logged during start.
        assertTrue(logged("UMConfigure", "preInit") && logged("TapDB", "init") && logged("UMConfigure", "init"));
        assertTrue(logged("MobclickAgent", "entry_app_event"));
        // Both requests arrive after launch, so the test waits for exactly one ad query and one
        // sign-in report.
        waitFor(() -> ads.adQueries.size() == 1 && signIn.reports.size() == 1);
        assertTrue(signIn.reports.get(0).toString().contains("start_game"));

        String obb = activity.getObbDir().getAbsolutePath();
        // Engine.rootPath is the OBB directory with a trailing "/".
        assertEquals(obb + "/", Engine.rootPath);
        assertTrue(new File(obb, "Common").isDirectory());
        // save_1 got an _en copy holding the same bytes, while notes got none.
        assertEquals("slot", new String(Files.readAllBytes(new File(obb, "res/SaveLoad_1/save_1_en").toPath())));
        assertFalse(new File(obb, "res/SaveLoad_1/notes_en").exists());
        // main.js ran and startRun built the stage.
        assertEquals(true, js("stage >= 0 && statusText >= 0"));
        // The stage built by startRun holds six elements.
        assertEquals(6, js("SAL_getElementCount(stage)"));
    }

    @Test
    public void scriptMessagesReachTheHandler() throws Exception {
        renderer.runScript("var got = {};"
                + "function ask(name, msg) { SAL_sendMessage(JSON.stringify(msg), function (r, d) { got[name] = d; }); }");
        script("ask('device', {type: 'getDeviceAndUser'})", "got.device !== undefined");
        // A device reply has result true and a non-empty deviceId.
        assertEquals(true, js("got.device.result && got.device.deviceId.length > 0"));
        script("ask('other', {type: 'pay'})", "got.other !== undefined");
        // A type the handler does not serve, here pay, is answered with msg "falid".
        assertEquals("falid", js("got.other.msg"));
        script("ask('report', {type: 'mxum', data: {event_name: 'level_up', level: 3}})", "got.report !== undefined");
        // An mxum request with an object as data is answered "success", and its event_name later
        // shows up in the log.
        assertEquals("success", js("got.report.msg"));
        waitFor(() -> logged("MobclickAgent", "level_up"));
        script("ask('bad', {type: 'mxum', data: 'x'})", "got.bad !== undefined");
        // Data that is not an object gets a reply whose msg contains the ClassCastException.
        assertTrue(((String) js("got.bad.msg")).contains("ClassCastException"));

        // A random account from the sign-in service, then a silent login with it.
        script("ask('account', {type: 'callRegisterOnlyInterface', data: {wIndex: '878682'}})", "got.account !== undefined");
        // Registration's status is the boolean true, while login's status below is the string "1".
        assertEquals(true, js("got.account.status"));
        assertTrue(signIn.accounts.containsKey((String) js("got.account.userName")));
        script("ask('login', {type: 'callLoginOnlyInterface'})", "got.login !== undefined");
        assertEquals("1", js("got.login.status"));
        // After the silent login the kit's current user name is the registered account.
        assertEquals(CgAntiAddiction.getInstance().getUserName(), js("got.account.userName"));

        // callLogin copies the pictures it names for the kit, then opens the kit's login dialog.
        File picture = new File(Engine.rootPath, "ui/login.png");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), "png".getBytes());
        renderer.runScript("ask('dialog', {type: 'callLogin', data: {style: '1', loginPicPath: 'res://ui/login.png', wIndex: '878682'}})");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof V2LoginDialog && ShadowDialog.getLatestDialog().isShowing());
        // The picture is copied under antiCachePic in the external files directory, keeping its
        // relative path.
        assertTrue(new File(activity.getExternalFilesDir(null), "antiCachePic/ui/login.png").exists());
    }

    @Test
    public void rewardedAdErrorsWebViewAndPause() throws Exception {
        // code is what SAL_showADVideo returns, and condition "true" only draws frames.
        script("var ad; var code = SAL_showADVideo(function (r, d) { ad = d; }, function (r, d) { ad = 'no'; }, '878682');",
                "true");
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Showing the ad starts the ad player activity, which is checked first.
        assertEquals(CgAdPortraitScapePlayActivity.class.getName(), play.getComponent().getClassName());
        // Success is signalled through the SDK's watch listener with the same code, and the first
        // callback's data then carries it as requestCode.
        CgAdSdk.getInstance().getConfig().getCgAdWatchListener().watchAdSuccess((String) js("code"));
        script("", "ad !== undefined");
        assertEquals(js("code"), js("ad.requestCode"));

        // The callback unregisters itself before throwing, so the error happens once and later
        // frames run normally.
        script("SAL_globalUpdate(stage, function () { SAL_globalUpdate(stage, null); throw new Error('bad frame'); });", "true");
        renderer.onDrawFrame(null);
        // The error is written to a file in rootPath whose name starts with "error"; the last one
        // listed is read.
        File[] logs = new File(Engine.rootPath).listFiles((dir, name) -> name.startsWith("error"));
        assertTrue(new String(Files.readAllBytes(logs[logs.length - 1].toPath())).contains("bad frame"));

        // Opening the web view starts WebActivity at once, with the URL in the "url" extra,
        // without waiting for a frame.
        renderer.runScript("SAL_openWebView('http://127.0.0.1/notice');");
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1/notice", web.getStringExtra("url"));

        // Pause and resume must leave the kit's active-activity count where it started.
        int active = AntiAddictionLifecycleListener.activeActivityCount.get();
        script("var seen = []; SAL_setVisibleChangeListener(function (v) { seen.push(v); });", "true");
        // Each controller step is followed by a frame, and the listener gets true on pause and
        // false on resume.
        controller.pause();
        renderer.onDrawFrame(null);
        controller.resume();
        renderer.onDrawFrame(null);
        script("", "seen.length == 2");
        assertEquals("true,false", js("seen.join()"));
        assertEquals(active, AntiAddictionLifecycleListener.activeActivityCount.get());
        assertTrue(logged("MobclickAgent", "onPause MainActivity"));
    }

    @Test
    public void pageEventsAndAdExitAreReportedAndBackNeedsTwoPresses() throws Exception {
        // Page "4" with "phone", page "7" with null, and an ad exit each produce their own event
        // in the log.
        CgAntiAddiction.getInstance().getPageCallback().currentPage("4", "phone");
        CgAntiAddiction.getInstance().getPageCallback().currentPage("7", null);
        CgAdSdk.getInstance().getConfig().getCgAdHomeListener().onAdExit("ad-9", 12);
        waitFor(() -> logged("MobclickAgent", "register_page_event") && logged("MobclickAgent", "direct_login_success_event")
                && logged("MobclickAgent", "ad_exit_event"));

        // The first back press only shows the warning toast.
        activity.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100);
        // After waiting past 2 s, the toasts are reset, so a matching text can only come from a
        // new toast.
        ShadowToast.reset();
        activity.onBackPressed();
        // The 2 s window passed, so this press warns again instead of exiting.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
    }
}
