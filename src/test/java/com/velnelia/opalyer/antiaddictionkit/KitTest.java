/*
 * Base class for the kit's Robolectric tests. Before each test it starts StandInServer on a free
 * port with SignInRoutes, points the kit at it through a system property, builds an Activity and
 * initialises CgAntiAddiction with a callback that records "continue" and "exit" in events; after
 * each test it takes that state down again. The kit's requests run on other threads and their
 * answers land on the main looper, so tests call drain() after any step that sends one. They use
 * advance() to move device time past delays, and serverTime() or goOffline() to control what the
 * server answers.
 */
package com.velnelia.opalyer.antiaddictionkit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.velnelia.opalyer.antiaddictionkit.dialog.BaseActivityDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.BaseDialog;
import com.velnelia.opalyer.antiaddictionkit.util.ActivityManager;
import com.velnelia.opalyer.antiaddictionkit.util.AntiAddictionCheckCallback;
import com.velnelia.opalyer.antiaddictionkit.util.DateUtil;
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil;
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.SignInRoutes;
import standin.StandInServer;

/** Runs the kit against the sign-in stand-in on a free port; events holds what the game's callback heard. */
@RunWith(RobolectricTestRunner.class)
public abstract class KitTest {
    protected StandInServer server;
    protected SignInRoutes routes;
    protected Activity activity;
    /**
     * JUnit makes a new instance for each test method, so this list starts empty every time;
     * entries keep the order in which continuePlay and exit were called.
     */
    protected final List<String> events = new ArrayList<>();

    @Before
    public void startKit() throws IOException {
        // Port 0 lets the system choose a free port; baseUrl() then reports the one chosen.
        server = StandInServer.start(0);
        routes = SignInRoutes.register(server);
        // Set before init below, so any request that init starts already goes to this server.
        System.setProperty(StandInServer.BASE_URL_PROPERTY, server.baseUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Gives the device a fixed ANDROID_ID, so anything read from it is non-null and the same
        // in every run.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e12b4d6a8");
        // Stores empty user info, so no account from an earlier test counts as logged in.
        SharePreferenceUtil.INSTANCE.updateUserInfo(activity, "");
        // Every setting a test may change (page callback, orientation, debug mode) is set back to
        // these values before each test.
        CgAntiAddiction.getInstance().setPageCallback(null).setScreenOrientation(1).setDebugMode(false)
                .setCallback(new AntiAddictionCheckCallback() {
                    @Override
                    public void continuePlay() {
                        events.add("continue");
                    }

                    @Override
                    public void exit() {
                        events.add("exit");
                    }
                }).init(activity);
        // init may start requests; draining here means a test begins with nothing pending.
        drain();
    }

    @After
    public void stopKit() {
        // Lets requests the test left running finish before the dialogs, screens and server below
        // go away.
        drain();
        // Kotlin companion objects and INSTANCE objects are static, so whatever they hold outlives
        // this test unless it is cleared.
        BaseDialog.Companion.clear();
        BaseActivityDialog.Companion.clear();
        ActivityManager.INSTANCE.clear();
        // Runs any work the clearing posted to the main looper before the server stops.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
        System.clearProperty(StandInServer.BASE_URL_PROPERTY);
    }

    /** Runs the main looper until no request of the kit is under way and its answers have been handled. */
    protected void drain() {
        // 500 rounds with at least 5 ms of sleep each allow about 2.5 s or more before the test
        // fails.
        for (int i = 0; i < 500; i++) {
            // Sampled before idle(): if a request was running then, its answer may come only after
            // this round, so one more round is needed.
            boolean running = requestRunning();
            shadowOf(Looper.getMainLooper()).idle();
            // a request started by what idle() ran may already be over: its answer is then queued
            if (!running && !requestRunning() && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("requests still running");
    }

    /**
     * A thread counts as a request while it is alive and its class name starts with
     * ThreadSwitchHelper's, which also matches classes nested in it, such as ThreadSwitchHelper$1.
     */
    private static boolean requestRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getClass().getName().startsWith(ThreadSwitchHelper.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Lets time pass on the device (past the screens' click and back-key debouncing). */
    protected static void advance(long seconds) {
        // idleFor moves Robolectric's clock forward and runs every main-looper task that falls due
        // within it, so a task delayed by 3 s runs during advance(3).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Sets the server's clock, e.g. "2025-03-07T20:30" (China time), and has the kit fetch it. */
    protected void serverTime(String chinaTime) {
        // Example: "2025-03-07T20:30" at +08:00 is 12:30 UTC; the clock is fixed, so every request
        // is answered with that same instant.
        routes.clock = Clock.fixed(OffsetDateTime.of(java.time.LocalDateTime.parse(chinaTime), ZoneOffset.ofHours(8)).toInstant(), ZoneOffset.UTC);
        DateUtil.INSTANCE.getServiceDate();
        drain();
    }

    /** No network, and the service out of reach. */
    protected void goOffline() {
        // Nothing normally listens on port 1 of the loopback address, so connections fail at once
        // instead of waiting for a timeout.
        System.setProperty(StandInServer.BASE_URL_PROPERTY, "http://127.0.0.1:1/");
        // With a null active network, ConnectivityManager reports that no network is connected.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    protected SignInRoutes.Account seed(String loginName, String password, int age) {
        // Ids follow the map's size, so the first account gets 1; reusing a login name replaces
        // that entry without growing the map, so the next seed repeats an id.
        SignInRoutes.Account account = new SignInRoutes.Account(routes.accounts.size() + 1, loginName, password);
        account.age = age;
        routes.accounts.put(loginName, account);
        return account;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Dialog> T latestDialog() {
        // The cast is unchecked, so a wrong T throws ClassCastException where the result is
        // assigned; null comes back when no dialog has been shown.
        return (T) ShadowDialog.getLatestDialog();
    }
}
