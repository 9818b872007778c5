/*
 * Starts WebActivity with "url" and "title" extras. It checks that the title lands in the header
 * text view and that the WebView loads exactly that URL with JavaScript enabled. Clicking the back
 * icon must finish the activity.
 */
package com.lanvilia.alone.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanvilia.alone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Test
    public void showsTitleLoadsUrlAndBackIconCloses() {
        Intent intent = new Intent().putExtra("url", "http://127.0.0.1/page").putExtra("title", "Notice");
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();

        assertEquals("Notice", ((TextView) activity.findViewById(R.id.tv_webview_title)).getText().toString());
        WebView web = activity.findViewById(R.id.web_view);
        // The shadow records the URL it was asked to load, so no network is involved.
        assertEquals("http://127.0.0.1/page", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        activity.findViewById(R.id.iv_back_icon).performClick();
        // Only the finishing mark is checked, because the test does not drive the lifecycle past
        // finish().
        assertTrue(activity.isFinishing());
    }
}
