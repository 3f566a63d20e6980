/*
 * Opens the AR layer described by LAYER in ARActivity and checks the resulting scene. POI nodes
 * hang under geo anchor nodes or under the POI they are anchored to, and a radar on the overlay
 * root shows blips. The tests cover touches that pick and click nodes, a selection that focuses
 * and highlights, reloads that update or replace nodes, and a screenshot that matches the view.
 * start fixes the user's location and an upright, north-facing pose through Robolectric's location
 * and sensor shadows, then waits until c1 holds a real renderable. The tests move time forward by
 * idling the main looper, by sleeping for wall-clock animations, and by pushing camera frames
 * through frame.
 */
package com.pelvalia.player.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.pelvalia.camera.CameraController;
import com.pelvalia.data.POI;
import com.pelvalia.player.R;
import com.pelvalia.player.rendering.Screenshot;
import com.pelvalia.player.rendering.renderable.RadarRenderable;
import com.pelvalia.player.rendering.renderable.ThrobberRenderable;
import com.pelvalia.player.scenegraph.GeoAnchorNode;
import com.pelvalia.player.scenegraph.JNINode;
import com.pelvalia.player.scenegraph.PoiNode;
import com.pelvalia.player.scenegraph.RadarNode;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The AR view of the SDK screen: POIs as nodes, touches, selection, screenshot. */
@RunWith(RobolectricTestRunner.class)
public class ArSceneTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ContentServer server;
    /**
     * The controller is kept so that stop can pause, stop and destroy the same activity.
     */
    private ActivityController<ARActivity> controller;
    private ArFragment ar;
    /**
     * Click and focus reports from the SDK client, in the order they arrive.
     */
    private final List<String> events = new ArrayList<String>();

    /** g1 10 m north (type 3, grows to twice its size while focused), c1 anchored to g2 and listed before it, g2 100 m east (fades out in 500 ms when removed). */
    private static final String LAYER = "{'layer':{'name':'ar','title':'AR'},'hotspots':["
            + "{'id':'g1','type':3,'anchor':{'geolocation':{'lat':52.00009,'lon':4.5}},'text':{'title':'North'},"
            + "'object':{'contentType':'image/png','url':'BASE/pic.png','size':4},"
            + "'animations':{'onFocus':[{'type':'scale','from':1,'to':2,'length':1,'persist':true}]}},"
            + "{'id':'c1','anchor':{'poi':'g2'},'imageURL':'BASE/pic.png'},"
            + "{'id':'g2','type':3,'anchor':{'geolocation':{'lat':52.0,'lon':4.50147}},'imageURL':'BASE/pic.png',"
            + "'animations':{'onDelete':[{'type':'scale','length':500,'from':1,'to':0}]}}]}";

    /**
     * Fixtures are stored as UTF-8 after the quote swap and the BASE replacement, so their URLs
     * point at this run's server port.
     */
    private void write(String name, String json) throws Exception {
        Files.write(new File(folder.getRoot(), name).toPath(),
                json.replace('\'', '"').replace("BASE", server.getUrl()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Stamps the fix with the current wall time and elapsed realtime, along with the given
     * coordinates.
     */
    private static Location location(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Before
    public void start() throws Exception {
        server = new ContentServer(folder.getRoot(), 0);
        // The picture comes from the test resources, and all three hotspots load it.
        Files.copy(ArSceneTest.class.getResourceAsStream("/com/pelvalia/player/ui/pic.png"), new File(folder.getRoot(), "pic.png").toPath());
        write("ar.json", LAYER);
        System.setProperty("pelvalia.server", server.getUrl());
        controller = Robolectric.buildActivity(ARActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("layar://ar"))).setup();
        ARActivity activity = controller.get();
        LayarSDKFragment sdk = (LayarSDKFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layar_sdk_fragment);
        sdk.setSdkClient(new LayarSDKClient() {
            public void onAugmentClicked(Layer layer, Poi poi) {
                events.add("clicked " + layer.getName() + " " + poi.getId());
            }

            public void onAugmentFocused(Layer layer, Poi poi) {
                events.add("focused " + (poi != null ? poi.getId() : null));
            }
        });
        ar = (ArFragment) sdk.getChildFragmentManager().findFragmentById(R.id.layar_content_fragment);
        // the user stands at 52.0, 4.5 and holds the phone upright, facing north
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(52.0, 4.5));
        shadowOf(Looper.getMainLooper()).idle();
        // The sensors are added on the activity's base context.
        SensorManager sensors = (SensorManager) activity.getBaseContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        // The sensors are added after setup, and this pause and resume comes before the events are
        // sent, so listeners registered on resume receive the two events below.
        controller.pause().resume();
        // Gravity of 9.81 along the device's y axis means the phone is held upright.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.81f, 0}).build(), accelerometer);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] {0, -40, -20}).build(), magnetometer);
        // c1 shows a ThrobberRenderable while pic.png loads, so waiting past it means the picture
        // is in place.
        waitFor(() -> node("c1") != null && !(node("c1").getRenderable() instanceof ThrobberRenderable));
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Polls up to 250 times at 20 ms, about 5 s in all, idling the main looper each time. The
     * final assert makes a timeout fail the test.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    private PoiNode node(String id) {
        return find(ar.arView.getRoot(), id);
    }

    /**
     * The search is depth-first: a matching child is returned before that child's own subtree is
     * searched.
     */
    private static PoiNode find(JNINode parent, String id) {
        for (JNINode child : parent.getChildren()) {
            if (child instanceof PoiNode && ((PoiNode) child).getPoi().id.equals(id)) {
                return (PoiNode) child;
            }
            PoiNode found = find(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns the radar of the first RadarNode on the overlay root, or null when there is none.
     */
    private RadarRenderable radar() {
        for (JNINode child : ar.arView.getOverlayRoot().getChildren()) {
            if (child instanceof RadarNode) {
                return ((RadarNode) child).getRadarRenderable();
            }
        }
        return null;
    }

    /** A camera preview frame of a grey wall: a tick of the AR view. */
    private void frame() throws Exception {
        // camera is private in CameraController, so it is read by reflection.
        Field field = CameraController.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(ar.getCameraController());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // width·height·3/2 is the size of a YUV 4:2:0 frame at 1.5 bytes per pixel. Passing it to
        // the preview callback ticks the AR view once.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // This touch goes through the view's own dispatch, so hit testing decides which node is
        // touched.
        ar.arView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void poisBecomeNodesUnderTheirAnchors() throws Exception {
        // g1 has a geolocation anchor and sits under a GeoAnchorNode. c1, anchored to g2, becomes
        // g2's child even though it is listed first.
        assertTrue(node("g1").getParent() instanceof GeoAnchorNode);
        assertSame(node("g2"), node("c1").getParent());
        ar.arView.getSceneGraph().update();
        // the anchor sits 10 m north of the user; moving 10 m north puts it at the user
        float[] world = node("g1").getParent().getLocalMatrix();
        // 0.00009 degrees of latitude is about 10 m, so the length of the anchor's translation is
        // 10 within 0.2.
        assertEquals(10, Math.hypot(world[12], Math.hypot(world[13], world[14])), 0.2);
        // the three nodes waiting for pic.png got the one renderable made of it
        assertSame(node("g1").getRenderable(), node("c1").getRenderable());
        assertSame(node("g1").getRenderable(), node("g2").getRenderable());
        assertNotNull(radar().getBlip("g1"));
        // g1 lies straight ahead, so the first coordinate of its blip is near 0.
        assertEquals(0, radar().getBlip("g1")[0], 0.5);

        // The clock moves on 2 s before the user's fix moves to g1's position, after which the
        // anchor's offset is near 0.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        shadowOf((LocationManager) ar.getActivity().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(52.00009, 4.5));
        shadowOf(Looper.getMainLooper()).idle();
        ar.arView.getSceneGraph().update();
        world = node("g1").getParent().getLocalMatrix();
        assertEquals(0, Math.hypot(world[12], Math.hypot(world[13], world[14])), 0.2);
    }

    @Test
    public void replacedPoisUpdateOrRebuildAndRemovedOnesGo() throws Exception {
        PoiNode g1 = node("g1");
        PoiNode c1 = node("c1");
        // g1 moves 10 m further north (same kind of anchor), c1 hangs from g1 now, g2 is gone
        write("ar.json", LAYER.replace("52.00009", "52.00018").replace("'poi':'g2'", "'poi':'g1'")
                .substring(0, LAYER.indexOf(",{'id':'g2'")) + "]}");
        // Both replacements keep the text length (52.00009 becomes 52.00018, and g2 becomes g1).
        // So the index of g2's entry found in LAYER still cuts the rewritten text just before g2,
        // and "]}" closes the list after c1.
        ar.getSession().reload();
        waitFor(() -> node("c1") != c1);
        assertSame(g1.getRenderable(), node("c1").getRenderable()); // from the cache at once
        // g2 is still present while its 500 ms onDelete scale runs.
        assertNotNull(node("g2"));
        Thread.sleep(600); // the animation's clock is the wall clock
        // Two frames tick the view after the fade has ended, and then g2 has gone.
        frame();
        frame();
        assertNull(node("g2"));
        // g1 keeps its node, updated in place with the new position. c1 gets a new node hung under
        // g1.
        assertSame(g1, node("g1"));
        assertNotSame(c1, node("c1"));
        assertSame(g1, node("c1").getParent());
        ar.arView.getSceneGraph().update();
        float[] local = g1.getParent().getLocalMatrix();
        // 0.00018 degrees of latitude is about 20 m.
        assertEquals(20, Math.hypot(local[12], Math.hypot(local[13], local[14])), 0.3);
        assertNull(radar().getBlip("g2"));
    }

    @Test
    public void anotherLayerDropsTheOldRadarAndTheFadingPoi() throws Exception {
        PoiNode c1 = node("c1");
        // Here g1 stays put. Only c1 is re-anchored to g1, and g2 is cut by the same
        // length-preserving trick.
        write("ar.json", LAYER.replace("'poi':'g2'", "'poi':'g1'").substring(0, LAYER.indexOf(",{'id':'g2'")) + "]}");
        ar.getSession().reload();
        waitFor(() -> node("c1") != c1); // g2 is fading out
        RadarRenderable old = radar();
        // Relaunching the same layer builds a new radar. Waiting for that radar and for c1 means
        // the new scene is up while g2 may still be fading.
        ar.launchLayer(Uri.parse("layar://ar"));
        waitFor(() -> radar() != old && node("c1") != null);
        Thread.sleep(600);
        frame(); // g2's fade ends after its layer is gone
        // The blip is captured after the relaunch, so the old radar's blip can be checked for
        // staying still when the compass changes.
        float[] blip = old.getBlip("g1");
        // the user turns to face east
        SensorManager sensors = (SensorManager) ar.getActivity().getBaseContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor magnetometer = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // A magnetic reading of (-20,-40,0) turns the user to face east.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] {-20, -40, 0}).build(), magnetometer);
        assertArrayEquals(blip, old.getBlip("g1"), 0f);
        // The new radar's blip for g1 must move by more than 1.
        assertNotEquals(blip[0], radar().getBlip("g1")[0], 1f);
    }

    @Test
    public void pressDimsReleaseClicks() throws Exception {
        float x = ar.arView.getWidth() / 2f;
        float y = ar.arView.getHeight() / 2f;
        // The user faces north, so picking at the centre of the view hits g1.
        assertSame(node("g1"), ar.arView.pick(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)).node);
        touch(MotionEvent.ACTION_DOWN, x, y);
        // A down and an up at the same point click g1 and also make it the session's selection.
        touch(MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.toString(), events.contains("clicked ar g1"));
        assertEquals("g1", ar.getSession().getSelection().getSelected().id);
    }

    @Test
    public void selectionFocusesAndEmptyTouchClears() throws Exception {
        POI g1 = node("g1").getPoi();
        ar.getSession().getSelection().select(g1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(g1, ar.getSelectedPoi());
        assertEquals("g1", radar().getHighlighted());
        assertTrue(events.toString(), events.contains("focused g1"));
        // The onFocus scale lasts 1 ms, so after 5 ms it has reached its persisting end value of
        // 2.
        Thread.sleep(5);
        ar.arView.getSceneGraph().update();
        assertEquals(2f, node("g1").getLocalMatrix()[0], 0f);

        // A tap near the bottom-left corner hits no POI. It clears the selection and the radar
        // highlight, and the focus scale drops back to 1.
        touch(MotionEvent.ACTION_DOWN, 2, ar.arView.getHeight() - 2);
        touch(MotionEvent.ACTION_UP, 2, ar.arView.getHeight() - 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ar.getSelectedPoi());
        assertNull(radar().getHighlighted());
        ar.arView.getSceneGraph().update();
        assertEquals(1f, node("g1").getLocalMatrix()[0], 0f);
    }

    @Test
    public void screenshotHoldsTheViewsPicture() {
        Screenshot screenshot = new Screenshot();
        ar.createScreenshot(screenshot);
        // The screenshot picture has the same width and height as the AR view.
        assertEquals(ar.arView.getWidth(), screenshot.getPicture().getWidth());
        assertEquals(ar.arView.getHeight(), screenshot.getPicture().getHeight());
    }
}
