/*
 * Keeps, for each scoped key, the reference image from the layer document, its resolved address
 * and, once fetched, its file, plus a set of tracking controllers to feed. The constructor starts
 * a download for every image with a usable address. Each finished download registers the image in
 * every known tracker, and a tracker that arrives later gets all images already downloaded. Either
 * order therefore ends with every tracker holding every file, and each image's links are
 * registered along with it.
 */
package com.pelvalia.player.vision.reference;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvalia.data.ReferenceImage;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.PlayerConfig;
import com.pelvalia.player.rendering.RenderableManager;
import com.pelvalia.player.ui.ArBaseFragment;
import com.pelvalia.session.LayerListener;
import com.pelvalia.session.LayerSession;
import com.pelvalia.tracking.TrackingController;
import com.pelvalia.util.AppContextHolder;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Session of a layer whose POIs hang off reference images (the layer document's
 * "referenceImages"). Each image is downloaded and added to the tracker of every AR fragment that
 * listens to the session, under the scoped key "layerId_imageKey".
 */
public class ReferenceImageSession extends LayerSession implements ReferenceImageSource {

    private static final String TAG = ReferenceImageSession.class.getSimpleName();

    /** The images by scoped key. */
    private final Map<String, ReferenceImage> images = new LinkedHashMap<String, ReferenceImage>();
    /**
     * Resolved image addresses by scoped key; an image whose address would not parse has no entry.
     */
    private final Map<String, String> imageUrls = new HashMap<String, String>();
    /** Downloaded image files by scoped key. */
    private final Map<String, File> files = new HashMap<String, File>();
    /**
     * Trackers of the listening AR fragments; because this is a set, a fragment added twice is fed
     * only once.
     */
    private final Set<TrackingController> trackers = new HashSet<TrackingController>();

    public ReferenceImageSession(Layer20 layer, JSONArray referenceImages) throws JSONException {
        super(layer);
        for (int i = 0; i < referenceImages.length(); i++) {
            // A malformed entry throws JSONException out of the constructor, so one bad entry
            // fails the whole session.
            ReferenceImage image = ReferenceImage.fromJson(referenceImages.getJSONObject(i));
            // The image is stored before its address is checked, so getReferenceImage finds it
            // even if it never downloads.
            String key = scope(image.key);
            images.put(key, image);
            try {
                // relative addresses are on the content server
                imageUrls.put(key, new URL(new URL(PlayerConfig.getInstance().getServerUrl() + "/"), image.imageUrl).toString());
            } catch (IOException e) {
                Log.w(TAG, "Bad image address " + image.imageUrl);
                // A bad address skips the download, so isLoaded stays false and getImageUrl
                // returns null for that key.
                continue;
            }
            download(key);
        }
    }

    private String scope(String imageKey) {
        // For example, layer id abc and image key cover give abc_cover. Link targets are scoped
        // the same way, so they name images of this layer.
        return getLayer().getId() + "_" + imageKey;
    }

    @Override
    public ReferenceImage getReferenceImage(String key) {
        return images.get(key);
    }

    @Override
    public String getImageUrl(String key) {
        return imageUrls.get(key);
    }

    @Override
    public boolean isLoaded(String key) {
        return files.containsKey(key);
    }

    /**
     * The image was found: its target is (again) registered and active in the trackers.
     */
    @Override
    public void startTracking(String key) {
        for (TrackingController tracker : trackers) {
            // A downloaded image that is missing from a tracker is added back before activation;
            // an image not yet downloaded is only activated.
            if (files.containsKey(key) && !tracker.containsTarget(key)) {
                addTarget(tracker, key);
            }
            tracker.activateTarget(key, true);
        }
    }

    /**
     * An AR fragment that listens gets the downloaded images in its tracker.
     */
    @Override
    public void addListener(LayerListener listener) {
        if (listener instanceof ArBaseFragment) {
            TrackingController tracker = ((ArBaseFragment) listener).getTrackingController();
            // add returns false for a tracker already known, which keeps its targets from being
            // registered twice.
            if (trackers.add(tracker)) {
                for (String key : files.keySet()) {
                    addTarget(tracker, key);
                }
            }
        }
        super.addListener(listener);
    }

    @Override
    public void removeListener(LayerListener listener) {
        if (listener instanceof ArBaseFragment) {
            // Targets already added stay in the tracker; only future downloads stop reaching it.
            trackers.remove(((ArBaseFragment) listener).getTrackingController());
        }
        super.removeListener(listener);
    }

    private void addTarget(TrackingController tracker, String key) {
        // Requires the file to be downloaded, since files.get is dereferenced. Each link is
        // registered with its full matrix when the transform has one, otherwise with its
        // translation.
        tracker.addTarget(key, files.get(key).getPath());
        for (ReferenceImage.Link link : images.get(key).links) {
            tracker.addLinkedTarget(key, scope(link.target),
                    link.transform.hasMatrix ? link.transform.matrix : link.transform.translation);
        }
    }

    private void download(final String key) {
        final String url = imageUrls.get(key);
        // Files go under referenceimages in the app's cache folder, which the system may clear.
        final File folder = new File(AppContextHolder.getInstance().getContext().getCacheDir(), "referenceimages");
        new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... params) {
                // Runs off the main thread; a null result means the fetch failed.
                return RenderableManager.fetch(url, folder);
            }

            @Override
            protected void onPostExecute(File file) {
                // onPostExecute runs on the main thread. A failed fetch leaves the key unloaded,
                // and nothing here retries it.
                if (file != null) {
                    files.put(key, file);
                    // The loop walks a copy, so a tracker added or removed during it does not
                    // break the iteration.
                    for (TrackingController tracker : new ArrayList<TrackingController>(trackers)) {
                        addTarget(tracker, key);
                    }
                }
            }
        }.execute();
    }
}
