/*
 * Checks ImmersiveModeHelper on a real activity window. Enabling it first sets only
 * hide-navigation. A visibility change to 0 makes it apply the full sticky immersive set. The
 * not-focusable calls toggle FLAG_NOT_FOCUSABLE alone.
 */
package com.tds.common.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImmersiveModeHelperTest {

    @Test
    public void barsStayHiddenAndFocusFlagToggles() {
        Window window = Robolectric.buildActivity(Activity.class).setup().get().getWindow();
        View decor = window.getDecorView();
        ImmersiveModeHelper.enableImmersiveMode(window);
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.getSystemUiVisibility());
        // Dispatching 0 imitates the system showing the bars again; the helper's listener answers
        // by writing the full flag set.
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
            decor.getSystemUiVisibility());

        int notFocusable = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        ImmersiveModeHelper.setNotFocusable(window);
        // Masking isolates this one bit, since the window carries other flags as well.
        assertEquals(notFocusable, window.getAttributes().flags & notFocusable);
        ImmersiveModeHelper.clearNotFocusable(window);
        assertEquals(0, window.getAttributes().flags & notFocusable);
    }
}
