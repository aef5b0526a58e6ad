/*
 * Receives every event of a player, each with the IViewTracker that raised it. Size, readiness,
 * completion, errors, buffering and info come from the player itself. Start, pause, stop, reset
 * and release report what the player was asked to do.
 */
package com.hp.eos.android.video;

/**
 * Told what the player is doing.
 */
public interface VideoPlayerListener {
    void onVideoSizeChanged(IViewTracker tracker, int width, int height);

    void onVideoPrepared(IViewTracker tracker);

    void onVideoCompletion(IViewTracker tracker);

    /**
     * what and extra are the player's own error codes, passed through unchanged.
     */
    void onError(IViewTracker tracker, int what, int extra);

    /**
     * percent is how much of the content has been buffered, from 0 to 100.
     */
    void onBufferingUpdate(IViewTracker tracker, int percent);

    void onInfo(IViewTracker tracker, int what);

    void onVideoStarted(IViewTracker tracker);

    void onVideoPaused(IViewTracker tracker);

    void onVideoStopped(IViewTracker tracker);

    void onVideoReset(IViewTracker tracker);

    void onVideoReleased(IViewTracker tracker);
}
