/*
 * Holds a label's display properties. mergeFromModelData overwrites only the fields whose keys are
 * present, and fillSelfMap writes back only the fields that differ from their unset markers. The
 * markers are NaN for fontSize and lineSpace, null for the string and color fields, false for the
 * booleans and 0 for maxLines. Merging therefore builds up state across calls, and the map leaves
 * out anything still at its default.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

import java.util.Map;

/**
 * label
 */
public class LabelModel extends UIModel {
    private static final long serialVersionUID = 1L;
    public static final float base_size = 17;

    /**
     * Defaults to an empty string rather than null, so fillSelfMap emits "text" even when it was
     * never merged.
     */
    public Object             text          = "";
    /**
     * Only true is written to the map, so a missing "html" key means false.
     */
    public boolean            html          = false;

    public String             fontName;
    /**
     * NaN marks an unset size. It must be tested with Float.isNaN because NaN is not equal to
     * itself.
     */
    public float              fontSize      = Float.NaN;
    public Object             color;
    public boolean            bold;
    public String             align;
    public String             verticalAlign;
    public boolean            wrap;
    /**
     * Only values above 0 are written to the map.
     */
    public int                maxLines      = 0;
    
    /**
     * NaN marks the value as unset.
     */
    public float lineSpace = Float.NaN;

    public Object getText() {
        return text;
    }

    public void setText(Object text) {
        this.text = text;
    }
    
    @Override
    public void mergeFromModelData(ModelData modelData) {
        // The base class merges its own keys before the label keys.
        super.mergeFromModelData(modelData);
        // Each has() check leaves an absent key's field untouched. For example, merging
        // {"bold":true} onto a model whose fontSize is 12 keeps 12.
        if (modelData.has("text")) {
            // Read as an Object rather than a String, so a non-string value is kept as it is.
            this.text = modelData.getObject("text");
        }

        if (modelData.has("fontName")) {
            this.fontName = modelData.getString("fontName");
        }
        if (modelData.has("fontSize")) {
            this.fontSize = modelData.getFloat("fontSize");
        }
        if (modelData.has("color")) {
            this.color = modelData.getObject("color");
        }
        if (modelData.has("bold")) {
            this.bold = modelData.getBoolean("bold");
        }
        if (modelData.has("align")) {
            this.align = modelData.getString("align");
        }
        if (modelData.has("verticalAlign")) {
            this.verticalAlign = modelData.getString("verticalAlign");
        }

        if (modelData.has("wrap")) {
            this.wrap = modelData.getBoolean("wrap");
        }

        if (modelData.has("maxLines")) {
            // Replaced only when the key is present. Otherwise the current limit, 0 by default,
            // stays.
            maxLines = modelData.getInteger("maxLines");
        }
        if(modelData.has("html")){
        	html = modelData.getBoolean("html");
        }
        
        if (modelData.has("lineSpace")) {
           
            this.lineSpace = modelData.getFloat("lineSpace");
        }
    }
    
    public float getLineSpace() {
		return lineSpace;
	}

	public void setLineSpace(float lineSpace) {
		this.lineSpace = lineSpace;
	}
	
	public boolean getHtml(){
		return html;
	}
	
	public void setHtml(boolean html){
		this.html = html;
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
     * @return the color
     */
    public Object getColor() {
        return color;
    }

    /**
     * @param renderColor the color to set
     */
    public void setColor(Object renderColor) {
        this.color = renderColor;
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
     * @return the verticalAlign
     */
    public String getVerticalAlign() {
        return verticalAlign;
    }

    /**
     * @param verticalAlign the verticalAlign to set
     */
    public void setVerticalAlign(String verticalAlign) {
        this.verticalAlign = verticalAlign;
    }

    /**
     * @return the wrap
     */
    public boolean isWrap() {
        return wrap;
    }

    /**
     * @param wrap the wrap to set
     */
    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    /**
     * @return the maxLines
     */
    public int getMaxLines() {
        return maxLines;
    }

    /**
     * @param maxLines the maxLines to set
     */
    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    @Override
    public void fillSelfMap(Map<String, Object> map) {
        // The base class entries go in first, and label entries are added on top.
        super.fillSelfMap(map);
        // text is null only if it was explicitly set to null.
        if(text!=null){
            map.put("text", text);
        }
        if(html){
            map.put("html", html);
        }
        if (fontName != null) {
            map.put("fontName", fontName);
        }
        // A size of 0 is not NaN, so it is still emitted.
        if (!Float.isNaN(fontSize)) {
            map.put("fontSize", fontSize);
        }
        if (color != null) {
            map.put("color", color);
        }
        // Booleans are written only when true, so a reader must treat a missing key as false.
        if (bold) {
            map.put("bold", bold);
        }
        if (align != null) {
            map.put("align", align);
        }
        if (verticalAlign != null) {
            map.put("verticalAlign", verticalAlign);
        }
        if (wrap) {
            map.put("wrap", wrap);
        }
        // Zero or negative values are left out.
        if (maxLines > 0) {
            map.put("maxLines", maxLines);
        }
    }

}
