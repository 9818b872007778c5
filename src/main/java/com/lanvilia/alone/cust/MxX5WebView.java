/*
 * Thin subclass of the com.tencent.smtt.sdk WebView that only passes its constructors and
 * lifecycle calls to the superclass. getMXSetting returns the settings as an untyped Object, so
 * callers must cast it to use it.
 */
package com.lanvilia.alone.cust;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

public final class MxX5WebView extends WebView {
    public MxX5WebView(Context context, AttributeSet attributeSet) {
        super(context,attributeSet);
    }
    public MxX5WebView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet,defStyle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public Object getMXSetting() {
        return this.getSettings();
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
    }
}
