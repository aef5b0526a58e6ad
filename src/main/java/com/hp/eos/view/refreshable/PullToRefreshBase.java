/*
 * Stacks a header frame of zero height above a content view and turns a downward drag, begun while
 * the content is at its top, into header height, halving the finger's travel.
 * onInterceptTouchEvent decides when to take the gesture over. onTouchEvent then resizes the
 * header and tells the PullInfoBase widget each time the threshold is crossed. A release past the
 * threshold sets refreshing, holds the header open and calls the listener, which must end with
 * onRefreshComplete. The widget supplies the threshold and the open height, and receives the
 * header in the constructor.
 */
package com.hp.eos.view.refreshable;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A view that can be pulled down from its top to refresh: the header above it shows as it is
 * pulled; released past the widget's threshold it stays open and the listener refreshes, until
 * onRefreshComplete closes it.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    /** The pull is halved, so it feels like a spring. */
    static final float FRICTION = 2.0f;

    private final PullInfoBase info;
    private final LoadingLayout header;
    private final T refreshableView;
    private OnRefreshListener<T> listener;
    private boolean pullEnabled = true;
    private boolean scrollingWhileRefreshing;
    /**
     * Set by a release past the threshold until onRefreshComplete; while it is set, a new pull
     * cannot start.
     */
    private boolean refreshing;
    private boolean dragging;
    /**
     * Whether the last move reached getDragDownMinMovement, so the widget hears only the changes.
     */
    private boolean past;
    /**
     * Finger Y at ACTION_DOWN, the origin the pull distance is measured from.
     */
    private float startY;

    /** Told that the user released a pull past the threshold. */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public PullToRefreshBase(Context context, PullInfoBase info) {
        super(context);
        setOrientation(VERTICAL);
        this.info = info;
        header = new LoadingLayout(context);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        // Called from this constructor before any subclass field initialisers run, so overrides
        // must not rely on subclass fields.
        refreshableView = createRefreshableView(context);
        // Weight 1 with height 0 gives the content all the space the header does not take.
        addView(wrap(refreshableView), new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        info.setLoadingLayout(header);
    }

    protected abstract T createRefreshableView(Context context);

    /** What holds the refreshable view below the header: the view itself. */
    protected View wrap(T view) {
        return view;
    }

    /** Whether the content is scrolled to its top, so that a pull may start. */
    protected abstract boolean isReadyForPull();

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.listener = listener;
    }

    public void setPullToRefreshEnabled(boolean enabled) {
        this.pullEnabled = enabled;
    }

    public void setScrollingWhileRefreshingEnabled(boolean enabled) {
        this.scrollingWhileRefreshing = enabled;
    }

    /** Builds the header when the widget has a layout for it. */
    public void updateUIForMode() {
        info.getPullDragDownView();
    }

    /** Ends a refresh: the header closes. */
    public void onRefreshComplete() {
        refreshing = false;
        past = false;
        setHeaderHeight(0);
    }

    private void setHeaderHeight(int height) {
        LayoutParams params = (LayoutParams) header.getLayoutParams();
        // Negative heights, from dragging back above the start point, are clamped to zero.
        params.height = Math.max(0, height);
        header.setLayoutParams(params);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While refreshing without scrolling allowed, every gesture is taken from the content and
        // then ignored by onTouchEvent, which blocks the content; when pulling is disabled, events
        // are intercepted only while refreshing.
        if (!pullEnabled || (refreshing && !scrollingWhileRefreshing)) {
            return refreshing;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only downward movement with the content at its top starts a pull; from then on
                // the events go to onTouchEvent.
                if (!refreshing && isReadyForPull() && event.getY() - startY > 0) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) {
            return false;
        }
        // Example: a finger 300 px below startY gives a header 150 px tall.
        int distance = (int) ((event.getY() - startY) / FRICTION);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                setHeaderHeight(distance);
                // With a threshold of 120, moving from 230 to 250 px of finger travel (115 to 125
                // after friction) flips past to true and calls onDragDownStateChange(true) once.
                boolean nowPast = distance >= info.getDragDownMinMovement();
                if (nowPast != past) {
                    past = nowPast;
                    info.onDragDownStateChange(past);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (past && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    refreshing = true;
                    // The header stays open at the larger of the threshold and the header height,
                    // since getPullMaxScoller may still be 0.
                    setHeaderHeight(Math.max(info.getDragDownMinMovement(), info.getPullMaxScoller()));
                    if (listener != null) {
                        listener.onRefresh(this);
                    }
                } else {
                    // A release short of the threshold, or a cancel, closes the header without
                    // calling the listener.
                    onRefreshComplete();
                }
                return true;
            default:
                return true;
        }
    }
}
