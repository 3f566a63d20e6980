/*
 * Sorts a scanned code by its URI scheme. Web and layer-link codes become actions built by
 * ActionFactory and run through the CameraSettings executor; every other scheme becomes an
 * activity intent. generateQRCodeId derives a stable id from an address.
 */
package com.pelvalia.player.vision.qrcode;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.pelvalia.data.ActionFactory;
import com.pelvalia.player.CameraSettings;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.UUID;

/**
 * Runs what a scanned QR code points at: web addresses and layer links go through the action
 * executor, phone, mail, message and map codes and any other scheme go to the matching activity.
 */
public class QRCodeController {

    private static final String TAG = QRCodeController.class.getSimpleName();

    /**
     * @return true when the code was handed to something that handles it
     */
    public static boolean handleCode(Activity activity, CameraSettings executor, String code) {
        // getScheme is null when the text has no scheme before a colon, as with plain words.
        String scheme = Uri.parse(code).getScheme();
        if (scheme == null) {
            // plain text is only shown
            return false;
        }
        // Locale.US keeps the lowercasing independent of the device language, so codes written as
        // HTTP or Tel still match.
        scheme = scheme.toLowerCase(Locale.US);

        if ("http".equals(scheme) || "https".equals(scheme)) {
            executor.executeAction(null, null, ActionFactory.create("text/html", code));
            return true;
        }
        if ("layar".equals(scheme)) {
            executor.executeAction(null, null, ActionFactory.create("application/vnd.layar.internal", code));
            return true;
        }

        Intent intent;
        if ("tel".equals(scheme)) {
            // ACTION_DIAL only fills in the dialer; the user still places the call.
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse(code));
        } else if ("mailto".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
            // SENDTO opens an app for writing to the recipient named in the URI.
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(code));
        } else {
            // geo: and every other scheme
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(code));
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No activity for code " + code);
            return false;
        }
    }

    /**
     * The same address always gives the same id.
     */
    public static String generateQRCodeId(String url) {
        // nameUUIDFromBytes gives a name-based version 3 UUID hashed from the UTF-8 bytes, so the
        // id stays stable without being stored.
        return UUID.nameUUIDFromBytes(url.getBytes(Charset.forName("UTF-8"))).toString();
    }
}
