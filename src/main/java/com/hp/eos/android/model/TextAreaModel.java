package com.hp.eos.android.model;

/**
 * A "textarea": a text field of several lines.
 */
public class TextAreaModel extends TextFieldModel {
}
