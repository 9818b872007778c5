/*
 * Fallback screen for internal errors that hands control back to play. It registers in
 * ActivityManager and then defers to the CgAntiAddiction wrapper callback, whose continuePlay
 * clears that registry and restarts the play timer.
 */
package com.velnelia.opalyer.antiaddictionkit;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.velnelia.opalyer.antiaddictionkit.util.ActivityManager;
import com.velnelia.opalyer.antiaddictionkit.util.Func0;
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper;

public class WhiteCrashActivity extends BaseActivity {

    // Shows a network error toast, then resumes play after a short delay
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Registering here puts this screen among those that ActivityManager.clear handles when
        // continuePlay runs.
        ActivityManager.INSTANCE.add(this);

        Toast t = Toast.makeText(this, "网络异常,重试失败", Toast.LENGTH_LONG);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();

        ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
            @Override
            public void call() {
                CgAntiAddiction.getInstance().getCallback().continuePlay();

            }
        }, 3 * 1000L);
    }
}
