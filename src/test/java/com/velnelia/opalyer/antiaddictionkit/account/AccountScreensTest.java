/*
 * Drives the account screens (had-login, login and register, in portrait and landscape) through
 * Robolectric. It checks which screen each button starts, what reaches the page callback and the
 * game callback, how an offline entry or login waits and then plays, and which register errors
 * mark which field. open() waits 2 s after building a screen, and click() waits another 2 s before
 * each press, so the screens' debouncing lets every press through. register() fills the form,
 * ticks the agreement and drains, because registering sends requests whose answers arrive on the
 * main looper.
 */
package com.velnelia.opalyer.antiaddictionkit.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.hhcoco.wangliang.mylibrary.R;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.KitTest;
import com.velnelia.opalyer.antiaddictionkit.dialog.PlayLimitTipDialog;
import com.velnelia.opalyer.antiaddictionkit.util.ActivityManager;
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountScreensTest extends KitTest {

    private static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        // Moves past the debouncing window that starts when a screen opens.
        advance(2);
        return activity;
    }

    private static void click(Activity screen, int id) {
        advance(2);
        screen.findViewById(id).performClick();
    }

    private static String started(Activity screen) {
        // getNextStartedActivity removes the intent it returns, so the next call sees the activity
        // started after it; with none started it returns null and this throws.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    private void register(AntiAddictionRegisterActivity screen, String loginName, String idCard) {
        drain(); // the random account has come in
        // null keeps the random login name that the screen filled in.
        if (loginName != null) {
            ((EditText) screen.findViewById(R.id.edit_id)).setText(loginName);
        }
        ((EditText) screen.findViewById(R.id.edit_name)).setText("李四");
        ((EditText) screen.findViewById(R.id.edit_id_card)).setText(idCard);
        ((CheckBox) screen.findViewById(R.id.checkbox)).setChecked(true);
        click(screen, R.id.tv_register);
        drain();
    }

    @Test
    public void pageEventsReachThePageCallback() {
        List<String> pages = new ArrayList<>();
        // The callback gets a page value and a data value; the whole list below is compared, so an
        // extra, missing or reordered event fails.
        CgAntiAddiction.getInstance().setPageCallback((page, data) -> pages.add(page + ":" + data));
        click(open(PortraitHadLoginActivity.class), R.id.tv_switch);
        click(open(PortraitLoginActivity.class), R.id.tv_go_register);
        register(open(PortraitRegisterActivity.class), null, "110101199001011234");
        AntiAddictionHadLoginActivity had = open(PortraitHadLoginActivity.class);
        ((CheckBox) had.findViewById(R.id.checkbox)).setChecked(true);
        click(had, R.id.tv_entry);
        // One page event is expected per action above, in the same order; the two continues come
        // from the register and the entry.
        assertEquals(List.of("8:1", "4:1", "5:-1", "7:-1"), pages);
        assertEquals(List.of("continue", "continue"), events);
    }

    @Test
    public void screensLeadToEachOther() {
        AntiAddictionHadLoginActivity had = open(PortraitHadLoginActivity.class);
        click(had, R.id.tv_switch);
        assertEquals(PortraitLoginActivity.class.getName(), started(had));
        AntiAddictionLoginActivity login = open(PortraitLoginActivity.class);
        click(login, R.id.tv_go_register);
        assertEquals(PortraitRegisterActivity.class.getName(), started(login));
        AntiAddictionRegisterActivity register = open(PortraitRegisterActivity.class);
        click(register, R.id.tv_go_login); // back to the login screen under it
        // The register screen closes itself instead of starting a new login screen.
        assertTrue(register.isFinishing());

        // 0 switches the kit to landscape, so the same button now starts LandRegisterActivity
        // instead of the portrait one.
        CgAntiAddiction.getInstance().setScreenOrientation(0);
        click(login, R.id.tv_go_register);
        assertEquals(LandRegisterActivity.class.getName(), started(login));
        // Empties the kit's record of open screens, so the register screen opened next has no
        // login screen under it.
        ActivityManager.INSTANCE.clear();
        AntiAddictionRegisterActivity alone = open(LandRegisterActivity.class);
        click(alone, R.id.tv_go_login); // nothing under it: a login screen is opened
        assertEquals(LandLoginActivity.class.getName(), started(alone));
    }

    @Test
    public void loginScreenLogsInAndEntersTheGame() {
        // An adult account the server will accept with password adult123.
        seed("adult", "adult123", 30);
        AntiAddictionLoginActivity login = open(LandLoginActivity.class);
        ((EditText) login.findViewById(R.id.edit_id)).setText("adult");
        ((EditText) login.findViewById(R.id.edit_password)).setText("_adult12");
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
        click(login, R.id.tv_login); // the first character must be a letter or a digit: not sent
        assertEquals("请输入4-16位密码，首位必须为字母或数字", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.edit_password)).setText("adult123");
        click(login, R.id.tv_login);
        // Logging in sends a request, so its answer must be handled before the callback is
        // checked.
        drain();
        assertEquals(List.of("continue"), events);
        assertTrue(login.isFinishing());
    }

    @Test
    public void offlineLoginWaitsThenClosesItsDialogsAndPlays() {
        AntiAddictionLoginActivity login = open(PortraitLoginActivity.class);
        // The network is cut after the screen opened, so only the login press meets no network.
        goOffline();
        ((EditText) login.findViewById(R.id.edit_id)).setText("adult");
        ((EditText) login.findViewById(R.id.edit_password)).setText("adult123");
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
        click(login, R.id.tv_login);
        drain();
        // At 59 s after the press nothing has happened; by 64 s the game has been told to
        // continue.
        advance(59);
        assertTrue(events.isEmpty());
        advance(5);
        assertEquals(List.of("continue"), events);
        // getShownDialogs also lists dialogs that were dismissed, so each one is checked to be no
        // longer showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void offlineEntryAndRegisterWaitThenCloseTheirDialogsAndPlay() {
        AntiAddictionRegisterActivity register = open(PortraitRegisterActivity.class);
        drain(); // the random account has come in
        AntiAddictionHadLoginActivity had = open(PortraitHadLoginActivity.class);
        goOffline();
        click(had, R.id.tv_entry);
        register(register, "fresh", "110101199001011234");
        // 70 s covers both offline waits, which start a few seconds apart because of the
        // advance(2) in each click.
        advance(70);
        assertEquals(List.of("continue", "continue"), events);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void registerErrorsMarkTheirFields() {
        seed("taken", "taken123", 30);
        AntiAddictionRegisterActivity screen = open(PortraitRegisterActivity.class);
        // "taken" already exists on the server, so the name is rejected and its tip turns red.
        register(screen, "taken", "110101199001011234");
        assertEquals(Color.RED, ((TextView) screen.findViewById(R.id.tv_tips_id)).getCurrentTextColor());
        register(screen, "fresh", "110101199002301234"); // no 30 February
        assertEquals(Color.RED, ((TextView) screen.findViewById(R.id.tv_tips_id_card)).getCurrentTextColor());
        // The password tip stays gray, so only the field in error is marked.
        assertEquals(Color.GRAY, ((TextView) screen.findViewById(R.id.tv_tips_password)).getCurrentTextColor());
    }

    @Test
    public void theIdCardsBirthDateDecidesWhoIsAMinor() {
        serverTime("2025-03-04T20:30"); // a Tuesday: no play for minors
        AntiAddictionRegisterActivity screen = open(PortraitRegisterActivity.class);
        register(screen, "almost18", "110101200703051234"); // 18 tomorrow
        // Born 2007-03-05, the holder is 17 on the server date 2025-03-04, one day short of 18.
        assertEquals(17, SharePreferenceUtil.INSTANCE.getUserInfo(activity).getAge());
        PlayLimitTipDialog limit = latestDialog();
        // A minor on a Tuesday may not play, so the limit dialog's button offers only to exit, and
        // the game callback has not fired.
        assertEquals("退出游戏", ((TextView) limit.findViewById(R.id.positive)).getText().toString());
        assertTrue(events.isEmpty());

        // Born 2007-03-04, the holder turns 18 on the server date, so counts as an adult and play
        // continues.
        register(screen, "just18", "110101200703041234"); // 18 today
        assertEquals(List.of("continue"), events);
    }
}
