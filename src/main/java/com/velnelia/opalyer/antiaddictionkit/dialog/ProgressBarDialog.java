/*
 * Full-screen, non-cancellable loading dialog whose view is inflated lazily through
 * LoadViewInflater when the dialog is first created. showProgress and dismissProgress act as a
 * counter, so overlapping loads share one dialog, which closes only when the last of them ends.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.hhcoco.wangliang.mylibrary.R;

import kotlin.Lazy;
import kotlin.LazyKt;

import java.util.concurrent.atomic.AtomicInteger;

public final class ProgressBarDialog extends Dialog {

    // number of pending showProgress calls; the dialog closes when it drops to zero
    private final AtomicInteger loadingCount = new AtomicInteger(0);
    private final AtomicInteger loadendCount = new AtomicInteger(0);
    private final Lazy<View> loadViewLazy;

    public final void showProgress() {
        loadingCount.incrementAndGet();
        show();
    }

    public final void dismissProgress() {
        // Example: two showProgress calls raise the count to 2. The first dismissProgress leaves 1
        // and the dialog stays; the second reaches 0 and dismisses. An extra call drops to -1,
        // which is reset to 0, so the next showProgress starts again from 1.
        if (loadingCount.decrementAndGet() <= 0) {
            if (loadingCount.get() < 0) {
                loadingCount.set(0);
            }
            dismiss();
        }
    }

    private final View getLoadView() {
        return loadViewLazy.getValue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLoadView());

        Window window = getWindow();
        WindowManager.LayoutParams params = window != null ? window.getAttributes() : null;

        if (params != null) {
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
        }
        if (params != null) {
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
        }
        if (params != null) {
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }

        if (window != null) {
            window.setAttributes(params);
        }

        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public ProgressBarDialog(Context context) {
        super(context, R.style.CustomProgressDialog);
        loadViewLazy = LazyKt.lazy(new LoadViewInflater(context));
    }
}
