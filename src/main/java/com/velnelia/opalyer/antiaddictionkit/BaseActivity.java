/*
 * Adds two helpers to a plain Activity: a click timestamp that subclasses compare against, and a
 * method that recolours a tip.
 */
package com.velnelia.opalyer.antiaddictionkit;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

/**
 * Superclass of the kit's screens.
 */
public class BaseActivity extends Activity {

    /**
     * Time of the last accepted click (SystemClock.elapsedRealtime), for click debouncing.
     */
    protected long lastClick = 0;

    /**
     * Colours a field's tip: red when the field is in error, grey otherwise.
     */
    protected void changeTipsColor(TextView textView, boolean isError) {
        // Only the colour changes; the text and visibility stay as they are.
        textView.setTextColor(isError ? Color.RED : Color.GRAY);
    }
}
