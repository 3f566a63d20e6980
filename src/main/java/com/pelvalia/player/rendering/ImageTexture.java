/*
 * Holds a bitmap for a renderable, either given up front or decoded lazily from a file path on the
 * first load or getBitmap call, then kept. mipmap and repeat are read by package classes, and the
 * bitmap constructor sets both to false.
 */
package com.pelvalia.player.rendering;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelvalia.core.model.TextureHandle;

/**
 * An image for a renderable: given as a bitmap, or read from a local file on load().
 */
public class ImageTexture implements TextureHandle {

    private final String uri;

    final boolean mipmap;

    final boolean repeat;

    private Bitmap bitmap;

    public ImageTexture(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.uri = null;
        this.mipmap = false;
        this.repeat = false;
    }

    public ImageTexture(String uri) {
        this(uri, false, false);
    }

    /**
     * @param uri path of the local image file
     */
    public ImageTexture(String uri, boolean mipmap, boolean repeat) {
        this.uri = uri;
        this.mipmap = mipmap;
        this.repeat = repeat;
    }

    /**
     * Decodes the file once; false when there is no picture.
     */
    public boolean load() {
        if (bitmap == null && uri != null) {
            // decodeFile gives null when the file is missing or cannot be decoded, so a later call
            // tries again.
            bitmap = BitmapFactory.decodeFile(uri);
        }
        return bitmap != null;
    }

    public Bitmap getBitmap() {
        // Decoding happens on first access and may block on file I/O.
        load();
        return bitmap;
    }
}
