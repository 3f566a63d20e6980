/*
 * Turns an Action into the platform step its type asks for, started from the fragment's activity.
 * That step can be a web, video or SDK activity, a share chooser, a vCard viewer, the fragment's
 * own intent handling or a background POST. The ASYNC case hands the action to AsyncActionTask,
 * whose reply message is shown as a toast once back on the main thread. executeAction needs the
 * fragment attached, because it reads the fragment's activity before choosing.
 */
package com.pelvalia.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.pelvalia.VideoActivity;
import com.pelvalia.WebActivity;
import com.pelvalia.data.Action;
import com.pelvalia.data.ActionFactory;
import com.pelvalia.data.POI;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.ui.BaseLayerFragment;
import com.pelvalia.sdk.LayarSDKFragment;
import com.pelvalia.util.LocaleParams;
import com.pelvalia.util.LogTagFactory;
import com.pelvalia.util.TaskUtils;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Executes the actions of a layer and its POIs for a layer fragment, by the type
 * {@link ActionFactory#getActionType(Action)} gives them.
 */
public class CameraSettings {

    private static final String TAG = LogTagFactory.getTag(CameraSettings.class);

    /**
     * The fragment whose activity starts every intent; it also receives audio intents and the
     * async toasts.
     */
    private final BaseLayerFragment fragment;

    public CameraSettings(BaseLayerFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Runs the action. The layer and POI it belongs to may be null; they title a shared link.
     */
    public void executeAction(Layer20 layer, POI poi, Action action) {
        Activity activity = fragment.getActivity();
        // Parsed once up front for the cases that pass the URI on.
        Uri uri = Uri.parse(action.getUrl());
        Intent intent;

        switch (ActionFactory.getActionType(action)) {
        case LINK:
            intent = new Intent(activity, WebActivity.class);
            intent.putExtra("UrlToOpen", action.getUrl());
            activity.startActivity(intent);
            break;
        case AUDIO:
            // The layer's audio bar plays it.
            fragment.handleIntent(new Intent(Intent.ACTION_VIEW, uri));
            break;
        case VIDEO:
            intent = new Intent(activity, VideoActivity.class);
            intent.setData(uri);
            activity.startActivity(intent);
            break;
        case LAYAR:
            // The SDK activity launches the layer of a "layar://NAME?..." intent.
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(action.getUrl().replace("http://m.vendor.example/open/", "layar://")),
                    activity, activity.getClass());
            // The open-link prefix is rewritten to the layar: scheme and sent to this same
            // activity class, which starts that layer.
            activity.startActivity(intent);
            break;
        case SHARE:
            // "layarshare://..." shares the "http://..." link it stands for.
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The subject prefers the POI title, then the layer title.
            intent.putExtra(Intent.EXTRA_SUBJECT, poi != null ? poi.title : layer != null ? layer.getTitle() : null);
            // replaceFirst takes a regular expression, and the scheme (e.g. "layarshare") is
            // swapped for "http" at its first occurrence.
            intent.putExtra(Intent.EXTRA_TEXT, action.getUrl().replaceFirst(uri.getScheme(), "http"));
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_chooser_title)));
            break;
        case VCARD:
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "text/vcard");
            activity.startActivity(intent);
            break;
        case ASYNC:
            // Runs on a background thread through TaskUtils, so this method returns at once.
            TaskUtils.execute(new AsyncActionTask(fragment), action);
            break;
        case AR:
            ((LayarSDKFragment) fragment.getParentFragment()).showArView();
            // The parent fragment must be a LayarSDKFragment, or the cast above throws.
            break;
        default:
            // Any other type goes to whatever activity handles a plain view of the uri.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            break;
        }
    }

    /**
     * Posts an async action with its resolved parameters as a form, and shows the "message" of the
     * JSON reply.
     */
    static class AsyncActionTask extends AsyncTask<Action, Void, String> {

        /**
         * Held so the result can be shown; it is checked for an activity before use.
         */
        final BaseLayerFragment fragment;

        AsyncActionTask(BaseLayerFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected String doInBackground(Action... actions) {
            // Only the first action passed in is posted.
            HttpPost post = new HttpPost(actions[0].getUrl());
            // The form fields come from the action's params, set on the request by LocaleParams.
            LocaleParams.getInstance().setFormParams(post, actions[0].params);
            try {
                String reply = EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
                // optString with a null fallback yields null when the reply has no "message".
                return new JSONObject(reply).optString("message", null);
            } catch (Exception e) {
                // Network, HTTP and JSON errors all end here and yield null, so nothing is shown.
                Log.w(TAG, "async action failed: " + actions[0].getUrl(), e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String message) {
            // A reply without a message, or none at all, shows nothing.
            if (message != null && fragment.getActivity() != null) {
                // Reached only while the fragment still has an activity, since it may have
                // detached while the request ran.
                fragment.showToast(message);
            }
        }
    }
}
