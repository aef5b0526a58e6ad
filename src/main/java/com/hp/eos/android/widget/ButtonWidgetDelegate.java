/*
 * Adds the button's click handler and label, plus text styling (size, colour, bold, underline,
 * alignment), as getter and setter pairs. Handler, label and colour are typed Object, so
 * converting them is left to the implementation.
 */
package com.hp.eos.android.widget;

/**
 * What Lua may call on a button.
 */
public interface ButtonWidgetDelegate extends AbstractWidgetDelegate {
    void setOnclick(Object onclickFunction);

    Object getOnclick();

    Object getLabel();

    void setFontSize(float fontSize);

    float getFontSize();

    void setLabel(Object text);

    void setColor(Object c);

    Object getColor();

    boolean getBold();

    void setBold(boolean bold);

    boolean getUnderline();

    void setUnderline(boolean line);

    String getAlign();

    void setAlign(String align);
}
