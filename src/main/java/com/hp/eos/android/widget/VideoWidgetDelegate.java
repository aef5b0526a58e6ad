/*
 * Playback control: play, pause and stop, plus seekingForward, seekingBackward and endSeeking.
 */
package com.hp.eos.android.widget;

/**
 * What Lua may call on a video.
 */
public interface VideoWidgetDelegate extends AbstractWidgetDelegate {
    void play();

    void pause();

    void stop();

    void seekingForward();

    void seekingBackward();

    void endSeeking();
}
