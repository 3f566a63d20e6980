/*
 * Sets up an AR screen with a camera controller that feeds a tracking controller, the AR view
 * drawn over the camera preview, and location updates. onCreate builds the camera and tracker, and
 * onCreateView places the preview beneath the layout and wires up touches and the detach button.
 * onResume and onPause start and stop the view, the camera and location in mirrored order.
 * Tracking updates go to the fragment itself, then refresh the scene graph and the detach button.
 * Touches become picks that are handed to the onTouch and onPick hooks that subclasses override.
 */
package com.pelvalia.player.ui;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pelvalia.TrackingCallback;
import com.pelvalia.camera.CameraController;
import com.pelvalia.core.rendering.PickResult;
import com.pelvalia.player.R;
import com.pelvalia.tracking.TrackingController;
import com.pelvalia.ui.AudioPlayerView;

/**
 * Base of the AR fragment: the AR view with its scene graph, the camera and its tracker, the
 * user's location, and touches on the view as picks of the node under the finger.
 */
public abstract class ArBaseFragment extends BaseLayerFragment implements LocationListener {

    private static final String TAG = ArBaseFragment.class.getSimpleName();

    protected ArView arView;

    private TrackingController trackingController;

    private CameraController cameraController;

    private AudioPlayerView audioPlayer;

    private View detachButton;

    public TrackingController getTrackingController() {
        return trackingController;
    }

    public CameraController getCameraController() {
        return cameraController;
    }

    @Override
    protected AudioPlayerView getAudioPlayer() {
        return audioPlayer;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The tracker is registered with the camera as a listener here, before any start, so it is
        // already in place when onResume starts the camera.
        trackingController = new TrackingController();
        cameraController = new CameraController(getActivity());
        cameraController.addListener(trackingController);
        cameraController.setTrackingCallback(new TrackingCallback() {
            // The concrete fragment must implement TrackingCallback and be an ArFragment. The
            // update goes to it first, then the scene graph is updated, and the detach button
            // shows only while hasTrackedImages is true.
            @Override
            public void onTrackingUpdate(TrackingController controller, String[] ids) {
                ((TrackingCallback) ArBaseFragment.this).onTrackingUpdate(controller, ids);
                arView.getSceneGraph().update();
                detachButton.setVisibility(((ArFragment) ArBaseFragment.this).hasTrackedImages() ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.layar_fragment_ar, parent, false);
        // Index 0 makes the camera preview the root's first child, so it is drawn beneath the AR
        // view and the controls.
        root.addView(cameraController.getPreviewSurface(), 0);

        arView = (ArView) root.findViewById(R.id.glSurfaceView);
        arView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Every event is picked, not only the last one, so onTouch sees the node under the
                // finger at each move; a null result means there is no node.
                PickResult result = arView.pick(event);
                boolean handled = ArBaseFragment.this.onTouch(event, result);
                // ACTION_MASK strips the pointer index bits, so this matches only the last finger
                // lifting. onPick then runs whether or not onTouch used the touch.
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    onPick(result);
                }
                return handled;
            }
        });

        audioPlayer = (AudioPlayerView) root.findViewById(R.id.audio_view);

        detachButton = root.findViewById(R.id.detach_button_layout);
        root.findViewById(R.id.detach_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArFragment fragment = (ArFragment) ArBaseFragment.this;
                // The one button toggles: content that is detached is put back, otherwise the
                // tracked images are detached.
                if (fragment.isContentDetached()) {
                    fragment.resetDetachment();
                } else {
                    fragment.detachTrackedImages();
                }
            }
        });
        return root;
    }

    /**
     * A touch on the AR view, with the node under the finger (null when there is none).
     *
     * @return true when the touch was used
     */
    protected boolean onTouch(MotionEvent event, PickResult result) {
        return false;
    }

    /**
     * A tap on the AR view ended on result's node, or on no node (null).
     */
    public void onPick(PickResult result) {
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onResume() {
        super.onResume();
        arView.onResume();
        cameraController.start();
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        try {
            // getProviders(true) lists only enabled providers. Each one is asked for updates no
            // more often than every 1000 ms and every 1 metre of movement, all delivered to
            // onLocationChanged.
            for (String provider : locationManager.getProviders(true)) {
                locationManager.requestLocationUpdates(provider, 1000, 1, this);
            }
        } catch (SecurityException e) {
            Log.e(TAG, "No permission for location updates", e);
        }
    }

    @Override
    public void onPause() {
        ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        cameraController.stop();
        arView.onPause();
        super.onPause();
    }
}
