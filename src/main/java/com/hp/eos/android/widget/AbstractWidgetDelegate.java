/*
 * Base contract that every per-widget delegate interface in this package extends: suspending and
 * resuming layout, data and style updates, reload, removal, alpha and the two snapshot forms.
 */
package com.hp.eos.android.widget;

import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.Delegate;

import java.util.Map;

/**
 * What Lua may call on every widget.
 */
public interface AbstractWidgetDelegate extends Delegate {
    void suspendLayout();

    void resumeLayout();

    void setDataProvider(Map<?, ?> dic);

    void _LUA_setStyle(Map<String, ?> query);

    void reload();

    void onRemove();

    float getAlpha();

    LuaImage getSnapshot();

    LuaImage getContentSnapshot();
}
