/*
 * Text, focus control, and placeholder text and colour for a text area. The text and the
 * placeholder colour are typed Object.
 */
package com.hp.eos.android.widget;

/**
 * What Lua may call on a text area.
 */
public interface TextAreaWidgetDelegate extends AbstractWidgetDelegate {
    Object getText();

    void setText(Object txt);

    void setFocus();

    void clearFocus();

    void setPlaceholder(String placeholder);

    String getPlaceholder();

    void setPlaceholderColor(Object placeholderColor);
}
