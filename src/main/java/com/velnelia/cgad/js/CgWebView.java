/*
 * Host web view contract: load a URL and register a JavaScript bridge object under a key.
 */
package com.velnelia.cgad.js;

public interface  CgWebView {

    void cgLoadUrl(String url);

    void cgAddJavascriptInterface(Object interFace, String key);
}
