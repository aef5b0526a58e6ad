package com.hp.eos.android.adapter;

/**
 * A width and a height.
 */
public final class ESize {
    public float width;
    public float height;

    public ESize(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
