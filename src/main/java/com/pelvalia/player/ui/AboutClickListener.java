/*
 * Click handler that opens a fixed about page in WebActivity. It passes the page address under the
 * "UrlToOpen" extra and launches the activity from the owning fragment.
 */
package com.pelvalia.player.ui;

import android.content.Intent;
import android.view.View;

import com.pelvalia.WebActivity;

class AboutClickListener implements View.OnClickListener {
    final BaseLayerFragment owner;

    AboutClickListener(BaseLayerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(owner.getActivity(), WebActivity.class);
        intent.putExtra("UrlToOpen",
                "http://www.arvendor.example/aboutplayerapp/about-sdk");
        owner.startActivity(intent);
    }
}
