/*
 * Runs the SDK's AR activity for this app. It initializes the SDK with the OAuth credentials, then
 * installs a client that builds the options menu and handles its items by opening a web page, an
 * email composer or the tutorial. On each start it shows the tutorial dialog once, and a
 * preference flag records that it was shown.
 */
package com.pelvalia.sfplus;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.pelvalia.WebActivity;
import com.pelvalia.sdk.LayarSDK;
import com.pelvalia.sdk.LayarSDKActivity;
import com.pelvalia.sdk.LayarSDKClient;

public class ARActivity extends LayarSDKActivity {

    private static final String OAUTH_KEY =
            "YOUR_OAUTH_KEY";
    private static final String OAUTH_SECRET =
            "YOUR_OAUTH_SECRET";
    private static final String ABOUT_APP_URL =
            "http://info.example/aboutplayerapp/about-app/";
    private static final String ABOUT_LAYAR_PLAYER =
            "http://www.info.example/aboutplayerapp/";
    private static final String CONTACT_EMAIL =
            "support@mail.example";
    private static final String CONTACT_SUBJECT =
            "App Support";

    /** Called when the activity is first created. */
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        // Initialization comes before super.onCreate, so the superclass's creation code runs with
        // the SDK already initialized.
        LayarSDK.initialize(this, OAUTH_KEY, OAUTH_SECRET);
        super.onCreate(savedInstanceState);
        // sdkClient is set by a field initializer, which runs at construction, so it is already
        // built and non-null when onCreate reaches this call.
        setSdkClient(sdkClient);
    }

    private LayarSDKClient sdkClient = new LayarSDKClient() {
        @Override
        public void onCreateOptionsMenu(Menu menu) {
            ARActivity.this.getMenuInflater().inflate(R.menu.activity_ar, menu);
            // The contact item is hidden only when the email constant is empty; with any address
            // it stays visible.
            if ("".equals(CONTACT_EMAIL)) {
                menu.findItem(R.id.menu_contact).setVisible(false);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            Intent intent;

            // Each of the four handled items returns true; any other item returns false, which
            // leaves it to other handlers.
            switch (item.getItemId()) {
                case R.id.menu_howto:
                    Tutorial tutorial = new Tutorial(ARActivity.this);
                    tutorial.show();
                    break;

                case R.id.menu_about_app:
                    intent = new Intent(ARActivity.this, WebActivity.class);
                    intent.putExtra("UrlToOpen", ABOUT_APP_URL);
                    startActivity(intent);
                    break;

                case R.id.menu_contact:
                    // ACTION_SENDTO with a mailto URI is answered by email apps, opened to the
                    // contact address with the subject prefilled.
                    intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:" + CONTACT_EMAIL));
                    intent.putExtra(Intent.EXTRA_SUBJECT, CONTACT_SUBJECT);
                    startActivity(intent);
                    break;

                case R.id.menu_about_layar:
                    intent = new Intent(ARActivity.this, WebActivity.class);
                    intent.putExtra("UrlToOpen", ABOUT_LAYAR_PLAYER);
                    startActivity(intent);
                    break;
                default:
                    return false;
            }

            return true;
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String key = "app_tutorial_shown";

        // The flag defaults to false, so the tutorial appears on the first start; commit writes
        // the flag synchronously, so every later start skips the tutorial.
        if (!prefs.getBoolean(key, false)) {
            Tutorial tutorial = new Tutorial(this);
            tutorial.show();
            prefs.edit().putBoolean(key, true).commit();
        }
    }
}
