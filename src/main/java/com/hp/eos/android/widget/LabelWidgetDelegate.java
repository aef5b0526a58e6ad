/*
 * Getter and setter pairs for a label's text and styling, including vertical alignment, a line
 * limit and wrapping. setHtml has no getter. Text and colour are typed Object, so the
 * implementation decides how to convert them.
 */
package com.hp.eos.android.widget;

/**
 * What Lua may call on a label.
 */
public interface LabelWidgetDelegate extends AbstractWidgetDelegate {
    Object getText();

    void setText(Object txt);

    void setColor(Object color);

    float getFontSize();

    void setFontSize(float fontSize);

    Object getColor();

    void setBold(boolean bold);

    boolean getBold();

    void setAlign(String align);

    String getAlign();

    String getVerticalAlign();

    void setVerticalAlign(String verticalAlign);

    int getMaxLines();

    void setMaxLines(int maxLines);

    void setWrap(boolean wrap);

    boolean getWrap();

    void setHtml(boolean html);
}
