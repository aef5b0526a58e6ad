package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.utils.OSUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Button model filled from model data. Handlers and label are kept as raw objects.
 */
public class ButtonModel extends UIModel {
    private static final long serialVersionUID = 1L;
    public static final float base_size = 18;

    public Object             label;
    public Object             onclick;
    public Object             onmousedown;
    public Object             onmouseup;
    public String             touchImage;

    public boolean             showsTouch;
    public boolean             showsTouchWhenHighlighted;
    public boolean             underline;

    public String             fontName;
    /**
     * NaN means no font size was given.
     */
    public float              fontSize    = Float.NaN;
    public Object             color;
    public boolean            bold;
    public String             align;

    /**
     * Touch feedback is on and highlight feedback off by default. Model data may override both.
     */
    public ButtonModel() {
        showsTouch = true;
        showsTouchWhenHighlighted = false;
    }

    /**
     * get button text
     * 
     * @return the label
     */
    public Object getLabel() {
        return label;
    }

    /**
     * destroy, releasing the onclick callback
     */
    @Override
    public void destory() {
        // The parent is destroyed first, then the onclick reference is released through
        // OSUtils.unref.
        super.destory();
        OSUtils.unref(onclick);
    }

    /**
     * set button text
     * 
     * @param label
     */
    public void setLabel(Object label) {
        this.label = label;
    }

    /**
     * @return the onclick
     */
    public Object getOnclick() {
        return onclick;
    }

    /**
     * @param onclick the onclick to set
     */
    public void setOnclick(Object onclick) {
        this.onclick = onclick;
    }

    /**
     * initialize by modelData
     */
    @Override
    public void mergeFromModelData(ModelData modelData) {
        // Only keys present in modelData change a field. Absent keys keep their current values, so
        // repeated merges layer on each other.
        super.mergeFromModelData(modelData);
        if (modelData.has("label")) {
            // The label is read as a string, though the field and setter accept any object.
            this.label = modelData.getString("label");
        }
        if (modelData.has("touchImage")) {
            this.touchImage = modelData.getString("touchImage");
        }
        if (modelData.has("onclick")) {
            // Kept as the raw object from model data so it can later be passed to OSUtils.unref in
            // destory.
            this.onclick = modelData.getObject("onclick");
        }
        if (modelData.has("fontName")) {
            this.fontName = modelData.getString("fontName");
        }
        if (modelData.has("fontSize")) {
            this.fontSize = modelData.getFloat("fontSize");
        }
        if (modelData.has("color")) {
            color = modelData.getObject("color");
        }
        if (modelData.has("bold")) {
            bold = modelData.getBoolean("bold");
        }
        if (modelData.has("underline")) {
            underline = modelData.getBoolean("underline");
        }
        if (modelData.has("align")) {
            align = modelData.getString("align");
        }
        if (modelData.has("onmousedown")) {
            onmousedown = modelData.getObject("onmousedown");
        }
        if (modelData.has("onmouseup")) {
            onmouseup = modelData.getObject("onmouseup");
        }
        // Runs after the parent merge, so a background scale given in model data wins. "fill" is
        // only the fallback for an empty value.
        if (StringUtils.isEmpty(getBackgroundScale())) {
            setBackgroundScale("fill");
        }
        // Overrides the constructor default only when the key is present.
        if (modelData.has("showsTouch")) {
            this.showsTouch = modelData.getBoolean("showsTouch");
        }
        if (modelData.has("showsTouchWhenHighlighted")) {
            this.showsTouchWhenHighlighted = modelData.getBoolean("showsTouchWhenHighlighted");
        }
    }

    /**
     * @return the fontName
     */
    public String getFontName() {
        return fontName;
    }

    /**
     * @param fontName the fontName to set
     */
    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    /**
     * @return the fontSize
     */
    public float getFontSize() {
        return fontSize;
    }

    /**
     * @param fontSize the fontSize to set
     */
    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * @return the color
     */
    public Object getColor() {
        return color;
    }

    /**
     * @param color the color to set
     */
    public void setColor(Object color) {
        this.color = color;
    }

    /**
     * @return the bold
     */
    public boolean isBold() {
        return bold;
    }

    /**
     * @param bold the bold to set
     */
    public void setBold(boolean bold) {
        this.bold = bold;
    }

    /**
     * @return the align
     */
    public String getAlign() {
        return align;
    }

    /**
     * @param align the align to set
     */
    public void setAlign(String align) {
        this.align = align;
    }

    /**
     * @return the onmousedown
     */
    public Object getOnmousedown() {
        return onmousedown;
    }

    /**
     * @param onmousedown the onmousedown to set
     */
    public void setOnmousedown(Object onmousedown) {
        this.onmousedown = onmousedown;
    }

    /**
     * @return the onmouseup
     */
    public Object getOnmouseup() {
        return onmouseup;
    }

    /**
     * @param onmouseup the onmouseup to set
     */
    public void setOnmouseup(Object onmouseup) {
        this.onmouseup = onmouseup;
    }

    /**
     * @return the underline
     */
    public boolean isUnderline() {
        return underline;
    }

    /**
     * @param underline
     *            the underline to set
     */
    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

}
