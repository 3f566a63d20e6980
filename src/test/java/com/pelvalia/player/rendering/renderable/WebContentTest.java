/*
 * Runs PageLoadTask.fetchPage and LinkWebViewClient against a local com.sun HttpServer. The server
 * records each request's headers and sets a session cookie. It answers with a small page whose
 * viewport meta content is the request's query, and the page has no viewport tag when there is no
 * query. The tests check the headers sent, the cookie jar, the rewritten page, and the activity
 * each tapped link starts.
 */
package com.pelvalia.player.rendering.renderable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.pelvalia.player.PlayerConfig;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Fetching a POI's page (cookies, headers, viewport) and routing the links tapped in it. */
@RunWith(RobolectricTestRunner.class)
public class WebContentTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).get();
    private final List<Headers> received = new ArrayList<Headers>();
    private HttpServer server;
    private String url;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address, and url is built from
        // the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Headers are appended in arrival order, so received.get(0) holds the test's first
        // request.
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestHeaders());
            String query = exchange.getRequestURI().getQuery();
            byte[] page = ("<html><head>" + (query != null ? "<meta name='viewport' content='" + query + "'>" : "")
                    + "</head><body>Hi</body></html>").getBytes();
            exchange.getResponseHeaders().add("Set-Cookie", "session=s1");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.html";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String fetch(String url) {
        new WebView(activity); // WebRenderable makes its view before it fetches the page
        return new PageLoadTask(null).fetchPage(url);
    }

    @Test
    public void sendsWholeCookiePairsAndTheConfiguredHeadersAndKeepsTheReplyCookies() {
        CookieManager.getInstance().setCookie(url, "visitor=v1");
        // This value contains a second '=', and the Cookie header checked below must carry only
        // the visitor pair, without this cookie.
        CookieManager.getInstance().setCookie(url, "odd=a=b");
        PlayerConfig.getInstance().getHttpHeaders().put("X-Client", "sfplus");
        fetch(url);
        assertEquals("visitor=v1", received.get(0).getFirst("Cookie"));
        assertEquals("sfplus", received.get(0).getFirst("X-Client"));
        assertTrue(CookieManager.getInstance().getCookie(url).contains("session=s1"));
    }

    @Test
    public void viewportGetsTheDeviceDensity() {
        // A page with no viewport tag gets one holding only the device density. A given width is
        // kept, with the density appended after a comma. A page that already names a density is
        // left as it is.
        assertTrue(fetch(url).contains("<meta name=\"viewport\" content=\"target-densitydpi=device-dpi\">"));
        assertTrue(fetch(url + "?width=320").contains("content=\"width=320, target-densitydpi=device-dpi\""));
        assertTrue(fetch(url + "?target-densitydpi=120").contains("content=\"target-densitydpi=120\""));
    }

    @Test
    public void linksOpenTheMatchingScreen() {
        String[][] routes = {
                {"video://m.example/c.mp4", "com.pelvalia.VideoActivity", "http://m.example/c.mp4"},
                {"audio://m.example/s.mp3", "com.pelvalia.AudioActivity", "http://m.example/s.mp3"},
                {"http://m.company.example/open/demo?x=1", "com.pelvalia.sfplus", "layar://demo?x=1"},
                {"https://www.example.org/", "com.pelvalia.WebActivity", "https://www.example.org/"}};
        for (String[] route : routes) {
            // Each handled link returns true and starts one activity, which is read back below.
            assertTrue(new LinkWebViewClient(null).shouldOverrideUrlLoading(new WebView(activity), route[0]));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // Explicit intents are compared by class name, and the sfplus intent is compared by
            // package.
            assertEquals(route[1], intent.getComponent() == null ? intent.getPackage() : intent.getComponent().getClassName());
            assertEquals(route[2], intent.getData() != null ? intent.getDataString() : intent.getStringExtra("UrlToOpen"));
        }
    }
}
