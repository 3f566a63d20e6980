/*
 * Looks up WebView.onPause by reflection and invokes it; any failure, including a missing method,
 * is only printed.
 */
package com.pelvalia.util;

import android.webkit.WebView;

import java.lang.reflect.Method;

/**
 * Calls onPause on a WebView through reflection.
 *
 */
public class WebViewPauser {

    public static void pauseWebView(WebView webView) {
        try {
            Method m = WebView.class.getMethod("onPause");
            m.invoke(webView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
