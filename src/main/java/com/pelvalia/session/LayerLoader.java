/*
 * Turns a URI into a started-up layer session. The URI's host is the layer name and its query
 * parameters are copied onto the layer document request. LayerRequest fetches the document off the
 * main thread. The returned layer then becomes either a reference image session or a geo session.
 * The result goes to the subclass's onLoaded, and any failure goes to the UI handler as a toast.
 */
package com.pelvalia.session;

import android.net.Uri;

import com.pelvalia.data.MessageListener;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.R;
import com.pelvalia.player.geo.session.GeoSession;
import com.pelvalia.player.vision.reference.ReferenceImageSession;
import com.pelvalia.util.AppContextHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launches the layer a <code>layar://NAME?k=v</code> URI names: fetches the layer document, reads
 * its layer and makes the session for it, a session of reference images when the document has
 * any, else a geo session. Whatever goes wrong reaches the UI handler's showToast.
 */
public abstract class LayerLoader {

    private final Uri uri;

    private final MessageListener uiHandler;

    public LayerLoader(Uri uri, MessageListener uiHandler) {
        this.uri = uri;
        this.uiHandler = uiHandler;
    }

    /**
     * Called on the main thread with the session of the launched layer, not yet started.
     */
    protected abstract void onLoaded(LayerSession session);

    public void start() {
        // The URI's host is taken as the layer name, so the layer URL ends in /layers/<host> after
        // the base parameters.
        Uri.Builder builder = LayerSession.layerUri(uri.getHost());
        // Each query parameter is appended after the base parameters, so a name the base also uses
        // is sent twice, not replaced.
        for (String name : uri.getQueryParameterNames()) {
            builder.appendQueryParameter(name, uri.getQueryParameter(name));
        }
        new LayerRequest() {
            @Override
            protected void onLoaded(JSONObject document) {
                LayerSession session;
                try {
                    Layer20 layer = Layer20.fromJson(document.getJSONObject("layer"));
                    JSONArray referenceImages = document.optJSONArray("referenceImages");
                    // A missing or empty referenceImages array both lead to a geo session.
                    if (referenceImages != null && referenceImages.length() > 0) {
                        session = new ReferenceImageSession(layer, referenceImages);
                    } else {
                        session = new GeoSession(layer);
                    }
                } catch (JSONException e) {
                    // A document without a layer object, or with one Layer20 cannot read, ends
                    // here with the generic message instead of a session.
                    onFailed(AppContextHolder.getInstance().getContext()
                            .getString(R.string.status_something_went_wrong));
                    return;
                }
                // Qualified with LayerLoader.this because the anonymous request has its own
                // onLoaded with a different parameter; without it the call would not reach the
                // subclass.
                LayerLoader.this.onLoaded(session);
            }

            @Override
            protected void onFailed(String message) {
                uiHandler.showToast(message);
            }
        }.execute(builder.build().toString());
    }
}
