/*
 * Stands in for the web engine behind android.webkit.WebView's touch handling, which the host does
 * not have: a web view showing a page takes a touch that lands on it, as the page would; without a
 * page, or outside the view, the touch is not handled. All else is Robolectric's ShadowWebView.
 */
package com.pelvalia.engine;

import android.view.MotionEvent;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {

    @RealObject
    private WebView webView;

    @Implementation
    protected boolean onTouchEvent(MotionEvent event) {
        boolean page = getLastLoadDataWithBaseURL() != null || getLastLoadedUrl() != null;
        return page && event.getX() >= 0 && event.getX() < webView.getWidth()
                && event.getY() >= 0 && event.getY() < webView.getHeight();
    }
}
