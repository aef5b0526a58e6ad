/*
 * Gives an image's bitmap in three forms (Bitmap, LuaImage and a Base64 string), along with its
 * source, scale and placeholder. Only setSrc and setScale are marked UIThread.
 */
package com.hp.eos.android.widget;

import android.graphics.Bitmap;

import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.UIThread;

/**
 * What Lua may call on an image.
 */
public interface ImageWidgetDelegate extends AbstractWidgetDelegate {
    Bitmap getImage();

    LuaImage _LUA_getImage();

    String getImageBase64String();

    void setImage(LuaImage luaImage);

    Object getSrc();

    String getScale();

    String getPlaceholder();

    @UIThread
    void setSrc(Object src);

    @UIThread
    void setScale(String scale);
}
