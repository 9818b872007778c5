/*
 * WebView that gets the API 21 and 22 context substitution from MxWebViewFix. It logs resume and
 * pause after the platform has handled them, and getMXSetting returns its settings as an untyped
 * Object, so callers have to cast it.
 */
package com.lanvilia.alone.cust;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

public final class MxWebView extends MxWebViewFix {

    public MxWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
    public MxWebView(Context context, AttributeSet attributeSet, int defStyleAttrs) {
        super(context, attributeSet, defStyleAttrs);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MxWebView", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("MxWebView", "onPause");
    }

    public Object getMXSetting() {
        return this.getSettings();
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
    }
}
