/*
 * Broadcast receiver that, on any intent, makes the owning ArFragment's backdrop view visible and
 * then gone again within the same call.
 */
package com.pelvalia.player.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

class FlashReceiver extends BroadcastReceiver {
    final ArFragment owner;

    FlashReceiver(ArFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        owner.backdropView.setVisibility(View.VISIBLE);
        owner.backdropView.setVisibility(View.GONE);
    }
}
