/*
 * Implemented by views whose corners a caller can round with one radius.
 */
package com.hp.eos.android.view;

/**
 * A view that clips its corners round.
 */
public interface BorderInterFace {
    void setCornerRadius(int round);
}
