/*
 * Holds an image element's settings; mergeFromModelData fills them from a description after the
 * parent class has applied its own keys.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

/**
 * An "image": src (a path of the app, an http URL or a LuaImage), a placeholder shown until it
 * has loaded, and how it is scaled.
 */
public class ImageModel extends UIModel {
    public Object src;
    public String placeholder;
    public String scale;

    @Override
    public void mergeFromModelData(ModelData data) {
        // Parent keys come first; then each key overrides its field only when present, so a later
        // merge without src keeps the old image.
        super.mergeFromModelData(data);
        if (data.has("src")) {
            // Read as Object, not String, because src may also be a LuaImage.
            src = data.getObject("src");
        }
        if (data.has("placeholder")) {
            placeholder = data.getString("placeholder");
        }
        if (data.has("scale")) {
            scale = data.getString("scale");
        }
    }

    public Object getSrc() {
        return src;
    }

    public void setSrc(Object src) {
        this.src = src;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public String getScale() {
        return scale;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }
}
