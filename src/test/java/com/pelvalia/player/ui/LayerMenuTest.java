package com.pelvalia.player.ui;

import static com.pelvalia.sfplus.SdkScreens.started;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvalia.sfplus.SdkScreens;
import com.pelvalia.WebActivity;
import com.pelvalia.data.POI;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.R;
import com.pelvalia.player.geo.FilterSettingsActivity;
import com.pelvalia.sdk.LayarSDKFragment;
import com.pelvalia.session.LayerListener;
import com.pelvalia.sfplus.ARActivity;
import com.pelvalia.stubs.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Layer actions, filters, layer details and website, POI details; result codes. */
@RunWith(RobolectricTestRunner.class)
public class LayerMenuTest {

    /**
     * Holds the files the content server serves; JUnit creates it before each test and deletes it
     * after.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Started in start on port 0 and stopped in stop; its request log is what requests filters.
     */
    private ContentServer server;
    private ARActivity activity;
    private LayarSDKFragment sdk;
    private ArFragment ar;
    /**
     * Filled by the session listener with every POI reported as added; start waits until it is
     * non-empty.
     */
    private final List<POI> pois = new ArrayList<POI>();

    /**
     * Polls up to 250 times, 20 ms apart (about 5 s), idling the main looper each round so
     * callbacks posted meanwhile run before the next check; the final assertTrue fails the test if
     * the condition never held.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /**
     * Keeps only requests whose method and path both match exactly, in recording order, so index 0
     * is the earliest.
     */
    private List<ContentServer.Request> requests(String method, String path) {
        return server.getRequests().stream().filter(r -> r.method.equals(method) && r.path.equals(path))
                .collect(Collectors.toList());
    }

    @Before
    public void start() throws Exception {
        server = new ContentServer(folder.getRoot(), 0);
        // The reply to the Vote action; its message field is the toast text layerActions waits
        // for.
        Files.writeString(new File(folder.getRoot(), "vote.json").toPath(), "{\"message\":\"Thanks\"}");
        // Written with single quotes for readability; replace turns them into JSON double quotes
        // and BASE into the server URL, so every action and the website point at this server. Both
        // the layer and the Vote action list lang, which the tests see as lang=EN.
        Files.writeString(new File(folder.getRoot(), "demo.json").toPath(), ("{'layer':{'name':'demo','title':'Demo',"
                + "'description':'Things to see','websiteUrl':'BASE/site','params':['lang'],'geoAction':true,"
                + "'filters':[{'type':'radius','max':3000},{'type':'keyword'}],'actions':["
                + "{'uri':'BASE/page','label':'Page','contentType':'text/html'},"
                + "{'uri':'BASE/song.mp3','label':'Song','contentType':'audio/mpeg'},{'uri':'layar://other','label':'Other'},"
                + "{'uri':'BASE/vote.json','label':'Vote','contentType':'application/vnd.layar.async','params':['lang']}]},"
                + "'hotspots':[{'id':'p1','anchor':{'geolocation':{'lat':52.5,'lon':4.5}},"
                + "'text':{'title':'Spot','description':'A spot'}}]}").replace('\'', '"').replace("BASE", server.getUrl()));
        // Registers a 5000 ms duration for the song URL, so the player shows 0:05 once prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.getUrl() + "/song.mp3"), new ShadowMediaPlayer.MediaInfo(5_000, 0));
        // Set before the activity is built, since the layer is requested during setup.
        System.setProperty("pelvalia.server", server.getUrl());
        activity = started(Robolectric.buildActivity(ARActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("layar://demo")))).setup().get();
        sdk = (LayarSDKFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layar_sdk_fragment);
        ar = (ArFragment) sdk.getChildFragmentManager().findFragmentById(R.id.layar_content_fragment);
        // The session exists only once the fragment is running, so the listener is added after
        // waiting for it.
        waitFor(() -> ar.getSession() != null);
        ar.getSession().addListener(new LayerListener() {
            public void onLayerUpdated(Layer20 layer, int anchorFlags) { }
            // Raw lists, as the listener declares them; only the added list is kept.
            public void onPoisChanged(Layer20 layer, List added, List replaced, List removed) { pois.addAll(added); }
        });
        // Setup ends only after the hotspot has arrived, so every test can use pois.get(0).
        waitFor(() -> !pois.isEmpty());
    }

    @After
    public void stop() {
        server.stop();
        SdkScreens.destroyAll();
    }

    /**
     * Idles the main looper first so a dialog shown by the last click is attached, then looks the
     * DialogFragment up by tag in the SDK fragment's child manager; an unknown tag throws a
     * NullPointerException.
     */
    private View dialogView(String tag, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) sdk.getChildFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(id);
    }

    /**
     * The info dialog's button panel holds one group of buttons as its first child, and index
     * picks a button in that group in order; index 3 is the fourth layer action, Vote.
     */
    private View infoButton(int index) {
        return ((ViewGroup) ((ViewGroup) dialogView("info", R.id.buttonPanel)).getChildAt(0)).getChildAt(index);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Opens the actions dialog from the menu, clicks the list item at position (the layer's action
     * order) and returns the next started intent; callers ignore it for the song and the vote.
     */
    private Intent chooseAction(int position) {
        shadowOf(activity).clickMenuItem(R.id.menu_layer_actions);
        shadowOf((ListView) dialogView("actions", android.R.id.list)).performItemClick(position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void layerActions() throws Exception {
        // Position 0 is the text/html Page action, which opens WebActivity with the URL in the
        // UrlToOpen extra.
        Intent web = chooseAction(0);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.getUrl() + "/page", web.getStringExtra("UrlToOpen"));
        // The audio action plays inline instead of starting an activity: the player view turns
        // visible, and its duration reads 0:05 from the registered 5000 ms.
        chooseAction(1);
        assertEquals(View.VISIBLE, ar.getAudioPlayer().getVisibility());
        waitFor(() -> "0:05".equals(text(ar.getAudioPlayer().findViewById(R.id.duration)))); // loaded and started
        Intent layer = chooseAction(2);
        assertEquals("layar://other", layer.getDataString());
        assertEquals(ARActivity.class.getName(), layer.getComponent().getClassName());
        // The async action posts its params to its URI and toasts the reply's message.
        chooseAction(3);
        waitFor(() -> "Thanks".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("lang=EN", requests("POST", "/vote.json").get(0).body);
    }

    @Test
    public void changedFiltersReloadTheLayer() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_layer_filters);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A fragment's request code reaches the activity with the fragment's index in the upper 16
        // bits, so only the lower 16 are compared.
        assertEquals(102, started.requestCode & 0xffff);
        FilterSettingsActivity filters = Robolectric.buildActivity(FilterSettingsActivity.class, started.intent).setup().get();
        // Children are found by index: 1 is the radius label, 2 its seek bar, 4 the keyword field.
        ViewGroup root = (ViewGroup) filters.findViewById(R.id.filtersRoot);
        ((SeekBar) root.getChildAt(2)).setProgress(1200);
        // The label follows the bar, so progress 1200 reads 1200 m.
        assertEquals("1200 m", text(root.getChildAt(1)));
        ((EditText) root.getChildAt(4)).setText("pizza");
        filters.findViewById(R.id.buttonSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(filters).getResultCode());

        // Counted before the result is delivered, so the reload's request is the one at index
        // fetched.
        int fetched = requests("GET", "/layers/demo").size();
        // Hands the filter screen's result back to the activity as if that screen had finished.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(filters).getResultIntent());
        waitFor(() -> requests("GET", "/layers/demo").size() > fetched);
        String query = requests("GET", "/layers/demo").get(fetched).query;
        // Both edited values must be in the reload query; the query is the failure message.
        assertTrue(query, query.contains("radius=1200") && query.contains("keyword=pizza"));
        // Once the reload has been requested, the filter no longer counts as changed.
        assertFalse(ar.getSession().getLayer().getFilter().isChanged());
    }

    @Test
    public void layerDetailsAndWebsite() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_layer_details);
        assertEquals("Demo", text(dialogView("info", R.id.title)));
        assertEquals("Things to see", text(dialogView("info", R.id.message)));
        assertEquals("Vote", text(infoButton(3)));

        // The website opens for a result with request code 103, with the layer's lang param added
        // to websiteUrl.
        shadowOf(activity).clickMenuItem(R.id.menu_open_browser);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(103, started.requestCode & 0xffff);
        String url = server.getUrl() + "/site?lang=EN";
        WebActivity web = Robolectric.buildActivity(WebActivity.class, started.intent).setup().get();
        assertEquals("Demo", web.getTitle().toString());
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void poiClickShowsDetailsAndDirections() throws Exception {
        // A POI click both selects it in the session and opens the info dialog with the hotspot's
        // title and description.
        ar.getSession().handlePoiClick(pois.get(0));
        assertSame(pois.get(0), ar.getSession().getSelection().getSelected());
        assertEquals("Spot", text(dialogView("info", R.id.title)));
        assertEquals("A spot", text(dialogView("info", R.id.message)));
        // Directions is the first button of a POI dialog, although the hotspot declares no
        // actions.
        assertEquals("Directions", text(infoButton(0)));
        infoButton(0).performClick();
        Intent geo = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // Only the prefix is checked: position 0,0 and a query starting with the POI's latitude.
        assertTrue(geo.getDataString(), geo.getDataString().startsWith("geo:0,0?q=52.5"));
    }

    @Test
    public void activityResults() throws Exception {
        int fetched = requests("GET", "/layers/demo").size();
        // Request 102 with an intent naming no layer and carrying no filter data starts no fetch,
        // and neither does 103 without data.
        ar.onActivityResult(102, Activity.RESULT_OK, new Intent()); // no layer, no data: nothing
        ar.onActivityResult(103, Activity.RESULT_OK, new Intent());
        // Nothing is expected to happen here, so there is no condition to wait for; a fixed 200 ms
        // passes before the count is compared.
        Thread.sleep(200);
        assertEquals(fetched, requests("GET", "/layers/demo").size());
        ar.onActivityResult(103, Activity.RESULT_OK, new Intent(Intent.ACTION_VIEW, Uri.parse("layar://demo")));
        waitFor(() -> requests("GET", "/layers/demo").size() > fetched);
        // result code 11 executes the returned intent's action, whatever the request
        ar.onActivityResult(7, 11, new Intent(Intent.ACTION_VIEW, Uri.parse("layar://other")));
        assertEquals("layar://other", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
