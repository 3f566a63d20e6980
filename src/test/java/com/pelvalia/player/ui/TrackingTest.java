package com.pelvalia.player.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.view.MotionEvent.*;

import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelvalia.core.scenegraph.modifiers.BrightnessModifier;
import com.pelvalia.WebActivity;
import com.pelvalia.camera.CameraController;
import com.pelvalia.player.CameraSettings;
import com.pelvalia.player.R;
import com.pelvalia.player.scenegraph.JNINode;
import com.pelvalia.player.scenegraph.NamedNode;
import com.pelvalia.player.scenegraph.PoiNode;
import com.pelvalia.player.scenegraph.QrCodeNode;
import com.pelvalia.player.vision.qrcode.QRCodeController;
import com.pelvalia.player.vision.reference.ReferenceImageSession;
import com.pelvalia.sdk.LayarSDKClient;
import com.pelvalia.sdk.LayarSDKFragment;
import com.pelvalia.sdk.data.Layer;
import com.pelvalia.sdk.data.Poi;
import com.pelvalia.sfplus.ARActivity;
import com.pelvalia.stubs.ContentServer;

import de.greenrobot.event.EventBus;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Camera tracking in the SDK screen: QR codes, a reference-image layer, detaching. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ContentServer server;
    private ActivityController<ARActivity> controller;
    private ARActivity activity;
    private ArFragment ar;
    private Camera camera;
    /**
     * The reference image: drawn in start, written as page.png, and copied pixel by pixel into
     * preview frames.
     */
    private final BufferedImage page = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
    /**
     * Event strings in arrival order, such as "qr …" or "added book_page"; lost images are not
     * recorded.
     */
    private final List<String> events = new ArrayList<String>();

    /**
     * Quotes and BASE are replaced before writing, as in start and in the reload test; image key
     * page shows up in the scene and tracker as book_page.
     */
    private static final String LAYER = "{'layer':{'name':'book','title':'Book'},"
            + "'referenceImages':[{'key':'page','imageUrl':'page.png'}],"
            + "'hotspots':[{'id':'p1','anchor':{'referenceImage':'page'},'imageURL':'BASE/pic.png'}]}";

    @Before
    public void start() throws Exception {
        EventBus.getDefault().removeAllStickyEvents();
        server = new ContentServer(folder.getRoot(), 0);
        // A fixed seed gives the same page every run: a diagonal gradient plus noise 0–39, taken
        // mod 256 and repeated in R, G and B by multiplying with 0x010101.
        java.util.Random random = new java.util.Random(5);
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 80; x++) {
                page.setRGB(x, y, (x * 3 + y * 2 + random.nextInt(40)) % 256 * 0x010101);
            }
        }
        ImageIO.write(page, "png", new File(folder.getRoot(), "page.png"));
        Files.copy(TrackingTest.class.getResourceAsStream("/com/pelvalia/player/ui/pic.png"), new File(folder.getRoot(), "pic.png").toPath());
        Files.write(new File(folder.getRoot(), "book.json").toPath(),
                LAYER.replace('\'', '"').replace("BASE", server.getUrl()).getBytes(StandardCharsets.UTF_8));
        System.setProperty("pelvalia.server", server.getUrl());
        controller = Robolectric.buildActivity(ARActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("layar://book"))).setup();
        activity = controller.get();
        LayarSDKFragment sdk = (LayarSDKFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layar_sdk_fragment);
        // Only these two client callbacks are overridden and recorded.
        sdk.setSdkClient(new LayarSDKClient() {
            public void onQRCodeRecognized(String content) {
                events.add("qr " + content);
            }

            public void onAugmentClicked(Layer layer, Poi poi) {
                events.add("clicked " + poi.getId());
            }
        });
        ar = (ArFragment) sdk.getChildFragmentManager().findFragmentById(R.id.layar_content_fragment);
        ar.addListener(new StatusListener() {
            public void onImageAdded(String key) { events.add("added " + key); }
            // Found events record the data, not the key, so a QR code appears as its content.
            public void onImageFound(String key, String data) { events.add("found " + data); }
            public void onImageLost(String key, String data) { }
            public void onImageRemoved(String key) { events.add("removed " + key); }
            public void onListenersUpdated() { }
        });
        // The Camera is a private field of CameraController; the shadow needs that exact instance
        // to deliver preview frames.
        Field field = CameraController.class.getDeclaredField("camera");
        field.setAccessible(true);
        camera = (Camera) field.get(ar.getCameraController());
        // Tests rely on all three: the tracking session, the loaded image, and the POI node in the
        // scene.
        waitFor(() -> ar.getSession() instanceof ReferenceImageSession
                && ((ReferenceImageSession) ar.getSession()).isLoaded("book_page") && node(PoiNode.class, "p1") != null);
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        server.stop();
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /** A preview frame (NV21) of a grey wall with the page's top left at (px, py) and/or a QR code in the middle. */
    private void frame(int px, int py, String qr) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full-size Y plane followed by a half-size interleaved chroma plane, hence
        // width*height*3/2 bytes; filling with 128 gives mid grey with neutral colour.
        byte[] data = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(data, (byte) 128);
        // A negative px leaves the page out. Only the Y plane is written, from each pixel's low
        // byte, which equals its grey level here; the page must fit inside the preview size.
        for (int y = 0; px >= 0 && y < 60; y++) {
            for (int x = 0; x < 80; x++) {
                data[(py + y) * size.width + px + x] = (byte) page.getRGB(x, y);
            }
        }
        // A 160×160 code centred in the frame, with dark modules as luminance 0 and light ones as
        // 255.
        BitMatrix code = qr != null ? new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 160, 160) : null;
        for (int y = 0; code != null && y < 160; y++) {
            for (int x = 0; x < 160; x++) {
                data[(size.height / 2 - 80 + y) * size.width + size.width / 2 - 80 + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        // Delivers the frame to the preview callback, then idles the looper so posted results
        // reach the UI.
        shadowOf(camera).invokePreviewCallback(data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the node's private brightnessModifier, then that modifier's private brightness float.
     */
    private static float brightness(PoiNode node) throws Exception {
        Field modifier = PoiNode.class.getDeclaredField("brightnessModifier");
        modifier.setAccessible(true);
        Field value = BrightnessModifier.class.getDeclaredField("brightness");
        value.setAccessible(true);
        return value.getFloat(modifier.get(node));
    }

    /**
     * Sleeps in real time and advances the looper clock by the same amount, so timers on either
     * clock see the time pass.
     */
    private void pause(long ms) throws Exception {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Depth-first search from the AR view's scene root; returns the first match or null.
     */
    private <T extends JNINode> T node(Class<T> type, String key) {
        return find(ar.arView.getRoot(), type, key);
    }

    private static <T extends JNINode> T find(JNINode parent, Class<T> type, String key) {
        for (JNINode child : parent.getChildren()) {
            // PoiNodes match on their POI id and other nodes on their NamedNode key.
            if (type.isInstance(child) && (child instanceof PoiNode ? ((PoiNode) child).getPoi().id : ((NamedNode) child).getKey()).equals(key)) {
                return type.cast(child);
            }
            T found = find(child, type, key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A touch with one pointer per (x, y) pair. */
    private void touch(int action, float... xy) {
        // Pointer i gets id i and the i-th (x, y) pair; an odd trailing value is ignored.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time is 10 ms before now, with no meta state, buttons or flags, and a touchscreen
        // source.
        ar.arView.dispatchTouchEvent(MotionEvent.obtain(now - 10, now, action, properties.length, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        // Lets 20 ms of uptime pass between events, so successive events carry different times.
        SystemClock.sleep(20);
    }

    /** Two fingers about the middle of the view, from radius r0 at a0 degrees to r1 at a1 (counter-clockwise). */
    private void twoFingers(float r0, float a0, float r1, float a1) {
        // The fingers are placed symmetrically about the centre, at (cx - dx, cy + dy) and (cx +
        // dx, cy - dy); screen y points down, so growing angles turn counter-clockwise.
        float cx = ar.arView.getWidth() / 2f, cy = ar.arView.getHeight() / 2f;
        float[] xy = null;
        // Eleven steps, i = 0 to 10. Step 0 puts the first finger down alone, then the second;
        // later steps move both.
        for (int i = 0; i <= 10; i++) {
            double r = r0 + (r1 - r0) * i / 10f, a = Math.toRadians(a0 + (a1 - a0) * i / 10f);
            float dx = (float) (r * Math.cos(a)), dy = (float) (r * Math.sin(a));
            xy = new float[] {cx - dx, cy + dy, cx + dx, cy - dy};
            if (i == 0) {
                touch(ACTION_DOWN, xy[0], xy[1]);
            }
            // ACTION_POINTER_DOWN with pointer index 1 shifted into the action's index bits.
            touch(i == 0 ? ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT : ACTION_MOVE, xy);
        }
        touch(ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT, xy);
        touch(ACTION_UP, xy[0], xy[1]);
        // Runs the scene-graph update so world matrices read after the gesture are current.
        ar.arView.getSceneGraph().update();
    }

    @Test
    public void scannedLayerCodeIsAnnouncedAndTapLaunchesItsLayer() throws Exception {
        // px -1 leaves the page out, so only the QR code is in the frame.
        frame(-1, 0, "layar://other?x=1");
        assertTrue(events.contains("qr layar://other?x=1"));
        assertTrue(events.contains("found layar://other?x=1"));
        // The code gets a scene node keyed qr: plus its content, visible once seen.
        assertTrue(node(QrCodeNode.class, "qr:layar://other?x=1").isVisible());

        // A tap at the centre, where frame draws the code, hits that node and launches the code's
        // layar URI.
        touch(ACTION_DOWN, ar.arView.getWidth() / 2f, ar.arView.getHeight() / 2f);
        touch(ACTION_UP, ar.arView.getWidth() / 2f, ar.arView.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("layar://other?x=1", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(events.contains("clicked layar://other?x=1"));
    }

    @Test
    public void pageShowsItsNodeAtThePoseAndFadesAwayAfter800ms() throws Exception {
        assertTrue(ar.getTrackingController().containsTarget("book_page"));
        Camera.Size size = camera.getParameters().getPreviewSize();
        // page centred 100 px left of the middle: 80 px wide, one unit, at the 70-degree field of view
        frame(size.width / 2 - 140, size.height / 2 - 30, null);
        NamedNode ref = node(NamedNode.class, "book_page");
        assertTrue(ref.isVisible());
        // The POI anchored to the page hangs under the page's node.
        assertSame(ref, node(PoiNode.class, "p1").getParent());
        double focal = size.width / 2 / Math.tan(Math.toRadians(35));
        float[] pose = ref.getLocalMatrix();
        assertEquals(-focal / 80, pose[14], 1e-3);
        assertEquals(-100 / 80.0, pose[12], 1e-3);
        assertTrue(events.contains("added book_page"));
        // Highlighting a POI that sits on an image halves its brightness.
        ar.highlightKey("p1"); // as a press on the POI does: a POI on an image dims
        assertEquals(0.5f, brightness(node(PoiNode.class, "p1")), 0f);

        // A first frame without the page neither hides the node nor reports removal.
        frame(-1, 0, null);
        assertTrue("still fading", ref.isVisible());
        assertFalse(events.contains("removed book_page"));
        // After 900 ms, beyond the 800 ms fade, the next frame without the page hides the node and
        // reports removal.
        pause(900);
        frame(-1, 0, null);
        assertFalse(ref.isVisible());
        assertTrue(events.contains("removed book_page"));
    }

    @Test
    public void detachedPageTakesGesturesAndResetResumesTracking() throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Page centred in the frame: left edge at width/2 - 40, top at height/2 - 30.
        frame(size.width / 2 - 40, size.height / 2 - 30, null);
        // a finger on the middle of the button, through the window as a user's tap
        View button = activity.findViewById(R.id.detach_button);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        float bx = at[0] + button.getWidth() / 2f, by = at[1] + button.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Sent through the activity at the button's window position, so the touch goes through
        // view hit-testing rather than performClick.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, ACTION_DOWN, bx, by, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, ACTION_UP, bx, by, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ar.isContentDetached());
        assertFalse(ar.getTrackingController().isTrackingEnabled());
        PoiNode p1 = node(PoiNode.class, "p1");
        // The detached content is held in detachResult under the image key, and p1 is moved under
        // it.
        JNINode content = ar.detachResult.getNode("book_page");
        assertSame(content, p1.getParent());

        float cx = ar.arView.getWidth() / 2f, cy = ar.arView.getHeight() / 2f;
        // Waits out the fit into view before taking the baseline matrix.
        pause(600); // the fit into view is done
        ar.arView.getSceneGraph().update();
        float[] before = content.getWorldMatrix().clone();
        // one finger drags right: the content follows
        touch(ACTION_DOWN, cx, cy);
        for (int i = 1; i <= 5; i++) {
            touch(ACTION_MOVE, cx + 40 * i, cy);
        }
        touch(ACTION_UP, cx + 200, cy);
        ar.arView.getSceneGraph().update();
        // m is not fetched again after later gestures, so the later asserts read this same array
        // after each update.
        float[] m = content.getWorldMatrix();
        // Entry 12 is x translation; the drag of 200 px must move it by more than 0.01.
        assertTrue(m[12] > before[12] + 0.01);
        twoFingers(50, 0, 200, 0); // spread: bigger
        // In the column-major 4×4, m[0] and m[1] are the x axis; its length is the scale, so
        // spreading from 50 to 200 px must exceed 1.5.
        assertTrue(Math.hypot(m[0], m[1]) > 1.5);
        twoFingers(100, 0, 100, 90); // turn a quarter counter-clockwise
        // atan2 of the x axis gives the turn about z; a quarter turn is 90° within 15°.
        assertEquals(90, Math.toDegrees(Math.atan2(m[1], m[0])), 15);
        // Both fingers move down by 150 px at constant spacing, which tilts the content instead of
        // scaling or turning it.
        touch(ACTION_DOWN, cx - 100, cy); // two fingers side by side shove down: tilted
        touch(ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, cx - 100, cy, cx + 100, cy);
        for (int i = 1; i <= 5; i++) {
            touch(ACTION_MOVE, cx - 100, cy + 30 * i, cx + 100, cy + 30 * i);
        }
        touch(ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT, cx - 100, cy + 150, cx + 100, cy + 150);
        touch(ACTION_UP, cx - 100, cy + 150);
        ar.arView.getSceneGraph().update();
        // m[6] is the y axis's z component, which becomes non-zero when tilted.
        assertTrue(m[6] > 0.2);
        // No touch mode remains once every finger is up.
        assertNull(ar.touchMode);

        // Pressing the button again reattaches: tracking resumes and p1 returns under the page's
        // node.
        activity.findViewById(R.id.detach_button).performClick();
        assertFalse(ar.isContentDetached());
        assertTrue(ar.getTrackingController().isTrackingEnabled());
        assertSame(node(NamedNode.class, "book_page"), p1.getParent());
    }

    @Test
    public void detachedPoiMovedToAnotherImageStaysOffThePageAfterReset() throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        frame(size.width / 2 - 40, size.height / 2 - 30, null);
        activity.findViewById(R.id.detach_button).performClick();
        PoiNode p1 = node(PoiNode.class, "p1");
        // Adds a second image, cover, using the same picture, and moves p1's anchor to it.
        Files.write(new File(folder.getRoot(), "book.json").toPath(), LAYER.replace("'page.png'}]", "'page.png'},{'key':'cover','imageUrl':'page.png'}]")
                .replace("'referenceImage':'page'", "'referenceImage':'cover'").replace('\'', '"').replace("BASE", server.getUrl()).getBytes(StandardCharsets.UTF_8));
        ar.getSession().reload();
        // The reload builds a new p1 node; waiting for a different instance shows it exists.
        waitFor(() -> node(PoiNode.class, "p1") != p1);
        // Reattaching leaves the old node without a parent and places the new one under
        // book_cover, not back on the page.
        activity.findViewById(R.id.detach_button).performClick();
        assertFalse(ar.isContentDetached());
        assertNull(p1.getParent());
        assertEquals("book_cover", ((NamedNode) node(PoiNode.class, "p1").getParent()).getKey());
    }

    @Test
    public void cameraReopenedOnResumeShowsItsPreview() throws Exception {
        SurfaceView surface = (SurfaceView) ar.getCameraController().getPreviewSurface();
        // Calls the holder's callbacks so the preview surface counts as created, as on first
        // display.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // Pause and resume close and reopen the camera without recreating the surface, so the new
        // camera must get the existing holder.
        controller.pause().resume(); // a translucent screen came and went; the surface stayed
        Field field = CameraController.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera reopened = (Camera) field.get(ar.getCameraController());
        assertNotSame(camera, reopened);
        assertSame(surface.getHolder(), shadowOf(reopened).getPreviewDisplay());
    }

    @Test
    public void codesGoToWhatTheyPointAt() {
        CameraSettings executor = new CameraSettings(ar);
        // Each row pairs a code with the intent action it must start; the code itself becomes the
        // intent's data.
        String[][] kinds = {{"tel:+3120", Intent.ACTION_DIAL}, {"SMSTO:+3120", Intent.ACTION_SENDTO}, {"geo:52.1,4.3", Intent.ACTION_VIEW}};
        for (String[] kind : kinds) {
            assertTrue(QRCodeController.handleCode(activity, executor, kind[0]));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(kind[1], intent.getAction());
            assertEquals(kind[0], intent.getDataString());
        }
        // http(s) URLs open in WebActivity with the URL in UrlToOpen.
        assertTrue(QRCodeController.handleCode(activity, executor, "https://example.com/a"));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.com/a", web.getStringExtra("UrlToOpen"));
        // Plain text is not handled: false, and no activity starts.
        assertFalse(QRCodeController.handleCode(activity, executor, "just some words"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The same content gives the same id.
        assertEquals(QRCodeController.generateQRCodeId("http://a.example/v"), QRCodeController.generateQRCodeId("http://a.example/v"));
    }

    @Test
    public void nothingToDetachWithoutATrackedPage() {
        // With no tracked page, detaching returns false and leaves tracking on.
        assertFalse(ar.detachTrackedImages());
        assertFalse(ar.isContentDetached());
        assertTrue(ar.getTrackingController().isTrackingEnabled());
    }
}
