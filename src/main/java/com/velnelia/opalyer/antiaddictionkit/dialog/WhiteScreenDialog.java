/*
 * Shows a full-screen dialog that cannot be cancelled, with a layout inflated on first use, as a
 * loading overlay. Callers pair showProgress with dismissProgress, and a counter of unmatched
 * shows keeps the dialog up until every show has been matched by a dismiss.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.hhcoco.wangliang.mylibrary.R;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

import java.util.concurrent.atomic.AtomicInteger;

public final class WhiteScreenDialog extends Dialog {

    /**
     * Counts showProgress calls not yet matched by dismissProgress; two shows and one dismiss
     * leave 1 and the dialog stays up, and the second dismiss reaches 0 and hides it.
     */
    private final AtomicInteger loadingCount = new AtomicInteger(0);
    private final AtomicInteger loadendCount = new AtomicInteger(0);
    private final Lazy<View> loadViewLazy;


    public WhiteScreenDialog(final Context context) {
        super(context, R.style.CustomProgressDialog);
        // Inflation waits until onCreate calls getLoadView, and the Lazy keeps that one view for
        // later calls.
        this.loadViewLazy = LazyKt.lazy(new Function0<View>() {
            public final View invoke() {
                return LayoutInflater.from(context)
                        .inflate(R.layout.view_white_screen_dialog, null);
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(this.getLoadView());
        Window window = this.getWindow();
        WindowManager.LayoutParams layoutParams = window != null ? window.getAttributes() : null;
        if (layoutParams != null) {
            // The view is inflated with no parent, so the window size set here decides its size.
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        }

        if (layoutParams != null) {
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        }

        if (layoutParams != null) {
            // Plain assignment replaces any window flags already set instead of adding to them.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }

        if (window != null) {
            window.setAttributes(layoutParams);
        }

        // With both off, back presses and outside touches leave it open, so only dismissProgress
        // or a direct dismiss hides it.
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
    }

    public final void showProgress() {
        this.loadingCount.incrementAndGet();
        this.show();
    }

    public final void dismissProgress() {
        // Hides once the count reaches zero or below. Extra dismiss calls reset the count to zero.
        if (this.loadingCount.decrementAndGet() <= 0) {

            if (this.loadingCount.get() < 0) {
                this.loadingCount.set(0);
            }

            this.dismiss();
        }
    }

    private View getLoadView() {
        return loadViewLazy.getValue();
    }

}
