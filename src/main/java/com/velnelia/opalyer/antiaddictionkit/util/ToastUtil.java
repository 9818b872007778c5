/*
 * Shows a short toast from any thread by posting the Toast creation to the main thread through
 * ThreadSwitchHelper.
 */
package com.velnelia.opalyer.antiaddictionkit.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {


    public static void toast(final Context context, final String msg) {
        ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
            @Override public void call() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
