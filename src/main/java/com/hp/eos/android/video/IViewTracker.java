package com.hp.eos.android.video;

/**
 * A video player as its listener sees it.
 */
public interface IViewTracker {
}
