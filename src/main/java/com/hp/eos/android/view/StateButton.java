/*
 * Builds a three-state background out of separate drawables and sets it on a Button. The static
 * states helper is also used by StateSwitch.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button whose background changes when it is focused or pressed.
 */
public class StateButton extends Button {
    public StateButton(Context context) {
        super(context);
    }

    public StateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackgroundDrawable(Drawable normal, Drawable focused, Drawable pressed) {
        setBackgroundDrawable(states(normal, focused, pressed));
    }

    static StateListDrawable states(Drawable normal, Drawable focused, Drawable pressed) {
        StateListDrawable states = new StateListDrawable();
        // Order matters, because StateListDrawable uses the first entry that matches. Pressed is
        // checked before focused, and the empty state set comes last because it matches anything,
        // so normal is the fallback.
        states.addState(new int[] { android.R.attr.state_pressed }, pressed);
        states.addState(new int[] { android.R.attr.state_focused }, focused);
        states.addState(new int[] {}, normal);
        return states;
    }
}
