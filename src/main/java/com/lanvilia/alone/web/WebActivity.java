/*
 * Shows a web page in the layout's MxWebViewFix view under a back button and a title text.
 * onCreate sets the layout, then initWebView configures settings and clients, and only then
 * loadIntentData reads the "url" and "title" extras, sets the title and starts the load. This
 * order means the first page already runs with JavaScript, storage and the in-app link client in
 * place. Views come from a lazily filled id-to-view cache. onDestroy destroys the web view.
 */
package com.lanvilia.alone.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvilia.alone.R;
import com.lanvilia.alone.cust.MxWebViewFix;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.HashMap;

public final class WebActivity extends AppCompatActivity {

    /**
     * Both start empty and are overwritten from the intent extras. They stay empty when the intent
     * carries no extras bundle.
     */
    private String url = "";
    private String title = "";
    private HashMap viewCache;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_layout);
        Window window = this.getWindow();
        Intrinsics.checkExpressionValueIsNotNull(window, "window");
        View decorView = window.getDecorView();
        Intrinsics.checkExpressionValueIsNotNull(decorView, "window.decorView");
        // SYSTEM_UI_FLAG_VISIBLE is zero, so this clears any system UI visibility flags and leaves
        // the status and navigation bars shown.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        this.initWebView();
        this.loadIntentData();
    }

    /**
     * Returns Unit on every path, so it has no meaningful result. With no intent or no extras
     * bundle it does nothing. When a bundle exists, both extras must be present: a missing "url"
     * or "title" makes the not-null check throw before the title is set or any page loads.
     */
    private final Unit loadIntentData() {
        if (this.getIntent() == null) {
            return Unit.INSTANCE;
        } else {
            Intent intent = this.getIntent();
            Intrinsics.checkExpressionValueIsNotNull(intent, "intent");
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String urlValue = bundle.getString("url");
                Intrinsics.checkExpressionValueIsNotNull(urlValue, "bundle.getString(\"url\")");
                this.url = urlValue;
                String titleValue = bundle.getString("title");
                Intrinsics.checkExpressionValueIsNotNull(titleValue, "bundle.getString(\"title\")");
                this.title = titleValue;

                TextView titleView = (TextView) this.findCachedViewById(R.id.tv_webview_title);
                // A layout without the title view throws here, so the page is never loaded in that
                // case.
                if (titleView == null) {
                    Intrinsics.throwNpe();
                    throw null;
                } else {
                    titleView.setText(this.title);

                    ((MxWebViewFix) this.findCachedViewById(R.id.web_view)).loadUrl(this.url);

                    return Unit.INSTANCE;
                }
            } else {
                return Unit.INSTANCE;
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a layout without the web view; otherwise destroy releases the view
        // once the activity is gone.
        if (this.findCachedViewById(R.id.web_view) != null) {
            ((MxWebViewFix) this.findCachedViewById(R.id.web_view)).destroy();
        }

    }

    /**
     * Wires the back icon to finish the activity, then configures the web view. It enables
     * JavaScript, DOM storage and geolocation, with the geolocation database in the app-private
     * "database" directory. It also sets up an app cache in the app-private "cache" directory. A
     * default WebChromeClient and a UrlWebViewClient are installed last, so links clicked on the
     * loaded page open in this same view.
     */
    @SuppressLint("JavascriptInterface")
    protected final void initWebView() {
        this.findCachedViewById(R.id.iv_back_icon).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View it) {
                WebActivity.this.finish();
            }
        });
        WebSettings webSettings = ((MxWebViewFix) this.findCachedViewById(R.id.web_view)).getSettings();
        Intrinsics.checkExpressionValueIsNotNull(webSettings, "web_view.getSettings()");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Pages are always fetched from the network, never from the HTTP
        // cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Overview mode zooms out so the page's full width fits the view on first load.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        // getDir creates the directory if it does not exist.
        File dir = this.getDir("database", Context.MODE_PRIVATE);
        Intrinsics.checkExpressionValueIsNotNull(dir, "getDir(\"database\", Context.MODE_PRIVATE)");
        String path = dir.getPath();
        webSettings.setGeolocationDatabasePath(path);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAppCacheEnabled(true);
        // 1073741824 bytes is 2^30, so the app cache may grow to 1 GiB.
        webSettings.setAppCacheMaxSize(1073741824L);
        // The same local variables are reused for the app cache directory path.
        dir = this.getDir("cache", Context.MODE_PRIVATE);
        Intrinsics.checkExpressionValueIsNotNull(dir, "getDir(\"cache\", Context.MODE_PRIVATE)");
        path = dir.getPath();
        webSettings.setAppCachePath(path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MxWebViewFix webView = (MxWebViewFix) this.findCachedViewById(R.id.web_view);
            Intrinsics.checkExpressionValueIsNotNull(webView, "web_view");
            WebSettings settings = webView.getSettings();
            Intrinsics.checkExpressionValueIsNotNull(settings, "web_view.settings");
            // HTTPS pages may load HTTP subresources. This
            // setting exists only from API 21.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        ((MxWebViewFix) this.findCachedViewById(R.id.web_view)).setWebChromeClient(new WebChromeClient());
        ((MxWebViewFix) this.findCachedViewById(R.id.web_view)).setWebViewClient(new UrlWebViewClient());

    }

    /**
     * Boxes ids into Integer keys. A null lookup result is stored but read as a miss, so that id
     * is searched again on the next call.
     */
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }
}
