package com.pelvalia.session;

import static com.pelvalia.sfplus.SdkScreens.started;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.pelvalia.sfplus.SdkScreens;
import com.pelvalia.data.GeoPOI;
import com.pelvalia.data.POI;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.R;
import com.pelvalia.player.geo.session.GeoSession;
import com.pelvalia.player.scenegraph.LayerNode;
import com.pelvalia.player.ui.ArFragment;
import com.pelvalia.sdk.LayarSDKClient;
import com.pelvalia.sdk.data.Layer;
import com.pelvalia.sdk.data.Poi;
import com.pelvalia.sfplus.ARActivity;
import com.pelvalia.stubs.ContentServer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Launching a layer from the app's intent against the content-server stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class LayerLaunchTest {

    /**
     * The server is built on this folder's root, so writeLayer's file is what it has to offer; a
     * test that writes nothing offers no layer.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ContentServer server;

    /** Background work of the AsyncTasks, run when the test says. */
    private final List<Runnable> background = new ArrayList<Runnable>();

    /**
     * Holds "layerName/context" from onLayerLaunched; it stays null until a layer launches.
     */
    private String launchedContext;
    /**
     * One "layerName/poiId" entry per onAugmentShown call, in call order.
     */
    private final List<String> shown = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // Sticky events stay in the default bus between tests in the same JVM, so they are cleared
        // before this test's fragments register.
        EventBus.getDefault().removeAllStickyEvents();
        server = new ContentServer(folder.getRoot(), 0);
        // Set before any launch so that the layer requests go to this test's server.
        System.setProperty("pelvalia.server", server.getUrl());
        // Every AsyncTask's background work is queued here instead of run, so a load stays pending
        // until serve() drains the queue.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    @After
    public void tearDown() {
        server.stop();
        SdkScreens.destroyAll();
    }

    private void writeLayer(String... hotspots) throws Exception {
        // One layer "sights" with a single context "city", which is why a launch reports
        // "sights/city"; with no hotspots the array is empty.
        String doc = "{\"layer\": {\"name\": \"sights\", \"title\": \"Sights\", \"geoAction\": true,"
                + " \"contexts\": [{\"name\": \"city\"}]}, \"hotspots\": [" + String.join(",", hotspots) + "]}";
        // Overwrites the file, so the next refresh fetches whatever was written last.
        Files.write(new File(folder.getRoot(), "sights.json").toPath(), doc.getBytes(StandardCharsets.UTF_8));
    }

    private static String hotspot(String id, String title) {
        // A hotspot anchored at 52.37, 4.89 with an HTML object, a material override, a transform,
        // one action and one onFocus animation; id and title are pasted unescaped, so they must
        // hold no quotes.
        return "{\"id\": \"" + id + "\", \"anchor\": {\"geolocation\": {\"lat\": 52.37, \"lon\": 4.89}},"
                + " \"text\": {\"title\": \"" + title + "\", \"description\": \"About " + id + "\"},"
                + " \"object\": {\"url\": \"page.html\", \"contentType\": \"text/html\","
                + "   \"viewport\": {\"width\": 320, \"height\": 200, \"interactive\": true},"
                + "   \"override\": {\"materials\": [{\"materialId\": \"m\", \"diffuseColor\": \"#ff0000\"}]}},"
                + " \"transform\": {\"scale\": 2, \"rotate\": {\"angle\": 90}},"
                + " \"actions\": [{\"uri\": \"http://example.org/" + id + "\", \"label\": \"More\"}],"
                + " \"animations\": {\"onFocus\": [{\"type\": \"scale\", \"length\": 500}]}}";
    }

    /** Runs the background work and delivers its results until nothing is left. */
    private void serve() {
        // Running background work can post results, and delivering those results can queue new
        // work. The loop idles the looper after each drain and stops only when idling leaves the
        // queue empty.
        do {
            while (!background.isEmpty()) {
                // Removing from the front runs the tasks in the order they were queued.
                background.remove(0).run();
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (!background.isEmpty());
    }

    private ARActivity launch(String uri) {
        // started() registers the controller so tearDown destroys this activity.
        ARActivity activity = started(Robolectric.buildActivity(ARActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(uri)))).setup().get();
        // The client is installed after setup(), but the layer load is still pending in the queue,
        // so its launch and augment callbacks are all captured here.
        activity.setSdkClient(new LayarSDKClient() {
            @Override
            public void onLayerLaunched(Layer layer, String context) {
                launchedContext = layer.getName() + "/" + context;
            }

            @Override
            public void onAugmentShown(Layer layer, Poi poi) {
                shown.add(layer.getName() + "/" + poi.getId());
            }
        });
        // The fix lies near the hotspots; its latitude 52.36 is what the first test expects to
        // find in the request query.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.36);
        here.setLongitude(4.9);
        // A current timestamp, so the fix is as recent as a live one.
        here.setTime(System.currentTimeMillis());
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(here);
        // Finishes the layer load before the test looks at the screen.
        serve();
        return activity;
    }

    private static ArFragment arFragment(ARActivity activity) {
        // The AR fragment is a child of the SDK fragment, so it is looked up in that fragment's
        // child manager.
        Fragment sdk = activity.getSupportFragmentManager().findFragmentById(R.id.layar_sdk_fragment);
        return (ArFragment) sdk.getChildFragmentManager().findFragmentById(R.id.layar_content_fragment);
    }

    private static LayerNode poiNodes(ArFragment fragment) throws Exception {
        // poiNodes is private; renaming it breaks these tests with NoSuchFieldException.
        Field field = ArFragment.class.getDeclaredField("poiNodes");
        field.setAccessible(true);
        return (LayerNode) field.get(fragment);
    }

    /** The ids of the POI nodes the AR view holds. */
    private static TreeSet<String> arPoiIds(ArFragment fragment) throws Exception {
        // The sorted set makes toString independent of node order, giving for example "[a, b]".
        TreeSet<String> ids = new TreeSet<String>();
        for (Object node : poiNodes(fragment).getPois()) {
            ids.add(((com.pelvalia.player.scenegraph.PoiNode) node).getPoi().id);
        }
        return ids;
    }

    @Test
    public void launchesGeoLayerAndHandsItsPoisToTheArView() throws Exception {
        // a hotspot whose text has no title is malformed: the others still load
        writeLayer(hotspot("a", "Tower"), hotspot("b", "Bridge"), hotspot("x", "X").replace("\"title\"", "\"name\""));

        // The radius parameter from the URI has to reach the server's query.
        ArFragment fragment = arFragment(launch("layar://sights?radius=500"));

        LayerSession session = fragment.getSession();
        assertTrue(session instanceof GeoSession);
        assertEquals("sights/city", launchedContext);
        assertEquals("[a, b]", arPoiIds(fragment).toString());
        // The last request is taken as the layer fetch; its query must carry the radius,
        // version=8.3 and the simulated latitude.
        String query = server.getRequests().get(server.getRequests().size() - 1).query;
        assertTrue(query, query.contains("radius=500") && query.contains("version=8.3") && query.contains("lat=52.36"));

        List<POI> added = new ArrayList<POI>();
        // No serve() follows, yet added is read at once: the session reports the POIs it already
        // holds to a new listener while adding it.
        session.addListener(new Recorder(added, new ArrayList<POI>(), new ArrayList<POI>()));
        GeoPOI tower = (GeoPOI) added.get(0);
        assertEquals("Tower", tower.title);
        // mapX holds the hotspot latitude 52.37 as a float, so it is compared with a tolerance.
        assertEquals(52.37f, tower.mapX, 1e-4);
        assertEquals(320, tower.content.viewport.width);
        assertEquals(1, tower.content.materials.materials.size());
        assertEquals("http://example.org/a", tower.actions[0].url);
        assertEquals(2, tower.actions.length);
        assertEquals(1, tower.animations.getAnimations(3).size());
        // Only a and b, in load order; the malformed x is never shown.
        assertEquals("[sights/a, sights/b]", shown.toString());
    }

    @Test
    public void reloadTellsReplacedRemovedAndAddedPois() throws Exception {
        // The plaque is anchored to hotspot c rather than to a location.
        String plaque = "{\"id\": \"plaque\", \"anchor\": {\"poi\": \"c\"}}";
        writeLayer(hotspot("a", "Tower"), hotspot("b", "Bridge"), hotspot("c", "Gate"), plaque);
        ARActivity activity = launch("layar://sights");
        ArFragment fragment = arFragment(activity);
        List<POI> added = new ArrayList<POI>();
        List<POI> replaced = new ArrayList<POI>();
        List<POI> removed = new ArrayList<POI>();
        fragment.getSession().addListener(new Recorder(added, replaced, removed));
        // Drops the POIs that addListener reported at once, so only the reload's changes are
        // counted.
        added.clear();

        // Against the first load, a is unchanged, b is retitled, d is new, and c goes with the
        // plaque anchored to it. The expected result is added [d], replaced [b], removed [c,
        // plaque], and a appears in none of them.
        writeLayer(hotspot("a", "Tower"), hotspot("b", "Old bridge"), hotspot("d", "Mill"));
        shadowOf(activity).clickMenuItem(R.id.menu_refresh_progress);
        serve();

        assertEquals("[d] [b] [c, plaque]", ids(added) + " " + ids(replaced) + " " + ids(removed));
        assertEquals("Old bridge", replaced.get(0).title);
        assertEquals("[a, b, d]", arPoiIds(fragment).toString());

        // the gate comes back without the plaque: no node of the removed plaque comes with it
        writeLayer(hotspot("a", "Tower"), hotspot("c", "Gate"));
        shadowOf(activity).clickMenuItem(R.id.menu_refresh_progress);
        serve();
        assertEquals("[a, c]", arPoiIds(fragment).toString());
        // The gate's node comes back with no children.
        assertEquals(0, poiNodes(fragment).getPoi("c").getChildren().size());
    }

    @Test
    public void unknownLayerShowsTheMessage() {
        // No layer file is written, so the server has nothing by this name.
        ARActivity activity = launch("layar://nosuchlayer");

        assertEquals(activity.getString(R.string.error_layer_deleted), ShadowToast.getTextOfLatestToast());
        // A failed launch leaves the fragment without a session.
        assertEquals(null, arFragment(activity).getSession());
    }

    @Test
    public void failedReloadShowsTheMessageAndKeepsThePois() throws Exception {
        writeLayer(hotspot("a", "Tower"));
        ARActivity activity = launch("layar://sights");
        // Stopping the server after the first load makes the reload fail while the loaded POIs are
        // kept.
        server.stop();

        shadowOf(activity).clickMenuItem(R.id.menu_refresh_progress);
        serve();

        assertEquals(activity.getString(R.string.unable_to_connect), ShadowToast.getTextOfLatestToast());
        assertEquals("[a]", arPoiIds(arFragment(activity)).toString());
    }

    /**
     * Keeps list order, unlike arPoiIds, so these strings depend on the order the session reports
     * POIs in.
     */
    private static String ids(List<POI> pois) {
        List<String> ids = new ArrayList<String>();
        for (POI poi : pois) {
            ids.add(poi.id);
        }
        return ids.toString();
    }

    /**
     * Appends every onPoisChanged batch to the three lists the test owns and ignores layer
     * updates.
     */
    private static class Recorder implements LayerListener {
        private final List<POI> added, replaced, removed;

        Recorder(List<POI> added, List<POI> replaced, List<POI> removed) {
            this.added = added;
            this.replaced = replaced;
            this.removed = removed;
        }

        @Override
        public void onLayerUpdated(Layer20 layer, int anchorFlags) {
        }

        @Override
        public void onPoisChanged(Layer20 layer, List added, List replaced, List removed) {
            // The parameters are raw Lists, so their elements are added unchecked.
            this.added.addAll(added);
            this.replaced.addAll(replaced);
            this.removed.addAll(removed);
        }
    }
}
