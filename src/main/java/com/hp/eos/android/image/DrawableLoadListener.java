/*
 * AppSandbox.loadImage calls exactly one of the two methods per request.
 */
package com.hp.eos.android.image;

import com.hp.eos.android.utils.RealtimeDrawable;

/**
 * Told when an image has loaded, or that it could not.
 */
public interface DrawableLoadListener {
    void onSucceed(RealtimeDrawable drawable);

    void onFailed();
}
