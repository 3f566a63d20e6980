/*
 * A tiny SurfaceView that serves as the camera preview target. It registers itself as its own
 * holder callback and records in created whether the surface currently exists. When the surface
 * appears and the owning controller already holds a camera, it hands the holder to that camera as
 * the preview display.
 */
package com.pelvalia.camera;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

class PreviewSurface extends SurfaceView
    implements SurfaceHolder.Callback
{

    final CameraController owner;
    // True between surfaceCreated and surfaceDestroyed.
    boolean created;

    public PreviewSurface(CameraController cameracontroller, Context context)
    {
        super(context);
        owner = cameracontroller;
        getHolder().addCallback(this);
        // Push-buffer type is what older Android versions require for a camera preview surface;
        // newer versions set it automatically.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The view always measures 2x2 pixels, whatever the layout specs ask for.
        setMeasuredDimension(2, 2);
    }

    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height)
    {
        Log.d(CameraController.TAG, "surfaceChanged");
    }

    public void surfaceCreated(SurfaceHolder surfaceholder)
    {
        Log.d(CameraController.TAG, "surfaceCreated");
        created = true;
        try
        {
            // If the owner has no camera yet, CameraController.start attaches the display.
            if(owner.camera != null)
                owner.camera.setPreviewDisplay(surfaceholder);
            return;
        }
        catch(IOException ioexception)
        {
            // A failure is only logged, and created stays true, so the flag does not show that the
            // preview display was attached.
            Log.e(CameraController.TAG, "Could not set preview display", ioexception);
        }
    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder)
    {
        Log.d(CameraController.TAG, "surfaceDestroyed");
        created = false;
    }
}
