/*
 * Base fragment that owns one LayerSession at a time and connects it to dialogs, the web and
 * filter screens, and the audio player. Attaching a session, directly or through launchLayer's
 * loader, stops the old session and posts a sticky LayerChangedEvent for bus listeners such as the
 * map. It then starts the new session, and onPause and onResume stop and restart it. Screens
 * launched for a result report back through onActivityResult, which restores filter values,
 * restarts the session or runs a returned action.
 */
package com.pelvalia.player.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.pelvalia.WebActivity;
import com.pelvalia.data.Action;
import com.pelvalia.data.ActionFactory;
import com.pelvalia.data.MessageListener;
import com.pelvalia.data.POI;
import com.pelvalia.data.PoiDetails;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.dialog.ActionsDialog;
import com.pelvalia.dialog.LayerInfoDialog;
import com.pelvalia.player.CameraSettings;
import com.pelvalia.player.MainHandlers;
import com.pelvalia.player.PlayerConfig;
import com.pelvalia.player.R;
import com.pelvalia.player.events.LayerChangedEvent;
import com.pelvalia.player.geo.FilterSettingsActivity;
import com.pelvalia.sdk.LayarSDKClient;
import com.pelvalia.session.IntentHandler;
import com.pelvalia.session.LayerLoader;
import com.pelvalia.session.LayerSession;
import com.pelvalia.ui.AudioPlayerView;
import com.pelvalia.util.LocaleParams;
import com.pelvalia.util.UriQueryParser;

import java.util.ArrayList;
import java.util.Map;

/**
 * Base <code>{@link Fragment}</code> for showing a Layar layer.
 */
public abstract class BaseLayerFragment extends Fragment implements IntentHandler,
		MessageListener {

	private static final String logTag = BaseLayerFragment.class.getSimpleName();

	/**
	 * Replaced only through attachSessionOptions, which stops the previous session first. It is
	 * null until the first attach: hasActions, showActions and showPoiDetails check for that,
	 * while openLayerUrl, openFilterSettings and the result handlers assume a session exists.
	 */
	private LayerSession session;

	protected LayarSDKClient layarClient;

	/**
	 * Holds the URI from an attach that did not start the session. openFilterSettings applies it
	 * to the layer filter once and clears it, and every new attach resets it.
	 */
	private Uri pendingUri;

	private Dialog dialog = null;
	/**
	 * Cleared whenever a handled result comes back in onActivityResult; this class never sets it.
	 */
	protected boolean awaitingResult;

	/**
	 * Handed to every attached session and to the action and info dialogs; setActionExecutor keeps
	 * the current session in step.
	 */
	protected CameraSettings actionExecutor;

	/**
	 * setClipBounds copies coordinates into this rectangle, so the caller's Rect is not kept.
	 */
	protected Rect clipBounds = new Rect(0,0,0,0);

	/**
	 * Records whether the session was running when the fragment paused, so onResume restarts only
	 * a session that was running before.
	 */
	private boolean resumeWhenVisible = false;

	/**
	 * Shared listener that updateWatermark attaches to the watermark view each time it runs.
	 */
	public View.OnClickListener aboutClickListener = new AboutClickListener(this);

	/**
	 * Returns the layer audio player control.
	 * 
	 * @return the audio player view for the layer.
	 */
	protected abstract AudioPlayerView getAudioPlayer();

	/**
	 * Returns the current session.
	 * 
	 * @return the current session.
	 */
	public LayerSession getSession() {
		return session;
	}

	/**
	 * Opens the layer's web page in WebActivity unless the session reports a website already open.
	 * It returns true whenever no site was open, even if the layer has no URL and nothing is
	 * launched, and false only when a site is already open.
	 */
	public boolean openLayerUrl() {
		boolean handled = false;

		if (!getSession().isWebsiteOpen()) {
			Layer20 layer = getSession().getLayer();
			String uri = layer.getUrl();
			if (uri != null) {
				Intent intent = new Intent(getActivity(), WebActivity.class);
				// The layer's JSON parameters are appended to the URL before it is passed on.
				uri = LocaleParams.getInstance().appendJsonParams(uri, layer.getJsonParams());

				intent.putExtra("UrlToOpen", uri);
				intent.putExtra("Title", layer.getTitle());

				// Uses request code 103: an OK reply that carries a data URI restarts the session
				// in onActivityResult.
				getParentFragment().startActivityForResult(intent, 103);
			}
			handled = true;
		}
		return handled;
	}

	/**
	 * Launches FilterSettingsActivity with the current layer only when the layer has filters, and
	 * returns whether it did.
	 */
	public boolean openFilterSettings() {
		boolean launched = false;

		Layer20 layer = getSession().getLayer();
		// Layer supports filtering
		if (layer.hasFilters()) {
			Intent intent = new Intent(getActivity(), FilterSettingsActivity.class);

			if (pendingUri != null) {
				// If pending Uri, apply the filter values on startup.
				session.getLayer().getFilter().applyUri(pendingUri);
				// Cleared so the pending URI's filter values are applied at most once.
				pendingUri = null;
			}

			intent.putExtra("extra:layer", getSession().getLayer());
			// Uses request code 102: an OK result copies the edited filter back through
			// restoreLayer, while a cancel only clears awaitingResult.
			getParentFragment().startActivityForResult(intent, 102);

			launched = true;
		}
		return launched;
	}

	/**
	 * True only when a session exists and its layer has at least one action.
	 */
	public boolean hasActions() {
		boolean result = false;
		LayerSession session = getSession();
		if (session != null) {
			ArrayList<Action> actions = session.getLayer().getActions();
			if ((actions != null) && (actions.size() > 0)) {
				result = true;
			}
		}
		return result;
	}

	public void showActions() {
		LayerSession session = getSession();
		if (session != null) {
			Layer20 layer = session.getLayer();
			ArrayList<Action> actionList = layer.getActions();
			// Pick up the layer actions from the actionList.
			if ((actionList != null) && (actionList.size() != 0)) {
				// The list is converted to an array for ActionsDialog, and null is passed for the
				// POI argument.
				Action[] actions = actionList.toArray(new Action[actionList.size()]);
				ActionsDialog actionDialog = new ActionsDialog(layer,
						null,
						actions, actionExecutor);
				actionDialog.show(getFragmentManager());
			}
		}
	}

	private void showInfoDialog(Layer20 layer, POI selectedPoi, PoiDetails poiDetails) {
		LayerInfoDialog dialog = new LayerInfoDialog(layer, selectedPoi, poiDetails, actionExecutor);
		dialog.show(getFragmentManager());
	}

	@Override
	public void showPoiDetails(PoiDetails poiDetails) {
		LayerSession session = getSession();
		if (null != session) {
			showInfoDialog(session.getLayer(), null, poiDetails);
		}
	}

	/**
	 * Copies filter values, options and extras from the layer returned in the result intent onto
	 * the live layer, marks the filter unchanged and reloads the session. A result without a layer
	 * extra changes nothing.
	 */
	private void restoreLayer(Intent data) {
		Layer20 layer = (Layer20) data.getParcelableExtra("extra:layer");
		if (layer != null) {
			getSession().getLayer().getFilter().setValues(layer.getFilterValues()).setOptions(layer.filterOptions)
					.setExtras(layer.filterExtras).setChanged(false);
			getSession().reload();
		}
	}

	private boolean hasData(Intent data) {
		if (data.getData() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Starts the session only when the returned intent has a data URI; otherwise the result is
	 * ignored.
	 */
	private void handleDataIntent(Intent data) {
		if (hasData(data)) {
			getSession().start();
		}
	}

	@Override
	public void handleIntent(Intent intent) {
		// Forward the intent to the audio player, if there is one.
		if (getAudioPlayer() != null) {
			getAudioPlayer().show();
			getAudioPlayer().loadMedia(intent, getActivity());
		}
	}

	/**
	 * Set the clip bounds.
	 */
	public void setClipBounds(final Rect rect) {
		clipBounds.set(rect);
	}

	/**
	 * Launches the layer a layar://NAME?k=v URI names: its session is attached with the URI's
	 * parameters once the layer document has arrived.
	 */
	public void launchLayer(final Uri uri) {
		// The loader's onLoaded callback attaches the loaded session with the same URI and starts
		// it, so the URI's query parameters become its start parameters. Nothing is attached until
		// loading finishes.
		new LayerLoader(uri, this) {
			@Override
			protected void onLoaded(LayerSession session) {
				attachSessionWithUri(session, uri);
			}
		}.start();
	}

	/**
	 * Attaches and starts the session without URI parameters.
	 */
	protected void attachSession(LayerSession session) {
		attachSessionNoUri(session, true);
	}

	protected void attachSessionWithUri(LayerSession session, Uri uri) {
		attachSessionOptions(session, uri, true);
	}

	protected void attachSessionOptions(LayerSession session, Uri uri, boolean start) {
		if (this.session != null) {
			this.session.stop();
		}
		this.session = session;
		// Reset before the new session takes over, so a URI kept from an earlier attach is never
		// applied to a different layer.
		pendingUri = null;
		// Posted as sticky, and also when the session is null, so a listener that registers later
		// still receives the latest session and can clear its view.
		MainHandlers.getBus().postSticky(new LayerChangedEvent(session));
		if (this.session != null) {
			this.session.setActionExecutor(actionExecutor);
			this.session.setUiHandler(this);

			if (start) {
				if (uri != null) {
					// The URI's query string becomes a parameter map, e.g. ?k=v gives {k=v}.
					Map<String, String> params = UriQueryParser.parse(uri);
					this.session.startWithParams(params);
				}
				else {
					this.session.start();
				}
			}
			else {
				// When not started, the Uri is kept for openFilterSettings to apply once.
				pendingUri = uri;
			}
		}

		// The audio player is reset on every attach, including an attach of null.
		if (getAudioPlayer() != null) {
			getAudioPlayer().reset();
		}
	}

	/**
	 * Attach a new LayerSession without a Uri. If start is false, the session
	 * is not started.
	 * 
	 * @param session
	 * @param start
	 *            Immediately start
	 */
	protected void attachSessionNoUri(LayerSession session, boolean start) {
		attachSessionOptions(session, null, start);
	}

	/**
	 * Can be called before or after attaching: the executor goes to the current session now and to
	 * later sessions in attachSessionOptions.
	 */
	public void setActionExecutor(CameraSettings executor) {
		actionExecutor = executor;
		if (this.session != null) {
			session.setActionExecutor(executor);
		}
	}

	public void setSdkClient(LayarSDKClient client) {
		layarClient = client;
	}

	/**
	 * Shows or hides the watermark inside the parent fragment's view. It returns quietly when
	 * there is no parent or the parent has no view yet, but throws IllegalStateException when that
	 * view lacks the watermark.
	 */
	protected void updateWatermark(boolean visibility) {
		Fragment parent = getParentFragment();
		if (parent == null) {
			return;
		}

		View view = parent.getView();
		if (view == null) {
			return;
		}

		View watermark = view.findViewById(R.id.layar_watermark);
		if (watermark == null) {
			throw new IllegalStateException("Watermark view not available");
		}

		watermark.setOnClickListener(aboutClickListener);

		// The watermark is shown only when requested and enabled in PlayerConfig; otherwise it is
		// INVISIBLE, which keeps its layout space.
		if (visibility && PlayerConfig.getInstance().isWatermarkEnabled()) {
			watermark.setVisibility(View.VISIBLE);
		}
		else {
			watermark.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Request codes 101 and 102 are both handled by copying back the returned layer's
			// filter.
			case 101:
			case 102: {
				awaitingResult = false;
				restoreLayer(data);
			}
				break;
			case 103: {
				awaitingResult = false;
				handleDataIntent(data);
			}
				break;
			default:
				break;
			}

		}
		if (resultCode == Activity.RESULT_CANCELED) {
			switch (requestCode) {
			// On cancel only request codes 102 and 103 clear the flag; a cancelled 101 leaves
			// awaitingResult unchanged.
			case 102: {
				awaitingResult = false;
			}
				break;
			case 103: {
				awaitingResult = false;
			}
				break;
			default:
				break;
			}
		}
		// Result code 11 is handled for any request code: ActionFactory rebuilds the action from
		// the intent, and the executor runs it with both other arguments null.
		if (resultCode == 11) {
			awaitingResult = false;
			Action action = ActionFactory.fromIntent(data);
			actionExecutor.executeAction(null, null, action);
		}
	}

	@Override
	public void onPause() {
		if (session != null) {
			// Recorded before stop so the flag reflects whether the session was running when the
			// fragment left the screen.
			resumeWhenVisible = session.isRunning();
			session.stop();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The watermark is refreshed on each resume, which also rebinds its click listener.
		updateWatermark(true);

		if (session != null && resumeWhenVisible) {
			session.start();
		}
	}

	@Override
	public void onStop() {

		// Audio is paused on stop; the session itself was already stopped in onPause.
		if (getAudioPlayer() != null) {
			getAudioPlayer().pause();
		}

		super.onStop();
	}

	// //////////////////////////////////////////////////////////////////////////
	// Utility methods
	// //////////////////////////////////////////////////////////////////////////
	@Override
	public void showToast(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}

	public void resetView() {
	}
}
