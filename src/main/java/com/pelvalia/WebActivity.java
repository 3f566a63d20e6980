/*
 * Loads one URL from its intent into a WebView with JavaScript turned on.
 */
package com.pelvalia;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvalia.player.R;

/**
 * Shows the web page of the "UrlToOpen" extra, with the "Title" extra, when given, as the
 * activity title. Links on the page open in the same view.
 */
public class WebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layar_activity_web);

        // Without the extra, the activity keeps the title it already has.
        String title = getIntent().getStringExtra("Title");
        if (title != null) {
            setTitle(title);
        }

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting any WebViewClient makes the WebView load followed links itself instead of
        // passing them to a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("UrlToOpen"));
    }
}
