/*
 * Builds, in its constructor, a vertically stacked and centered layout holding a spinner and a
 * message text. The layout sits on a translucent black box with rounded corners. Each child
 * carries a string tag so code holding only this view can reach it.
 */
package com.hp.eos.android.service.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The built-in content of the busy and progress dialogs: a dark rounded box with a spinner
 * (tagged "progress") over a message (tagged "message").
 */
public class DefaultView extends LinearLayout {
    public DefaultView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        // Alpha 200 of 255 makes the black about 78% opaque.
        background.setColor(Color.argb(200, 0, 0, 0));
        // The radius is in pixels, so the corners look smaller on denser screens.
        background.setCornerRadius(16);
        setBackgroundDrawable(background);
        ProgressBar progress = new ProgressBar(context);
        // Tags let code holding only this view reach the spinner and the text through
        // findViewWithTag.
        progress.setTag("progress");
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        TextView message = new TextView(context);
        message.setTag("message");
        // Centers each line of a multi-line message under the spinner.
        message.setGravity(Gravity.CENTER);
        addView(message, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
}
