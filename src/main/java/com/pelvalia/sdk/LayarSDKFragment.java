/*
 * Hosts an AR child fragment and, on demand, a map child fragment in one container. It switches
 * them with hide and show so each keeps its state, and keeps tracking on only while the AR view
 * shows. The options menu is rebuilt from the current layer and the shown fragment, and its items
 * are routed to the AR fragment. An event bridge given this fragment stays on the main bus from
 * onCreate until onDestroy.
 */
package com.pelvalia.sdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;

import com.pelvalia.data.POI;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.CameraSettings;
import com.pelvalia.player.MainHandlers;
import com.pelvalia.player.R;
import com.pelvalia.player.rendering.Screenshot;
import com.pelvalia.player.ui.ArFragment;
import com.pelvalia.player.ui.MapFragment;
import com.pelvalia.session.LayerSession;

/**
 * The SDK screen: the AR view of the current layer, or its map, under the watermark, with the
 * layer menu. The client's callbacks are called through the {@link SdkEventBridge} registered here.
 */
public class LayarSDKFragment extends Fragment {

    /** The fragment shown: the AR view or the map. */
    Fragment currentFragment;

    /** The client told of the SDK's events; a client that does nothing until one is set. */
    LayarSDKClient listener = new LayarSDKClient() {
    };

    private ArFragment arFragment;

    private MapFragment mapFragment;

    private SdkEventBridge eventBridge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        eventBridge = new SdkEventBridge(this);
        // Registered here and unregistered in onDestroy, so the bridge is on the bus for the
        // fragment's whole life, whether or not a view exists.
        MainHandlers.getBus().registerSticky(eventBridge);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layar_sdk_fragment, container, false);
        arFragment = new ArFragment();
        // One CameraSettings object serves as both the action executor and the camera settings of
        // the AR fragment.
        CameraSettings executor = new CameraSettings(arFragment);
        arFragment.setActionExecutor(executor);
        arFragment.setCameraSettings(executor);
        // The client known at this point is passed on; a later setSdkClient reaches the AR
        // fragment directly.
        arFragment.setSdkClient(listener);
        // As a child, the AR fragment follows this fragment's lifecycle; the map fragment later
        // shares the same container.
        getChildFragmentManager().beginTransaction().add(R.id.layar_content_fragment, arFragment).commit();
        currentFragment = arFragment;
        return view;
    }

    /**
     * The AR view scans for QR codes while it shows.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Coming back while the map shows keeps tracking off.
        arFragment.setTrackingEnabled(currentFragment == arFragment);
    }

    @Override
    public void onDestroy() {
        MainHandlers.getBus().unregister(eventBridge);
        super.onDestroy();
    }

    public void setSdkClient(LayarSDKClient client) {
        listener = client;
        // arFragment is created in onCreateView, so this call needs the view to exist.
        arFragment.setSdkClient(client);
    }

    /**
     * Launches the layer a <code>layar://NAME?k=v</code> URI names in the AR view.
     */
    public void launchLayer(Uri uri) {
        arFragment.launchLayer(uri);
    }

    public void showArView() {
        if (currentFragment != arFragment) {
            // mapFragment is non-null here, because currentFragment only differs from arFragment
            // after showMapView has run.
            getChildFragmentManager().beginTransaction().hide(mapFragment).show(arFragment).commit();
            currentFragment = arFragment;
            arFragment.setTrackingEnabled(true);
            // Invalidating the menu reruns onPrepareOptionsMenu for the view now shown.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    public void showMapView() {
        if (currentFragment != mapFragment) {
            // The map fragment is created on first use and afterwards only shown and hidden, so it
            // keeps its state.
            if (mapFragment == null) {
                mapFragment = new MapFragment();
                getChildFragmentManager().beginTransaction().hide(arFragment)
                        .add(R.id.layar_content_fragment, mapFragment).commit();
            } else {
                getChildFragmentManager().beginTransaction().hide(arFragment).show(mapFragment).commit();
            }
            currentFragment = mapFragment;
            arFragment.setTrackingEnabled(false);
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * The layer of the current session, or null.
     */
    Layer20 getCurrentLayer() {
        LayerSession session = arFragment.getSession();
        // Null while the AR fragment has no session.
        return session != null ? session.getLayer() : null;
    }

    /**
     * The label a POI is logged under: its title, else its id.
     */
    String analyticsLabelFor(POI poi) {
        // A null POI gives null, as does a POI whose title and id are both null.
        if (poi == null) {
            return null;
        }
        return poi.title != null ? poi.title : poi.id;
    }

    /**
     * Results of the screens the AR view started through this fragment (website, filters).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes on to the AR fragment, whatever the request code.
        arFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.layar_activity_geo, menu);
    }

    /**
     * The layer items show only with a layer; the layer actions only when it has some, the
     * filters only when it has filters, the browser item only when it has a website.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Layer20 layer = getCurrentLayer();
        // Worked case: with the AR view showing and no layer, only the screenshot item shows, plus
        // the actions item if the AR fragment has actions. With the map showing and a layer, the
        // AR item shows and the map and screenshot items are hidden.
        menu.findItem(R.id.menu_ar).setVisible(currentFragment != arFragment);
        menu.findItem(R.id.menu_map).setVisible(layer != null && currentFragment == arFragment);
        menu.findItem(R.id.menu_layer_actions).setVisible(arFragment.hasActions());
        menu.findItem(R.id.menu_layer_filters).setVisible(layer != null && layer.hasFilters());
        menu.findItem(R.id.menu_layer_details).setVisible(layer != null);
        menu.findItem(R.id.menu_open_browser).setVisible(layer != null && layer.getUrl() != null);
        menu.findItem(R.id.menu_screenshot).setVisible(currentFragment == arFragment);
        menu.findItem(R.id.menu_refresh_progress).setVisible(layer != null);
    }

    /**
     * Takes a picture of the AR view and saves it as a PNG in the app's pictures folder.
     */
    private void saveScreenshot() {
        Screenshot screenshot = new Screenshot();
        arFragment.createScreenshot(screenshot);
        // The millisecond time in the name gives each shot its own file. getExternalFilesDir is
        // app-specific storage that is removed along with the app.
        File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "screenshot-" + System.currentTimeMillis() + ".png");
        try {
            // A failed write shows the failure toast instead of the saved one.
            screenshot.writePng(file);
            arFragment.showToast(getString(R.string.screenshot_saved));
        } catch (IOException e) {
            arFragment.showToast(getString(R.string.cant_take_screenshot));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_ar) {
            showArView();
        } else if (id == R.id.menu_map) {
            showMapView();
        } else if (id == R.id.menu_layer_actions) {
            arFragment.showActions();
        } else if (id == R.id.menu_layer_filters) {
            arFragment.openFilterSettings();
        } else if (id == R.id.menu_layer_details) {
            arFragment.showPoiDetails(null);
        } else if (id == R.id.menu_open_browser) {
            arFragment.openLayerUrl();
        } else if (id == R.id.menu_screenshot) {
            saveScreenshot();
        } else if (id == R.id.menu_refresh_progress) {
            // getSession is non-null here, because the refresh item shows only when
            // getCurrentLayer found a layer, and that needs a session.
            arFragment.getSession().reload();
        } else {
            // Unknown items go to the superclass; every handled item returns true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
