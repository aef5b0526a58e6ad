/*
 * A ToggleButton whose texts are all blanked, so only the background built by StateButton.states
 * shows.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ToggleButton;

/**
 * A switch drawn only by its background, which changes when it is focused or pressed.
 */
public class StateSwitch extends ToggleButton {
    public StateSwitch(Context context) {
        super(context);
        // The on and off texts are emptied as well as the current text, because ToggleButton shows
        // textOn or textOff when it is toggled.
        setTextOn("");
        setTextOff("");
        setText("");
    }

    public void setBackgroundDrawable(Drawable normal, Drawable focused, Drawable pressed) {
        setBackgroundDrawable(StateButton.states(normal, focused, pressed));
    }
}
