/*
 * Tests the play-time timer. continuePlay asks for LongRunningService, which sets an alarm 5 s
 * ahead; when the alarm fires, the tick adds 5 s of play time and starts the service again. In
 * debug mode, two ticks ask an unverified account for its real name, send it to the server, and
 * the next tick limits the account, now known to be a minor. Before each test the static flag that
 * stops the timer is reset and the lifecycle listener is told the game is resumed; after each test
 * it is told the game paused.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import com.hhcoco.wangliang.mylibrary.R;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.KitTest;
import com.velnelia.opalyer.antiaddictionkit.dialog.PlayLimitTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.RealNameTipDialog;
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil;
import com.velnelia.opalyer.antiaddictionkit.v2.arch.AntiAddictionLifecycleListener;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class AlarmReceiverTest extends KitTest {

    @Before
    public void timerNotStopped() throws Exception {
        Field stopped = AlarmReceiver.class.getDeclaredField("dialogFlag"); // set for good once a limit dialog showed
        stopped.setAccessible(true);
        // The flag is static, so a limit shown in an earlier test would leave the timer stopped;
        // reflection is needed because it is not reachable from here.
        stopped.set(null, false);
        // Marks the game as in front, as a resumed game screen would; the @After undoes it with
        // onPause.
        AntiAddictionLifecycleListener.onResume();
    }

    @After
    public void gameScreenPaused() {
        AntiAddictionLifecycleListener.onPause();
    }

    /** Runs the service the kit asked to start, then fires the alarm it set. */
    private ShadowAlarmManager.ScheduledAlarm runTimerService() {
        // getNextStartedService removes the intent it returns, so a second call sees the next
        // start.
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(LongRunningService.class.getName(), start.getComponent().getClassName());
        // Robolectric does not run a started service by itself; this creates it and delivers one
        // start command with startId 1.
        Robolectric.buildService(LongRunningService.class, start).create().startCommand(0, 1);
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    @Test
    public void continuePlayStartsATimerThatCountsPlayTimeEveryFiveSeconds() {
        CgAntiAddiction.getInstance().getCallback().continuePlay();
        ShadowAlarmManager.ScheduledAlarm alarm = runTimerService();
        // The alarm uses elapsed realtime 5000 ms ahead; the clock has not moved since, so the sum
        // matches exactly.
        assertEquals(SystemClock.elapsedRealtime() + 5000, alarm.triggerAtTime);
        shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        drain();
        // One fired alarm adds 5000 ms of play time.
        assertEquals(5000, SharePreferenceUtil.INSTANCE.getPlayTime(activity));
        // Asserts that the tick started the service again, so the timer keeps going.
        runTimerService();
    }

    @Test
    public void anUnverifiedAccountIsAskedForItsRealNameThenLimitedAsAMinor() {
        seed("yk1", "pass1234", 0);
        // Age 0 stands for an account that has not passed the real-name check.
        SharePreferenceUtil.INSTANCE.updateUserInfo(activity, "{\"loginName\":\"yk1\",\"loginPassword\":\"pass1234\",\"age\":0}");
        // Tuesday 10:00 is outside any hour a minor may play.
        serverTime("2025-03-04T10:00");
        CgAntiAddiction.getInstance().setDebugMode(true); // a real-name check every 2 ticks instead of 120
        new AlarmReceiver().onReceive(activity, new Intent());
        new AlarmReceiver().onReceive(activity, new Intent());
        drain();
        RealNameTipDialog realName = latestDialog();
        ((EditText) realName.findViewById(R.id.edit_id1)).setText("张三");
        ((EditText) realName.findViewById(R.id.edit_id2)).setText("110101200901011234");
        realName.findViewById(R.id.positive).performClick();
        drain();
        assertEquals("张三", routes.certifications.get(0).get("userName").getAsString());
        // Born 2009-01-01, the holder is 16 on 2025-03-04.
        assertEquals(16, SharePreferenceUtil.INSTANCE.getUserInfo(activity).getAge());

        // The third tick finds a 16-year-old on a Tuesday morning and shows the limit dialog with
        // only an exit button.
        new AlarmReceiver().onReceive(activity, new Intent());
        drain();
        PlayLimitTipDialog limit = latestDialog();
        assertEquals("退出游戏", ((TextView) limit.findViewById(R.id.positive)).getText().toString());
        // Cleared so that any service start seen next could only come from the tick below.
        shadowOf(activity.getApplication()).clearStartedServices();
        new AlarmReceiver().onReceive(activity, new Intent()); // the timer stops once the limit showed
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        CgAntiAddiction.getInstance().setDebugMode(false);
    }
}
