/*
 * A scroll container widget whose content view is placed in either a vertical pull-to-refresh
 * scroll view or a horizontal scroll view, chosen in onCreateView from the model's direction
 * string. Offsets set from script are converted from reference units to actual pixels through the
 * sandbox scale, and offsets read back are converted the other way. measureRect measures child
 * widgets and records the content size, which reloadRect reads on SDK levels below 14 to size the
 * content view. For drag-down refresh, the refresh listener runs the Lua drag-down action on a new
 * thread, and closeDragDown later ends the refresh through the stored refresh view. Touch, scroll
 * and drag-down events call Lua functions stored on the model.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.ScrollViewModel;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.PackedArray;
import com.hp.eos.view.refreshable.LoadingLayout;
import com.hp.eos.view.refreshable.PullInfoBase;
import com.hp.eos.view.refreshable.PullToRefreshBase;
import com.hp.eos.view.refreshable.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own PullInfoBase: the pull-to-refresh wrapper is built with this widget and can
 * query the drag-down distance, the maximum scroll and the loading layout through the overrides
 * below.
 */
public class ScrollViewWidget extends ViewWidget<ScrollViewModel> implements ScrollViewWidgetDelegate, PullInfoBase {

    /**
     * Non-null only when the direction is "horizontal"; the scroll methods check it for null
     * before using it.
     */
    private ObservableHorizontalScrollView hscrollView;

    /**
     * The refreshable inner view of the pull-to-refresh wrapper, non-null only when the direction
     * is "vertical"; innerView and onDestroy use it to tell which mode is active.
     */
    private PullToRefreshScrollView.ObservableScrollView vscrollView;
    /**
     * Stored by the refresh listener when a refresh fires; closeDragDown does nothing while it is
     * null.
     */
    private PullToRefreshBase<ScrollView> currentrefreshView;
    /**
     * Holds the widget's own view as its single child; on older SDK levels reloadRect resizes that
     * child through its layout params.
     */
    private LinearLayout measureContainer;
    /**
     * Drag-down layout height in actual pixels, set in getPullDragDownView; getPullMaxScoller
     * returns 0 until that layout has been measured.
     */
    private int maxScoller;
    /**
     * Written by measureRect and read by reloadRect, so a measure has to happen before a reload on
     * older SDK levels.
     */
    private ESize currentContentSize;

    /**
     * Set in onCreateView before createVertical runs, since both createVertical and
     * createReuseCell build views with it.
     */
    Context mContext;
    public float pull_height;//下拉刷新的高
    /**
     * Once set, getPullDragDownView returns early, so the drag-down layout is built at most once.
     */
    ListWidgetCell cell_view;

    public LoadingLayout pullView;//下拉刷新附需要加载的View
    /**
     * Created lazily by createVertical; in vertical mode this wrapper, not the inner scroll view,
     * is the view that innerView hands to the parent.
     */
    private PullToRefreshScrollView mpPullToRefreshPinnedScrollerView;


    /**
     * The model's overflow is forced to hidden whatever the page declared.
     */
    public ScrollViewWidget(ScrollViewModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
        model.overflow = ViewModel.OverflowType.OverflowTypeHidden;
    }

    @Override
    protected void onCreateView(Context context) {
        super.onCreateView(context);

        mContext = context;
        if (model.getDirection().equals("vertical")) {

            // mContext must already be assigned here, because createVertical builds the wrapper
            // from it.
            vscrollView = createVertical();

            vscrollView.setFadingEdgeLength(0);
            vscrollView.setPadding(0, 0, 0, 0);

            // Pull-to-refresh is on only when a non-zero drag distance is configured;
            // _LUA_setDragDownMinMovement applies the same rule when the distance changes later.
            if (model.dragDownMinMovement == 0) {
                mpPullToRefreshPinnedScrollerView.setPullToRefreshEnabled(false);
            } else {
                mpPullToRefreshPinnedScrollerView.setPullToRefreshEnabled(true);
            }
            measureContainer = new LinearLayout(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            measureContainer.addView(view, lp);
            ViewGroup.LayoutParams glp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            vscrollView.addView(measureContainer, glp);

            vscrollView.setVerticalScrollBarEnabled(false);
        }
        if (model.getDirection().equals("horizontal")) {
            hscrollView = new ObservableHorizontalScrollView(context);


            hscrollView.setPadding(0, 0, 0, 0);
            hscrollView.setFadingEdgeLength(0);

            measureContainer = new LinearLayout(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            measureContainer.addView(view, lp);

            ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


            // In "hvmodel" the content is wrapped in a vertical ScrollView inside the horizontal one
            if ("hvmodel".equals(model.getScrollmodel())) {
                // The extra ScrollView gives the content its own vertical scrolling inside the
                // horizontal one; only this path adds the nested layer.
                ScrollView scrollView = new ScrollView(context);
                scrollView.addView(measureContainer, lp1);
                ViewGroup.LayoutParams lp2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                hscrollView.addView(scrollView, lp2);
            }
            else {
                hscrollView.addView(measureContainer, lp1);
            }
            hscrollView.setHorizontalScrollBarEnabled(false);
            // The listener returns false for every event, so the horizontal scroll view still
            // handles the touch after the Lua callbacks run.
            hscrollView.setOnTouchListener(new View.OnTouchListener() {
                // Starts true and is reset only by ACTION_UP; the first ACTION_MOVE while it is
                // true also runs ontouchdown, so ontouchdown can run on both DOWN and that first
                // MOVE of one gesture.
                boolean down = true;
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    int action = event.getAction();
                    Log.d(TAG,"onTouch action "+ action);
                    // Masking removes the pointer-index bits, so multi-touch action codes match
                    // the same cases.
                    switch (action & MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_DOWN:
                            if (model.ontouchdown != null && model.ontouchdown instanceof LuaFunction)
                            {
                                LuaFunction luaFunction = (LuaFunction) model.ontouchdown;
                                // Event coordinates are in actual pixels and are converted to
                                // reference units before they reach Lua.
                                float x = scale.getRefLength(event.getX());
                                float y=scale.getRefLength(event.getY());
                                luaFunction.executeWithoutReturnValue(ScrollViewWidget.this, x, y );
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (down){
                                if (model.ontouchdown != null && model.ontouchdown instanceof LuaFunction)
                                {
                                    LuaFunction luaFunction = (LuaFunction) model.ontouchdown;
                                    float x = scale.getRefLength(event.getX());
                                    float y=scale.getRefLength(event.getY());
                                    luaFunction.executeWithoutReturnValue(ScrollViewWidget.this, x, y );

                                }
                                down = false;
                            }
                            if (model.ontouchmove != null && model.ontouchmove instanceof LuaFunction)
                            {
                                LuaFunction luaFunction = (LuaFunction) model.ontouchmove;
                                float x = scale.getRefLength(event.getX());
                                float y=scale.getRefLength(event.getY());
                                luaFunction.executeWithoutReturnValue(ScrollViewWidget.this, x, y );

                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if (model.ontouchup != null && model.ontouchup instanceof LuaFunction)
                            {
                                LuaFunction luaFunction = (LuaFunction) model.ontouchup;
                                float x = scale.getRefLength(event.getX());
                                float y=scale.getRefLength(event.getY());
                                luaFunction.executeWithoutReturnValue(ScrollViewWidget.this,x, y );
                            }
                            down = true;
                            break;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public View innerView() {
        // In vertical mode the pull-to-refresh wrapper is returned so that its header lies above
        // the scrolled content in the hierarchy.
        return vscrollView == null ? hscrollView : mpPullToRefreshPinnedScrollerView;
    }

    @Override
    public boolean scrollX(float x) {
        if (hscrollView != null)
        {
            hscrollView.scrollTo((int) x, 0);
        }
        return true;
    }

    @Override
    public boolean scrollY(float y) {
        if (vscrollView != null)
        {
            vscrollView.scrollTo(0, (int) y);
        }
        return true;
    }

    @Override
    protected void onReload() {
        super.onReload();
        if (stableModel.decelerationEnabled != model.decelerationEnabled) {
            stableModel.decelerationEnabled = model.decelerationEnabled;
            setDecelerationEnabled(model.decelerationEnabled);
        }

    }

    @Override
    public void reLayoutChildren(){
        super.reLayoutChildren();
    }

    @Override
    public void setContentOffset(float sx, float sy){
        // Example: with a scale that doubles lengths, (0, -30) becomes (0, -60), so the wrapper is
        // scrolled to y = -60.
        ESize esize = pageSandbox.getAppSandbox().scale.getActualSize(new ESize(sx,sy));
        final float x = esize.width;
        final float y = esize.height;

        Log.d(TAG,"Direction "+model.getDirection()+" x "+x+ " y "+y);

        final int dx = (int) x;
        final int dy = (int) y;

        if (model.getDirection().equals("vertical")) {
            if (vscrollView != null) {
                if (y < 0) {
                    mpPullToRefreshPinnedScrollerView.post(new Runnable() {
                        @Override
                        public void run() {
                            mpPullToRefreshPinnedScrollerView.scrollTo(dx, dy);
                        }
                    });
                }
                else if (y == 0) {
                    mpPullToRefreshPinnedScrollerView.post(new Runnable() {
                        @Override
                        public void run() {
                            mpPullToRefreshPinnedScrollerView.scrollTo(dx, dy);
                        }
                    });
                    vscrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            vscrollView.scrollTo(dx, dy);
                        }
                    });
                }
                else {
                    vscrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            vscrollView.scrollTo(dx, dy);
                        }
                    });
                }
            }
        }
        else if (model.getDirection().equals("horizontal")) {
            if (hscrollView != null) {
                hscrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        hscrollView.smoothScrollTo(dx, dy);
                    }
                });
            }
        }
    }

    @Override
    public void setContentOffset(float sx, float sy, final boolean anim){
        ESize esize = pageSandbox.getAppSandbox().scale.getActualSize(new ESize(sx,sy));
        final float x = esize.width;
        final float y = esize.height;

        Log.d(TAG,"Direction "+model.getDirection()+" x "+x+ " y "+y);

        final int dx = (int) x;
        final int dy = (int) y;

        if (model.getDirection().equals("vertical")) {
            if (vscrollView != null) {
                if (y < 0) {
                    mpPullToRefreshPinnedScrollerView.post(new Runnable() {
                        @Override
                        public void run() {
                            mpPullToRefreshPinnedScrollerView.scrollTo(dx, dy);
                        }
                    });
                }
                else if (y == 0) {
                    mpPullToRefreshPinnedScrollerView.post(new Runnable() {
                        @Override
                        public void run() {
                            mpPullToRefreshPinnedScrollerView.scrollTo(dx, dy);
                        }
                    });
                    vscrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            vscrollView.scrollTo(dx, dy);
                        }
                    });
                }
                else {
                    vscrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (anim) {
                                vscrollView.smoothScrollTo(dx, dy);
                            }
                            else {
                                vscrollView.scrollTo(dx, dy);
                            }
                        }
                    });
                }
            }
        }
        else if (model.getDirection().equals("horizontal")) {
            if (hscrollView != null) {
                hscrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (anim) {
                            hscrollView.smoothScrollTo(dx, dy);
                        }
                        else {
                            hscrollView.scrollTo(dx, dy);
                        }
                    }
                });
            }
        }
    }

    @Override
    public PackedArray getContentOffset(){
        float x = 0;
        float y = 0;

        if (model.getDirection().equals("vertical")) {
            if (vscrollView != null) {
                x = vscrollView.getScrollX();
                y = vscrollView.getScrollY();
            }
        } else if (model.getDirection().equals("horizontal")) {
            if (hscrollView != null) {
                x = hscrollView.getScrollX();
                y = hscrollView.getScrollY();
            }
        }

        ESize esize = pageSandbox.getAppSandbox().scale.getRefSize(new ESize(x,y));
        final float resultx = esize.width;
        final float resulty = esize.height;

        return new PackedArray(resultx, resulty);
    }

    @Override
    public void fullScroll(final int direction){
        if (vscrollView != null)
        {
            vscrollView.post(new Runnable() {
                @Override
                public void run() {
                    if (direction == 0)
                    {
                        vscrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                    else if(direction == 1)
                    {
                        vscrollView.fullScroll(ScrollView.FOCUS_UP);
                    }
                    else if(direction == 2)
                    {
                        vscrollView.fullScroll(ScrollView.FOCUS_RIGHT);
                    }
                    else if(direction == 3)
                    {
                        vscrollView.fullScroll(ScrollView.FOCUS_LEFT);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (vscrollView == null)
                {
                    if (hscrollView != null)
                    {
                        hscrollView.removeAllViews();
                    }
                }
                else
                {
                    if (vscrollView != null)
                    {
                        vscrollView.removeAllViews();
                    }
                }
            }
        });
    }

    @Override
    public ERect measureRect(ESize parentContentSize) {
        ERect bounds = super.measureSelfRect(parentContentSize);
        float parentWidth = parentContentSize.width;
        float parentHeight = parentContentSize.height;
        float paddingTop = model.paddingTop.getValue(parentHeight, 0.0F);
        float paddingRight = model.paddingRight.getValue(parentWidth, 0.0F);
        float paddingBottom = model.paddingBottom.getValue(parentHeight, 0.0F);
        float paddingLeft = model.paddingLeft.getValue(parentWidth, 0.0F);
        contentRect = new ERect(paddingLeft, paddingTop, bounds.width - paddingLeft - paddingRight, bounds.height - paddingTop - paddingBottom);
        ERect contentRect = new ERect(0, 0, bounds.width, bounds.height);

        // The loop runs over a copy, so changes to subitems during a child's measure do not
        // disturb it.
        List<AbstractUIWidget> toplistcopy = new ArrayList<AbstractUIWidget>(subitems);
        for (AbstractUIWidget lw : toplistcopy) {

            ERect rect = lw.measureRect(this.contentRect.getSize());

            // Hidden children are still measured, but their currentRect is left as it was and they
            // do not extend the content size.
            if (!lw.model.hidden)
            {
                rect.offset(this.contentRect.x, this.contentRect.y);
                lw.currentRect = rect;
                contentRect.union(rect);
            }
        }
        currentContentSize = contentRect.getSize();
        return bounds;
    }

    @Override
    public void reloadRect() {
        super.reloadRect();
        if (Build.VERSION.SDK_INT < 14) {
            if (measureContainer != null) {
                float height = currentContentSize.height;
                float width = currentContentSize.width;

                for (AbstractUIWidget lw : subitems) {
                    ERect rect = lw.currentRect;
                    if (rect != null) {
                        int penddingHeight = (int) (rect.height + rect.y);
                        int penddingWidth = (int) (rect.width + rect.x);
                        if (penddingHeight > height) {
                            height = penddingHeight;
                        }
                        if (penddingWidth > width) {
                            width = penddingWidth;
                        }
                    }
                }

                if (measureContainer.getChildCount() > 0) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) measureContainer.getChildAt(0).getLayoutParams();
                    float heightact = (float) Math.floor(pageSandbox.getAppSandbox().scale.getActualLength(height));
                    float widthact = (float) Math.floor(pageSandbox.getAppSandbox().scale.getActualLength(width));
                    if (heightact > 0) {
                        lp.height = (int) heightact;
                    }
                    if (widthact > 0) {
                        lp.width = (int) widthact;
                    }
                }
            }
        }
    }

    @Override
    public String getDirection() {
        return model.getDirection();
    }

    @Override
    public Object getPrototype() {
        if (model.getDirection().equals("vertical")) {
            return vscrollView;
        } else if (model.getDirection().equals("horizontal")) {
            return hscrollView;
        }
        return null;
    }

    @Override
    public void setOnTouchDown(Object ontouchdown){
        model.ontouchdown = ontouchdown;
    }

    @Override
    public void _LUA_setOntouchdown(Object ontouchdown){
        model.ontouchdown = ontouchdown;
    }

    @Override
    public Object getOnTouchDown(){
        return model.ontouchdown;
    }

    public Object _LUA_getOntouchdown(){
        return model.ontouchdown;
    }

    @Override
    public void setOnTouchMove(Object ontouchmove){
        model.ontouchmove = ontouchmove;
    }

    @Override
    public void _LUA_setOntouchmove(Object ontouchmove){
        model.ontouchmove = ontouchmove;
    }

    @Override
    public Object getOnTouchMove(){
        return model.ontouchmove;
    }

    public Object _LUA_getOntouchmove(){
        return model.ontouchmove;
    }

    @Override
    public void setOnTouchUp(Object ontouchup){
        model.ontouchup = ontouchup;
    }

    @Override
    public void _LUA_setOntouchup(Object ontouchup){
        model.ontouchup = ontouchup;
    }

    @Override
    public Object getOnTouchUp() {
        return model.ontouchup;
    }

    public Object _LUA_getOntouchup() {
        return model.ontouchup;
    }

    @Override
    public void release() {
    }

    @Override
    public void autoMountTouchListener(){
    }

    @Override
    public void pageScroll(int direction){
        if (model.getDirection().equals("vertical")) {
            if (vscrollView != null) {
                vscrollView.pageScroll(direction);
            }
        } else if (model.getDirection().equals("horizontal")) {
            if (hscrollView != null) {
                hscrollView.pageScroll(direction);
            }
        }
    }

    @Override
    public void setDecelerationEnabled(boolean value){
        Log.d(TAG,"setDecelerationEnabled - "+value);
        model.setDecelerationEnabled(value);
    }

    @Override
    public boolean getDecelerationEnabled(){
        return model.getDecelerationEnabled();
    }

    class ObservableHorizontalScrollView extends HorizontalScrollView {
        /**
         * Not static, so it can reach the outer widget's model and sandbox in its overrides.
         */
        public ObservableHorizontalScrollView( Context context ) {
            super(context);
        }
        public ObservableHorizontalScrollView( Context context, AttributeSet attrs, int defStyle ) {
            super( context, attrs, defStyle );
        }
        public ObservableHorizontalScrollView( Context context, AttributeSet attrs ) {
            super( context, attrs );
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);

            if (model.onchange != null && model.onchange instanceof LuaFunction)
            {
                Log.d(TAG, "onScrollChanged LuaFunction");
                ESize esize1 = pageSandbox.getAppSandbox().scale.getRefSize(new ESize(l,t));
                final float x = esize1.width;
                final float y = esize1.height;

                ESize esize2 = pageSandbox.getAppSandbox().scale.getRefSize(new ESize(l,t));
                final float incrementalX = esize2.width;
                final float incrementalY = esize2.height;

                LuaFunction luaFunction = (LuaFunction) model.onchange;
                luaFunction.executeWithoutReturnValue(ScrollViewWidget.this, x, y, incrementalX, incrementalY);
            }
        }

        @Override
        public void fling(int velocityY) {
            if (model.getDecelerationEnabled()) {
                super.fling(velocityY);
            }
        }
    }

    /**
     * Creates the wrapper once, with refresh off until onCreateView or the drag-down setters turn
     * it on. Its listener stores the refresh view for closeDragDown and starts the drag-down
     * action. The inner scroll view it returns is cast to the observable type.
     */
    public PullToRefreshScrollView.ObservableScrollView createVertical() {
        if (mpPullToRefreshPinnedScrollerView == null) {
            mpPullToRefreshPinnedScrollerView = new PullToRefreshScrollView(mContext, this);
            mpPullToRefreshPinnedScrollerView.setPullToRefreshEnabled(false);
            mpPullToRefreshPinnedScrollerView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
                @Override
                public void onRefresh(final PullToRefreshBase<ScrollView> refreshView) {
                    currentrefreshView = refreshView;
                    onDragDownAction(true);
                }

            });
        }
        return (PullToRefreshScrollView.ObservableScrollView) mpPullToRefreshPinnedScrollerView.getRefreshableView();
    }

    /**
     * 设置 LoadingLayout
     */
    @Override
    public void setLoadingLayout(LoadingLayout layout) {
        // Only the first layout is kept; getPullDragDownView later adds the drag-down cell to it,
        // so it must be set before that runnable runs.
        if (pullView == null)
            pullView = layout;
    }


    /**
     * 添加下拉刷新布局
     *
     * @param obj
     */
    @UIThread
    public void _LUA_setDragDownLayout(Object obj) {
        // A value that is not a Map is ignored. A Map is stored and the cell is built at once,
        // unless one already exists.
        if (obj instanceof Map)
        {
            Map map = (Map) obj;
            model.dragDownLayout = obj;
            getPullDragDownView();
        }
    }

    /**
     * 设置下啦刷新的高度
     *
     * @param heigth
     */
    @UIThread
    public void _LUA_setDragDownMinMovement(float heigth) {
        // The height is stored even before the wrapper exists, and onCreateView applies it later;
        // zero turns refresh off.
        model.dragDownMinMovement = heigth;
        if (mpPullToRefreshPinnedScrollerView == null) return;
        if (heigth == 0) {
            mpPullToRefreshPinnedScrollerView.setPullToRefreshEnabled(false);
        } else {
            mpPullToRefreshPinnedScrollerView.setPullToRefreshEnabled(true);
        }
    }

    @Override
    public int getDragDownMinMovement() {
        // Converts the stored reference distance to actual pixels for the wrapper.
        return pageSandbox.getAppSandbox().scale.getActualLength(model.dragDownMinMovement);
    }

    @Override
    public int getPullMaxScoller() {
        return maxScoller;
    }

    @Override
    public void getPullDragDownView() {
        if (model.dragDownLayout == null) return;
        if (cell_view != null) return;
        Map dataMap = null;
        dataMap = (Map) getMap(model.dragDownLayout, this, "PullDragDownView_", null);

        UIModel uiModel = null;
        if (dataMap != null) {

            uiModel = WidgetFactory.createModel(ModelDataFactory.parse(dataMap));
        }
        // cell_view is assigned before its widget is checked, so later calls return early even if
        // the widget was null.
        cell_view = createReuseCell("PullDragDownView_", uiModel);
        final Map finalMap = dataMap;
        final AbstractUIWidget widget = cell_view.getWidget();
        if (widget == null) return;
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mpPullToRefreshPinnedScrollerView != null) {
                    mpPullToRefreshPinnedScrollerView.setPullToRefreshEnabled( true );
                }

                widget.suspendLayout();
                widget.setDataProvider(finalMap);
                widget.resumeLayout();
                ERect rect =  widget.measureRect(new ESize(currentRect.width,currentRect.height));
                widget.setCurrentRect(rect);
                maxScoller = pageSandbox.getAppSandbox().scale.getActualLength(rect.getSize().height);
                widget.reloadRect();
                if( mpPullToRefreshPinnedScrollerView != null ) {
                    mpPullToRefreshPinnedScrollerView.updateUIForMode();
                }
                // Detaching the cell from any earlier parent first keeps addView from failing when
                // the cell already has a parent.
                ViewGroup parent = (ViewGroup) cell_view.getParent();
                if (parent != null) {
                    parent.removeView(cell_view);
                }
                pullView.addView(cell_view);
            }
        });
    }

    /**
     * A Map is returned as is; a LuaFunction is called with the widget and the two arguments, and
     * its result is kept only if it is a Map; anything else gives null.
     */
    public Map<?,?> getMap(Object data,ScrollViewWidget scrollViewWidget,Object arg1,Object arg2){
        if(data==null)return null;
        if(data instanceof LuaFunction){
            LuaFunction luaFunction = (LuaFunction) data;
            Object result =luaFunction.executeWithReturnValue(scrollViewWidget,arg1, arg2);
            if (result instanceof Map){
                return (Map<?, ?>) result;
            }
        }else if(data instanceof Map){
            return (Map<?, ?>) data;
        }
        return null;
    }

    /**
     * The cell draws nothing itself and clips its children; its widget is created with the cell as
     * parent and its view is built before it is attached.
     */
    private ListWidgetCell createReuseCell( String identifier, UIModel m ) {
        ListWidgetCell cell = new ListWidgetCell( mContext );
        cell.setWillNotDraw( true );
        cell.setAlwaysDrawnWithCacheEnabled( true );
        cell.setClipChildren( true );
        cell.identifier = identifier;
        AbstractUIWidget w = WidgetFactory.createWidget( m, cell ,getPageSandbox());
        System.currentTimeMillis();
        w.createView();
        cell.setWidget( w );
        return cell;
    }

    /**
     * 下拉刷新状态回调
     *
     * @param state
     */
    public void _LUA_setOnDragDownStateChanged(Object state) {
        model.onDragDownStateChanged = state;
    }

    @Override
    public void onDragDownStateChange(final boolean type) {
        if (model.onDragDownStateChanged != null && model.onDragDownStateChanged instanceof LuaFunction && !isDestory())
        {
            LuaFunction luaFunction = (LuaFunction) model.onDragDownStateChanged;
            luaFunction.executeWithoutReturnValue(ScrollViewWidget.this,type);
        }
    }

    /**
     * 下拉刷新回调
     *
     * @param action
     */
    public void _LUA_setOnDragDownAction(Object action) {
        model.onDragDownAction = action;
    }
    @Override
    public void onDragDownAction(final boolean type) {
        // The Lua callback runs on a separate thread
        new Thread(){
            @Override
            public void run(){
                // The checks run inside the new thread, so a callback change or a destroy between
                // start and run is taken into account.
                if (model.onDragDownAction != null && model.onDragDownAction instanceof LuaFunction && !isDestory())
                {
                    LuaFunction luaFunction = (LuaFunction) model.onDragDownAction;
                    luaFunction.executeWithoutReturnValue(ScrollViewWidget.this,type);
                }
            }
        }.start();

    }

    /**
     * 关闭刷新
     */
    @Override
    @UIThread
    public void closeDragDown() {
        if (currentrefreshView != null) {
            currentrefreshView.onRefreshComplete();
        }
    }
}
