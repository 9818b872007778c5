/*
 * Supports no binding; all its work is in onStartCommand, which arms the alarm and leaves the rest
 * of the start handling to Service.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.timer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

/**
 * Each start schedules the next AlarmReceiver broadcast about five seconds ahead; AlarmReceiver
 * starts this service again, which keeps the play-time timer going.
 */
public class LongRunningService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Elapsed real time keeps counting during deep sleep and ignores wall-clock changes,
        // matching the ELAPSED_REALTIME_WAKEUP type below.
        long triggerAtTime = SystemClock.elapsedRealtime() + 5 * 1000;
        // The same request code and target give an equal PendingIntent on every start, so set
        // replaces the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pendingIntent);
        return super.onStartCommand(intent, flags, startId);
    }
}
