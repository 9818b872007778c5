/*
 * Tests the login dialog that CgAntiAddiction.start() shows and the portrait login screen. It
 * covers the random account they display, the links to the privacy and age tips, logging in, a
 * minor's play-limit dialog inside and outside the allowed hours, exit on two back presses, and an
 * offline login that ends with a white screen. startDialog() drains the random-account request and
 * lets 4 s pass before taking the newest dialog. login() ticks the agreement box, presses login
 * and drains.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.hhcoco.wangliang.mylibrary.R;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.KitTest;
import com.velnelia.opalyer.antiaddictionkit.dialog.AgeLimitTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.PlayLimitTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.SecretTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.WhiteScreenDialog;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class V2LoginDialogTest extends KitTest {

    private V2LoginDialog startDialog() {
        CgAntiAddiction.getInstance().start();
        drain();
        advance(4);
        return latestDialog();
    }

    private void login(V2LoginDialog dialog) {
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
        dialog.findViewById(R.id.tv_login).performClick();
        drain();
    }

    @Test
    public void loginDialogShowsARandomAccountAndAnUnverifiedAccountPlays() {
        V2LoginDialog dialog = startDialog();
        String name = ((TextView) dialog.findViewById(R.id.edit_id)).getText().toString();
        // The dialog shows the issued password followed by a note saying it is the default and can
        // be changed later.
        assertEquals(routes.accounts.get(name).loginPassword + "(默认密码之后可改)",
                ((TextView) dialog.findViewById(R.id.edit_password)).getText().toString());

        // The first clickable span that overlaps characters 0 to 13 of this text opens the privacy
        // tip dialog.
        TextView secret = dialog.findViewById(R.id.tv_secret);
        ((Spanned) secret.getText()).getSpans(0, 13, ClickableSpan.class)[0].onClick(secret);
        assertTrue(latestDialog() instanceof SecretTipDialog);
        dialog.findViewById(R.id.img_tips).performClick();
        assertTrue(latestDialog() instanceof AgeLimitTipDialog);

        login(dialog);
        assertEquals(List.of("continue"), events);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aMinorContinuesInsideTheAllowedHoursAndExitsOutsideThem() {
        seed("kid", "kid12345", 15);
        // Friday 20:30 is inside a minor's hour, so the button reads 确定 and leads to continue;
        // Tuesday 20:30 is not, so it reads 退出游戏 and leads to exit.
        String[][] cases = {{"2025-03-07T20:30", "确定", "continue"}, {"2025-03-04T20:30", "退出游戏", "exit"}};
        for (String[] c : cases) {
            serverTime(c[0]);
            // The login's own answer is ignored; the outcome is read from the dialog and from
            // events.
            NetRequestManager.login("kid", "kid12345", ok -> { });
            drain();
            PlayLimitTipDialog limit = latestDialog();
            TextView positive = limit.findViewById(R.id.positive);
            assertEquals(c[1], positive.getText().toString());
            positive.performClick();
            drain();
            // remove(0) takes the event out, leaving events empty for the next case.
            assertEquals(c[2], events.remove(0));
        }
    }

    @Test
    public void backTwiceExits() {
        V2LoginDialog dialog = startDialog();
        // The same back-key release is sent twice with no time between; one alone does not exit.
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        dialog.dispatchKeyEvent(up);
        assertTrue(events.isEmpty());
        dialog.dispatchKeyEvent(up);
        assertEquals(List.of("exit"), events);
    }

    @Test
    public void offlineLoginWaitsShowsAWhiteScreenThenPlays() {
        V2LoginDialog dialog = startDialog();
        goOffline();
        login(dialog);
        // Nothing happens in the first 59 s; by 62 s a white screen shows, and 2 s later it has
        // closed and play continues.
        advance(59);
        assertTrue(events.isEmpty());
        advance(3);
        WhiteScreenDialog white = latestDialog();
        assertTrue(white.isShowing());
        advance(2);
        assertFalse(white.isShowing());
        assertEquals(List.of("continue"), events);
    }

    @Test
    public void loginScreenLogsInTheShownAccount() {
        V2LoginActivity screen = Robolectric.buildActivity(V2PortraitLoginActivity.class).setup().get();
        drain();
        advance(4);
        String name = ((TextView) screen.findViewById(R.id.edit_id)).getText().toString();
        // Unlike the dialog, the screen shows the bare password with no note after it.
        assertEquals(routes.accounts.get(name).loginPassword, ((TextView) screen.findViewById(R.id.edit_password)).getText().toString());
        ((CheckBox) screen.findViewById(R.id.checkbox)).setChecked(true);
        screen.findViewById(R.id.tv_login).performClick();
        drain();
        assertEquals(List.of("continue"), events);
        assertTrue(screen.isFinishing());
    }
}
