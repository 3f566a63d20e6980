/*
 * Fetches one layer document over HTTP on a background thread and reports back on the main thread.
 * doInBackground returns either the parsed JSONObject or an Integer string resource id.
 * onPostExecute tells the two apart by type and calls onLoaded or onFailed. Subclasses supply both
 * callbacks. A task cancelled before it finishes calls neither callback, because AsyncTask then
 * runs onCancelled instead of onPostExecute.
 */
package com.pelvalia.session;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvalia.player.R;
import com.pelvalia.util.AppContextHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a layer document from the content server off the main thread and hands it, or the
 * message for the user when it cannot be had, to the main thread.
 */
abstract class LayerRequest extends AsyncTask<String, Void, Object> {

    private static final String TAG = LayerRequest.class.getSimpleName();

    protected abstract void onLoaded(JSONObject document);

    protected abstract void onFailed(String message);

    /**
     * Returns the document, or the id of the message to show: an unknown layer (404), no
     * connection, or a reply that is no layer document.
     */
    @Override
    protected Object doInBackground(String... url) {
        try {
            // Only the first URL given to execute is used.
            HttpURLConnection connection = (HttpURLConnection) new URL(url[0]).openConnection();
            try {
                // Reading the status makes the request. Only 200 reads a body; 404 and every other
                // status return a message id at once.
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                    return R.string.error_layer_deleted;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    return R.string.status_something_went_wrong;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads the whole body into memory in 8 KB chunks until read reports no more
                // bytes.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8, and text that is not a JSON object throws
                // JSONException below.
                return new JSONObject(body.toString("UTF-8"));
            } finally {
                // Runs on every path out of the try, including the early returns for 404 and other
                // statuses.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any network failure, including one while opening the connection, becomes the "unable
            // to connect" message.
            Log.w(TAG, "Cannot fetch " + url[0] + ": " + e);
            return R.string.unable_to_connect;
        } catch (JSONException e) {
            Log.w(TAG, "No layer document at " + url[0] + ": " + e.getMessage());
            return R.string.status_something_went_wrong;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Every non-document result is an Integer resource id, which makes the cast below hold.
        // The context held by AppContextHolder must be set by now to resolve it.
        if (result instanceof JSONObject) {
            onLoaded((JSONObject) result);
        } else {
            onFailed(AppContextHolder.getInstance().getContext().getString((Integer) result));
        }
    }
}
