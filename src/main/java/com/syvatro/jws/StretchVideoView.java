/*
 * Plays one URI at a time through an IjkMediaPlayer drawn on the view's own surface. setVideoURI
 * replaces any earlier player, attaches the listeners set beforehand and prepares asynchronously.
 * start either plays at once or waits for preparation. The SurfaceHolder callbacks attach or
 * detach the display as the surface comes and goes, so the player and the surface may appear in
 * either order.
 */
package com.syvatro.jws;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * MainActivity's video view: StretchedVideoView's measuring, playing through an IjkMediaPlayer on
 * its own surface.
 */
public class StretchVideoView extends StretchedVideoView implements SurfaceHolder.Callback {

    private static final String TAG = "StretchVideoView";

    private IjkMediaPlayer player;
    private SurfaceHolder surfaceHolder;
    /**
     * Set by the prepared callback; start and stopPlayback check it so that an unprepared player
     * is neither started nor stopped.
     */
    private boolean prepared = false;
    /**
     * Records a start() that came before preparation, so that the prepared callback starts
     * playback.
     */
    private boolean startWhenPrepared = false;

    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private IMediaPlayer.OnErrorListener onErrorListener;
    private IMediaPlayer.OnInfoListener onInfoListener;

    public StretchVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * Listeners reach a player only in setVideoURI, so one set later takes effect with the next
     * URI.
     */
    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }

    @Override
    public void setVideoURI(Uri uri, Map<String, String> headers) {
        // Releases any previous player and clears both flags, so no state of the old player
        // carries over.
        stopPlayback();
        player = new IjkMediaPlayer();
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (startWhenPrepared) mp.start();
            if (onPreparedListener != null) onPreparedListener.onPrepared(mp);
        });
        if (onCompletionListener != null) player.setOnCompletionListener(onCompletionListener);
        if (onErrorListener != null) player.setOnErrorListener(onErrorListener);
        if (onInfoListener != null) player.setOnInfoListener(onInfoListener);
        try {
            player.setDataSource(getContext(), uri, headers);
            // If the surface does not exist yet, surfaceCreated attaches it later.
            if (surfaceHolder != null) player.setDisplay(surfaceHolder);
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "Unable to open " + uri, e);
            // An opening failure goes to the same error listener as playback errors, with
            // MEDIA_ERROR_UNKNOWN and extra 0.
            if (onErrorListener != null)
                onErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void start() {
        if (player != null && prepared) player.start();
        else startWhenPrepared = true;
    }

    @Override
    public void stopPlayback() {
        if (player != null) {
            // stop runs only on a prepared player; release runs either way.
            if (prepared) player.stop();
            player.release();
            player = null;
        }
        prepared = false;
        startWhenPrepared = false;
    }

    @Override
    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    // 1 fills the size the view is laid out at, which the stretched measuring already does
    public void setAspectRatio(int aspectRatio) {
        Log.d(TAG, "aspect ratio " + aspectRatio);
        requestLayout();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (player != null) player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        // Detached when the surface goes; surfaceCreated attaches the next surface again.
        if (player != null) player.setDisplay(null);
    }
}
