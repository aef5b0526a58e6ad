/*
 * Base of the Lua-scriptable Android widgets: it keeps three copies of a UI model, lays a native
 * view out from margin and size values, and draws a layered background. Lua setters write into the
 * live model and call reload, which only flags the widget while layout is suspended and otherwise
 * posts doReload to the UI thread. doReload compares the live model with stableModel, copies over
 * each changed field, asks the parent to relayout on geometry changes, and rebuilds background and
 * alpha. measureSelfRect turns the model's PNum margins and sizes into a rectangle, and
 * applyViewFrame writes the scaled frame into layout params, animating it when suspendLayout and a
 * resume with a duration came first. attributeModel is the baseline that reset restores, and touch
 * events reach the model's Lua callbacks through one shared listener.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.image.DrawableLoadListener;
import com.hp.eos.android.model.PNum;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.page.Page;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.utils.BitmapUtils;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.GradientUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.android.view.BorderInterFace;
import com.hp.eos.android.view.EOSLayout;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import com.hp.eos.luajava.ILuaReference;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;
import com.hp.eos.luajava.PackedArray;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Generic over the model type, so getModel, reset and the clones made in the constructor all keep
 * the subclass's own UIModel subtype without casts at the call site.
 */
public abstract class AbstractUIWidget<TModel extends UIModel> extends AbstractLuaTableCompatible
        implements AbstractWidgetDelegate, LuaTableCompatible, ILuaReference {
    protected final String TAG = this.getClass().getSimpleName();
    /**
     * Live model: every Lua setter and setDataProvider writes here, and doReload compares it field
     * by field against stableModel to find what must be pushed to the view.
     */
    protected TModel model;
    /**
     * Last values already applied to the view; doReload and getAnims copy each changed field from
     * model into it, so the same change is not applied or animated twice.
     */
    protected TModel stableModel;
    /**
     * Baseline that reset restores; it starts as the constructor argument itself and is replaced
     * by a clone of the live model on each mark call.
     */
    protected TModel attributeModel;
    /**
     * Converts between reference units and pixels: getActualRect and getActualLength scale up,
     * getRefLength scales down, getFontSize sizes text.
     */
    public ScreenScale scale;
    /**
     * Duration in milliseconds of the next frame animation; doResumeLayout sets it from seconds,
     * and it is reset to 0 once an animation ends.
     */
    public int childAnmiTime = 0;
    /**
     * Set by suspendLayout; applyViewFrame and the alpha branch of doReload animate only while it
     * is true, and both clear it after starting or finishing an animation.
     */
    public boolean needAnim = false;
    public float oldRotation = 0;
    /**
     * Parent size handed to the latest measureSelfRect call, in the same units as that call's
     * result.
     */
    protected ESize lastParentContentSize;
    /**
     * Set by reload instead of scheduling work whenever layout is suspended; volatile because
     * reload may run on any thread.
     */
    protected volatile boolean layoutDirty;
    /**
     * Set on the UI thread by onDestroy's posted task; the frame animation listener checks it
     * before touching the view.
     */
    boolean isDestory = false;
    /**
     * Id shared by the pointers of one touch sequence; an empty string means no sequence is
     * active, so move and up events are ignored until a down event creates one.
     */
    protected String event_id = "";
    private GlobalSandbox globalSandbox;
    /**
     * store current container frame
     */
    public ERect currentRect;
    /**
     * Last pixel frame given to the view; applyViewFrame compares against it to skip repeats,
     * getAnims reads it as the start of each animation, and getSnapshot sizes the bitmap from it,
     * while currentRect holds the frame in reference units.
     */
    ERect rect;
    /**
     * Frame last applied outside a transform; doResumeLayout maps its x and y through the
     * transform matrix to get new margins.
     */
    public ERect old_rect;
    /**
     * Set by doResumeLayout when a transform is applied, so the next applyFrame keeps old_rect at
     * the untransformed frame instead of overwriting it; that call then clears the flag.
     */
    public boolean isTransformChange = false;
    /**
     * Volatile because reload reads it from any thread while resume methods write it.
     */
    private volatile boolean layoutSuspended;
    /**
     * Set only by the two-argument measureRect and kept for later one-argument calls; when true,
     * sizes resolve against the whole parent rather than the space left after a margin.
     */
    private boolean isAbsolute;
    /**
     * currentRect as it was when the background was last built; applyFrame rebuilds the background
     * when the size has changed since then.
     */
    private ERect backgroundRect;
    /**
     * Background layers, stacked bottom to top by reloadBackground in the order color, gradient,
     * image, border.
     */
    protected Drawable colorDrawable;
    protected Drawable imageDrawable;
    protected GradientDrawable borderDrawable;
    protected Drawable gradientDrawable;
    /**
     * Installed only while at least one touch callback is set; autoMountTouchListener adds and
     * removes it.
     */
    private ViewOnTouchListener onTouchListener;
    /**
     * When true, setDataProvider resets the model to the baseline before merging new data.
     */
    private boolean resetBeforeDataProvider;
    protected PageSandbox pageSandbox;
    /**
     * parent widget
     */
    private ViewWidget<?> parent;
    private Page page;
    /**
     * Lua registry reference for this widget; -2 marks that none is held, and __gc restores that
     * value.
     */
    private int ref = -2;
    private LuaState refState;
    /**
     * Guards createView so the native view is built once.
     */
    private boolean created = false;
    /**
     * Set when the background could not be sized yet or the size changed; applyFrame and
     * applyFrameAnim consume it by rebuilding the background.
     */
    private boolean needreflush = false;

    /**
     * Rejects a null model or sandbox; attributeModel is the argument itself while model and
     * stableModel are separate clones, and a CloneNotSupportedException is swallowed, leaving
     * those two fields null.
     */
    public AbstractUIWidget(TModel model, PageSandbox pageSandbox) {
        if (model == null) {
            throw new NullArgumentException("model");
        }
        if (pageSandbox == null) {
            throw new NullArgumentException("pageSandbox");
        }
        this.attributeModel = model;
        try {
            this.model = (TModel) model.clone();
            this.stableModel = (TModel) model.clone();
        } catch (CloneNotSupportedException e) {
        }
        this.pageSandbox = pageSandbox;
        // Reads the app sandbox's scale here, so the page sandbox must already belong to an app
        // sandbox when the widget is built.
        scale = pageSandbox.getAppSandbox().scale;
        this.globalSandbox = pageSandbox.getGlobalSandbox();
    }

    /**
     * Makes the current live values the new baseline for reset; a failing clone leaves the
     * previous baseline in place.
     */
    public void mark() {
        try {
            this.attributeModel = (TModel) this.model.clone();
        } catch (Exception e) {
        }
    }

    /**
     * Builds one self-closing element from the model's qName and the entries fillSelfMap supplies,
     * each value written as its toString text; attribute order follows HashMap iteration, so it
     * can differ between runs, e.g. qName button with {id=ok} gives <button id="ok" />.
     */
    public String getXml() {
        Map<String, Object> map = new HashMap<String, Object>();
        this.model.fillSelfMap(map);

        StringBuilder builder = new StringBuilder();
        builder.append("<").append(this.model.qName);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            builder.append(String.format(" %s=\"%s\"", entry.getKey(), entry.getValue()));
        }
        builder.append(" />");

        return builder.toString();
    }

    /**
     * Returns a new map from fillMap on each call, so adding or removing keys on the result does
     * not change the model.
     */
    public Object _LUA_getModel() {
        Map<String, Object> map = new HashMap<String, Object>();
        this.model.fillMap(map);
        return map;
    }

    /**
     * Destroys the live model and replaces it with a clone of the baseline; stableModel is left
     * alone, so doReload sees every field that differs from what the view shows and reapplies it.
     * Exceptions are swallowed and reload still runs.
     */
    public void reset() {
        try {
            this.model.destory();
            this.model = (TModel) this.attributeModel.clone();
        } catch (Exception e) {
        }
        this.reload();
    }

    /**
     * Turns on the reset step in setDataProvider; nothing in this class turns it off again.
     */
    public void doResetBeforeDataProvider() {
        resetBeforeDataProvider = true;
    }

    /**
     * 获取当前View相对于某个View的frame
     *
     * @param parent
     */
    public PackedArray _LUA_getRectOnView(ViewWidget<ViewModel> parent) {
        // Both views' global visible rectangles are compared; x and y are divided by the default
        // scale while right and bottom stay in pixels, returned as top, right, bottom, left. With
        // parent (0,0,400,800), self (20,40,220,140) and scale 2: x 10, y 20, right
        // 400-(20+200)=180, bottom 800-(40+100)=660, giving (20, 180, 660, 10).
        View parentView = parent.innerView();
        Rect parentRect = new Rect();
        parentView.getGlobalVisibleRect(parentRect);

        Rect rect = new Rect();
        this.innerView().getGlobalVisibleRect(rect);
        float scale = this.scale.getDefaultScale();
        float x = (rect.left - parentRect.left) / scale;
        float y = (rect.top - parentRect.top) / scale;
        float right = parentRect.width() - (rect.left - parentRect.left + rect.width());
        float bottom = parentRect.height() - (rect.top - parentRect.top + rect.height());
        return new PackedArray(y, right, bottom, x);
    }

    /**
     * 获取当前组件相对于某个组件的margin
     *
     * @param parent
     */
    public PackedArray _LUA_getMarginOnView(ViewWidget<ViewModel> parent) {
        // Same comparison as _LUA_getRectOnView but every side is divided by the default scale;
        // with parent (0,0,400,800), self (20,40,220,140) and scale 2 the result is (20, 90, 330,
        // 10) as top, right, bottom, left.
        View parentView = parent.innerView();
        Rect parentRect = new Rect();
        parentView.getGlobalVisibleRect(parentRect);

        Rect rect = new Rect();
        this.innerView().getGlobalVisibleRect(rect);
        float scale = this.scale.getDefaultScale();
        float x = (rect.left - parentRect.left) / scale;
        float y = (rect.top - parentRect.top) / scale;
        float right = (parentRect.width() - (rect.left - parentRect.left + rect.width())) / scale;
        float bottom = (parentRect.height() - (rect.top - parentRect.top + rect.height())) / scale;
        return new PackedArray(y, right, bottom, x);
    }

    /**
     * Records the Lua registry slot and the state it belongs to; getRef and getRefState hand them
     * back unchanged.
     */
    public void setRef(int ref, LuaState state) {
        this.ref = ref;
        this.refState = state;
    }

    public int getRef() {
        return this.ref;
    }

    public LuaState getRefState() {
        return this.refState;
    }

    public int getEnvRef() {
        return this.pageSandbox.envRef;
    }

    /**
     * Exposes the item id and the native view itself under prototype, so Lua can reach the Android
     * view directly.
     */
    public LuaTable toLuaTable() {
        LuaTable settings = new LuaTable();
        settings.map.put("id", this.model.getItemId());
        settings.map.put("prototype", innerView());
        return settings;
    }

    public abstract View innerView();

    /**
     * Restores the -2 marker when Lua collects its table, so the widget no longer reports a held
     * reference.
     */
    public void __gc() {
        // cancel retain lua table for component
        ref = -2;
    }

    /**
     * Reads currentRect, so it only works after a frame has been assigned; values are in reference
     * units in x, y, width, height order.
     */
    public PackedArray getRect() {
        return new PackedArray(this.currentRect.x, this.currentRect.y, this.currentRect.width, this.currentRect.height);
    }

    /**
     * NaN means no size given and becomes 17 before scaling; when the widget is not mounted the
     * size is returned unscaled, e.g. NaN with no app sandbox gives 17.
     */
    protected float calcFontSize(float fontSize) {
        if (Float.isNaN(fontSize)) {
            fontSize = 17;
        }

        // if not mount on page, return
        if (this.pageSandbox == null) {
            return fontSize;
        }
        if (this.pageSandbox.getAppSandbox() == null) {
            return fontSize;
        }

        return scale.getFontSize(fontSize);
    }

    /**
     * Takes a frame already in pixels; an equal frame is ignored, otherwise the frame is animated
     * when needAnim is set, a previous frame exists and a duration is pending, else applied at
     * once. The pending Lua end callback runs once and is released when the frame is applied
     * directly.
     */
    protected void applyViewFrame(View view, ERect rect) {
        if (rect.equals(this.rect)) {
            return;
        }

        // this.rect is replaced only after getAnims, because getAnims reads the old frame as the
        // start value of every animator.
        if (needAnim == true && this.rect != null && childAnmiTime != 0) {
            ArrayList<Animator> animators = getAnims(rect);
            this.rect = rect;

            // A negative duration or an empty animator list falls back to applying the frame
            // immediately.
            if (animators.size() > 0 && childAnmiTime > 0) {
                // The listener finishes visibility, alpha and background when the set ends and
                // runs the end callback afterwards.
                CallBackAnimationChildListener callBimationChildListener = new CallBackAnimationChildListener(rect, view, this.endfunc);
                AnimatorSet set = new AnimatorSet();
                set.addListener(callBimationChildListener);
                set.setDuration(childAnmiTime);
                set.setInterpolator(new LinearInterpolator());
                set.playTogether(animators);
                set.start();
            } else {
                // Nothing changed that could be animated, so the frame is set now and the callback
                // runs at once.
                applyFrame(view, rect);
                if (this.endfunc != null) {
                    if (endfunc instanceof LuaFunction) {
                        ((LuaFunction) this.endfunc).executeWithoutReturnValue();

                    }
                    //解除绑定
                    OSUtils.unref(this.endfunc);
                    // Cleared after release so the callback cannot run a second time from a later
                    // frame change.
                    this.endfunc = null;
                }
            }
        } else {
            // No animation requested: store the frame first so repeated identical frames are
            // skipped, then apply it.
            this.rect = rect;
            applyFrame(view, rect);
            if (this.endfunc != null) {
                if (endfunc instanceof LuaFunction) {
                    ((LuaFunction) this.endfunc).executeWithoutReturnValue();

                }
                //解除绑定
                OSUtils.unref(this.endfunc);
                this.endfunc = null;
            }
        }

    }

    public void applyFrame(View view, ERect rect) {
        // ObjectAnimator on x and y moves a view through its translation, so leftover translation
        // is zeroed here or it would add to the new margins.
        if (Build.VERSION.SDK_INT > 11) {
            if (view.getTranslationY() != 0) {
                view.setTranslationY(0);
            }
            if (view.getTranslationX() != 0) {
                view.setTranslationX(0);
            }
        }

        // A view without params gets EOS layout params carrying size and origin; list rows get
        // fresh params with size only because the list positions them; FrameLayout params are
        // edited in place; any other params object is set again unchanged, which requests a new
        // layout.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            view.setLayoutParams(new EOSLayout.LayoutParams(rect.width, rect.height, rect.x, rect.y));
        } else {
            if (params instanceof AbsListView.LayoutParams) {
                params = new AbsListView.LayoutParams((int) rect.width,
                        (int) rect.height);
            } else if (params instanceof FrameLayout.LayoutParams) {
                ( (FrameLayout.LayoutParams) params).width = (int) rect.width;
                ( (FrameLayout.LayoutParams) params).topMargin = (int) rect.y;
                ( (FrameLayout.LayoutParams) params).height = (int) rect.height;
                ( (FrameLayout.LayoutParams) params).leftMargin = (int) rect.x;
            }

            view.setLayoutParams(params);
        }

        /* for hidden */
        if (this.model.isHidden()) {
            // Visibility is set from hidden first; applyAlpha below may still hide the view when
            // alpha is 0.
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }

        /* for alpha */
        this.applyAlpha(view);

        // Keeps old_rect at the untransformed frame when this call comes from a transform, and
        // consumes the flag so the next plain frame updates it again.
        if (this.isTransformChange == false) {
            this.old_rect = rect;
        } else {
            this.isTransformChange = false;
        }

        // Gradients and scaled images are sized to currentRect, so a changed size since the last
        // build forces the background to be rebuilt.
        if (this.backgroundRect != null && this.currentRect != null && (this.backgroundRect.width != this.currentRect.width || this.backgroundRect.height != this.currentRect.height)) {
            this.needreflush = true;
        }

        if (this.needreflush) {
            this.needreflush = false;
            this.applyBackground(this.innerView());
        }
    }

    /**
     * Finishing step after an animated frame change: position and size were already moved by the
     * animators, so only visibility, alpha, old_rect and the background are brought up to date.
     */
    public void applyFrameAnim(View view, ERect rect) {
        /* for hidden */
        if (this.model.isHidden()) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }

        /* for alpha */
        this.applyAlpha(view);

        if (this.isTransformChange == false) {
            this.old_rect = rect;
        } else {
            this.isTransformChange = false;
        }

        if (this.backgroundRect != null && this.currentRect != null && (this.backgroundRect.width != this.currentRect.width || this.backgroundRect.height != this.currentRect.height)) {
            this.needreflush = true;
        }

        if (this.needreflush) {
            this.needreflush = false;
            this.applyBackground(this.innerView());
        }
    }

    /**
     * Builds one animator per changed property from the old pixel frame to rect1; x and y animate
     * between explicit values, while the transform properties pass only the target, so they start
     * from the view's current value. Each changed transform field is copied into stableModel here.
     */
    public ArrayList<Animator> getAnims(ERect rect1) {
        float oldx = this.rect.x;
        float newx = rect1.x;
        float oldy = this.rect.y;
        float newy = rect1.y;
        ArrayList<Animator> animator = new ArrayList<Animator>();
        if (oldx != newx) {
            // A start coordinate equal to the value compared here gets no x animation.
            if (oldx != -2.14748365E9F) {
                ValueAnimator mAnimatorWidth = ObjectAnimator.ofFloat(this.innerView(), "x",
                        new float[]{oldx, newx});
                mAnimatorWidth.setDuration(childAnmiTime);
                animator.add(mAnimatorWidth);
            }
        }

        if (oldy != newy) {
            if (oldy != -2.14748365E9F) {
                ValueAnimator mAnimatorHeight = ObjectAnimator.ofFloat(this.innerView(), "y",
                        new float[]{oldy, newy});
                mAnimatorHeight.setDuration(childAnmiTime);
                animator.add(mAnimatorHeight);
            }
        }
        //rotation
        if (this.stableModel.rotation != this.model.rotation) {
            // Copying into stableModel now keeps doReload from applying the same rotation again
            // while the animation runs.
            this.stableModel.rotation = this.model.rotation;
            ValueAnimator mAnimatorWidth = ObjectAnimator.ofFloat(this.innerView(), "rotation",
                    new float[]{this.model.rotation});
            mAnimatorWidth.setDuration(childAnmiTime);
            animator.add(mAnimatorWidth);
        }
        //x轴缩放

        if (this.stableModel.scaleX != this.model.scaleX) {
            this.stableModel.scaleX = this.model.scaleX;
            ValueAnimator mAnimatorWidth = ObjectAnimator.ofFloat(this.innerView(), "scaleX",
                    new float[]{this.model.scaleX});
            mAnimatorWidth.setDuration(childAnmiTime);
            animator.add(mAnimatorWidth);
        }
        //Y轴缩放
        if (this.stableModel.scaleY != this.model.scaleY) {
            this.stableModel.scaleY = this.model.scaleY;
            ValueAnimator mAnimatorWidth = ObjectAnimator.ofFloat(this.innerView(), "scaleY",
                    new float[]{this.model.scaleY});
            mAnimatorWidth.setDuration(childAnmiTime);
            animator.add(mAnimatorWidth);
        }
        //X轴倾斜
        if (this.stableModel.rotationX != this.model.rotationX) {
            this.stableModel.rotationX = this.model.rotationX;
            ValueAnimator mAnimatorWidth = ObjectAnimator.ofFloat(this.innerView(), "rotationX",
                    new float[]{this.model.rotationX});
            mAnimatorWidth.setDuration(childAnmiTime);
            animator.add(mAnimatorWidth);
        }
        //Y轴倾斜
        if (this.stableModel.rotationY != this.model.rotationY) {
            this.stableModel.rotationY = this.model.rotationY;
            ValueAnimator mAnimatorWidth = ObjectAnimator.ofFloat(this.innerView(), "rotationY",
                    new float[]{this.model.rotationY});
            mAnimatorWidth.setDuration(childAnmiTime);
            animator.add(mAnimatorWidth);
        }

        /* for alpha */
        if ((!Float.isNaN(this.model.getAlpha()))
                && this.model.getAlpha() != this.stableModel.getAlpha()) {
            // The fade starts from the last applied alpha, with NaN treated as fully opaque; a
            // view at alpha 0 is made visible first, because applyAlpha hides views at zero alpha
            // and the fade would not show.
            float alpha = this.stableModel.getAlpha();
            if (alpha == 0.0F) {
                this.innerView().setVisibility(View.VISIBLE);
            }
            this.stableModel.alpha = this.model.alpha;
            if (Float.isNaN(alpha)) {
                alpha = 1.0F;
            }
            ObjectAnimator mAnimatorWidth = ObjectAnimator.ofFloat(this.innerView(), "alpha",
                    new float[]{alpha, this.model.getAlpha()});
            mAnimatorWidth.setDuration(childAnmiTime);
            animator.add(mAnimatorWidth);
        }

        // Width and height are animated through layout params rather than scale; values are cut to
        // whole pixels, so 120.7 to 200.4 animates 120 to 200, and a NaN target skips the
        // animator.
        float postion = this.rect.width;
        float postion1 = rect1.width;
        float height = this.rect.height;
        float height1 = rect1.height;
        if (postion != postion1 && !Float.isNaN(postion1)) {
            ValueAnimator mAnimatorWidth = ValueAnimator.ofInt((int) postion, (int) postion1);
            mAnimatorWidth.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animatorParams) {

                    View view = innerView();
                    if (view == null)
                        return;

                    // The update listener casts to FrameLayout params, so it depends on the view's
                    // parent having supplied that type.
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                    params.width = (Integer) animatorParams.getAnimatedValue();
                    view.setLayoutParams(params);
                }
            });
            mAnimatorWidth.setDuration(childAnmiTime);
            animator.add(mAnimatorWidth);
        }
        if (height != height1 && !Float.isNaN(height1)) {
            ValueAnimator mAnimatorHeight = ValueAnimator.ofInt((int) height, (int) height1);
            mAnimatorHeight.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animatorParams) {

                    View view = innerView();
                    if (view == null)
                        return;

                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();

                    params.height = (Integer) animatorParams.getAnimatedValue();

                    view.setLayoutParams(params);
                }
            });
            mAnimatorHeight.setDuration(childAnmiTime);
            animator.add(mAnimatorHeight);
        }

        return animator;
    }

    protected boolean isLayoutSuspended() {
        return layoutSuspended;
    }

    public void setLayoutSuspended(boolean value) {
        this.layoutSuspended = value;
    }

    /**
     * Starts a batch of changes: reloads are deferred and the next resume with a duration will
     * animate them.
     */
    @Override
    public void suspendLayout() {
        this.needAnim = true;
        this.layoutSuspended = true;

        this.onSuspendLayout();
    }

    protected void onSuspendLayout() {
    }

    /**
     * Runs doReload on the calling thread and then the hook; it does not clear layoutSuspended and
     * does not post to the UI thread.
     */
    protected void doResumeLayout() {
        this.doReload();

        this.onResumeLayout();
    }

    protected void onResumeLayout() {

    }

    /**
     * From API 11 this goes through doResumeLayout with zero duration, which clears the flag and
     * reloads only if layout was suspended; older platforms always clear the flag and reload.
     */
    @Override
    public void resumeLayout() {
        if (Build.VERSION.SDK_INT >= 11) { // honeycomb=3.0 API=11
            this.doResumeLayout(Integer.valueOf(0), null);
        } else {
            this.layoutSuspended = false;
            reload();
        }
    }

    /**
     * time is a duration in seconds, converted to milliseconds by doResumeLayout.
     */
    public void resumeLayout(Object time) {
        if (Build.VERSION.SDK_INT >= 11) { // honeycomb=3.0 API=11
            this.doResumeLayout(time, null);
        } else {
            this.layoutSuspended = false;
            reload();
        }
    }

    /**
     * On older platforms there is no animation, so a Lua callback is invoked right after reload is
     * requested and then released.
     */
    public void resumeLayout(Object time, Object func) {
        if (Build.VERSION.SDK_INT >= 11) { // honeycomb=3.0 API=11
            this.doResumeLayout(time, func);
        } else {
            this.layoutSuspended = false;
            reload();
            if (func == null || (!(func instanceof LuaFunction))) {
                return;
            }

            ((LuaFunction) func).executeWithoutReturnValue();
            //解除绑定
            OSUtils.unref(func);

        }
    }

    /**
     * Lua callback waiting for the next frame change; whichever path applies the frame invokes it,
     * releases it with OSUtils.unref and clears this field.
     */
    public Object endfunc;

    /**
     * Synchronized so concurrent resumes do not interleave their writes to the model, endfunc and
     * the duration. A transform, when present, is read as three rows of three numbers, each parsed
     * from its string form, and decomposed into rotation, scale and translation on the model
     * before the layout is released.
     */
    public synchronized void doResumeLayout(Object time, Object func) {
        this.endfunc = func;
        if (this.model.getTransform() != null) {
            ArrayList transform = (ArrayList) this.model.getTransform();
            float m11 = Float.parseFloat("" + ((ArrayList) transform.get(0)).get(0));
            float m12 = Float.parseFloat("" + ((ArrayList) transform.get(0)).get(1));
            float tx = Float.parseFloat("" + ((ArrayList) transform.get(0)).get(2));
            float m21 = Float.parseFloat("" + ((ArrayList) transform.get(1)).get(0));
            float m22 = Float.parseFloat("" + ((ArrayList) transform.get(1)).get(1));
            float ty = Float.parseFloat("" + ((ArrayList) transform.get(1)).get(2));
            float m31 = Float.parseFloat("" + ((ArrayList) transform.get(2)).get(0));
            float m32 = Float.parseFloat("" + ((ArrayList) transform.get(2)).get(1));
            float m33 = Float.parseFloat("" + ((ArrayList) transform.get(2)).get(2));
            //1、先设置旋转角度
            float sinValue = m21;
            float cosValue = m22;
            // Rotation in degrees from atan2(m21, m22), stored negated; e.g. m21 1 and m22 0 give
            // atan2 = pi/2, 90 degrees, stored as -90.
            float angle = (float) ((float) Math.atan2(sinValue, cosValue) / 2 / Math.PI * 360);//旋转角度
            this.model.rotation = -angle;
            //3、然后设置缩放
            float sx = m11;
            // Scale factors are the lengths of the first and second matrix rows, made
            // non-negative, so m11 2 and m12 0 give scaleX 2 and a mirrored row still yields a
            // positive scale.
            sx = (float) (Math.signum(sx) * Math.sqrt(sx * sx + m12 * m12));
            sx = Math.abs(sx);

            float sy = (float) (Math.signum(m22) * Math.sqrt(m21 * m21 + m22 * m22));
            sy = Math.abs(sy);

            this.model.scaleX = sx;
            this.model.scaleY = sy;
            // Falls back to the current frame when no untransformed frame was recorded yet.
            if (this.old_rect == null) {
                old_rect = this.rect;
            }
            // The untransformed origin goes through getRefLength before the matrix is applied, so
            // the margins below are in the model's reference units.
            float ww = this.scale.getRefLength(this.old_rect.x);
            float hh = this.scale.getRefLength(this.old_rect.y);
            this.isTransformChange = true;
            //设置平移
            PNum marginLeft = PNum.pnumWith(m11 * ww + m12 * hh + tx, false);
            // New margins are the matrix applied to the old origin plus the translation column;
            // with an identity matrix, tx 10 and an origin that getRefLength turns into 50,
            // marginLeft becomes 60.
            this.model.setMarginLeft(marginLeft);
            PNum marginTop = PNum.pnumWith(m21 * ww + m22 * hh + ty, false);
            this.model.setMarginTop(marginTop);
        }
        // Seconds become whole milliseconds, e.g. "0.3" gives 300; a null time leaves the duration
        // at 0.
        long mandarines = 0;
        if (time != null) {

            String timeStr = time.toString();
            float childAnmiTime = Float.parseFloat(timeStr);
            childAnmiTime = 1000.0f * childAnmiTime;
            mandarines = (long) childAnmiTime;
        }
        // The model changes above are made in every case, but a reload is scheduled only when
        // layout was suspended.
        if (this.layoutSuspended) {

            // With a duration the frame change animates, and the animation end runs the callback
            // stored in endfunc.
            if (mandarines != 0) {
                this.childAnmiTime = (int) mandarines;
                this.layoutSuspended = false;
                reload();
            } else {
                // Without a duration the reload is requested and the callback is invoked straight
                // away, then released.
                this.layoutSuspended = false;
                reload();
                if (func == null || (!(func instanceof LuaFunction))) {
                    return;
                }
                ((LuaFunction) func).executeWithoutReturnValue();
                //解除绑定
                OSUtils.unref(func);

            }
        }
    }

    public Object getTransform() {
        return this.model.transform;
    }

    public void setTransform(Object trans) {
        this.model.transform = trans;
    }

    public ERect measureRect(ESize parentSize) {
        return this.measureSelfRect(parentSize);
    }

    /**
     * The flag stays set for later one-argument calls, so a widget measured once as absolute keeps
     * that mode.
     */
    public ERect measureRect(ESize parentSize, boolean isAbsolute) {
        this.isAbsolute = isAbsolute;
        return this.measureSelfRect(parentSize);
    }

    /**
     * Resolves horizontal and vertical placement separately from the model's PNum values against
     * the parent size. With parent width 320, marginLeft 20, marginRight 30, no width and
     * isAbsolute false: x is 20 and width is 320-20-30=270. A width that is set receives 300, the
     * space after the left margin, when resolving its value.
     */
    protected ERect measureSelfRect(ESize parentSize) {
        float parentWidth = parentSize.width;
        float parentHeight = parentSize.height;

        this.lastParentContentSize = new ESize(parentWidth, parentHeight);

        PNum width = this.model.width;
        PNum height = this.model.height;
        PNum marginLeft = this.model.marginLeft;
        PNum marginRight = this.model.marginRight;
        PNum marginTop = this.model.marginTop;
        PNum marginBottom = this.model.marginBottom;

        // compute size
        ERect result = new ERect();

        // calculate horizontal
        if (marginLeft.isNotNull()) {
            // An auto left margin, or none at all, hands the horizontal case to processLeftAuto,
            // which centres or right-aligns.
            if (marginLeft.isAuto()) {
                this.processLeftAuto(result, parentWidth, marginRight, width);
            } else {
                // A fixed left margin sets x directly; the branches below only decide the width.
                result.x = marginLeft.getValue(parentWidth);

                if (marginRight.isNotNull()) {
                    if (marginRight.isAuto()) {
                        if (width.isNotNull()) {
                            result.width = width
                                    .getValue(this.isAbsolute ? parentWidth
                                            : parentWidth - result.x);
                        } else {
                            result.width = this.isAbsolute ? parentWidth
                                    : parentWidth - result.x;
                        }
                    } else {
                        if (width.isNotNull()) {
                            result.width = width
                                    .getValue(this.isAbsolute ? parentWidth
                                            : parentWidth - result.x);
                        } else {
                            // Only this combination of fixed left and fixed right margins without
                            // a width subtracts both margins; with isAbsolute it takes the full
                            // parent width.
                            result.width = this.isAbsolute ? parentWidth : parentWidth
                                    - result.x
                                    - marginRight.getValue(parentWidth);
                        }
                    }
                } else {

                    if (width.isNotNull()) {
                        result.width = width
                                .getValue(this.isAbsolute ? parentWidth
                                        : parentWidth - result.x);
                    } else {
                        result.width = this.isAbsolute ? parentWidth : parentWidth
                                - result.x;
                    }
                }
            }
        } else {
            this.processLeftAuto(result, parentWidth, marginRight, width);
        }

        // caluculate height
        if (marginTop.isNotNull()) {
            // Vertical placement mirrors the horizontal rules, with processTopAuto for auto or
            // missing top margins.
            if (marginTop.isAuto()) {
                this.processTopAuto(result, parentHeight, marginBottom, height);
            } else {
                result.y = marginTop.getValue(parentHeight);
                if (marginBottom.isNotNull()) {
                    if (marginBottom.isAuto()) {
                        if (height.isNotNull()) {
                            result.height = height
                                    .getValue(this.isAbsolute ? parentHeight
                                            : parentHeight - result.y);
                        } else {
                            result.height = this.isAbsolute ? parentHeight
                                    : parentHeight - result.y;
                        }
                    } else {
                        if (height.isNotNull()) {
                            result.height = height
                                    .getValue(this.isAbsolute ? parentHeight
                                            : parentHeight - result.y);
                        } else {
                            // This branch subtracts both margins whether or not isAbsolute is set.
                            result.height = parentHeight - result.y
                                    - marginBottom.getValue(parentHeight);
                        }
                    }
                } else {
                    if (height.isNotNull()) {
                        result.height = height
                                .getValue(this.isAbsolute ? parentHeight
                                        : parentHeight - result.y);
                    } else {
                        result.height = this.isAbsolute ? parentHeight : (parentHeight - result.y);
                    }
                }
            }
        } else {
            this.processTopAuto(result, parentHeight, marginBottom, height);
        }

        return result;
    }

    /**
     * Both margins auto centres the box: parent 320 and width 100 give x (320-100)/2 = 110. A
     * fixed right margin with a width right-aligns it: right 10 gives x 320-100-10 = 210. Without
     * a width, or without a right margin, x keeps the value of a new ERect.
     */
    private void processLeftAuto(ERect result, float parentWidth, PNum marginRight, PNum width) {
        if (marginRight.isNotNull()) {
            if (marginRight.isAuto()) {
                if (width.isNotNull()) {
                    result.width = width.getValue(parentWidth);
                } else {
                    result.width = parentWidth;
                }

                result.x = (float) ((parentWidth - result.width) / 2.0);
            } else {
                float right = marginRight.getValue(parentWidth);
                if (width.isNotNull()) {

                    result.width = width.getValue(this.isAbsolute ? parentWidth
                            : parentWidth - right);
                    result.x = parentWidth - result.width - right;
                } else {
                    result.width = this.isAbsolute ? parentWidth : parentWidth - right;
                }
            }
        } else {
            if (width.isNotNull()) {
                result.width = width.getValue(parentWidth);
            } else {
                result.width = parentWidth;
            }
        }
    }

    /**
     * Vertical counterpart of processLeftAuto; here a set height with a fixed bottom margin always
     * resolves against parentHeight minus that margin, whatever isAbsolute is.
     */
    private void processTopAuto(ERect result, float parentHeight, PNum marginBottom, PNum height) {
        if (marginBottom.isNotNull()) {
            if (marginBottom.isAuto()) {
                if (height.isNotNull()) {
                    result.height = height.getValue(parentHeight);
                } else {
                    result.height = parentHeight;
                }

                result.y = (float) ((parentHeight - result.height) / 2.0);
            } else {
                float bottom = marginBottom.getValue(parentHeight);


                if (height.isNotNull()) {

                    result.height = height.getValue(parentHeight - bottom);
                    result.y = parentHeight - result.height - bottom;
                } else {
                    result.height = this.isAbsolute ? parentHeight : (parentHeight - bottom);
                }
            }
        } else {
            if (height.isNotNull()) {

                result.height = height.getValue(parentHeight);
            } else {
                result.height = parentHeight;
            }
        }
    }

    /**
     * 重新加载组件大小
     */
    public void reloadRect() {
        // Converts the stored reference frame to pixels and applies it; nothing happens before the
        // view exists, before a frame was assigned, or while unmounted.
        View view = this.innerView();
        if (view == null) {
            return;
        }

        if (this.currentRect == null) {
            return;
        }

        // if not mount on page, return
        if (this.pageSandbox.getAppSandbox() == null) {
            return;
        }

        this.applyViewFrame(view, scale.getActualRect(this.currentRect));
    }

    /**
     * The model's data field must be a String key into dic; the value found is merged into the
     * model when it is a map, handed to setData whatever its type, and a reload follows. A missing
     * key passes null to setData and still reloads.
     */
    @Override
    public void setDataProvider(Map<?, ?> dic) {
        if (dic == null) {
            return;
        }

        if (this.model.getData() instanceof String == false) {
            return;
        }

        if (resetBeforeDataProvider) {
            this.reset();
            // The flag is set back to true, so once requested every later call resets first.
            resetBeforeDataProvider = true;
        }

        Object datas = dic.get(this.model.getData());

        if (datas instanceof Map) {
            Map<String, ?> map = (Map<String, ?>) datas;

            this.model.mergeFromMap(map);
        }

        this.setData(datas);

        this.reload();
    }

    /**
     * 将Map中的属性值更新到Component的model中
     */
    @Override
    public void _LUA_setStyle(Map<String, ?> query) {
        // Merges the given keys into the live model; doReload then applies only what differs from
        // stableModel.
        this.model.mergeFromMap(query);
        this.reload();
    }

    /**
     * Hook for subclasses to display bound data; the base class ignores it.
     */
    public void setData(Object data) {
    }

    /**
     * 重新加载组件
     */
    @Override
    public void reload() {
        // Unmounted widgets do nothing; while suspended only layoutDirty is set, so changes wait
        // for the resume; otherwise doReload is posted to the UI thread because it touches views.
        if (this.pageSandbox.getAppSandbox() == null) {
            return;
        }

        if (this.layoutSuspended) {
            this.layoutDirty = true;
        } else {
            CAPManager.runOnUiThread(new Runnable() {
                public void run() {
                    doReload();
                }

            });
        }
    }

    protected void applyHidden(View view) {
        if (this.model.isHidden()) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hook invoked by doReload when hidden changes; subclasses can replace how visibility is
     * applied.
     */
    protected void onHiddenChanged() {
        this.applyHidden(this.innerView());
    }

    /**
     * One listener serves all three callbacks and reads them from the model at event time, so
     * swapping a callback needs no reinstall; it is removed only when all three are null.
     */
    protected void autoMountTouchListener() {
        // remove event handler
        if (this.model.ontouchup == null
                && (this.model.ontouchdown == null && this.model.ontouchmove == null)) {
            if (this.onTouchListener != null) {
                this.innerView().setOnTouchListener(null);
                this.onTouchListener = null;
            }
            return;
        }

        // mount event hander
        if (this.onTouchListener == null) {
            this.onTouchListener = new ViewOnTouchListener();
            this.innerView().setOnTouchListener(this.onTouchListener);
        }
    }

    /**
     * reload the attribute of component
     */
    private void doReload() {
        // Order matters: touch state first, then geometry, which asks the parent to relayout; a
        // hidden widget returns before background and alpha, so those changes stay pending in
        // stableModel and are applied once it is shown again. Margins and sizes are compared by
        // reference, and each setter builds a new PNum, so setting an equal value still counts as
        // a change.
        View view = this.innerView();
        if (view == null) {
            return;
        }

        // touch disable
        if (this.stableModel.touchDisabled != this.model.touchDisabled) {
            // The view stays clickable exactly when touch is not disabled.
            this.stableModel.touchDisabled = this.model.touchDisabled;
            this.innerView().setClickable(!this.model.touchDisabled);
        }

        // for ontouch event
        boolean rebind = false;
        // Any changed callback triggers autoMountTouchListener so the listener is added or removed
        // as needed.
        if (this.stableModel.ontouchup != this.model.ontouchup) {
            this.stableModel.ontouchup = this.model.ontouchup;
            rebind = true;
        }
        if (this.stableModel.ontouchdown != this.model.ontouchdown) {
            this.stableModel.ontouchdown = this.model.ontouchdown;
            rebind = true;
        }
        if (this.stableModel.ontouchmove != this.model.ontouchmove) {
            this.stableModel.ontouchmove = this.model.ontouchmove;
            rebind = true;
        }
        if (rebind) {
            this.autoMountTouchListener();
        }

        // / for layout attributes
        boolean ml = false;

        // hidden
        if (this.stableModel.hidden != this.model.hidden) {
            // Hidden counts as a geometry change because a gone view frees space in the parent's
            // layout.
            this.stableModel.hidden = this.model.hidden;
            this.onHiddenChanged();

            ml = true;
        }
        if (this.stableModel.marginTop != this.model.marginTop) {
            this.stableModel.marginTop = this.model.marginTop;
            ml = true;
        }
        if (this.stableModel.marginRight != this.model.marginRight) {
            this.stableModel.marginRight = this.model.marginRight;
            ml = true;
        }
        if (this.stableModel.marginBottom != this.model.marginBottom) {
            this.stableModel.marginBottom = this.model.marginBottom;
            ml = true;
        }
        if (this.stableModel.marginLeft != this.model.marginLeft) {
            this.stableModel.marginLeft = this.model.marginLeft;
            ml = true;
        }
        if (this.stableModel.height != this.model.height) {
            this.stableModel.height = this.model.height;
            ml = true;
        }
        if (this.stableModel.width != this.model.width) {
            this.stableModel.width = this.model.width;
            ml = true;
        }
        // The widget does not move itself; the parent recomputes the frames of all its children.
        if (ml) {
            if (this.parent != null && this.parent instanceof ViewWidget<?>) {
                ViewWidget<?> parentWidget = (ViewWidget<?>) this.parent;
                parentWidget.reLayoutChildren();
            }
        }

        // if is 隐藏,then return
        if (this.model.hidden) {
            // Background, border and alpha fields are not copied to stableModel while hidden, so
            // they stay different and get applied on a later reload.
            return;
        }

        // ///////////////// /for background
        boolean dirty = ml;
        // Reference inequality is followed by ObjectUtils.equals, so a new but equal value, such
        // as an identical colour string, does not rebuild the background, and two nulls count as
        // equal.
        if (this.stableModel.backgroundAlpha != this.model.backgroundAlpha
                && ObjectUtils.equals(this.stableModel.backgroundAlpha,
                this.model.backgroundAlpha) == false) {
            this.stableModel.backgroundAlpha = this.model.backgroundAlpha;

            dirty = true;
        }

        if (this.stableModel.backgroundColor != this.model.backgroundColor
                && ObjectUtils.equals(this.stableModel.backgroundColor,
                this.model.backgroundColor) == false) {
            this.stableModel.backgroundColor = this.model.backgroundColor;

            dirty = true;
        }

        if (this.stableModel.backgroundImage != this.model.backgroundImage
                && ObjectUtils.equals(this.stableModel.backgroundImage,
                this.model.backgroundImage) == false) {
            this.stableModel.backgroundImage = this.model.backgroundImage;

            dirty = true;
        }

        if (this.stableModel.backgroundGradient != this.model.backgroundGradient
                && ObjectUtils.equals(this.stableModel.backgroundGradient,
                this.model.backgroundGradient) == false) {
            this.stableModel.backgroundGradient = this.model.backgroundGradient;

            dirty = true;
        }

        if (this.stableModel.backgroundScale != this.model.backgroundScale
                && ObjectUtils.equals(this.stableModel.backgroundScale,
                this.model.backgroundScale) == false) {
            this.stableModel.backgroundScale = this.model.backgroundScale;

            dirty = true;
        }

        // add for border width
        if (this.stableModel.borderWidth != this.model.borderWidth
                && ObjectUtils.equals(this.stableModel.borderWidth, this.model.borderWidth) == false) {
            // Border width, alpha and colour use the same two-step test as the background fields.
            this.stableModel.borderWidth = this.model.borderWidth;

            dirty = true;
        }

        // add for border color alpha
        if (this.stableModel.borderAlpha != this.model.borderAlpha
                && ObjectUtils.equals(this.stableModel.borderAlpha, this.model.borderAlpha) == false) {
            this.stableModel.borderAlpha = this.model.borderAlpha;

            dirty = true;
        }

        // add for border color
        if (this.stableModel.borderColor != this.model.borderColor
                && ObjectUtils.equals(this.stableModel.borderColor, this.model.borderColor) == false) {
            this.stableModel.borderColor = this.model.borderColor;

            dirty = true;
        }

        // Geometry changes rebuild the background too, because gradients and images are sized to
        // the frame.
        if (dirty || ml) {
            this.applyBackground(view);
        }
        // When geometry changed the alpha branch is skipped and stableModel.alpha stays old, so a
        // later doReload still sees the difference; a NaN target is never animated here.
        if (!ml && !Float.isNaN(this.model.alpha)
                && this.stableModel.alpha != this.model.alpha) {
            // Starting value is the last applied alpha, NaN read as 1; a view at alpha 0 is made
            // visible first so a fade-in is seen.
            float alpha = this.stableModel.getAlpha();
            if (alpha == 0.0F) {
                this.innerView().setVisibility(View.VISIBLE);
            }
            if (Float.isNaN(alpha)) {
                alpha = 1.0F;
            }
            if (alpha != this.model.getAlpha()) {
                this.stableModel.alpha = this.model.alpha;
                // Animated path: needAnim is consumed so only this change animates, and the fade
                // runs for childAnmiTime milliseconds.
                if (this.needAnim == true) {
                    this.needAnim = false;
                    if (this.model.alpha != 0 && !this.model.hidden) {
                        view.setVisibility(View.VISIBLE);
                    }
                    ObjectAnimator mAnimatorWidth = ObjectAnimator.ofFloat(this.innerView(), "alpha",
                            new float[]{alpha, this.model.getAlpha()});
                    mAnimatorWidth.setDuration(childAnmiTime);
                    // Inside this subclass endfunc names the listener's own field, which keeps the
                    // callback after the widget's field is cleared below; at the end final
                    // visibility is applied, the duration reset, and the callback run and
                    // released.
                    mAnimatorWidth.addListener(new CAnimatorListener(this.endfunc) {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            applyAlpha(view);
                            childAnmiTime = 0;
                            if (endfunc != null) {
                                if (endfunc instanceof LuaFunction) {
                                    ((LuaFunction) endfunc).executeWithoutReturnValue();

                                }
                                //解除绑定
                                OSUtils.unref(endfunc);

                                endfunc = null;
                            }
                        }
                    });
                    // Clearing the widget's field keeps applyViewFrame from invoking the same
                    // callback that the fade listener now owns.
                    this.endfunc = null;
                    mAnimatorWidth.start();
                } else {
                    this.applyAlpha(view);
                }
            }
        }

        // Runs after the base attributes were applied, so subclasses see the view in its updated
        // state.
        this.onReload();
    }

    protected void onReload() {

    }

    /**
     * delegate remove object
     */
    @Override
    public void onRemove() {
    }

    /**
     * 组件由后台转为前台时触发
     */
    public void onFront() {
    }

    /**
     * component to background
     */
    public void onBackend() {
    }

    /**
     * component destroy
     */
    public void onDestroy() {
        // The model is destroyed at once, while bitmap recycling and the destroyed flag are posted
        // to the UI thread, so isDestory turns true only once that task has run.
        this.model.destory();

        CAPManager.runOnUiThread(new Runnable() {
            public void run() {
                isDestory = true;
                // Only Bitmap and LuaImage backgrounds are recycled and dropped; other background
                // types are left on the model.
                if (model.backgroundImage != null) {
                    if (model.backgroundImage instanceof Bitmap) {
                        Bitmap bmp = (Bitmap) model.backgroundImage;
                        if (!bmp.isRecycled()) {
                            bmp.recycle();
                        }
                        model.backgroundImage = null;
                    } else if (model.backgroundImage instanceof LuaImage) {
                        LuaImage img = (LuaImage) model.backgroundImage;
                        img.recycle();

                        model.backgroundImage = null;
                    }
                }
                if (imageDrawable != null) {
                    imageDrawable = null;
                }
            }
        });
    }

    /**
     * @return isDestory
     */
    public boolean isDestory() {
        // True once the posted destroy task has run.
        return isDestory;
    }

    public TModel getModel() {
        return this.model;
    }

    /**
     * Adds nothing beyond the superclass.
     */
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public void release() {
    }

    public PageSandbox getPageSandbox() {
        return pageSandbox;
    }

    public void setPageSandbox(PageSandbox pageSandbox) {
        this.pageSandbox = pageSandbox;
    }

    public AbstractUIWidget<?> getParent() {
        return parent;
    }

    public void setParent(ViewWidget<?> parent) {
        this.parent = parent;
    }

    public ERect getCurrentRect() {
        return currentRect;
    }

    public void setCurrentRect(ERect currentRect) {
        this.currentRect = currentRect;
    }

    /**
     * Default keeps the parent size unchanged.
     */
    public ESize reloadSize(ESize parentSize) {
        return parentSize;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    /**
     * Idempotent through created, which is set only after onCreateView returns, so a failed build
     * can be retried. The activity is the preferred context, with the global sandbox's context as
     * fallback; onCreateView must build the view that innerView returns, and the first background
     * and alpha are applied before onCreated.
     */
    public void createView() {
        if (this.created) {
            return;
        }
        long begin = System.currentTimeMillis();
        Context context = this.getPageSandbox().getPage().getActivity();
        if (context == null) {
            context = this.globalSandbox.getContext();
        }

        this.onCreateView(context);

        View view = this.innerView();
        if (view != null) {
            this.applyBackground(view);
            this.applyAlpha(view);
        }

        this.created = true;

        this.onCreated();
    }

    public String getId() {
        return this.model.getItemId();
    }

    /**
     * Colour ColorUtils falls back to when a background or border colour cannot be read;
     * subclasses can supply another.
     */
    protected int getDefaultBackgroundColor() {
        return Color.TRANSPARENT;
    }

    /**
     * Subclasses build their native view here; it runs once, from createView.
     */
    protected void onCreateView(Context context) {

    }

    protected void onCreated() {

    }

    /**
     * Goes through reload, so the change is deferred while layout is suspended and animated when a
     * resume with a duration follows.
     */
    public void setAlpha(float alpha) {
        this.model.setAlpha(alpha);

        this.reload();
    }

    /**
     * NaN alpha means fully opaque. From API 12 the view's alpha is set as well; on every level a
     * hidden widget or alpha 0 gives GONE, e.g. alpha 0 hides an unhidden view while 0.5 leaves it
     * visible and half transparent.
     */
    protected void applyAlpha(View view) {
        if (view == null) {
            return;
        }

        float alpha = this.model.getAlpha();
        if (Float.isNaN(alpha)) {
            alpha = 1.0F;
        }
        if (Build.VERSION.SDK_INT > 11) {
            view.setAlpha(alpha);

            if ((this.model.isHidden()) || (alpha == 0.0F)) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        } else if ((this.model.isHidden()) || (alpha == 0.0F)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public float getAlpha() {
        return this.model.getAlpha();
    }

    public Object getTarget() {
        return this;
    }

    /**
     * Unlike reload, this always asks the parent to relayout its children, even when no geometry
     * changed.
     */
    public void _LUA_reload() {
        this.reload();

        if (this.parent != null && this.parent instanceof ViewWidget<?>) {
            ViewWidget<?> pw = (ViewWidget<?>) this.parent;
            pw.reLayoutChildren();
        }
    }

    //////////////////////////////// lua get/set -- begin
    protected PNum _LUA_getPaddingLeft() {
        // doReload in this class compares no padding field; a padding setter still reloads, so
        // subclass onReload code can read the new value.
        return this.model.getPaddingLeft();
    }

    protected void _LUA_setPaddingLeft(Object paddingLeft) {
        this.model.paddingLeft = PNum.pnumWithObject(paddingLeft);

        this.reload();
    }

    protected PNum _LUA_getPaddingRight() {
        return this.model.getPaddingRight();
    }

    protected void _LUA_setPaddingRight(Object paddingRight) {
        this.model.paddingRight = PNum.pnumWithObject(paddingRight);

        this.reload();
    }

    protected PNum _LUA_getPaddingTop() {
        return this.model.getPaddingTop();
    }

    protected void _LUA_setPaddingTop(Object paddingTop) {
        this.model.paddingTop = PNum.pnumWithObject(paddingTop);

        this.reload();
    }

    protected PNum _LUA_getPaddingBottom() {
        return this.model.getPaddingBottom();
    }

    protected void _LUA_setPaddingBottom(Object paddingBottom) {
        this.model.paddingBottom = PNum.pnumWithObject(paddingBottom);

        this.reload();
    }

    // *add for top,left..

    public void _LUA_setHeight(Object height) {
        // Each call stores a new PNum, so the reference test in doReload always sees a change and
        // relayouts the parent.
        this.model.height = PNum.pnumWithObject(height);

        this.reload();
    }

    public void _LUA_setWidth(Object width) {
        this.model.width = PNum.pnumWithObject(width);

        this.reload();
    }

    public void _LUA_setMarginTop(Object marginTop) {
        this.model.marginTop = PNum.pnumWithObject(marginTop);

        this.reload();
    }

    public Object _LUA_getMarginTop() {
        // Auto comes back as the string auto, a percentage as its value with a percent sign
        // appended, and a fixed value as the raw number.
        PNum rtnvalue = this.model.getMarginTop();
        if (rtnvalue.isAuto()) {
            return "auto";
        } else if (rtnvalue.isPercentage()) {
            return rtnvalue.value + "%";
        } else {
            return rtnvalue.value;
        }
    }

    public void _LUA_setMarginRight(Object marginRight) {
        this.model.marginRight = PNum.pnumWithObject(marginRight);

        this.reload();
    }

    public Object _LUA_getMarginRight() {
        PNum rtnvalue = this.model.getMarginRight();
        if (rtnvalue.isAuto()) {
            return "auto";
        } else if (rtnvalue.isPercentage()) {
            return rtnvalue.value + "%";
        } else {
            return rtnvalue.value;
        }
    }

    public void _LUA_setMarginBottom(Object marginBottom) {
        this.model.marginBottom = PNum.pnumWithObject(marginBottom);

        this.reload();
    }

    public Object _LUA_getMarginBottom() {
        PNum rtnvalue = this.model.getMarginBottom();
        if (rtnvalue.isAuto()) {
            return "auto";
        } else if (rtnvalue.isPercentage()) {
            return rtnvalue.value + "%";
        } else {
            return rtnvalue.value;
        }
    }

    public void _LUA_setMarginLeft(Object marginLeft) {
        this.model.marginLeft = PNum.pnumWithObject(marginLeft);

        this.reload();
    }

    public Object _LUA_getMarginLeft() {
        PNum rtnvalue = this.model.getMarginLeft();
        if (rtnvalue.isAuto()) {
            return "auto";
        } else if (rtnvalue.isPercentage()) {
            return rtnvalue.value + "%";
        } else {
            return rtnvalue.value;
        }
    }

    /**
     * Visibility changes go through reload, so the parent relayout and background work happen in
     * doReload.
     */
    public void setHidden(Boolean value) {
        this.model.setHidden(value);
        this.reload();
    }

    // 设置透明度
    protected void _LUA_setAlpha(Object alpha) {
        // A Float is used as given; any other value is parsed from its text, so Double 0.5 gives
        // 0.5, while text that does not parse gives NaN, which applyAlpha treats as 1 and the fade
        // in doReload ignores. Null is ignored.
        if (alpha == null) {
            return;
        }

        float fAlpha = (alpha instanceof Float) ? ((Number) alpha).floatValue() : NumberUtils.toFloat(
                alpha.toString(), Float.NaN);
        this.model.setAlpha(fAlpha);

        this.reload();
    }

    protected String _LUA_getMargin() {
        return this.model.margin;
    }

    protected void _LUA_setMargin(String margin) {
        // Passes the shorthand to parseMargin, which sets all four margins and reloads.
        this.parseMargin(margin.toString());
    }

    protected String _LUA_getPadding() {
        return this.model.padding;
    }

    protected void _LUA_setPadding(String padding) {
        this.model.setPadding(padding);

        this.reload();
    }

    protected boolean _LUA_getHidden() {
        return this.model.isHidden();
    }

    protected boolean _LUA_getTouchDisabled() {
        return this.model.isTouchDisabled();
    }

    /**
     * Marks touchDisabled as explicitly set before storing it; doReload then flips the view's
     * clickable state.
     */
    @UIThread
    protected void _LUA_setTouchDisabled(boolean value) {
        this.model.setHasTouchDisabled(true);
        this.model.setTouchDisabled(value);

        this.reload();
    }

    /**
     * The new callback differs by reference from stableModel, so doReload mounts or unmounts the
     * touch listener.
     */
    protected void _LUA_setOntouchup(Object function) {
        this.model.ontouchup = function;

        this.reload();
    }

    protected void _LUA_setOntouchdown(Object function) {
        this.model.ontouchdown = function;

        this.reload();
    }

    protected void _LUA_setOntouchmove(Object function) {
        this.model.ontouchmove = function;

        this.reload();
    }

    /**
     * Stored without reload, since nothing in this class draws from it.
     */
    protected void _LUA_setOnchange(Object value) {
        this.model.setOnchange(value);
    }

    protected Object _LUA_getOnchange() {
        return this.model.getOnchange();
    }

    ////////////// for background
    protected Object _LUA_getBackgroundColor() {
        // Background getters return the model's stored values, not what is currently drawn.
        return this.model.getBackgroundColor();
    }

    protected Object _LUA_getBackgroundGradient() {
        return this.model.getBackgroundGradient();
    }

    protected Object _LUA_getBackgroundImage() {
        return this.model.getBackgroundImage();
    }

    protected String _LUA_getBackgroundScale() {
        return this.model.getBackgroundScale();
    }

    protected String _LUA_getData() {
        return this.model.getData();
    }

    /**
     * Reference-unit size of the last assigned frame, or 0 before the widget has been measured.
     */
    protected float _LUA_getWidth() {
        if (this.currentRect == null) {
            return 0.0F;
        } else {
            return this.currentRect.width;
        }
    }

    protected float _LUA_getHeight() {
        if (this.currentRect == null) {
            return 0.0F;
        } else {
            return this.currentRect.height;
        }
    }

    protected void _LUA_setBackgroundColor(Object bg) {
        this.model.setBackgroundColor(bg);

        this.reload();
    }

    protected void _LUA_setBackgroundImage(Object bi) {
        this.model.setBackgroundImage(bi);

        this.reload();
    }

    protected void _LUA_setBackgroundGradient(Object gradient) {
        this.model.setBackgroundGradient(gradient);

        this.reload();
    }

    protected float _LUA_getBackgroundAlpha() {
        return this.model.getBackgroundAlpha();
    }

    /**
     * Applies to the whole background stack and to drawable images in applyBackground.
     */
    protected void _LUA_setBackgroundAlpha(float alpha) {
        this.model.setBackgroundAlpha(alpha);

        this.reload();
    }

    protected void _LUA_setBackgroundScale(String scale) {
        this.model.setBackgroundScale(scale);

        this.reload();
    }

    // add for border
    protected void _LUA_setBorderColor(Object borderColor) {
        this.model.setBorderColor(borderColor);

        this.reload();
    }

    protected Object _LUA_getBorderColor() {
        return this.model.getBorderColor();
    }

    // add for border
    protected void _LUA_setBorderAlpha(float borderAlpha) {
        this.model.setBorderAlpha(borderAlpha);

        this.reload();
    }

    protected Object _LUA_getBorderAlpha() {
        return this.model.getBorderAlpha();
    }

    // add for border
    protected void _LUA_setBorderWidth(Object borderWidth) {
        // applyBackground honours the width only when it is a fixed value; any other kind falls
        // back to one reference unit.
        PNum val = PNum.pnumWithObject(borderWidth);
        this.model.setBorderWidth(val);
        this.reload();
    }

    protected Object _LUA_getBorderWidth() {
        return this.model.getBorderWidth();
    }

    /**
     * set margin by margin string
     *
     * @param margin
     */
    private void parseMargin(String margin) {
        // Reads a shorthand of up to four sides with UIModel's pattern, taking top, right, bottom
        // and left from groups 1, 6, 11 and 16; right and bottom are given top as second argument
        // and left is given right. A non-empty string reloads even when the pattern does not match
        // and no margin changed.
        if (StringUtils.isNotEmpty(margin)) {
            Matcher matcher = UIModel.PATTERN_MARGIN_PADDING.matcher(margin);
            if (matcher.matches()) {
                this.model.marginTop = PNum.pnumWithObject(matcher.group(1));
                this.model.marginRight = PNum.pnumWithObject(matcher.group(6), this.model.marginTop);
                this.model.marginBottom = PNum.pnumWithObject(matcher.group(11), this.model.marginTop);
                this.model.marginLeft = PNum.pnumWithObject(matcher.group(16), this.model.marginRight);
            }

            this.reload();
        }
    }

    /**
     * Rebuilds the four background layers from the model and pushes them onto the view; image
     * loads may finish later and push the stack again from their callbacks.
     */
    protected void applyBackground(final View view) {
        // Recorded so applyFrame can detect a later size change and rebuild.
        this.backgroundRect = this.currentRect;
        // An array so the load callbacks can set it; it tells the end of this method whether the
        // stack was already pushed.
        final boolean[] reloaded = new boolean[]{false};
        //first color->gradient ->image color
        if (this.model.getBorderWidth() != null || this.model.getBorderColor() != null || (!Float.isNaN(this.model.getCornerRadius()) && this.model.getCornerRadius() > 0)) {
            // A border width, a border colour or a positive corner radius switch to one shape
            // drawable that holds fill, stroke and corners together.
            this.borderDrawable = new GradientDrawable();
            // Stroke colour starts at 0 and picks up the background colour below, so without a
            // border colour the stroke takes the fill colour.
            int borderColor = 0;
            // Without a fixed border width the stroke is one reference unit, scaled to pixels.
            float borderWidth = 1;
            if (this.model.getBorderWidth() != null && this.model.getBorderWidth().isFixedValue()) {
                borderWidth = this.scale.getActualLength(this.model.getBorderWidth().value);
            } else {
                borderWidth = this.scale.getActualLength(borderWidth);
            }

            // A radius is also passed to views that implement BorderInterFace, while 0 is passed
            // to them when there is none.
            if (!Float.isNaN(this.model.getCornerRadius()) && this.model.getCornerRadius() > 0) {
                if ((this.innerView() instanceof BorderInterFace) == true) {
                    ( (EOSLayout) this.innerView() ).setCornerRadius(this.scale.getActualLength(this.model.getCornerRadius()));
                }
                this.borderDrawable.setCornerRadius((float) (this.scale.getActualLength(this.model.getCornerRadius())));
            } else {
                if ((this.innerView() instanceof BorderInterFace) == true) {
                    ( (BorderInterFace) this.innerView() ).setCornerRadius(0);
                }
            }
            if (this.model.backgroundColor != null) {
                if (!Float.isNaN(this.model.backgroundAlpha)) {
                    borderColor = ColorUtils.getColorFromObject(this.model.backgroundColor, this.model.backgroundAlpha, this.getDefaultBackgroundColor());
                } else {
                    borderColor = ColorUtils.getColorFromObject(this.model.backgroundColor, this.getDefaultBackgroundColor());
                }
                this.borderDrawable.setColor(borderColor);
            }
            if (this.model.getBorderColor() != null) {
                if (!Float.isNaN(this.model.getBorderAlpha())) {
                    borderColor = ColorUtils.getColorFromObject(this.model.getBorderColor(), this.model.getBorderAlpha(), this.getDefaultBackgroundColor());
                } else {
                    borderColor = ColorUtils.getColorFromObject(this.model.getBorderColor(), this.getDefaultBackgroundColor());
                }
            }

            // Stroke width is cut to whole pixels, e.g. 1.5 becomes 1.
            this.borderDrawable.setStroke((int) borderWidth, borderColor);
            reloaded[0] = true;
            this.reloadBackground(this.innerView());
        }
        // When a shape drawable exists it already carries the fill colour, so the plain colour
        // layer is dropped.
        if (this.borderDrawable == null) {
            if (this.model.backgroundColor != null) {
                if (!Float.isNaN(this.model.backgroundAlpha)) {
                    this.colorDrawable = new ColorDrawable(ColorUtils.getColorFromObject(this.model.backgroundColor, this.model.backgroundAlpha, this.getDefaultBackgroundColor()));
                } else {
                    this.colorDrawable = new ColorDrawable(ColorUtils.getColorFromObject(this.model.backgroundColor, this.getDefaultBackgroundColor()));
                }

            } else {
                this.colorDrawable = null;
            }
        } else {
            this.colorDrawable = null;
        }

        // Gradient geometry is taken from the pixel version of currentRect.
        if (this.model.backgroundGradient != null) {
            ERect rect = scale.getActualRect(this.currentRect);
            this.gradientDrawable = GradientUtils.getGradientDrawableFromObject(
                    model.backgroundGradient, rect);

        } else {
            gradientDrawable = null;
        }
        //backgroundimage
        if (this.model.backgroundImage != null) {
            // A Bitmap background is scaled to the frame size; before a frame exists the previous
            // image layer is kept.
            if (this.model.backgroundImage instanceof Bitmap) {
                if (this.currentRect != null) {
                    this.imageDrawable = BitmapUtils.scaleImage(
                            ( (Bitmap) this.model.backgroundImage ), null, this.model.backgroundScale, (int) this.currentRect.width,
                            (int) this.currentRect.height, this.scale);
                }
            } else if (this.model.backgroundImage instanceof Drawable) {
                this.imageDrawable = ( (Drawable) this.model.backgroundImage );
                if (!Float.isNaN(this.model.backgroundAlpha)) {
                    this.imageDrawable.setAlpha(ColorUtils
                            .toNativeAlpha(this.model.backgroundAlpha));
                }
            } else if (this.model.backgroundImage instanceof LuaImage) {
                // LuaImage backgrounds load through the app sandbox; the callback scales the
                // result to the frame, applies background alpha and pushes the stack again.
                if (this.currentRect != null) {
                    AppSandbox.loadImage(( (LuaImage) this.model.backgroundImage ),
                            new DrawableLoadListener() {

                                @Override
                                public void onSucceed(RealtimeDrawable data) {
                                    if (pageSandbox != null && pageSandbox.getAppSandbox() != null) {
                                        imageDrawable = BitmapUtils.scaleImage(data, model.backgroundScale, (int) currentRect.width, (int) currentRect.height, scale);
                                        if (!Float.isNaN(model.backgroundAlpha)) {
                                            imageDrawable.setAlpha(ColorUtils.toNativeAlpha(model.backgroundAlpha));
                                        }

                                        reloaded[0] = true;
                                        reloadBackground(innerView());
                                    }

                                }

                                @Override
                                public void onFailed() {
                                    // A failed load removes the image layer but still pushes the
                                    // remaining layers.
                                    imageDrawable = null;
                                    reloaded[0] = true;
                                    reloadBackground(innerView());
                                }

                            }, this.globalSandbox);
                } else {
                    // No frame yet, so the image is left for applyFrame to load once a frame
                    // arrives.
                    this.needreflush = true;
                }
            } else if (this.model.backgroundImage instanceof String) {
                if (this.pageSandbox != null && this.pageSandbox.getAppSandbox() != null) {
                    String imagePath = this.model.backgroundImage + "";
                    // Reference width in pixels is the default scale times the baseline width;
                    // when it differs from the display width, images whose scale mode starts with
                    // clip are resized by that ratio.
                    final int skin_width = (int) (this.scale.getDefaultScale() * this.globalSandbox.getBaselineWidth());
                    final int resWidth = globalSandbox.mContext.getResources().getDisplayMetrics().widthPixels;
                    if (this.model.backgroundScale != null && this.model.backgroundScale.startsWith("clip") && resWidth != skin_width) {// 按比例缩放
                        // Cached resized copies live under ninepath, named by the hex MD5 of the
                        // original path plus the file name; the original is loaded when no copy
                        // exists yet.
                        imagePath = "app:///ninepath/" + new String(Hex.encodeHex(DigestUtils.md5(this.model.backgroundImage + ""))) + "-" + new File(imagePath).getName();
                        if (!this.pageSandbox.getAppSandbox().resolveFile(imagePath).exists()) {
                            imagePath = this.model.backgroundImage + "";// 加载原图
                        }
                    }
                    this.pageSandbox.getAppSandbox().loadImage(imagePath,
                            new DrawableLoadListener() {

                                @Override
                                public void onSucceed(RealtimeDrawable data) {
                                    // The same condition is checked again in the callback to
                                    // decide whether to create the cached copy.
                                    if (model.backgroundScale != null && model.backgroundScale.startsWith("clip") && resWidth != skin_width) {// 按比例缩放
                                        final AppSandbox appSandbox = pageSandbox.getAppSandbox();

                                        final File nineImgFile = appSandbox.resolveFile("app:///ninepath/"
                                                + new String(Hex.encodeHex(DigestUtils.md5(model.backgroundImage + ""))) + "-" + new File(((String) model.backgroundImage)).getName());

                                        // 不存在生成新的图片
                                        if (!nineImgFile.exists()) {

                                            // 保存一个全屏适配分辨率的九宫格图片
                                            try {
                                                if (!nineImgFile.getParentFile().exists()) {// 不存在则创建文件夹
                                                    nineImgFile.getParentFile().mkdirs();
                                                }

                                                FileOutputStream out = new FileOutputStream(nineImgFile);
                                                Bitmap srcBitmap = data.getBitmap();
                                                // Both sides scale by display width over reference
                                                // width, e.g. 1080 over 720 turns a 30 by 30 image
                                                // into 45 by 45.
                                                Bitmap dstBitmap = BitmapUtils.resizeImage(srcBitmap, srcBitmap.getWidth() * resWidth / skin_width, srcBitmap.getHeight() * resWidth
                                                        / skin_width);
                                                // 存储九宫格图片
                                                dstBitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
                                                out.flush();
                                                out.close();
                                                // The resized bitmap replaces the loaded one, so
                                                // this screen uses it right away and later loads
                                                // find the cached file.
                                                data = new RealtimeDrawable(dstBitmap, globalSandbox);

                                            } catch (Exception e) {
                                                // Any failure while writing the copy is printed and
                                                // the loaded image is used as it came.
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    // Scaling needs the frame size; without a frame the image
                                    // waits for applyFrame to rebuild the background.
                                    if (currentRect != null) {
                                        Drawable draw = BitmapUtils.scaleImage(data, model.backgroundScale,
                                                (int) currentRect.width, (int) currentRect.height,
                                                scale);
                                        imageDrawable = draw;

                                    } else {
                                        imageDrawable = null;
                                        needreflush = true;
                                    }
                                    reloaded[0] = true;
                                    reloadBackground(innerView());
                                }

                                @Override
                                public void onFailed() {
                                    imageDrawable = null;

                                    reloaded[0] = true;
                                    reloadBackground(innerView());
                                }

                            });
                }else {
                    // Without a sandbox the method returns before the final push, so the view
                    // keeps its previous background.
                    System.err.println("ERROR: Sandbox is null");
                    return;
                }
            } else {
                this.imageDrawable = null;
            }
        } else {
            this.imageDrawable = null;
        }

        // Pushes the stack unless the border branch or a callback that finished synchronously
        // already did; asynchronous loads push again once they complete.
        if (reloaded[0] == false) {
            this.reloadBackground(innerView());
        }
    }

    // add for border
    protected void reloadBackground(View view) {
        // Layers are stacked bottom to top as color, gradient, image, border; with none present
        // the view receives an empty layer drawable.
        ArrayList<Drawable> list = new ArrayList<Drawable>(3);
        if (this.colorDrawable != null) {
            list.add(this.colorDrawable);
        }
        if (this.gradientDrawable != null) {
            list.add(this.gradientDrawable);
        }
        if (this.imageDrawable != null) {
            list.add(this.imageDrawable);
        }
        if (this.borderDrawable != null) {
            list.add(this.borderDrawable);
        }
        LayerDrawable drawable = new LayerDrawable(list.toArray(new Drawable[list.size()]));
        // Background alpha is applied to the whole stack, on top of any alpha already set on the
        // image layer.
        if (!Float.isNaN(this.model.backgroundAlpha)) {
            drawable.setAlpha(ColorUtils.toNativeAlpha(this.model.backgroundAlpha));
        }
        if (view != null) {
            view.setBackgroundDrawable(drawable);
        } else {
            System.out.println("reloadBackground on empty view.");
        }

    }

    /**
     * snapshot for self
     *
     * @return LuaImage
     */
    @Override
    public LuaImage getSnapshot() {
        // Bitmap size comes from the last pixel frame, cut to whole pixels, so it needs a frame
        // with a positive width and height.
        View view = this.innerView();
        if (view == null) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap((int) this.rect.width, (int) this.rect.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return LuaImage.create(bitmap);
    }

    /**
     * snapshot for child
     *
     * @return LuaImage
     */
    @Override
    public LuaImage getContentSnapshot() {
        // Shares the widget's own snapshot.
        return this.getSnapshot();
    }

    /**
     * Ignored below API 21.
     */
    public void setElevation(float value) {
        if (Build.VERSION.SDK_INT >= 21) {
            View view = this.innerView();
            if (view != null) {
                view.setElevation(value);
            }
        }
    }

    public void setTranslationZ(float value) {
        if (Build.VERSION.SDK_INT >= 21) {
            View view = this.innerView();
            if (view != null) {
                view.setTranslationZ(value);
            }
        }
    }

    /**
     * Takes effect only when the native view is a ViewGroup.
     */
    public void setClipChildren(boolean value) {
        View childernview = this.innerView();
        if (childernview instanceof ViewGroup) {
            ( (ViewGroup) childernview ).setClipChildren(value);
        }

    }
    //////////////////////////////// lua get/set -- end

    /**
     * on touch listener
     */
    private class ViewOnTouchListener implements View.OnTouchListener {
        /**
         * Each callback gets the widget first and then one map per pointer with an id made of the
         * sequence id plus the pointer index and x and y through getRefLength; with two pointers
         * the ids end in 0 and 1. Returning true consumes every event, so the view's own touch
         * handling does not run.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Masking with 0xFF drops the pointer index bits, so pointer variants fall into the
            // same cases as the single-finger ones.
            int action = event.getAction() & 0xFF;
            /* different touch action. */
            switch (action) {
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_DOWN:
                    /* perform touch down event. */
                    LuaFunction touchdownfunction = null;
                    if (AbstractUIWidget.this.event_id.equals("")) {
                        // The id is random text built from Math.random times 1000 with an _id
                        // suffix.
                        AbstractUIWidget.this.event_id = ( Math.random() * 1000 ) + "_id";
                    }
                    if (AbstractUIWidget.this.model.ontouchdown != null) {
                        if (AbstractUIWidget.this.model.ontouchdown instanceof LuaFunction) {
                            touchdownfunction = (LuaFunction) AbstractUIWidget.this.model.ontouchdown;
                        }
                    }
                    if (touchdownfunction != null) {
                        // One slot for the widget plus one per pointer currently down.
                        int count = event.getPointerCount() + 1;
                        Object[] args = new Object[count];
                        args[0] = AbstractUIWidget.this;
                        for (int i = 1; i < count; i++) {
                            Map<String, Object> dic = new HashMap<String, Object>();
                            dic.put("id", ( AbstractUIWidget.this.event_id + ( i - 1 ) ));
                            dic.put("x", AbstractUIWidget.this.scale.getRefLength(event.getX(i - 1)));
                            dic.put("y", AbstractUIWidget.this.scale.getRefLength(event.getY(i - 1)));
                            args[i] = dic;
                        }
                        touchdownfunction.executeWithReturnValuesArrayArguments(false, args);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    /* perform touch move event. */
                    if (AbstractUIWidget.this.event_id.equals("")) {
                        // Moves without a preceding down are ignored.
                        return true;
                    }
                    LuaFunction touchmovefunction = null;
                    if (AbstractUIWidget.this.model.ontouchmove != null) {
                        if (AbstractUIWidget.this.model.ontouchmove instanceof LuaFunction) {
                            touchmovefunction = (LuaFunction) AbstractUIWidget.this.model.ontouchmove;
                        }
                    }
                    if (touchmovefunction != null) {
                        int count = event.getPointerCount() + 1;
                        Object[] args = new Object[count];
                        args[0] = AbstractUIWidget.this;
                        for (int i = 1; i < count; i++) {
                            Map<String, Object> dic = new HashMap<String, Object>();
                            dic.put("id", ( AbstractUIWidget.this.event_id + ( i - 1 ) ));
                            dic.put("x", AbstractUIWidget.this.scale.getRefLength(event.getX(i - 1)));
                            dic.put("y", AbstractUIWidget.this.scale.getRefLength(event.getY(i - 1)));
                            args[i] = dic;
                        }
                        touchmovefunction.executeWithReturnValuesArrayArguments(false, args);
                    }
                    break;
                // Any up, including one finger of several lifting, ends the sequence by clearing
                // the id, so later moves of the remaining fingers are ignored until the next down.
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    /* perform touch up event. */
                    if (AbstractUIWidget.this.event_id.equals("")) {
                        return true;
                    }
                    // call lua code to perform action "touch up"
                    LuaFunction touchupfunciton = null;
                    if (AbstractUIWidget.this.model.ontouchup != null) {
                        if (AbstractUIWidget.this.model.ontouchup instanceof LuaFunction) {
                            touchupfunciton = (LuaFunction) AbstractUIWidget.this.model.ontouchup;
                        }
                    }
                    if (touchupfunciton != null) {
                        int count = event.getPointerCount() + 1;
                        Object[] args = new Object[count];
                        args[0] = AbstractUIWidget.this;
                        for (int i = 1; i < count; i++) {
                            Map<String, Object> dic = new HashMap<String, Object>();
                            dic.put("id", ( AbstractUIWidget.this.event_id + ( i - 1 ) ));
                            dic.put("x", AbstractUIWidget.this.scale.getRefLength(event.getX(i - 1)));
                            dic.put("y", AbstractUIWidget.this.scale.getRefLength(event.getY(i - 1)));
                            args[i] = dic;
                        }
                        touchupfunciton.executeWithReturnValuesArrayArguments(false, args);
                    }
                    // recovery the "up" related variables
                    AbstractUIWidget.this.event_id = "";
                    break;
                // Cancel invokes no callback and leaves the id as it was.
                case MotionEvent.ACTION_CANCEL:
                    break;
            }

            return true;
        }

    }

    /**
     * Finishes an animated frame change: stores the target frame, applies visibility, alpha and
     * background, resets the animation state and posts the Lua end callback to the UI thread. All
     * of this, the callback included, is skipped when the view is gone or the widget was
     * destroyed.
     */
    public class CallBackAnimationChildListener implements Animator.AnimatorListener {
        Object endfunc;
        View view;
        ERect targetRect;

        public CallBackAnimationChildListener(ERect rect, View view1, Object endfunc) {
            this.view = view1;
            this.targetRect = rect;
            this.endfunc = endfunc;

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Stored first, even for a destroyed widget, so later frame comparisons start from the
            // animation's target.
            AbstractUIWidget.this.rect = this.targetRect;
            if (AbstractUIWidget.this.innerView() != null) {
                if (!AbstractUIWidget.this.isDestory()) {
                    AbstractUIWidget.this.innerView().clearAnimation();
                    AbstractUIWidget.this.applyFrameAnim(view, targetRect);
                    AbstractUIWidget.this.needAnim = false;
                    AbstractUIWidget.this.childAnmiTime = 0;
                    // The callback is posted so it runs after the final frame settings made above,
                    // and it is released once invoked.
                    CAPManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (endfunc != null) {
                                if (endfunc instanceof LuaFunction) {
                                    ( (LuaFunction) endfunc ).executeWithoutReturnValue();

                                }
                                //解除绑定
                                OSUtils.unref(endfunc);
                                endfunc = null;
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

    }

    /**
     * Listener that does nothing by default and carries its own copy of an end callback, so an
     * override can still use it after the widget's endfunc field has been cleared.
     */
    private class CAnimatorListener implements Animator.AnimatorListener {
        public Object endfunc;

        public CAnimatorListener(Object func) {
            this.endfunc = func;
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

    }
}
