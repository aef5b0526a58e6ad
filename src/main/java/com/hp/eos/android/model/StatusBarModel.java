/*
 * A plain mutable holder; nothing here sets backgroundColor, so it starts at 0.
 */
package com.hp.eos.android.model;

/**
 * How a page wants the status bar: style ("style.default" or "style.lightcontent"), hidden,
 * transparent, its colour, and whether the navigation bar is hidden.
 */
public class StatusBarModel {
    public String style;
    public boolean isHidden;
    public boolean isTransparent;
    public boolean isHiddenNav;
    public int backgroundColor;
}
