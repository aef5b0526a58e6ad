package com.hp.eos.animtion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Plays animations together.
 */
public final class AnimatorSet extends Animator {
    public AnimatorSet() {
        super(new android.animation.AnimatorSet());
    }

    public void playTogether(Collection<Animator> items) {
        List<android.animation.Animator> list = new ArrayList<android.animation.Animator>();
        for (Animator item : items) {
            list.add(item.animator);
        }
        ((android.animation.AnimatorSet) animator).playTogether(list);
    }
}
