/*
 * Web view client for a WebRenderable that marks its page as loaded and sends clicked links to
 * activities instead of letting the web view navigate. Custom audio and video schemes are
 * rewritten to plain http and opened in the matching player activity. App links go to this package
 * through an implicit intent, and anything else opens in the web activity.
 */
package com.pelvalia.player.rendering.renderable;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvalia.AudioActivity;
import com.pelvalia.VideoActivity;
import com.pelvalia.WebActivity;
import com.pelvalia.util.DeviceQuirks;

class LinkWebViewClient extends WebViewClient
{
    final WebRenderable owner;

    LinkWebViewClient(WebRenderable owner)
    {
        this.owner = owner;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        // The owner's preRender checks this flag, so the page is drawn only after this callback
        // has run.
        owner.pageLoaded = true;
        CookieSyncManager.getInstance().sync();
        if (DeviceQuirks.isPreHoneycomb)
        {
            view.getContext().sendBroadcast(new Intent("com.pelvalia.redraw_ui"));
        }
    }

    /**
     * Inspect which protocol/activity handles the URL.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        if (url.startsWith("video://"))
        {
            // Only the scheme prefix changes; the rest of the address is passed on unchanged as
            // the intent's data.
            url = url.replaceFirst("video://", "http://");
            Intent intent = new Intent(view.getContext(), VideoActivity.class);

            intent.setData(Uri.parse(url));
            view.getContext().startActivity(intent);
        }
        else if (url.startsWith("audio://"))
        {
            url = url.replaceFirst("audio://", "http://");
            Intent intent = new Intent(view.getContext(), AudioActivity.class);

            intent.setData(Uri.parse(url));
            view.getContext().startActivity(intent);
        }
        else if (url.startsWith("http://m.company.example/open/") || url.startsWith("layar://"))
        {
            url = url.replace("http://m.company.example/open/", "layar://");
            Uri uri = Uri.parse(url);
            Intent intent = new Intent();

            intent.setData(uri);
            // Restricting the intent to this package keeps it from resolving to another app.
            intent.setPackage(view.getContext().getPackageName());
            view.getContext().startActivity(intent);
        }
        else
        {
            Intent intent = new Intent(view.getContext(), WebActivity.class);

            intent.putExtra("UrlToOpen", url);
            view.getContext().startActivity(intent);
        }
        // Returning true for every URL stops the web view from loading the link itself.
        return true;
    }

}
