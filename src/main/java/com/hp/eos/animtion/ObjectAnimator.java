package com.hp.eos.animtion;

/**
 * Animates a property of an object, such as a view's "x" or "alpha".
 */
public class ObjectAnimator extends ValueAnimator {
    ObjectAnimator(android.animation.ObjectAnimator animator) {
        super(animator);
    }

    public static ObjectAnimator ofFloat(Object target, String propertyName, float... values) {
        return new ObjectAnimator(android.animation.ObjectAnimator.ofFloat(target, propertyName, values));
    }
}
