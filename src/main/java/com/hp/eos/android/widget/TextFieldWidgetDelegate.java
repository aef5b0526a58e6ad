/*
 * Text, alignment, colour, focus, password mode, keyboard type, length limit, placeholder and font
 * size for a text field. The keyboard and max-length setters take Object, while their getters
 * return TextFieldModel.KeyboardType and int, so the implementation converts the value it is
 * given.
 */
package com.hp.eos.android.widget;

import com.hp.eos.android.model.TextFieldModel;

/**
 * What Lua may call on a text field.
 */
public interface TextFieldWidgetDelegate extends AbstractWidgetDelegate {
    void setAlign(String align);

    void setVerticalAlign(String verticalAlign);

    void setPlaceholderColor(Object placeholderColor);

    String getAlign();

    void setColor(Object color);

    Object getColor();

    Object getText();

    void setText(Object text);

    void setFocus();

    void clearFocus();

    void setPassword(boolean s);

    boolean getPassword();

    void setKeyboard(Object kb);

    TextFieldModel.KeyboardType getKeyboard();

    void setMaxLength(Object maxLen);

    int getMaxLength();

    String getPlaceholder();

    void setPlaceholder(String placeholder);

    float getFontSize();

    void setFontSize(float fontSize);

    String getVerticalAlign();
}
