/*
 * Starts one AsyncTask per call: the progress bar, if given, shows at once, the bitmap is fetched
 * and decoded on a worker thread, and back on the main thread the bar is hidden and any decoded
 * image is set.
 */
package com.pelvalia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads an image off the main thread into an image view, showing a progress bar meanwhile.
 */
public class ImageViewLoader {

    private static final String TAG = ImageViewLoader.class.getSimpleName();

    public void loadImage(final String url, final ImageView view, final ProgressBar progress) {
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... none) {
                // A malformed URL is also an IOException, so it is logged and yields null just
                // like a failed download; the finally closes the stream whether decoding works or
                // not.
                try {
                    InputStream in = new URL(url).openStream();
                    try {
                        return BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    Log.w(TAG, "Cannot load " + url + ": " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }
                // A null bitmap, from a failed load or data BitmapFactory cannot decode, leaves
                // the view's current image in place.
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                }
            }
        }.execute();
    }
}
