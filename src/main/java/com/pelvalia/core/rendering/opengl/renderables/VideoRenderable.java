/*
 * Shows a video as a tappable scene element backed by a native peer. The constructor builds a
 * Player, a VideoTexture over it and a play-button image, and hands them, with two manager-created
 * renderables, to alloc(). The Player reports start, end and failure back through the
 * PlayerListener methods, which keep the playing and failed flags that decide what a tap does. A
 * tap either starts playback through the texture or opens the fullscreen activity, and the first
 * start and each return from fullscreen are posted as events on the main bus.
 */
package com.pelvalia.core.rendering.opengl.renderables;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;

import com.pelvalia.VideoActivity;
import com.pelvalia.core.model.Player;
import com.pelvalia.core.model.PlayerListener;
import com.pelvalia.core.rendering.PickResult;
import com.pelvalia.core.rendering.Renderable;
import com.pelvalia.core.rendering.opengl.VideoTexture;
import com.pelvalia.core.rendering.opengl.shaders.GenericShaderManager;
import com.pelvalia.data.POI;
import com.pelvalia.player.MainHandlers;
import com.pelvalia.player.R;
import com.pelvalia.player.events.FullscreenEvent;
import com.pelvalia.player.events.VideoPlaybackEvent;
import com.pelvalia.player.rendering.ImageTexture;
import com.pelvalia.player.rendering.PreviewTarget;
import com.pelvalia.player.rendering.RenderableListener;
import com.pelvalia.player.rendering.RenderableManager;

public class VideoRenderable
implements PlayerListener, PreviewTarget, RenderableListener {

    // JNI fields
    private final long ptr;

    private static final String TAG = VideoRenderable.class.getSimpleName();
    private boolean failed;
    private Player player;
    private boolean playing;
    private Context context;
    private boolean ended;
    private VideoTexture texture;
    private String url;
    private POI poi;
    private boolean firstStart = true;
    private boolean resumeOnStart;
    
    private boolean gestureCancelled = false;
    private float downX;
    private float downY;

    public VideoRenderable(Context context, POI poi, String url, RenderableManager renderableManager, GenericShaderManager shaderManager) {
        this.player = new Player(url);
        this.player.setPlayerListener(this);
        // planar false and splitAlpha true; with split alpha, switchToFullscreen() returns at once
        // until setSplitAlpha(false) is called.
        this.texture = new VideoTexture(this.player, false, true);
        Bitmap playButtonBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.layar_video_play);
        Renderable playButtonRenderable = RenderableManager.createImageRenderable(new ImageTexture(playButtonBitmap), shaderManager);
        // The same play-button renderable fills both the play-button and the 3D-scale slots.
        this.ptr = this.alloc(this.player, this.texture, shaderManager, playButtonRenderable, playButtonRenderable, renderableManager.createRenderable(), renderableManager.createRenderable());
        this.context = context;
        this.poi = poi;
        this.url = url;
    }
    private native long alloc(Player player, VideoTexture texture, GenericShaderManager shaderManager, Renderable playButtonRenderable, Renderable scale3DRenderable, Renderable buttonBorderRenderable, Renderable previewVideoRenderable);
    public void destroy() {
        this.player.close();
        this.texture.destroy();
    }
    public boolean handleTouch(MotionEvent ev, PickResult result) {
        Log.d(TAG, "handleTouch");
        
        // A second finger cancels the tap for the rest of the gesture; only a new ACTION_DOWN
        // clears the flag.
        if(ev.getPointerCount() > 1) {
            Log.d(TAG, "multiple fingers");
            gestureCancelled = true;
            return false;
        }
        
        switch(ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            downY = ev.getY();
            gestureCancelled = false;
            break;
            
        case MotionEvent.ACTION_MOVE:
            // Movement over 10 units on either axis ends the tap: from a down at (100, 100), a
            // move to (105, 111) cancels because the y distance is 11.
            if (!gestureCancelled && ((Math.abs(ev.getX() - downX) > 10) || (Math.abs(ev.getY() - downY) > 10))) {
                gestureCancelled = true;
            }
            break;                
        case MotionEvent.ACTION_UP:
            if(!gestureCancelled) {
                Log.d(TAG, "Action UP");
                // failed is never cleared, so after one failure every tap goes to fullscreen
                // rather than retrying playback.
                if(this.failed || this.playing)
                    this.switchToFullscreen();
                else
                    this.texture.play();
                // Only a completed tap returns true; down and move events return false.
                return true;
            }
            break;
        }        
        return false;
    }
    public boolean isTouchSupported() {
        return true;
    }
    public void onEnded() {
        this.playing = false;
        this.ended = true;
    }
    public void onFailed() {
        this.playing = false;
        this.failed = true;
    }
    public void onRenderableReady(int handle, Renderable renderable) {
        switch(handle) {
        // Only handle 1, the preview, is passed to the native side; other handles are ignored.
        case 1:
            this.setPreviewRenderable(this.ptr, renderable);
        }
    }
    public void onStarted() {
        this.ended = false;
        this.playing = true;
        if(this.firstStart) {
            MainHandlers.getBus().post(new VideoPlaybackEvent(this.poi, this.url, true));
            this.firstStart = false;
        }
        // Armed by switchToFullscreen when leaving a playing video, so the next start reports the
        // return from fullscreen.
        if(this.resumeOnStart) {
            MainHandlers.getBus().post(new FullscreenEvent(this.poi, this.url, true));
            this.resumeOnStart = false;
        }
    }
    public void reset() {
        this.texture.reset();
    }
    private native void setPreviewRenderable(long ptr, Renderable renderable);
    public void setSplitAlpha(boolean splitAlpha) {
        this.texture.setSplitAlpha(splitAlpha);
    }
    /**
     * Opens the video in the fullscreen activity at the current playback position.
     * Does nothing for split-alpha videos.
     */
    private void switchToFullscreen() {
        Log.d(TAG, "switchToFullscreen()");
        if(this.texture.hasSplitAlpha())
            return;

        // A playing video posts a FullscreenEvent with false and arms resumeOnStart for onStarted;
        // an idle or failed one posts a VideoPlaybackEvent with false instead.
        if(this.playing) {
            MainHandlers.getBus().post(new FullscreenEvent(this.poi, this.url, false));
            this.resumeOnStart = true;
        } else {
            MainHandlers.getBus().post(new VideoPlaybackEvent(this.poi, this.url, false));
        }

        Uri uri = Uri.parse(this.url);
        Intent intent = new Intent(this.context, VideoActivity.class);
        intent.setData(uri);
        // The activity receives the position in milliseconds, or -1 if the Player has no open
        // MediaPlayer.
        intent.putExtra(VideoActivity.EXTRA_MEDIA_TIME, this.player.currentMediaTime());
        this.context.startActivity(intent);
    }
}
