/*
 * Adds a ripple press effect to StateButton while setShowsTouchWhenHighlighted(true) is set. A
 * touch down records the touch point, and updateDrawData works out per-frame steps. onDraw then
 * draws a growing translucent circle whose centre drifts from the touch point to the button
 * centre, scheduling frames until the circle covers the button. Release or cancel speeds the rest
 * of the animation up fivefold, and performClick is delayed by DURATION ms so the ripple shows
 * first. With the flag off, touches, drawing and clicks go straight to StateButton.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class RippleButton extends StateButton {

    /**
     * Delay in ms before the click is delivered while the ripple is on.
     */
    private final int DURATION = 150;
    private final int FREQUENCY = 10;

    private boolean showsTouchWhenHighlighted;
    private Paint mRevealPaint;
    
    private final Rect mRect = new Rect();
    /**
     * Number of frames the ripple takes at normal speed; set in initView.
     */
    private float mCycle;

    private int mInitX;
    private int mInitY;

    private float mCurrentX;
    private float mCurrentY;

    private float mRadius;
    private float mStepOriginX;
    private float mStepOriginY;
    private float mStepRadius;

    private float mDrawRadius;
    /**
     * True while no ripple runs, so onDraw draws only the button.
     */
    private boolean mDrawFinish;
    /**
     * Set on release, so a ripple that finishes afterwards triggers one more redraw without the
     * overlay.
     */
    private boolean mPressUp = false;
    private int mHeight;
    private int mWidth;
    
    public RippleButton(Context context) {
        super(context);
        mRevealPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initView(context);
    }

    public RippleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRevealPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initView(context);
    }

    private void initView(Context context) {
        mRevealPaint.setColor(0x25000000); // 黑色画笔
        mCycle = 15f;
        // Scales with density; 15 becomes 30 frames on a density-2 screen, with correspondingly
        // smaller per-frame steps.
        mCycle *= getResources().getDisplayMetrics().density;
        // 初始化参数
        mDrawFinish = true;
        
    }

    public void setShowsTouchWhenHighlighted(boolean show) {
        this.showsTouchWhenHighlighted = show;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mDrawFinish && showsTouchWhenHighlighted) {
            canvas.drawColor(0x15000000);
            super.onDraw(canvas);
            // With a zero step the circle cannot grow, so only the tint and the button are drawn.
            if (mStepRadius == 0)
                return;
            mDrawRadius += mStepRadius;
            mCurrentX += mStepOriginX;
            mCurrentY += mStepOriginY;

            // Once the radius passes the half-diagonal, the full circle is drawn at the centre and
            // the ripple ends; if the finger is already up, one more frame clears it.
            if (mDrawRadius > mRadius) {
                mDrawRadius = 0;
                canvas.drawCircle(mRect.width() / 2, mRect.height() / 2,

                mRadius, mRevealPaint);
                mDrawFinish = true;
                if (mPressUp) {
                    invalidate();
                }
            } else {
                canvas.drawCircle(mCurrentX, mCurrentY, mDrawRadius,
                        mRevealPaint);
                // Next frame on the animation tick; each frame advances radius and centre by one
                // step.
                ViewCompat.postInvalidateOnAnimation(this);
            }
        } else {
            super.onDraw(canvas);
        }
        
       
    }
    
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The ripple geometry is computed from this size on each touch down.
        mRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    private void updateDrawData() {
        // Half the diagonal, so a circle centred on the button reaches its corners. Example:
        // 200x100 with 30 frames gives sqrt(10000 + 2500) ≈ 111.8 and a step of about 3.73 px. A
        // touch at (20, 30) moves the centre by about (2.67, 0.67) per frame.
        mRadius = (float) Math.sqrt(mRect.width() / 2 * mRect.width() / 2 + mRect.height()
                / 2 * mRect.height() / 2);
        mStepRadius = mRadius / mCycle;
        mStepOriginX = (mRect.width() / 2 - mInitX) / mCycle;
        mStepOriginY = (mRect.height() / 2 - mInitY) / mCycle;
        mCurrentX = mInitX;
        mCurrentY = mInitY;
    }
    
    
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!showsTouchWhenHighlighted) {
            return super.onTouchEvent(event);
        }

        final int action = MotionEventCompat.getActionMasked(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mPressUp = false;
                mDrawFinish = false;
                int pointerIndex = MotionEventCompat.getActionIndex(event);
                int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);
                if (pointerId != -1) {
                    mInitX = (int) MotionEventCompat.getX(event, pointerIndex);
                    mInitY = (int) MotionEventCompat.getY(event, pointerIndex);
                    updateDrawData();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Fivefold speed-up for the remaining ripple; the cast truncates, so a step of
                // 3.73 becomes 18.
                mStepRadius = (int) (mStepRadius * 5);
                mStepOriginX = (int) (mStepOriginX * 5);
                mStepOriginY = (int) (mStepOriginY * 5);
                mPressUp = true;
                invalidate();
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    private int getMax(int... radius) {
        if (radius.length == 0)
            return 0;

        int max = radius[0];
        for (int r : radius) {
            if (r > max) {
                max = r;
            }
        }
        return max;
    }

    @Override
    public boolean performClick() {
        if (!showsTouchWhenHighlighted) {
            super.performClick();
            return true;
        }

        // The click runs DURATION ms later, while returning true at once reports the click as
        // handled.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                RippleButton.super.performClick();
            }
        }, DURATION);

        return true;
    }
}
