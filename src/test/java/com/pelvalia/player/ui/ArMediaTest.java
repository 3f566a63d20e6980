/*
 * Starts the SDK's ARActivity on a layer that ContentServer serves from a temporary folder, then
 * follows taps on its nodes. The layer has one hotspot showing a web page and one playing a video.
 * A LayarSDKClient records clicks and playback starts in heard, and nodes are found by id in the
 * AR view's scene tree once they appear. The video test builds the full-screen VideoActivity from
 * the started intent and checks that it resumes where the inline player stopped.
 */
package com.pelvalia.player.ui;

import static com.pelvalia.sfplus.SdkScreens.started;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.VideoView;

import com.pelvalia.sfplus.SdkScreens;
import com.pelvalia.VideoActivity;
import com.pelvalia.core.rendering.PickResult;
import com.pelvalia.player.R;
import com.pelvalia.player.rendering.renderable.WebRenderable;
import com.pelvalia.player.scenegraph.JNINode;
import com.pelvalia.player.scenegraph.PoiNode;
import com.pelvalia.sdk.LayarSDKClient;
import com.pelvalia.sdk.LayarSDKFragment;
import com.pelvalia.sdk.data.Layer;
import com.pelvalia.sdk.data.Poi;
import com.pelvalia.sfplus.ARActivity;
import com.pelvalia.stubs.ContentServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/** A POI's web page and video in the AR view. */
@RunWith(RobolectricTestRunner.class)
public class ArMediaTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ContentServer server;
    private ARActivity activity;
    private ArFragment ar;
    private final List<String> heard = new ArrayList<String>();

    /**
     * After single quotes become double quotes, each BASE in the fixture text is replaced with the
     * server's URL.
     */
    private void write(String name, String text) throws Exception {
        Files.write(new File(folder.getRoot(), name).toPath(), text.replace('\'', '"').replace("BASE", server.getUrl()).getBytes());
    }

    /**
     * The search is depth-first: it returns the first PoiNode with the given id and searches each
     * child's subtree before the child's later siblings.
     */
    private static PoiNode find(JNINode parent, String id) {
        for (JNINode child : parent.getChildren()) {
            PoiNode found = child instanceof PoiNode && ((PoiNode) child).getPoi().id.equals(id) ? (PoiNode) child : find(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private PoiNode node(String id) throws Exception {
        // Waits until the node for the id appears in the AR view's tree.
        LayerMenuTest.waitFor(() -> find(ar.arView.getRoot(), id) != null);
        return find(ar.arView.getRoot(), id);
    }

    private void tap(PoiNode node) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Sends a down and then an up at (10,10), with the pick result naming the node
            // directly instead of coming from hit testing. The looper is idled afterwards so that
            // posted callbacks run before the caller checks.
            ar.onTouch(MotionEvent.obtain(0, 0, action, 10, 10, 0), new PickResult(node, 0, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void start() throws Exception {
        server = new ContentServer(folder.getRoot(), 0);
        write("media.json", "{'layer':{'name':'media'},'hotspots':[{'id':'page','anchor':{'geolocation':{'lat':52.5,'lon':4.5}},"
                + "'object':{'contentType':'text/html','url':'BASE/page.html','viewport':{'width':512,'height':256,'interactive':true}}},"
                + "{'id':'clip','anchor':{'geolocation':{'lat':52.5,'lon':4.6}},'object':{'contentType':'video/mp4','url':'BASE/clip.mp4'}}]}");
        write("page.html", "<html><head><meta name='viewport' content='width=device-width'></head><body>Hi</body></html>");
        // The clip URL is registered with the shadow media player, with a 10 000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.getUrl() + "/clip.mp4"), new ShadowMediaPlayer.MediaInfo(10_000, 0));
        System.setProperty("pelvalia.server", server.getUrl());
        activity = started(Robolectric.buildActivity(ARActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("layar://media")))).setup().get();
        LayarSDKFragment sdk = (LayarSDKFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layar_sdk_fragment);
        // The client is set after setup, so it hears only the taps the tests make.
        sdk.setSdkClient(new LayarSDKClient() {
            public void onAugmentClicked(Layer layer, Poi poi) {
                heard.add("clicked " + poi.getId());
            }

            public void onVideoPlaybackStarted(Layer layer, Poi poi) {
                heard.add("video " + poi.getId());
            }
        });
        ar = (ArFragment) sdk.getChildFragmentManager().findFragmentById(R.id.layar_content_fragment);
    }

    @After
    public void stop() {
        server.stop();
        SdkScreens.destroyAll();
    }

    @Test
    public void htmlPoiShowsItsPageAndHandsOnTheFirstTap() throws Exception {
        PoiNode page = node("page");
        // webView is a private field of WebRenderable, so it is read by reflection.
        Field field = WebRenderable.class.getDeclaredField("webView");
        field.setAccessible(true);
        WebView webView = (WebView) field.get(page.getRenderable());
        ShadowWebView web = shadowOf(webView);
        LayerMenuTest.waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
        // The served page's device-width viewport comes back with the device density appended.
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("content=\"width=device-width, target-densitydpi=device-dpi\""));

        Method drawn = WebRenderable.class.getDeclaredMethod("preRender"); // shown only once loaded
        drawn.setAccessible(true);
        // preRender returns false until the WebViewClient gets onPageFinished, so the page is not
        // drawn before it has loaded.
        assertEquals(false, drawn.invoke(page.getRenderable()));
        web.getWebViewClient().onPageFinished(webView, server.getUrl() + "/page.html");
        assertEquals(true, drawn.invoke(page.getRenderable()));
        tap(page);
        tap(page);
        // Two taps give a single click event, because only the first tap is handed to the client.
        assertEquals(List.of("clicked page"), heard);
    }

    @Test
    public void videoPoiPlaysOnTapAndGoesFullScreenAtItsPositionOnTheNextTap() throws Exception {
        PoiNode clip = node("clip");
        tap(clip);
        assertEquals(List.of("video clip"), heard);

        // Three seconds of player time pass before the second tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        tap(clip);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(server.getUrl() + "/clip.mp4", intent.getDataString());
        VideoActivity full = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        VideoView video = (VideoView) full.findViewById(R.id.video);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        // The full-screen player starts at 3000 ms or later, the position the inline player had
        // reached.
        assertTrue(video.getCurrentPosition() >= 3000);
    }
}
