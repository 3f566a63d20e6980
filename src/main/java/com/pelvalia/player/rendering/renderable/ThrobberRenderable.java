/*
 * Renderable for a loading spinner whose state lives in native code. The constructor decodes a
 * drawable into a bitmap, wraps it as an image renderable and passes it with the aspect scale to
 * the native alloc. It keeps the returned handle, which reset forwards to native code and finalize
 * releases. Touch input is never handled.
 */
package com.pelvalia.player.rendering.renderable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;

import com.pelvalia.core.rendering.PickResult;
import com.pelvalia.core.rendering.Renderable;
import com.pelvalia.core.rendering.opengl.shaders.GenericShaderManager;
import com.pelvalia.player.R;
import com.pelvalia.player.rendering.ImageTexture;
import com.pelvalia.player.rendering.RenderableManager;

public class ThrobberRenderable implements Renderable
{
    private long ptr;

    public ThrobberRenderable(final Context context, final int res, final float aspectScale,
        final GenericShaderManager shaderManager)
    {
        final Bitmap image = BitmapFactory.decodeResource(context.getResources(), res);
        ImageTexture texture = new ImageTexture(image);

        Renderable picture =
            RenderableManager.createImageRenderable(texture, shaderManager, true);

        ptr = alloc(picture, aspectScale);
    }

    public ThrobberRenderable(final Context context, final GenericShaderManager shaderManager)
    {
        // Uses the default spinner drawable with an aspect scale of 1.
        this(context, R.drawable.layar_spinner, 1, shaderManager);
    }

    @Override
    protected void finalize()
    {
        // Frees the native object created in the constructor when the garbage collector reclaims
        // this instance.
        delete(ptr);
    }

    private native long alloc(Renderable patch, float aspectScale);

    private native void delete(long ptr);

    @Override
    public void reset()
    {
        reset(ptr);
    }

    private native void reset(long ptr);

    @Override
    public boolean handleTouch(MotionEvent event, PickResult pickResult)
    {
        return false;
    }

    @Override
    public boolean isTouchSupported()
    {
        return false;
    }
}
