package com.pelvalia.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.pelvalia.AudioActivity;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/** Web pages and videos of POIs in the AR view (issue 8's jobs 2 and 3). */
@RunWith(RobolectricTestRunner.class)
public class ArMediaTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ContentServer server;
    private ARActivity activity;
    private ArFragment ar;
    private final List<String> heard = new ArrayList<String>();

    private void write(String name, String text) throws Exception {
        Files.write(new File(folder.getRoot(), name).toPath(),
                text.replace('\'', '"').replace("BASE", server.getUrl()).getBytes(StandardCharsets.UTF_8));
    }

    private PoiNode node(JNINode parent, String id) {
        for (JNINode child : parent.getChildren()) {
            PoiNode found = child instanceof PoiNode && ((PoiNode) child).getPoi().id.equals(id)
                    ? (PoiNode) child : node(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private PoiNode node(String id) throws Exception {
        LayerMenuTest.waitFor(() -> node(ar.arView.getRoot(), id) != null);
        return node(ar.arView.getRoot(), id);
    }

    private void tap(PoiNode node) {
        long now = SystemClock.uptimeMillis();
        ar.onTouch(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0), new PickResult(node, 0, 0));
        ar.onTouch(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0), new PickResult(node, 0, 0));
    }

    @Before
    public void start() throws Exception {
        server = new ContentServer(folder.getRoot(), 0);
        write("media.json", "{'layer':{'name':'media','title':'Media'},'hotspots':["
                + "{'id':'page','anchor':{'geolocation':{'lat':52.5,'lon':4.5}},'object':{'contentType':'text/html',"
                + "'url':'BASE/page.html','viewport':{'width':512,'height':256,'interactive':true}}},"
                + "{'id':'clip','anchor':{'geolocation':{'lat':52.5,'lon':4.6}},'object':{'contentType':'video/mp4',"
                + "'url':'BASE/clip.mp4'}}]}");
        write("page.html", "<html><head><meta name='viewport' content='width=device-width'></head>"
                + "<body><a href='audio://127.0.0.1/song.mp3'>Song</a></body></html>");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.getUrl() + "/clip.mp4"),
                new ShadowMediaPlayer.MediaInfo(10_000, 0));
        System.setProperty("pelvalia.server", server.getUrl());
        activity = Robolectric.buildActivity(ARActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("layar://media"))).setup().get();
        LayarSDKFragment sdk = (LayarSDKFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layar_sdk_fragment);
        sdk.setSdkClient(new LayarSDKClient() {
            @Override
            public void onAugmentClicked(Layer layer, Poi poi) {
                heard.add("clicked " + poi.getId());
            }

            @Override
            public void onVideoPlaybackStarted(Layer layer, Poi poi) {
                heard.add("video " + poi.getId());
            }
        });
        ar = (ArFragment) sdk.getChildFragmentManager().findFragmentById(R.id.layar_content_fragment);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void htmlPoiShowsItsPageAndHandsOnTapsAndLinks() throws Exception {
        PoiNode page = node("page");
        LayerMenuTest.waitFor(() -> !server.getRequests().isEmpty()
                && server.getRequests().get(server.getRequests().size() - 1).path.equals("/page.html"));
        LayerMenuTest.waitFor(() -> shadowOf(webViewOf(page)).getLastLoadDataWithBaseURL() != null);
        ShadowWebView web = shadowOf(webViewOf(page));
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("content=\"width=device-width, target-densitydpi=device-dpi\""));

        web.performSuccessfulPageLoadClientCallbacks();
        tap(page);
        tap(page);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("clicked page"), heard);

        web.getWebViewClient().shouldOverrideUrlLoading(webViewOf(page), "audio://127.0.0.1/song.mp3");
        Intent audio = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioActivity.class.getName(), audio.getComponent().getClassName());
        assertEquals("http://127.0.0.1/song.mp3", audio.getDataString());
    }

    private static WebView webViewOf(PoiNode node) throws Exception {
        Field field = WebRenderable.class.getDeclaredField("webView");
        field.setAccessible(true);
        return (WebView) field.get(node.getRenderable());
    }

    @Test
    public void videoPoiPlaysOnTapAndGoesFullScreenOnTheNextTap() throws Exception {
        PoiNode clip = node("clip");
        tap(clip);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("video clip"), heard);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        tap(clip);
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(server.getUrl() + "/clip.mp4", full.getDataString());
        assertTrue(full.getLongExtra(VideoActivity.EXTRA_MEDIA_TIME, 0) >= 3000);
        assertFalse(heard.size() > 1);
    }
}
