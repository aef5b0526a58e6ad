/*
 * Holds the settings of a text input widget on top of the label settings it extends.
 * mergeFromModelData runs the label merge first and then reads the input-specific keys, each one
 * only when present. It also maps keyboard name strings to the KeyboardType enum.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

public class TextFieldModel extends LabelModel {

	private static final long serialVersionUID = 1L;
	public static enum KeyboardType {
		KeyboardTypeDefault,
		KeyboardTypeNumber,
		KeyboardTypeEmailAddress,
		KeyboardTypeDecimal,
		KeyboardTypePhone,
		KeyboardTypeUrl
	}
	public boolean password = false;
	private String returnType;
	private Object onDoneClick;
	/**
	 * Stays KeyboardTypeDefault unless mergeFromModelData finds a recognised keyboard string or
	 * the setter is called.
	 */
	public KeyboardType keyboard = KeyboardType.KeyboardTypeDefault;
	private Object onfocus;
	private Object onblur;
	/**
	 * Zero until a maxLength key or the setter gives it a value, as for any int field.
	 */
	public int maxLength;
	public String placeholder;
	public boolean editable = true;
	public Object hideClearButton;
	public Object placeholderColor;
	
	public String getReturnType() {
		return returnType;
	}
	public void setReturnType(String returnType) {
		this.returnType = returnType;
	}
	public Object getOnDoneClick() {
		return onDoneClick;
	}
	public void setOnDoneClick(Object onDoneClick) {
		this.onDoneClick = onDoneClick;
	}
	public boolean isPassword() {
		return password;
	}
	public void setPassword(boolean password) {
		this.password = password;
	}
	/**
	 * The overriding getter and setter below read and write this field, and mergeFromModelData
	 * stores the fontName key here.
	 */
	public String fontName;
	@Override
	public String getFontName() {
		return fontName;
	}
	@Override
	public void setFontName(String fontName) {
		this.fontName = fontName;
	}
	public KeyboardType getKeyboard() {
		return keyboard;
	}
	public void setKeyboard(KeyboardType keyboard) {
		this.keyboard = keyboard;
	}
	
	@Override
	public void mergeFromModelData(ModelData modelData) {
		super.mergeFromModelData(modelData);
		if (modelData.has("password")) {
			this.password = modelData.getBoolean("password");
		}
		if (modelData.has("onDoneClick")) {
			this.onDoneClick = modelData.getObject("onDoneClick");
		}
		if (modelData.has("returnType")) {
			this.returnType = modelData.getString("returnType");
		}
		if (modelData.has("fontName")) {
			this.fontName = modelData.getString("fontName");
		}
		// Matching is exact and case-sensitive. "number" gives KeyboardTypeNumber, but "Number",
		// "default" or any other string falls through every branch and keeps the current keyboard,
		// so no string here switches it back to KeyboardTypeDefault.
		if (modelData.has("keyboard")) {
			String keyboardstr = modelData.getString("keyboard");
			if (keyboardstr != null) {
				if (keyboardstr.equals("number")) {
					this.keyboard = KeyboardType.KeyboardTypeNumber;
				} else if (keyboardstr.equals("emailaddress")) {
					this.keyboard = KeyboardType.KeyboardTypeEmailAddress;
				} else if (keyboardstr.equals("phone")) {
					this.keyboard = KeyboardType.KeyboardTypePhone;
				} else if (keyboardstr.equals("url")) {
					this.keyboard = KeyboardType.KeyboardTypeUrl;
				} else if (keyboardstr.equals("decimal")) {
					this.keyboard = KeyboardType.KeyboardTypeDecimal;
				}
			}
		}
		if (modelData.has("onfocus")) {
			this.onfocus = modelData.getObject("onfocus");
		}
		if (modelData.has("onblur")) {
			this.onblur = modelData.getObject("onblur");
		}
		if (modelData.has("maxLength")) {
			this.maxLength = modelData.getInteger("maxLength");
		}
		if (modelData.has("placeholder")) {
			this.placeholder = modelData.getString("placeholder");
		}
		if (modelData.has("placeholderColor")) {
			// Read with getString but stored in a field typed Object.
			this.placeholderColor = modelData.getString("placeholderColor");
		}
		if (modelData.has("editable")) {
			// true is passed as the second argument, the same value as the field's initial value.
			this.editable = modelData.getBoolean("editable", true);
		}
		if (modelData.has("hideClearButton")) {
			this.hideClearButton = modelData.getObject("hideClearButton");
		}
	}
	public Object getOnfocus() {
		return onfocus;
	}
	public void setOnfocus(Object onfocus) {
		this.onfocus = onfocus;
	}
	public Object getOnblur() {
		return onblur;
	}
	public void setOnblur(Object onblur) {
		this.onblur = onblur;
	}
	public int getMaxLength() {
		return maxLength;
	}
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}
	public String getPlaceholder() {
		return placeholder;
	}
	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}
	public boolean getEditable() {
		return editable;
	}
	public void setEditable(boolean editable) {
		this.editable = editable;
	}
	public Object getHideClearButton() {
		return hideClearButton;
	}
	public void setHideClearButton(Object hideClearButton) {
		this.hideClearButton = hideClearButton;
	}
	public Object getPlaceholderColor() {
		return placeholderColor;
	}
	public void setPlaceholderColor(Object placeholderColor) {
		this.placeholderColor = placeholderColor;
	}
	
	
}
