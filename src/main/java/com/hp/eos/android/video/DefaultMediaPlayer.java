/*
 * Wraps a single android.media.MediaPlayer and reports every event and control call to a
 * VideoPlayerListener. The constructor routes each player callback to the listener, passing this
 * wrapper as the IViewTracker. The control methods call the player first and then tell the
 * listener. Callers set a data source and a surface texture, call prepareAsync, and start once
 * onVideoPrepared arrives. The player field is final, so after release this object cannot play
 * again and a new instance is needed.
 */
package com.hp.eos.android.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;

/**
 * Plays a video (a file:// path or a stream URL) onto a texture with Android's MediaPlayer and
 * tells the listener what happens.
 */
public class DefaultMediaPlayer implements IViewTracker {
    private final Context context;
    private final VideoPlayerListener listener;
    /**
     * Created with the object; reset returns it to idle so a new data source can be set.
     */
    private final MediaPlayer player = new MediaPlayer();

    public DefaultMediaPlayer(Context context, final VideoPlayerListener listener) {
        this.context = context;
        this.listener = listener;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Passes the wrapper, not mp, so listeners only ever see the IViewTracker.
                listener.onVideoPrepared(DefaultMediaPlayer.this);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onVideoCompletion(DefaultMediaPlayer.this);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                listener.onError(DefaultMediaPlayer.this, what, extra);
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                listener.onVideoSizeChanged(DefaultMediaPlayer.this, width, height);
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                listener.onBufferingUpdate(DefaultMediaPlayer.this, percent);
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Only what is forwarded; the extra code is dropped.
                listener.onInfo(DefaultMediaPlayer.this, what);
                // Returning false leaves the info reported but not claimed as handled.
                return false;
            }
        });
    }

    public void setDataSource(String uri) throws IOException {
        player.setDataSource(context, Uri.parse(uri));
    }

    public void setSurfaceTexture(SurfaceTexture texture) {
        // Each call wraps the texture in a new Surface that the player renders into.
        player.setSurface(new Surface(texture));
    }

    public void prepareAsync() {
        // Preparation runs off the caller's thread; start is valid only after onVideoPrepared.
        player.prepareAsync();
    }

    public void start() {
        // The player acts first; if it throws, such as an IllegalStateException when not prepared,
        // the listener is not told.
        player.start();
        listener.onVideoStarted(this);
    }

    public void pause() {
        player.pause();
        listener.onVideoPaused(this);
    }

    public void stop() {
        player.stop();
        listener.onVideoStopped(this);
    }

    public void reset() {
        player.reset();
        listener.onVideoReset(this);
    }

    public void release() {
        player.release();
        listener.onVideoReleased(this);
    }

    public void seekTo(int msec) throws IOException {
        // The position is in milliseconds and the seek completes asynchronously.
        player.seekTo(msec);
    }

    public void setLooping(boolean looping) {
        player.setLooping(looping);
    }

    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    public int getDuration() throws IOException {
        // Milliseconds; MediaPlayer gives -1 when the duration is unknown, as for live streams.
        return player.getDuration();
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }
}
