/*
 * Base for full-screen or game-sized dialogs built from a layout resource. The constructor stores
 * only the layout id and a lazy inflater, and the view is inflated on the first getView call, made
 * by onCreate. onCreate sizes the window from the screen and the game size in CgAntiAddiction.
 * onStart adds the dialog to a static list, a dismiss listener removes it, and Companion.clear
 * closes every tracked dialog at once.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.hhcoco.wangliang.mylibrary.R;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.util.ScreenUtils;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;

public class BaseActivityDialog extends Dialog {

    public static final Companion Companion = new Companion(null);

    // all open dialogs of this kind, so that they can be closed together
    private static final ArrayList<BaseActivityDialog> dialogManager = new ArrayList();

    private final int layoutId;

    private final Lazy<View> viewLazy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(this.getView());
        int screenHeight = ScreenUtils.getScreenHeight(this.getContext());
        int screenWidth = ScreenUtils.getScreenWidth(this.getContext());
        // Landscape is judged from the current screen size: 1920 by 1080 is landscape, 1080 by
        // 1920 is not.
        boolean isLandscape = screenWidth > screenHeight;

        Window window = this.getWindow();
        View decorView = window != null ? window.getDecorView() : null;

        // In landscape the navigation and status bars are hidden, and immersive sticky mode lets
        // them reappear briefly on a swipe.
        if (isLandscape && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && decorView != null) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        WindowManager.LayoutParams params = window != null ? window.getAttributes() : null;

        final CgAntiAddiction cgInstance = CgAntiAddiction.getInstance();

        int gameWidth = cgInstance.getGameWidth();
        // Example for a 1920 by 1080 screen: a 300 by 300 game is at or under a fifth of the width
        // (384), so the window fills the screen. A 1280 by 720 game exceeds both fifths (384 and
        // 216), so the window is exactly 1280 by 720.
        int gameHeight = cgInstance.getGameHeight();

        // the game size is used only when it is set and not tiny compared to the screen
        if (gameWidth == 0 || gameHeight == 0 || gameWidth <= screenWidth / 5 || gameHeight <= screenHeight / 5) {
            if (params != null) {
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
            }
            if (params != null) {
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
            }
        } else {
            if (params != null) {
                params.width = gameWidth;
            }
            if (params != null) {
                params.height = gameHeight;
            }
        }

        if (params != null) {
            // The assignment replaces every flag the window already had. FLAG_NOT_TOUCH_MODAL lets
            // touches outside the window reach the windows behind it.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }

        if (window != null) {
            window.setAttributes(params);
        }

        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);

        // onCreate runs once per dialog, so this one listener takes the dialog out of the list on
        // every dismiss that follows an onStart.
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialog) {
                // a failed removal is ignored
                try {
                    dialogManager.remove(BaseActivityDialog.this);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tracking starts on each show, so a dialog that was never shown is not in the list and
        // one shown again after a dismiss is back in it.
        dialogManager.add(this);
    }

    public final View getView() {
        return this.viewLazy.getValue();
    }

    final class ViewInflater extends Lambda<View> implements Function0<View> {
        final Context context;

        @Override
        public final View invoke() {
            // With a null root, the XML layout parameters of the root element are not applied; the
            // window parameters set in onCreate decide the size.
            return LayoutInflater.from(this.context).inflate(BaseActivityDialog.this.layoutId, null);
        }

        ViewInflater(Context context) {
            super(0);
            this.context = context;
        }
    }

    public BaseActivityDialog(Context context, int layoutId) {
        super(context, R.style.CustomDialog);
        this.layoutId = layoutId;
        this.viewLazy = LazyKt.lazy(new ViewInflater(context));
    }

    public static final class Companion {
        public final void clear() {
            // Dismisses each tracked dialog, then empties the list so a later clear does not
            // dismiss it again.
            for (BaseActivityDialog dialog : dialogManager) {
                dialog.dismiss();
            }

            dialogManager.clear();
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
