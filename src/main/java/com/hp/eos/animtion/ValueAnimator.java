package com.hp.eos.animtion;

/**
 * Animates a value between the given ones.
 */
public class ValueAnimator extends Animator {
    ValueAnimator(android.animation.ValueAnimator animator) {
        super(animator);
    }

    /** Told of each new value. */
    public interface AnimatorUpdateListener {
        void onAnimationUpdate(ValueAnimator animation);
    }

    public static ValueAnimator ofInt(int... values) {
        return new ValueAnimator(android.animation.ValueAnimator.ofInt(values));
    }

    public Object getAnimatedValue() {
        return ((android.animation.ValueAnimator) animator).getAnimatedValue();
    }

    public void addUpdateListener(final AnimatorUpdateListener listener) {
        ((android.animation.ValueAnimator) animator)
                .addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(android.animation.ValueAnimator a) {
                        listener.onAnimationUpdate(ValueAnimator.this);
                    }
                });
    }
}
