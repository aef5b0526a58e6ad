package com.hp.eos.android.activity;

import com.hp.eos.android.adapter.ESize;

/**
 * Gives the size of the area the pages are shown in.
 */
public interface SizeManager {
    ESize getSize();
}
