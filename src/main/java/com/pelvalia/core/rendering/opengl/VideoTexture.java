/*
 * Feeds decoded video frames into an OpenGL texture for a native peer. initialize() wraps a GL
 * texture id in a SurfaceTexture and hands the Player a Surface on it, and each update() latches
 * the newest frame and pushes a combined texture matrix to the native side. Construction registers
 * this object for the Player's size changes, so the native side learns the frame size. reset()
 * drops the SurfaceTexture until initialize() runs again, and legacy devices skip both GL steps.
 */
package com.pelvalia.core.rendering.opengl;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.Matrix;
import android.os.Build;
import android.view.Surface;

import com.pelvalia.core.model.Player;
import com.pelvalia.core.model.TextureHandle;
import com.pelvalia.util.DeviceQuirks;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class VideoTexture
implements MediaPlayer.OnVideoSizeChangedListener, TextureHandle {

    // JNI fields
    private final long ptr;

    private static final String TAG = VideoTexture.class.getSimpleName();
    private boolean failed;
    private Player player;
    private float[] flipMatrix = new float[16];
    private boolean prepared;
    private boolean playing;
    private boolean finished;
    private boolean splitAlpha;
    private float[] textureMatrix = new float[16];
    private float[] transformMatrix = new float[16];
    private boolean visible = false;
    private SurfaceTexture surfaceTexture;
    
    public VideoTexture(String url, boolean planar, boolean splitAlpha) {
        this(new Player(url), planar, splitAlpha);
    }
    public VideoTexture(Player player, boolean planar, boolean splitAlpha) {
        this.player = player;
        this.splitAlpha = splitAlpha;
        this.player.setOnVideoSizeChangedListener(this);
        this.ptr = this.alloc(player, planar, splitAlpha);
        // Builds translate(0,1,0)·scale(1,-1,1), which maps texture y to 1 - y: y = 0 becomes 1
        // and y = 1 becomes 0, a vertical flip.
        Matrix.setIdentityM(this.flipMatrix, 0);
        Matrix.translateM(this.flipMatrix, 0, 0, 1f, 0);
        Matrix.scaleM(this.flipMatrix, 0, 1f, -1f, 1f);
    }
    private native long alloc(Player player, boolean planar, boolean splitAlpha);
    public void destroy() {
        this.player.close();

        this.destroy(this.ptr);

    }
    private native void destroy(long ptr);
    protected void finalize() {
        this.delete(this.ptr);
    }
    private native void delete(long ptr);
    public boolean hasSplitAlpha() {
        return this.splitAlpha;
    }
    protected void initialize(int id) {
        if(DeviceQuirks.isLegacyDevice)
            return;

        this.surfaceTexture = new SurfaceTexture(id);
        this.player.setSurface(new Surface(this.surfaceTexture));
    }
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // With split alpha only half the decoded width is reported, so a 1280×720 frame gives
        // 640×720.
        if(this.splitAlpha)
            this.setSize(this.ptr, width / 2, height);
        else
            this.setSize(this.ptr, width, height);
    }
    private native void play(long ptr);
    public void play() {
        this.play(this.ptr);
    }
    private native void reset(long ptr);
    public void reset() {
        // With the SurfaceTexture dropped, update() does nothing until initialize() runs again.
        this.surfaceTexture = null;
        this.reset(this.ptr);
    }
    private native void setSize(long ptr, int width, int height);
    private native void setSplitAlpha(long ptr, boolean splitAlpha);
    private native void setTextureMatrix(long ptr, float[] matrix);
    public void setSplitAlpha(boolean splitAlpha) {
        this.splitAlpha = splitAlpha;
        this.setSplitAlpha(this.ptr, splitAlpha);
    }
    protected void update() {
        if(DeviceQuirks.isLegacyDevice)
            return;

        if(this.surfaceTexture != null) {
            this.surfaceTexture.updateTexImage();
            this.surfaceTexture.getTransformMatrix(this.transformMatrix);
            // The product is transform × flip, so a coordinate is flipped first and then mapped by
            // the SurfaceTexture transform.
            Matrix.multiplyMM(this.textureMatrix, 0, this.transformMatrix, 0, this.flipMatrix, 0);
            this.setTextureMatrix(this.ptr, this.textureMatrix);
        }
    }
}
