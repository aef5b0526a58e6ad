/*
 * A Dialog with the black full-screen no-title theme, so its content covers the whole display.
 */
package com.hp.eos.android.service.zbar;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog over the whole screen.
 */
public class FullDialog extends Dialog {
    public FullDialog(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }
}
