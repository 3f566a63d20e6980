/*
 * Wraps an Android MediaPlayer for one URL and reports its lifecycle to a native peer, whose
 * handle comes from alloc() in the constructor and is passed to native delete() on finalization.
 * open() builds the MediaPlayer, registers this object for prepared, info, completion and error
 * callbacks, and starts asynchronous preparation. Each callback then calls native code with the
 * handle, and end, failure and start also reach an optional PlayerListener. A size listener and a
 * Surface may be given before or after open(), since both are stored and applied once the
 * MediaPlayer exists.
 */
package com.pelvalia.core.model;

import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.pelvalia.util.DeviceQuirks;

import java.io.IOException;

public class Player
implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {
    // JNI fields
    private final long ptr;
    
    private static final String TAG = Player.class.getSimpleName();
    private final String url;
    /**
     * Null before open(), when open() fails and after close(); the playback methods check it
     * before use.
     */
    private MediaPlayer mediaPlayer;
    private MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener;
    private Surface surface;
    private PlayerListener playerListener;
    
    public Player(String url) {
        Log.d(TAG, "Creating player for: " + url);
        this.url = url;
        this.ptr = alloc();
    }
    
    public boolean canSetMediaTime() {
        return true;
    }
    
    public void close() {
        if(this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }
    private native void destroy(long ptr);
    public long currentMediaTime() {
        // Milliseconds, or -1 while no MediaPlayer is open.
        return this.mediaPlayer != null ? this.mediaPlayer.getCurrentPosition() : -1l;
    }
    protected void finalize() {
        this.delete(this.ptr);
    }
    public void onCompletion(MediaPlayer mp) {
        this.playerEnded(this.ptr);
        if(this.playerListener != null)
            this.playerListener.onEnded();
    }
    public boolean onError(MediaPlayer mp, int what, int extra) {
        this.playerFailed(this.ptr);
        if(this.playerListener != null)
            this.playerListener.onFailed();
        // Returning false leaves the error unhandled, so MediaPlayer then calls onCompletion,
        // which reports an end as well.
        return false;
    }
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch(what) {
        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
            this.playerStalled(this.ptr);
            return true;

        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
            this.playerResumed(this.ptr);
            return true;

        default:
            return false;
        }
    }
    /**
     * Only the native side hears that preparation finished; the PlayerListener is not told.
     */
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.playerOpeningSucceeded(this.ptr);
    }
    public void open() {
        // Below API 14 or on legacy devices no MediaPlayer is made, and the failure is reported
        // the same way as an open error.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || DeviceQuirks.isLegacyDevice) {
            this.playerOpeningFailed(this.ptr);
            if(this.playerListener != null)
                this.playerListener.onFailed();
            return;
        }

        this.mediaPlayer = new MediaPlayer();
        try {
            this.mediaPlayer.setOnPreparedListener(this);
            this.mediaPlayer.setOnInfoListener(this);
            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.setOnErrorListener(this);
            if(this.onVideoSizeChangedListener != null)
                this.mediaPlayer.setOnVideoSizeChangedListener(this.onVideoSizeChangedListener);
            
            this.mediaPlayer.setDataSource(this.url);
            this.mediaPlayer.prepareAsync();
        } catch(IOException e) {
            Log.e(TAG, "Failed to open media player", e);
            // close() nulls mediaPlayer, so the surface step below is skipped after a failure.
            this.close();
            this.playerOpeningFailed(this.ptr);
            if(this.playerListener != null)
                this.playerListener.onFailed();
        }
        
        // Applies a surface given before open(); a later one goes straight through setSurface().
        if(this.mediaPlayer != null && this.surface != null)
            this.mediaPlayer.setSurface(this.surface);
    }
    public void pause() {
        if(this.mediaPlayer != null)
            this.mediaPlayer.pause();
    }
    private native void playerOpeningFailed(long ptr);
    private native void playerOpeningSucceeded(long ptr);
    private native void playerEnded(long ptr);
    private native void playerFailed(long ptr);
    private native void playerStalled(long ptr);
    private native void playerResumed(long ptr);
    private native void delete(long ptr);
    public void play() {
        if(this.mediaPlayer != null) {
            // onStarted fires as soon as start() returns, not on a playback event from
            // MediaPlayer.
            this.mediaPlayer.start();
            if(this.playerListener != null)
                this.playerListener.onStarted();
        }
    }
    private native long alloc();
    public void setMediaTime(long time) {
        // The int cast keeps only the low 32 bits, so times above 2147483647 ms wrap.
        if(this.mediaPlayer != null)
            this.mediaPlayer.seekTo((int)time);
    }
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener) {
        // Kept so open() can attach it to a MediaPlayer created later.
        this.onVideoSizeChangedListener = onVideoSizeChangedListener;
        if(this.mediaPlayer != null)
            this.mediaPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
    }
    public void setPlayerListener(PlayerListener listener) {
        this.playerListener = listener;
    }
    public void setSurface(Surface surface) {
        Log.d(TAG, "setSurface()");
        this.surface = surface;
        if(this.mediaPlayer != null)
            this.mediaPlayer.setSurface(surface);
    }
    public void stop() {
    }
}
