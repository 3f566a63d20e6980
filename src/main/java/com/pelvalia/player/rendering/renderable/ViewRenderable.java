/*
 * Subclasses supply createView. initializeView must run before preRender can give a picture, and
 * preRender then redraws the whole view into one reused bitmap each frame. reset releases that
 * bitmap and resets the background renderable, so both are built again.
 */
package com.pelvalia.player.rendering.renderable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.pelvalia.core.rendering.PickResult;
import com.pelvalia.core.rendering.Renderable;
import com.pelvalia.core.rendering.opengl.shaders.GenericShaderManager;

/**
 * Renderable showing an offscreen view of pixelWidth x pixelHeight. The view is made on the
 * handler's thread; before each frame preRender draws it into the renderable's picture. Until
 * there is a picture the background renderable shows.
 */
public abstract class ViewRenderable implements Renderable {

    protected final Context context;
    protected final Handler handler;

    protected int pixelWidth;
    protected int pixelHeight;

    private final Renderable background;

    private View view;
    private Bitmap picture;

    protected ViewRenderable(Context context, Handler handler, int width, int height, GenericShaderManager shaderManager, Renderable background) {
        this.context = context;
        this.handler = handler;
        this.pixelWidth = width;
        this.pixelHeight = height;
        this.background = background;
    }

    protected abstract View createView(Context context);

    /**
     * Makes the view and lays it out at the renderable's size.
     */
    protected void initializeView() {
        Runnable create = new Runnable() {
            @Override
            public void run() {
                View created = createView(context);
                created.measure(View.MeasureSpec.makeMeasureSpec(pixelWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(pixelHeight, View.MeasureSpec.EXACTLY));
                created.layout(0, 0, pixelWidth, pixelHeight);
                // view is set only after measure and layout, so a non-null view always has the
                // renderable's size.
                view = created;
            }
        };
        // On the handler's own thread the view is made at once. From any other thread it is
        // posted, and preRender keeps returning false until the post has run.
        if (Looper.myLooper() == handler.getLooper()) {
            create.run();
        } else {
            handler.post(create);
        }
    }

    /**
     * Draws the view into the picture; false while there is no view yet.
     */
    protected boolean preRender() {
        if (view == null) {
            return false;
        }
        if (picture == null) {
            // The bitmap is made on first use at the pixel size, and later frames reuse it.
            picture = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);
        }
        // Cleared each frame so the last frame's pixels don't show through the view's transparent
        // parts.
        picture.eraseColor(Color.TRANSPARENT);
        view.draw(new Canvas(picture));
        return true;
    }

    @Override
    public boolean handleTouch(MotionEvent event, PickResult result) {
        return false;
    }

    @Override
    public boolean isTouchSupported() {
        return false;
    }

    @Override
    public void reset() {
        // Dropping the picture makes the next preRender allocate a fresh bitmap.
        picture = null;
        if (background != null) {
            background.reset();
        }
    }
}
