/*
 * Static helpers that hide the system bars of a Window and switch whether it takes focus and touch
 * input; each one does nothing for a null window.
 */
package com.tds.common.android;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ImmersiveModeHelper {
    /**
     * 隐藏底部栏
     */
    public static void enableImmersiveMode(final Window window) {
        if (window != null) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            // Only the navigation bar is hidden at first; the listener reapplies the full set of
            // flags each time the system changes bar visibility, so bars that come back are hidden
            // again.
            window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            int uiOptions =
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                            // Sticky immersive mode exists from API 19 (KitKat); older versions
                            // get low-profile mode instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                            } else {
                                uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
                            }

                            window.getDecorView().setSystemUiVisibility(uiOptions);
                        }
                    }

            );
        }

    }

    /**
     * 设置不抢占焦点和点击事件
     */
    public static void setNotFocusable(Window window) {
        if (window != null) {
            // Passing the flag as its own mask changes only that bit and leaves the window's other
            // flags untouched.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * 清除不抢占焦点的设置，使window重新获取焦点和点击事件
     */
    public static void clearNotFocusable(Window window) {
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

}
