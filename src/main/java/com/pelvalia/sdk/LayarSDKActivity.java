/*
 * Hosts the SDK fragment declared in its layout, passes it a launch URI from the intent, and
 * forwards the client to it.
 */
package com.pelvalia.sdk;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.pelvalia.player.R;

/**
 * The activity showing the SDK screen. A <code>layar://NAME?k=v</code> data URI launches that
 * layer. The options menu is the client's first, then the layer menu.
 */
public class LayarSDKActivity extends FragmentActivity {

    private LayarSDKClient sdkClient;

    private LayarSDKFragment sdkFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layar_sdk_activity);
        // The fragment is declared in the layout, so it exists once setContentView returns.
        // setSdkClient relies on this and must be called after onCreate.
        sdkFragment = (LayarSDKFragment) getSupportFragmentManager().findFragmentById(R.id.layar_sdk_fragment);
        Uri uri = getIntent().getData();
        if (uri != null) {
            sdkFragment.launchLayer(uri);
        }
    }

    public void setSdkClient(LayarSDKClient client) {
        sdkClient = client;
        sdkFragment.setSdkClient(client);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (sdkClient != null) {
            sdkClient.onCreateOptionsMenu(menu);
        }
        // super dispatches to the fragments, so their items, including the layer menu, follow the
        // client's.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The client sees the item first; only an item it did not take goes on to the fragments.
        if (sdkClient != null && sdkClient.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
