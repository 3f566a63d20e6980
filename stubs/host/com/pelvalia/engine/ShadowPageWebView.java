/*
 * Stands in for the web engine behind android.webkit.WebView's touch handling, which the host does
 * not have: a web view showing a page takes the touches, as the page would; without a page a touch
 * is not handled. All else is Robolectric's ShadowWebView.
 */
package com.pelvalia.engine;

import android.view.MotionEvent;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {

    @Implementation(methodName = "onTouchEvent")
    protected boolean onPageTouch(MotionEvent event) {
        // A page shown through loadData alone is not counted, so its touches go unhandled here.
        return getLastLoadDataWithBaseURL() != null || getLastLoadedUrl() != null;
    }
}
