/*
 * A GLES 2.0 surface that is its own renderer. Each frame it clears colour and depth and, while
 * active, runs the scene graph's update, which draws the nodes. Callers reach the scene graph
 * through it for the roots, the clip range and picking. Zoom is animated here and pushed to the
 * scene graph on every animation step. setActive switches between continuous rendering and
 * rendering on request.
 */
package com.pelvalia.player.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.pelvalia.core.rendering.PickResult;
import com.pelvalia.core.rendering.opengl.shaders.GenericShaderManager;
import com.pelvalia.core.scenegraph.SceneGraph;
import com.pelvalia.player.rendering.ReadyListener;
import com.pelvalia.player.rendering.Screenshot;
import com.pelvalia.player.rendering.ScreenshotListener;
import com.pelvalia.player.scenegraph.JNINode;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL view of the AR scene: holds the scene graph (camera space and a screen overlay), its
 * clip range and zoom, and finds the node under a touch.
 */
public class ArView extends GLSurfaceView implements GLSurfaceView.Renderer {

    private final SceneGraph sceneGraph = new SceneGraph();

    private final GenericShaderManager shaderManager = new GenericShaderManager();

    private final List<ReadyListener> readyListeners = new ArrayList<ReadyListener>();
    private final List<ScreenshotListener> screenshotListeners = new ArrayList<ScreenshotListener>();

    private boolean active = true;

    private float zoom = 1f;

    private ValueAnimator zoomAnimator;

    public ArView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The client version has to be set before setRenderer is called.
        setEGLContextClientVersion(2);
        setRenderer(this);
    }

    public SceneGraph getSceneGraph() {
        return sceneGraph;
    }

    public JNINode getRoot() {
        return sceneGraph.getRoot();
    }

    public JNINode getOverlayRoot() {
        return sceneGraph.getOverlayRoot();
    }

    public GenericShaderManager getShaderManager() {
        return shaderManager;
    }

    public void setClipRange(float near, float far) {
        sceneGraph.setClipRange(near, far);
    }

    public void addReadyListener(ReadyListener listener) {
        readyListeners.add(listener);
    }

    public void addScreenshotListener(ScreenshotListener listener) {
        screenshotListeners.add(listener);
    }

    /**
     * While inactive the view draws nothing new.
     */
    public void setActive(boolean active) {
        this.active = active;
        // In WHEN_DIRTY mode a frame is drawn only on requestRender, and onDrawFrame then only
        // clears, skipping the scene graph update.
        setRenderMode(active ? RENDERMODE_CONTINUOUSLY : RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Zooms the view to zoom (1 is the plain view) over durationMs, after delayMs.
     */
    public void zoomTo(float zoom, int durationMs, int delayMs) {
        // A running zoom is cancelled first so two animators never write zoom at once. The new one
        // starts from the zoom reached so far, so there is no jump: at 1.4 on the way to 2,
        // zoomTo(1, 300, 0) animates from 1.4 down to 1 over 300 ms.
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
        }
        zoomAnimator = ValueAnimator.ofFloat(this.zoom, zoom);
        zoomAnimator.setDuration(durationMs);
        zoomAnimator.setStartDelay(delayMs);
        zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The value is kept here as well as pushed to the scene graph, so the next zoomTo
                // starts from it.
                ArView.this.zoom = (Float) animation.getAnimatedValue();
                sceneGraph.setZoom(ArView.this.zoom);
            }
        });
        zoomAnimator.start();
    }

    /**
     * The visible pickable node under the touch, or null.
     */
    public PickResult pick(MotionEvent event) {
        return sceneGraph.pick(event.getX(), event.getY(), getWidth(), getHeight());
    }

    /**
     * Hands the screenshot the view's picture at the view's size.
     */
    public void takeScreenshot(Screenshot screenshot) {
        // Bitmap.createBitmap rejects a zero size, so a view that is not yet laid out still yields
        // a 1×1 picture instead of throwing.
        Bitmap picture = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        draw(new Canvas(picture));
        screenshot.setPicture(picture);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Alpha 0 leaves cleared pixels transparent rather than opaque black.
        GLES20.glClearColor(0f, 0f, 0f, 0f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * Runs the scene graph's tick; the engine draws the nodes.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // Both buffers are cleared on every frame, even while inactive, so no stale depth carries
        // into the scene graph's drawing.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (active) {
            sceneGraph.update();
        }
    }
}
