/*
 * Collects the SDK's settings in one mutable object: app credentials, init and watch listeners, an
 * AdHomeListener, HTTPS settings, environment and library names, and a web view. Setters return
 * this, so a config can be built in one chained expression, and the fields are also public, so
 * they can be assigned directly. setWebView is the only setter with a side effect: it installs a
 * JavaScript bridge object on the view it keeps.
 */
package com.velnelia.cgad.config;

import cgsdk.ad.home.callback.listener.AdHomeListener;

import com.velnelia.cgad.ad.listener.CgAdInitListener;
import com.velnelia.cgad.ad.listener.CgAdParamRequestCallback;
import com.velnelia.cgad.ad.listener.CgAdWatchListener;
import com.velnelia.cgad.js.CgAdJsInterface;
import com.velnelia.cgad.js.CgWebView;

import java.lang.ref.WeakReference;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

public class CgAdSdkConfig {
    public CgAdInitListener cgAdInitListener;
    public CgAdWatchListener cgAdWatchListener;

    public CgAdParamRequestCallback cgAdParamRequestCallback;
    public String appId;
    public String publicKey;
    public String appSecret;
    public int appNo;

    public HostnameVerifier hostnameVerifier;
    public SSLSocketFactory sslSocketFactory;
    public String env;
    public String libName;

    public AdHomeListener cgAdHomeListener;

    /**
     * Held weakly so this config does not keep the view alive; getWebView returns null once the
     * view has been collected.
     */
    public WeakReference<CgWebView> webViewWeakReference;

    /**
     * Every field starts null or zero, and no value is validated when it is set.
     */
    public CgAdSdkConfig() {
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public CgAdInitListener getCgAdInitListener() {
        return cgAdInitListener;
    }

    public CgAdWatchListener getCgAdWatchListener() {
        return cgAdWatchListener;
    }

    public CgAdParamRequestCallback getCgAdParamRequestCallback() {
        return cgAdParamRequestCallback;
    }

    public CgWebView getWebView() {
        // Null until setWebView has been called at least once.
        if (webViewWeakReference == null) return null;
        return webViewWeakReference.get();
    }

    public CgAdSdkConfig setWebView(CgWebView webView) {
        // A null webView still replaces the reference, which clears any view set earlier and
        // registers no bridge.
        this.webViewWeakReference = new WeakReference<>(webView);
        if (webView != null) {
            // Each call builds a new CgAdJsInterface and registers it on the view under
            // CgAdJsInterface.KEY_OF_CG_AD_JS_BRIDGE.
            webView.cgAddJavascriptInterface(new CgAdJsInterface(), CgAdJsInterface.KEY_OF_CG_AD_JS_BRIDGE);
        }
        return this;
    }

    public int getAppNo() {
        return appNo;
    }

    /**
     * Like the other fluent setters, this stores the value and returns the same instance for
     * chaining.
     */
    public CgAdSdkConfig setAppNo(int appNo) {
        this.appNo = appNo;
        return this;
    }

    public CgAdSdkConfig setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public CgAdSdkConfig setAppSecret(String appSecret) {
        this.appSecret = appSecret;
        return this;
    }

    public CgAdSdkConfig setPublicKey(String publicKey) {
        this.publicKey = publicKey;
        return this;
    }

    public CgAdSdkConfig setCgAdInitListener(CgAdInitListener cgAdInitListener) {
        this.cgAdInitListener = cgAdInitListener;
        return this;
    }

    public CgAdSdkConfig setCgAdWatchListener(CgAdWatchListener cgAdWatchListener) {
        this.cgAdWatchListener = cgAdWatchListener;
        return this;
    }

    public CgAdSdkConfig setCgAdParamRequestCallback(CgAdParamRequestCallback cgAdParamRequestCallback) {
        this.cgAdParamRequestCallback = cgAdParamRequestCallback;
        return this;
    }

    public HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    /**
     * Stores both values as given, with no check that either is non-null; this is the only setter
     * for the pair.
     */
    public CgAdSdkConfig enableHttps(HostnameVerifier hostnameVerifier, SSLSocketFactory sslSocketFactory) {
        this.hostnameVerifier = hostnameVerifier;
        this.sslSocketFactory = sslSocketFactory;
        return this;
    }

    public String getEnv() {
        return env;
    }

    public CgAdSdkConfig setEnv(String env) {
        this.env = env;
        return this;
    }

    public String getLibName() {
        return libName;
    }

    public CgAdSdkConfig setLibName(String libName) {
        this.libName = libName;
        return this;
    }

    public AdHomeListener getCgAdHomeListener() {
        return cgAdHomeListener;
    }

    public CgAdSdkConfig setCgAdHomeListener(AdHomeListener cgAdHomeListener) {
        this.cgAdHomeListener = cgAdHomeListener;
        return this;
    }
}
