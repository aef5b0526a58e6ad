/*
 * Holds only the OnCrop callback a crop implementation uses to hand back its result.
 */
package com.hp.eos.android.service;

/**
 * Crops a photo; the implementation is looked up by name (LuaHelper.advancedTakePhoto).
 */
public interface ImageCropService {
    /** Told the path of the cropped photo (empty when there is none). */
    interface OnCrop {
        void onSuccess(String desc);
    }
}
