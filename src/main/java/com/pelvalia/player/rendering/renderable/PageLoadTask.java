/*
 * Downloads a page off the main thread and shows it in the owner's web view. doInBackground runs
 * fetchPage, which sends the web view's stored cookies and the configured extra headers with the
 * request. It writes the response cookies back to the cookie manager, makes sure the page's
 * viewport meta tag asks for device-dpi density, and returns the rewritten HTML, or null on
 * failure. onPostExecute then runs showPage on the main thread, which loads that HTML with the
 * document's base URI and clears the owner's reference to this task.
 */
package com.pelvalia.player.rendering.renderable;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.pelvalia.player.PlayerConfig;

import java.io.IOException;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

class PageLoadTask extends AsyncTask<String, Void, String>
{
    /**
     * Set by fetchPage and read later by showPage as the base for resolving relative links in the
     * loaded HTML.
     */
    private String baseUrl;

    private String url;

    final WebRenderable owner;

    PageLoadTask(WebRenderable owner)
    {
        this.owner = owner;
    }

    protected String fetchPage(final String... params)
    {
        url = params[0];
        try
        {
            Connection connection = Jsoup.connect(url);
            
            // get cookies for this url and pass them to Jsoup
            CookieManager cookieManager = CookieManager.getInstance();
            String cookies = cookieManager.getCookie(url);
            if (cookies != null && !"".equals(cookies))
            {
                String[] nvPairs = cookies.split("; ");
                for (String nvPair : nvPairs)
                {
                    // A pair whose value itself contains '=' splits into more than two parts and
                    // is skipped, so 'a=1; b=x=y' sends only cookie a.
                    String[] nvArray = nvPair.split("=");
                    if (nvArray.length == 2)
                    {
                        connection.cookie(nvArray[0], nvArray[1]);
                    }
                }
            }

            // Additional user headers are set in PlayerConfig.

            Map<String, String> userHeaders = PlayerConfig.getInstance().getHttpHeaders();
            for (String key : userHeaders.keySet())
            {
                connection.header(key, userHeaders.get(key));
            }
            
            Document doc = connection.get();
            baseUrl = doc.baseUri();
            
            // save cookies in the cookie manager (this also strips secure and httponly attributes)
            Map<String, String> cookiesMap = connection.response().cookies();
            if (cookiesMap != null && cookiesMap.size() > 0)
            {
                for (Map.Entry<String, String> entry : cookiesMap.entrySet())
                {
                    cookieManager.setCookie(url, entry.getKey() + "=" + entry.getValue());
                }
                CookieSyncManager.getInstance().sync();
            }

            // set viewport meta tags (change existing ones or insert if none)
            Element head = doc.head();
            if (head != null)
            {
                Elements viewports = head.getElementsByAttributeValue("name", "viewport");
                Element viewport = null;
                // If several viewport meta tags exist, the last one found is the one edited.
                for (int i = 0; i < viewports.size(); i++)
                {
                    if ("meta".equals(viewports.get(i).tagName()))
                    {
                        viewport = viewports.get(i);
                    }
                }
                if (viewport != null)
                {
                    String content = viewport.attr("content");
                    if (content != null && !content.contains("target-densitydpi"))
                    {
                        // For example, content width=device-width becomes width=device-width,
                        // target-densitydpi=device-dpi, while content that already names the
                        // density setting is left alone.
                        viewport.attr("content", content + ", target-densitydpi=device-dpi");
                    }
                } else
                {
                    head.prepend("<meta name='viewport' content='target-densitydpi=device-dpi' />");
                }
            }
            return doc.html();
        } catch (IllegalArgumentException e)
        {
            Log.e(WebRenderable.TAG, "Failed to load data", e);
        } catch (IOException e)
        {
            Log.e(WebRenderable.TAG, "Failed to load data", e);
        }
        // Reached after either caught exception; showPage treats null as nothing to display.
        return null;        
    }
    
    protected void showPage(final String data)
    {
        if (data != null && owner.webView != null)
        {
            owner.webView.loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", url);
        }
        // Cleared whether or not any HTML was shown.
        owner.loadTask = null;
    }

    @Override
    protected String doInBackground(final String[] params)
    {
        return fetchPage(params);
    }

    @Override
    protected void onPostExecute(final String data)
    {
        showPage(data);
    }
}
