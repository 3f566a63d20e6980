/*
 * Holds the AR view's picture once it has been set, and writes it out as a PNG file.
 */
package com.pelvalia.player.rendering;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The picture of the AR view, once the view has taken it.
 */
public class Screenshot {

    private Bitmap picture;

    public void setPicture(Bitmap picture) {
        this.picture = picture;
    }

    /**
     * Null until the view has taken the picture.
     */
    public Bitmap getPicture() {
        return picture;
    }

    public void writePng(File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality 100 has no effect here. Writing needs a picture, so
            // call it only after setPicture.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
