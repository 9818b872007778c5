/*
 * Process-wide atomic count of resumed activities: onResume adds one, onPause subtracts one, and
 * AlarmReceiver reads the count.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.arch;

import java.util.concurrent.atomic.AtomicInteger;

public class AntiAddictionLifecycleListener {

    public static AtomicInteger activeActivityCount = new AtomicInteger(0);

    public static void onResume() {
        activeActivityCount.addAndGet(1);
    }

    public static void onPause() {
        activeActivityCount.decrementAndGet();
    }
}
