/*
 * Lets a web page call into the ad SDK through JavaScript-interface methods. Ad-watch results go
 * back by loading javascript: URLs into the CgWebView held in the SDK config, and nothing is sent
 * when no view is set.
 */
package com.velnelia.cgad.js;

import android.webkit.JavascriptInterface;

import com.velnelia.cgad.CgAdSdk;

public class CgAdJsInterface{


    public static String KEY_OF_CG_AD_JS_BRIDGE = "cg_ad_js_bridge";

    @JavascriptInterface
    public void cgAdInit(String appId,String appSecret,String publicKey){
        // The three credentials are written into the shared config before init() is called.
        CgAdSdk.getInstance().getConfig().setAppId(appId)
                .setAppSecret(appSecret)
                .setPublicKey(publicKey);

        CgAdSdk.getInstance().init();
    }

    @JavascriptInterface
    public String openAdPage(String gameId){
        return CgAdSdk.getInstance().openAdPage(gameId);
    }


    public static void callJsAdWatchFail(String requestCode,String msg) {
        CgWebView webView = CgAdSdk.getInstance().getConfig().getWebView();
        if (webView == null) {
            return;
        }
        // msg is escaped and double-quoted, and a null msg reaches the page as the text null.
        webView.cgLoadUrl("javascript:watchAdFail("+requestCode+",\""+escapeJsString(msg)+"\")");
    }


    public static void callJsAdWatchSuccess(String requestCode) {
        CgWebView webView = CgAdSdk.getInstance().getConfig().getWebView();
        if (webView == null) {
            return;
        }
        webView.cgLoadUrl("javascript:watchAdSuccess("+requestCode+")");
    }

    // Escapes text so it can be placed inside a double-quoted JavaScript string literal
    private static String escapeJsString(String text) {
        if (text == null) {
            return null;
        }
        // Backslashes are doubled first; otherwise the backslashes added for quotes and newlines
        // would be doubled again. For example, a backslash followed by a quote becomes four
        // characters: two backslashes, then a backslash and a quote.
        return text.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }
}
