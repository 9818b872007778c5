/*
 * Handles a periodic broadcast that tracks play time and enforces play limits. Each broadcast
 * received while an activity is resumed adds 5 seconds to the stored play time. Once 120
 * broadcasts have been counted (2 in debug mode), it fetches the server date and shows the
 * real-name dialog if the age is unknown. Minors for whom DateUtil.canPlay() returns false get the
 * play-limit dialog. LongRunningService is started after each broadcast until that dialog has been
 * shown.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.timer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.dialog.PlayLimitTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.RealNameTipDialog;
import com.velnelia.opalyer.antiaddictionkit.util.DateUtil;
import com.velnelia.opalyer.antiaddictionkit.util.Func0;
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil;
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper;
import com.velnelia.opalyer.antiaddictionkit.v2.arch.AntiAddictionLifecycleListener;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Static, so the count outlives receiver instances; it counts every broadcast, including ones
     * with no resumed activity, and resets when the threshold fires.
     */
    private static int timeCount = 0;
    /**
     * Set once the play-limit dialog shows; nothing in this class clears it, so LongRunningService
     * stops being started.
     */
    private static boolean dialogFlag = false;
    private PlayLimitTipDialog limitTipDialog;
    private RealNameTipDialog realNameTipDialog;

    @Override
    public void onReceive(Context context, Intent intent) {
        timeCount++;
        if (AntiAddictionLifecycleListener.activeActivityCount.get() > 0) {
            long playTime = SharePreferenceUtil.INSTANCE.getPlayTime(context);
            // Age stays 0 if user info cannot be read, which is then handled as an unknown age
            // that gets the real-name dialog.
            int age = 0;
            try {
                age = SharePreferenceUtil.INSTANCE.getUserInfo(context).getAge();
            } catch (Exception e) {
                e.printStackTrace();
            }

            SharePreferenceUtil.INSTANCE.savePlayTime(context, playTime + 5 * 1000L);
            // At 5000 ms credited per broadcast, 120 broadcasts equal 600 s of play time.
            int realCountTime = 120;
            if (CgAntiAddiction.getInstance().isDebugMode()) {
                realCountTime = 2;
            }
            if (timeCount >= realCountTime) {
                timeCount = 0;
                DateUtil.INSTANCE.getServiceDate();
                if (age == 0) {
                    ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                        @Override
                        public void call() {
                            // Skips the dialog when no activity reference is held or the activity
                            // has already been collected.
                            if (CgAntiAddiction.getInstance().getActivityWeakReference() == null) {
                                return;
                            }
                            if (CgAntiAddiction.getInstance().getActivityWeakReference().get() != null) {
                                realNameTipDialog = new RealNameTipDialog(CgAntiAddiction.getInstance().getActivityWeakReference().get()).build();
                                realNameTipDialog.show();
                            }
                        }
                    });
                }
            }
            try {
                // This check runs on every broadcast with a resumed activity, not only at the
                // threshold.
                if (age != 0 && age < 18) {
                    if (!DateUtil.INSTANCE.canPlay()) {
                        ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                            @Override
                            public void call() {
                                if (CgAntiAddiction.getInstance().getActivityWeakReference() == null) {
                                    return;
                                }
                                if (CgAntiAddiction.getInstance().getActivityWeakReference().get() != null) {
                                    limitTipDialog = new PlayLimitTipDialog(CgAntiAddiction.getInstance().getActivityWeakReference().get()).build();
                                    limitTipDialog.show();
                                    dialogFlag = true;
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!dialogFlag) {
            Intent i = new Intent(context, LongRunningService.class);
            context.startService(i);
        }
    }
}
