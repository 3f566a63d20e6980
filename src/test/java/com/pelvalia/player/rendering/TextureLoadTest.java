/*
 * Checks that RenderableManager does not hold on to a failed texture load. The same file path is
 * requested twice through loadTexture: first while the file holds plain text, then after the file
 * has been rewritten as a real PNG. A MaterialModifier subclass collects every texture handed to
 * onModelReady, and the test expects exactly one, which comes from the second attempt.
 */
package com.pelvalia.player.rendering;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.pelvalia.core.content.MediaType;
import com.pelvalia.core.model.TextureHandle;
import com.pelvalia.core.scenegraph.modifiers.MaterialModifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** A POI material's texture, loaded by RenderableManager and ImageLoader. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextureLoadTest {

    @Test
    public void aPictureThatFailedOnceLoadsWhenAskedAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RenderableManager manager = new RenderableManager(context, null, null);
        File file = new File(context.getCacheDir(), "wall.png");
        Files.write(file.toPath(), "not a picture yet".getBytes());
        List<TextureHandle> served = new ArrayList<TextureHandle>();
        MaterialModifier material = new MaterialModifier("wall") {
            @Override
            public void onModelReady(TextureHandle texture) {
                served.add(texture);
            }
        };
        // Each attempt polls up to 100 times at 20 ms, idling the main looper so that posted
        // results arrive. Polling stops once a texture has been served or pendingTextures is
        // empty.
        for (int attempt = 0; attempt < 2; attempt++) {
            manager.loadTexture(file.getPath(), MediaType.IMAGE, material);
            for (int i = 0; i < 100 && served.isEmpty() && !manager.pendingTextures.isEmpty(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The 4 by 4 ARGB bitmap is written as a PNG only after the first attempt has
            // finished, so the first load sees bytes that are not a picture.
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            Files.write(file.toPath(), png.toByteArray());
        }
        assertEquals(1, served.size());
    }
}
