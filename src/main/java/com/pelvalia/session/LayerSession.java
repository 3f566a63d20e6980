/*
 * Holds one running layer. fetch builds the layer URL with location, filter values and URI
 * parameters, and runs a LayerRequest. updatePois then diffs the returned hotspots against the
 * POIs held by id. The result goes to each LayerListener as onLayerUpdated and then onPoisChanged.
 * Only the newest request may deliver, because a new fetch or stop cancels the previous one. The
 * session also owns the shared PoiSelection, which is cleared when its POI disappears, and the
 * SessionMessages that carry POI details to the views.
 */
package com.pelvalia.session;

import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.pelvalia.data.MessageListener;
import com.pelvalia.data.POI;
import com.pelvalia.data.PoiDetails;
import com.pelvalia.data.PoiParser;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.CameraSettings;
import com.pelvalia.player.PlayerConfig;
import com.pelvalia.util.LocaleParams;
import com.pelvalia.util.location.SensorHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A launched layer: fetches its POIs from the content server, keeps them by id and tells its
 * listeners which POIs were added, replaced or removed. Also holds the layer's POI selection.
 */
public class LayerSession {

    private static final String TAG = LayerSession.class.getSimpleName();

    private final Layer20 layer;

    /**
     * Listeners are notified in the order they were added; each notification loop iterates a copy,
     * so a listener may remove itself while being called.
     */
    private final List<LayerListener> listeners = new ArrayList<LayerListener>();

    private final PoiSelection selection = new PoiSelection();

    private final SessionMessages messages = new SessionMessages();

    /** The POIs held, by id, and the hotspot JSON each was read from. */
    private Map<String, POI> pois = new LinkedHashMap<String, POI>();
    /**
     * Holds, per id, the exact hotspot text the POI was read from. updatePois compares the text to
     * tell unchanged POIs from replaced ones. Both maps are swapped whole on every reply and never
     * edited in place.
     */
    private Map<String, String> poiJson = new HashMap<String, String>();

    /**
     * Starts empty so buildUrl can iterate it when start is called without startWithParams.
     */
    private Map<String, String> params = new HashMap<String, String>();

    private CameraSettings actionExecutor;

    private MessageListener uiHandler;

    /**
     * The fetch in flight, or null when none is pending; fetch, stop and the request's own
     * callbacks keep this true.
     */
    private LayerRequest request;

    private boolean running;

    public LayerSession(Layer20 layer) {
        this.layer = layer;
    }

    public Layer20 getLayer() {
        return layer;
    }

    public PoiSelection getSelection() {
        return selection;
    }

    public SessionMessages getMessages() {
        return messages;
    }

    /**
     * A new listener is handed the POIs already held as added.
     */
    public void addListener(LayerListener listener) {
        // Adding the same listener twice does nothing and does not replay the POIs.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            if (!pois.isEmpty()) {
                // Fresh lists are passed, so a listener may keep or change them without touching
                // the session's map.
                listener.onPoisChanged(layer, new ArrayList<POI>(pois.values()), new ArrayList<POI>(),
                        new ArrayList<POI>());
            }
        }
    }

    public void removeListener(LayerListener listener) {
        listeners.remove(listener);
    }

    public void setActionExecutor(CameraSettings executor) {
        this.actionExecutor = executor;
    }

    /**
     * The handler that shows the session's errors to the user.
     */
    public void setUiHandler(MessageListener handler) {
        this.uiHandler = handler;
    }

    /**
     * The session opens no website of its own, so the layer's website is never open already.
     */
    public boolean isWebsiteOpen() {
        return false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Starts the session with the parameters of the layer's URI; they go with every POI request.
     */
    public void startWithParams(Map<String, String> params) {
        // A null map becomes an empty one, keeping buildUrl free of null checks.
        this.params = params != null ? params : new HashMap<String, String>();
        start();
    }

    /**
     * Fetches the layer's POIs.
     */
    public void start() {
        // The flag is set before the fetch and only cleared by stop; a failed fetch leaves it set.
        running = true;
        fetch();
    }

    /**
     * Fetches the POIs again, e.g. after the filters changed.
     */
    public void reload() {
        fetch();
    }

    /**
     * Stops the session; a POI request on its way is dropped.
     */
    public void stop() {
        running = false;
        if (request != null) {
            // Cancelling means neither onLoaded nor onFailed of that request runs, so the POIs
            // held stay as they were.
            request.cancel(false);
            request = null;
        }
    }

    /**
     * A POI was clicked: it is selected, and its details are shown when it shows them on click.
     */
    public void handlePoiClick(POI poi) {
        selection.select(poi, false);
        // A null click clears the selection and shows nothing.
        if (poi != null && poi.showBiwOnClick) {
            messages.showPoiDetails(new PoiDetails(poi));
        }
    }

    /**
     * The URL of the layer document: the server's /layers/NAME with the base parameters, the last
     * location, the filter values and the URI's parameters.
     */
    protected String buildUrl() {
        // Parameters go in this order: base, then lat/lon/alt only when a last location is known,
        // then filter values, then the URI parameters. A key repeated across these groups is
        // appended again, not overwritten.
        Uri.Builder builder = layerUri(layer.getName());
        Location location = SensorHelper.getLastLocation();
        if (location != null) {
            builder.appendQueryParameter("lat", Double.toString(location.getLatitude()));
            builder.appendQueryParameter("lon", Double.toString(location.getLongitude()));
            builder.appendQueryParameter("alt", Double.toString(location.getAltitude()));
        }
        for (Map.Entry<String, String> value : layer.getFilter().getValues().entrySet()) {
            builder.appendQueryParameter(value.getKey(), value.getValue());
        }
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    /**
     * The server's /layers/NAME with the base parameters.
     */
    static Uri.Builder layerUri(String name) {
        // appendPath encodes the layer name, so a name with spaces or slashes stays one path
        // segment.
        Uri.Builder builder = Uri.parse(PlayerConfig.getInstance().getServerUrl()).buildUpon()
                .appendEncodedPath("layers").appendPath(name);
        LocaleParams.getInstance().appendBaseParams(builder, false);
        return builder;
    }

    private void fetch() {
        // The older request is cancelled so its reply cannot overwrite the POIs of this newer one.
        if (request != null) {
            request.cancel(false);
        }
        request = new LayerRequest() {
            @Override
            protected void onLoaded(JSONObject document) {
                // The field is cleared first, so a later stop or fetch does not cancel a finished
                // task.
                request = null;
                updatePois(document.optJSONArray("hotspots"));
            }

            @Override
            protected void onFailed(String message) {
                request = null;
                showToast(message);
            }
        };
        request.execute(buildUrl());
    }

    void showToast(String message) {
        if (uiHandler != null) {
            uiHandler.showToast(message);
        }
    }

    /**
     * Called for each POI read from the hotspots.
     */
    protected void onPoiParsed(POI poi) {
    }

    /**
     * Reads the hotspots and compares them by id with the POIs held: a new id is added, a hotspot
     * that differs from the one held is replaced, a missing id is removed.
     */
    private void updatePois(JSONArray hotspots) {
        Map<String, POI> newPois = new LinkedHashMap<String, POI>();
        Map<String, String> newJson = new HashMap<String, String>();
        List<POI> added = new ArrayList<POI>();
        List<POI> replaced = new ArrayList<POI>();
        List<POI> removed = new ArrayList<POI>();
        int anchorFlags = 0;

        // A reply without a hotspots array runs no iterations, so every POI held is reported as
        // removed.
        for (int i = 0; hotspots != null && i < hotspots.length(); i++) {
            JSONObject hotspot = hotspots.optJSONObject(i);
            String json = String.valueOf(hotspot);
            POI poi;
            try {
                poi = PoiParser.parsePoi(layer, hotspot, layer.getBiwStyle());
            } catch (JSONException e) {
                Log.w(TAG, "Skipping hotspot " + i + ": " + e.getMessage());
                continue;
            }
            // Hotspots that fail to parse, parse to null or have no id are dropped. A held POI
            // with that id is then reported as removed.
            if (poi == null || poi.id == null) {
                continue;
            }
            // Example: held A and B, reply A (same text), B (new text) and C. The result is added
            // [C], replaced [B], removed []. If B were missing instead, removed would be [B].
            if (!pois.containsKey(poi.id)) {
                added.add(poi);
            } else if (!json.equals(poiJson.get(poi.id))) {
                replaced.add(poi);
            } else {
                // An unchanged hotspot keeps the previously held object. The selection compares by
                // identity, so a fresh copy would look like a different POI.
                poi = pois.get(poi.id);
            }
            onPoiParsed(poi);
            newPois.put(poi.id, poi);
            newJson.put(poi.id, json);
            // Example: anchors with type ordinals 0 and 2 give 1 | 4 = 5.
            anchorFlags |= 1 << poi.anchor.getType().ordinal();
        }
        for (POI poi : pois.values()) {
            if (!newPois.containsKey(poi.id)) {
                removed.add(poi);
            }
        }
        pois = newPois;
        poiJson = newJson;

        // The selection is cleared before listeners hear of the change, so none of them sees a
        // selected POI that is gone.
        if (selection.getSelected() != null && removed.contains(selection.getSelected())) {
            selection.select(null, false);
        }
        // Every reply notifies, even when all three lists are empty; onLayerUpdated always comes
        // before onPoisChanged.
        for (LayerListener listener : new ArrayList<LayerListener>(listeners)) {
            listener.onLayerUpdated(layer, anchorFlags);
            listener.onPoisChanged(layer, added, replaced, removed);
        }
    }
}
