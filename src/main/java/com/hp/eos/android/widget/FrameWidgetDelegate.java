/*
 * Every navigation call takes one context map and leaves its keys to the implementation. The calls
 * switch, push and pop apps and pages, and popAndPushApp combines a pop with a push.
 */
package com.hp.eos.android.widget;

import java.util.Map;

/**
 * What Lua may call on a frame: it moves between apps and pages in its own page stack.
 */
public interface FrameWidgetDelegate extends AbstractWidgetDelegate {
    void switchApp(Map<String, Object> context);

    void pushApp(Map<String, Object> context);

    void popApp(Map<String, Object> context);

    void popPage(Map<String, Object> context);

    void switchPage(Map<String, Object> context);

    void popAndPushApp(Map<String, Object> context);
}
