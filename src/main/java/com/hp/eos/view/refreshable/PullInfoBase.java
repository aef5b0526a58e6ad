package com.hp.eos.view.refreshable;

/**
 * The widget behind a pull-to-refresh view: it fills the header, gives the distances, and hears
 * what the pull does.
 */
public interface PullInfoBase {
    /** Hands over the header the widget puts its "drag down" layout in. */
    void setLoadingLayout(LoadingLayout layout);

    /** How far (pixels) the pull must go to refresh on release. */
    int getDragDownMinMovement();

    /** The header's height (pixels); 0 until the header is built. */
    int getPullMaxScoller();

    /** Builds the header's layout. */
    void getPullDragDownView();

    /** true once the pull is past the threshold, false when it goes back below it. */
    void onDragDownStateChange(boolean past);

    /** The pull was released past the threshold. */
    void onDragDownAction(boolean action);
}
