/*
 * Renders a POI's web content as a textured view: the base class draws the WebView that createView
 * builds, sized from the POI's viewport, or 512 by 512 when there is none. createView configures
 * the WebView, installs the link-routing client and starts a PageLoadTask for the content URL, and
 * rendering stays off until the client marks the page loaded. Single-finger touches are mapped
 * from picked surface coordinates into page pixels and forwarded to the WebView, and the first
 * handled tap is reported once on the event bus.
 */
package com.pelvalia.player.rendering.renderable;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvalia.core.rendering.PickResult;
import com.pelvalia.core.rendering.Renderable;
import com.pelvalia.core.rendering.opengl.shaders.GenericShaderManager;
import com.pelvalia.data.POI;
import com.pelvalia.data.POI.Viewport;
import com.pelvalia.player.MainHandlers;
import com.pelvalia.player.events.AugmentTapEvent;
import com.pelvalia.util.TaskUtils;

public class WebRenderable extends ViewRenderable
{
    static final String TAG = WebRenderable.class.getSimpleName();

    /**
     * Package-visible so that PageLoadTask can load HTML into the WebView and LinkWebViewClient
     * can set pageLoaded; loadTask is cleared by the task itself once it finishes.
     */
    WebView webView;
    PageLoadTask loadTask;
    boolean pageLoaded;
    
    private POI poi;
    private Viewport viewport;

    private float aspectRatio;

    private boolean clickSent;

    private WebViewClient client = new LinkWebViewClient(this);

    public WebRenderable(final Context context, final Handler handler, final POI poi,
        final GenericShaderManager shaderManager, final Renderable background)
    {
        super(context, handler, getWidth(poi), getHeight(poi), shaderManager, background);
        Log.d(TAG, "WebRenderable constructor");
        this.poi = poi;
        this.viewport = poi.content.viewport;
        // The float cast keeps the division fractional, so a 1024 by 512 viewport gives 2.0.
        this.aspectRatio = (float)getWidth(poi) / getHeight(poi);
        initializeView();
    }

    public static int getWidth(final POI poi)
    {
        return (poi.content.viewport != null) ? poi.content.viewport.width : 512;
    }

    public static int getHeight(final POI poi)
    {
        return (poi.content.viewport != null) ? poi.content.viewport.height : 512;
    }

    @Override
    protected View createView(final Context context)
    {
        Log.d(TAG, "createView");

        webView = new WebView(context);

        webView.layout(0, 0, getWidth(poi), getHeight(poi));

        // Initialize settings
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setGeolocationDatabasePath(context.getCacheDir().getAbsolutePath());
        // Scrollbars are hidden by default and shown only when the viewport asks for them.
        if (viewport == null || !viewport.scrollbarsEnabled)
        {
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);
        }
        if (viewport != null)
        {
            webView.getSettings().setSupportZoom(viewport.zoomEnabled);
        }
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setDrawingCacheEnabled(true);
        webView.setWebViewClient(client);

        webView.setWebChromeClient(new WebRenderableChromeClient(this));
        
        loadTask = new PageLoadTask(this);
        TaskUtils.execute(loadTask, new String[] {poi.content.url});
        
        return webView;
    }

    @Override
    public boolean handleTouch(MotionEvent ev, PickResult result)
    {
        boolean handled = false;
        Log.d(TAG, "handleTouch: " + result.touchX + ", " + result.touchY);
        if (ev.getPointerCount() > 1)
        {
            // multitouch events are not forwarded to the page
            return false;
        }
        MotionEvent clonedEvent = MotionEvent.obtain(ev);
        if (clonedEvent != null)
        {
            // Maps the picked point into page pixels: with aspectRatio 2, touchX -1 gives x 0 and
            // touchX 0 gives half of pixelWidth, while touchY 0.5 gives y 0 and touchY -0.5 gives
            // pixelHeight.
            clonedEvent.setLocation((result.touchX / aspectRatio + 0.5F) * pixelWidth, (0.5F - result.touchY) * pixelHeight);
            if (webView.onTouchEvent(clonedEvent))
            {
                if (!clickSent)
                {
                    // report only the first handled tap
                    MainHandlers.getBus().post(new AugmentTapEvent(poi));
                    clickSent = true;
                }
                // The copy made by obtain is recycled on both branches, because it is not needed
                // once the WebView has seen it.
                clonedEvent.recycle();
                handled = true;
            } else
            {
                clonedEvent.recycle();
            }
        }
        return handled;
    }

    @Override
    public boolean isTouchSupported()
    {
        // Without a viewport the page receives no touches.
        return (viewport != null)? viewport.interactive : false;
    }
    
    @Override
    protected boolean preRender()
    {
        // don't render until page load is complete
        return pageLoaded? super.preRender() : false;
    }
}
