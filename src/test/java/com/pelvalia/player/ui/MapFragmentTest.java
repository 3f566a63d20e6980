package com.pelvalia.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.pelvalia.data.POI;
import com.pelvalia.player.R;
import com.pelvalia.player.events.LayerChangedEvent;
import com.pelvalia.sdk.LayarSDKClient;
import com.pelvalia.sdk.data.Layer;
import com.pelvalia.sdk.data.Poi;
import com.pelvalia.sfplus.ARActivity;
import com.pelvalia.stubs.ContentServer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The layer's map as the SDK screen's menu_map shows it. */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ContentServer server;
    /**
     * Tasks handed to the overridden AsyncTask executor; they run only when serve runs them, on
     * the test thread.
     */
    private final List<Runnable> background = new ArrayList<Runnable>();
    private ActivityController<ARActivity> controller;
    private ARActivity activity;
    private GoogleMap map;
    private View mapView;
    /**
     * Id of the POI last passed to onAugmentFocused, or null after a focus with no POI.
     */
    private String focused;

    @Before
    public void setUp() throws Exception {
        // Sticky events persist in the default bus across tests, so an earlier test's
        // LayerChangedEvent would otherwise answer selected.
        EventBus.getDefault().removeAllStickyEvents();
        server = new ContentServer(folder.getRoot(), 0);
        System.setProperty("pelvalia.server", server.getUrl());
        // Set before showMap so the layer download queues into background instead of running on
        // its own.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    @After
    public void tearDown() {
        // controller is set only in showMap, so every test calls it.
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Overwrites walk.json, so a reload after a second call serves the new hotspots.
     */
    private void writeLayer(String... hotspots) throws Exception {
        Files.writeString(new File(folder.getRoot(), "walk.json").toPath(), "{\"layer\": {\"name\": \"walk\"},"
                + " \"hotspots\": [" + String.join(",", hotspots) + "]}");
    }

    /**
     * One geolocated hotspot whose description is "About " plus the title; this text becomes the
     * marker snippet.
     */
    private static String poi(String id, String title, double lat, double lon) {
        return "{\"id\": \"" + id + "\", \"anchor\": {\"geolocation\": {\"lat\": " + lat + ", \"lon\": " + lon + "}},"
                + " \"text\": {\"title\": \"" + title + "\", \"description\": \"About " + title + "\"}}";
    }

    /** Runs the pending downloads and the main looper, with 100 ms passing each round. */
    private void serve() {
        // Runs at least five rounds, giving delayed main-thread work 500 ms of looper time, and
        // keeps going while tasks remain, including tasks queued by callbacks the looper just ran.
        for (int i = 0; i < 5 || !background.isEmpty(); i++) {
            while (!background.isEmpty()) {
                // Taken from the front, so tasks run in the order they were queued.
                background.remove(0).run();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Launches the layer and switches to the map through the layer menu. */
    private void showMap() {
        showMap(new Intent(Intent.ACTION_VIEW, Uri.parse("layar://walk")));
    }

    private void showMap(Intent intent) {
        controller = Robolectric.buildActivity(ARActivity.class, intent).setup();
        activity = controller.get();
        activity.setSdkClient(new LayarSDKClient() {
            @Override
            public void onAugmentFocused(Layer layer, Poi poi) {
                focused = poi == null ? null : poi.getId();
            }
        });
        // Serving before the menu click means the layer has loaded when the map is shown.
        serve();
        shadowOf(activity).clickMenuItem(R.id.menu_map);
        serve();
        Fragment sdk = activity.getSupportFragmentManager().findFragmentById(R.id.layar_sdk_fragment);
        // Picks the visible MapFragment among the SDK fragment's children; map and mapView stay
        // null if none is visible.
        for (Fragment child : sdk.getChildFragmentManager().getFragments()) {
            if (child instanceof MapFragment && child.isVisible()) {
                mapView = child.getView();
                map = ((MapFragment) child).getMap();
            }
        }
    }

    private Marker marker(String title) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        return null;
    }

    /** title:hue of each marker, sorted */
    private String markers() {
        TreeSet<String> shown = new TreeSet<String>();
        for (Marker marker : map.getMarkers()) {
            // The hue is cast to int so 210.0 prints as 210; the TreeSet sorts the entries as
            // strings.
            shown.add(marker.getTitle() + ":" + (int) marker.getIcon().getHue());
        }
        return shown.toString();
    }

    /** A finger down and up on the map view at the point. */
    private void tap(Point point) {
        long now = SystemClock.uptimeMillis();
        // The up event follows the down 80 ms later at the same point.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, point.x, point.y, 0));
        serve();
    }

    private void tap(String title) {
        // Converts the marker's position to pixels through the current projection, so the tap
        // lands on it whatever the camera.
        tap(map.getProjection().toScreenLocation(marker(title).getPosition()));
    }

    private POI selected() {
        // Null when nothing is selected; throws if no LayerChangedEvent is stored.
        return EventBus.getDefault().getStickyEvent(LayerChangedEvent.class).getSession().getSelection().getSelected();
    }

    @Test
    public void mapShowsEveryPoiAndFitsTheCameraToThem() throws Exception {
        // Hotspot s is anchored to POI a rather than to a location and gets no marker, so three
        // markers show.
        writeLayer(poi("a", "Tower", 52.3702, 4.8952), poi("b", "Mill", 52.4102, 4.9552), poi("c", "Gate", 52.3302, 4.8552),
                "{\"id\": \"s\", \"anchor\": {\"poi\": \"a\"}, \"text\": {\"title\": \"Sign\"}}");
        showMap();

        // In these tests unselected markers have hue 210 and the selected one 240.
        assertEquals("[Gate:210, Mill:210, Tower:210]", markers());
        assertEquals("About Mill", marker("Mill").getSnippet());
        // 9 km apart: the bounds, 150 px from the edges of the laid-out map (padding on the narrow side)
        assertTrue(map.getCameraPosition().zoom < 16);
        Point gate = map.getProjection().toScreenLocation(marker("Gate").getPosition());
        Point mill = map.getProjection().toScreenLocation(marker("Mill").getPosition());
        // Gate is westmost and Mill eastmost, so they sit 150 px in from the left and right edges,
        // and their mean y is at mid-height.
        assertEquals(150, gate.x, 1);
        assertEquals(mapView.getWidth() - 150, mill.x, 1);
        assertEquals(mapView.getHeight() / 2, (gate.y + mill.y) / 2, 1);
    }

    @Test
    public void tappingAMarkerSelectsItsPoiAndTappingTheMapClearsIt() throws Exception {
        writeLayer(poi("a", "Tower", 52.3702, 4.8952), poi("b", "Mill", 52.3712, 4.8952), poi("c", "Gate", 52.3702, 4.8968));
        showMap();
        // 150 m across: zoom 16 on one of the markers
        CameraPosition camera = map.getCameraPosition();
        // POIs this close keep the camera at zoom 16, centred on exactly one marker's screen
        // point.
        assertEquals(16, camera.zoom, 0);
        Point centre = map.getProjection().toScreenLocation(camera.target);
        assertEquals(1, map.getMarkers().stream()
                .filter(m -> map.getProjection().toScreenLocation(m.getPosition()).equals(centre)).count());

        tap("Mill");
        // A marker tap selects its POI, reports it to the client as focused, and recolours only
        // that marker.
        assertEquals("b", selected().id);
        assertEquals("b", focused);
        assertEquals("[Gate:210, Mill:240, Tower:210]", markers());

        tap("Gate");
        assertEquals("c", selected().id);
        assertEquals("[Gate:240, Mill:210, Tower:210]", markers());

        // A tap on empty map at (5, 5) clears the selection and restores every hue.
        tap(new Point(5, 5));
        assertNull(selected());
        assertEquals("[Gate:210, Mill:210, Tower:210]", markers());
    }

    @Test
    public void tappingTheMapWithoutALayerDoesNothing() {
        // ACTION_MAIN names no layer, so there are no markers and the tap must not fail.
        showMap(new Intent(Intent.ACTION_MAIN));
        tap(new Point(5, 5));
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void reloadedPoisMoveTheirMarkers() throws Exception {
        writeLayer(poi("a", "Tower", 52.3702, 4.8952), poi("b", "Mill", 52.3712, 4.8952), poi("c", "Gate", 52.3702, 4.8968));
        showMap();
        tap("Gate");

        // a keeps its id under a new title and position, c is gone and d is new.
        writeLayer(poi("a", "Old tower", 52.3705, 4.8955), poi("b", "Mill", 52.3712, 4.8952), poi("d", "Dam", 52.3732, 4.8932));
        shadowOf(activity).clickMenuItem(R.id.menu_refresh_progress);
        serve();

        // Three markers remain: a's is retitled and moved, Gate's is gone, Dam's is added.
        assertEquals("[Dam:210, Mill:210, Old tower:210]", markers());
        assertEquals(3, map.getMarkers().size());
        assertEquals(52.3705, marker("Old tower").getPosition().latitude, 1e-6);
        // With Gate gone from the layer, nothing is selected.
        assertNull(selected());
        tap("Old tower");
        assertEquals("[Dam:210, Mill:210, Old tower:240]", markers());
    }
}
