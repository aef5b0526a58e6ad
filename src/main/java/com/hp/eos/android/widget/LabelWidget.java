/*
 * Shows a text label whose content and style come from a LabelModel. onCreateView builds a
 * single-line text view and applies text, font, weight, alignment, color, line spacing and
 * padding. applyFrame then resolves padding against the frame, may shrink the font when a fixed
 * height is too small for it, and switches between wrapping and end-ellipsis. Setters write to
 * model and call reload, and onReload compares model with stableModel field by field so that only
 * changed properties touch the view. measureRect lays out wrapped text and grows the measured rect
 * to fit it.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.model.LabelModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.service.LUA_DeviceInfoService;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.view.EOSTextView;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class LabelWidget extends AbstractUIWidget<LabelModel> implements LabelWidgetDelegate {

	/**
	 * Multiplies model font sizes by 100/110 before use, so a size of 22 becomes 20.
	 */
	public static final float ANDROID_IPHONE_TEXT_SIZE_SCALE = 100 / 110f;
	
	/**
	 * Created in onCreateView and set to null in onDestroy, so every method that touches the view
	 * needs it created and not yet destroyed.
	 */
	private EOSTextView textView;
	
	@Override
	public View innerView() {
		return textView;
	}
	
	public LabelWidget(LabelModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}
	
	@Override
	protected void onCreateView(Context context) {
		
		
		textView = new EOSTextView(context);
		textView.setSingleLine(true);
		// The scale factor is applied before calcFontSize, so a model size of 11 enters
		// calcFontSize as 10.
		float targetFontSize = calcFontSize(model.getFontSize() * ANDROID_IPHONE_TEXT_SIZE_SCALE);
		// Pixel units mean the calculated size is used as is and is not rescaled by display
		// density.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetFontSize);
		
		//remove the additional top padding of text
        textView.setIncludeFontPadding(false);
        
        if(model.getText() != null) {
        	String textStr = null;
        	// Numbers that arrive as Double lose the trailing .0 when they are whole: 3.0 prints
        	// as 3, while 3.5 keeps its decimals.
        	if(model.getText() instanceof Double) {
        		double textNbr = (Double) model.getText();
        		if(textNbr == ((int)textNbr)) {
        			textStr = String.format(Locale.getDefault(), "%1.0f", textNbr);
        		} else {
        			textStr = String.valueOf(textNbr);
        		}
        	} else {
        		textStr = String.valueOf(model.getText());
        	}
        	
        	// With html on, the string is parsed as markup, and the styled result is shown instead
        	// of the raw tags.
        	if(model.getHtml()){
        		textView.setText(Html.fromHtml(textStr));
        	} else {
        		textView.setText(textStr);
        	}
        } else {
        	textView.setText("");
        }
        
		String fontName = model.getFontName();
		// An empty model font falls back to the page font; if both are empty, the view keeps its
		// default typeface.
		if(StringUtils.isEmpty(fontName)) {
			fontName = pageSandbox.getFontName();
		}
		if(!StringUtils.isEmpty(fontName)) {
			Typeface type = Typeface.create(getFontNameType(fontName), Typeface.NORMAL);
			textView.getPaint().setTypeface(type);
		}
    	
		boolean isBold = model.isBold();
		if(isBold) {
			// Fake bold thickens the strokes of the typeface already set rather than choosing a
			// bold face.
			textView.getPaint().setFakeBoldText(true);
		}

		int gravity = calcGravity(model.getAlign(), model.getVerticalAlign());
		textView.setGravity(gravity);

		// Black is passed as the default color, with 1 as the alpha argument.
		int color = ColorUtils.getColorFromObject(model.getColor(), 1, Color.BLACK);
    	textView.setTextColor(color);

    	// A NaN line spacing means none was given, and the view keeps its default spacing.
    	if(!Float.isNaN(model.lineSpace)){
    		textView.setLineSpacing(pageSandbox.getAppSandbox().scale.getActualLength(stableModel.lineSpace), 1);
    	}
    	
    	// Padding depends on currentRect, so this has no effect until a frame exists; applyFrame
    	// calls it again.
    	reloadPadding();
	}

	/**
	 * Resolves each padding against the reference size of the current frame, with top and bottom
	 * taken against height and left and right against width, 0 as the fallback, and then converts
	 * to actual pixels. Returns without change when there is no app sandbox or no current frame.
	 */
	private void reloadPadding() {
		if(pageSandbox.getAppSandbox() == null) {
			return;
		}
		ScreenScale scale = pageSandbox.getAppSandbox().scale;
		if(currentRect != null) {
			ESize refSize = scale.getRefSize(currentRect.getSize());
	    	int actualTopPadding = scale.getActualLength(model.paddingTop.getValue(refSize.height, 0));
	    	int actualRightPadding = scale.getActualLength(model.paddingRight.getValue(refSize.width, 0));
			int actualBottomPadding = scale.getActualLength(model.paddingBottom.getValue(refSize.height, 0));
			int actualLeftPadding = scale.getActualLength(model.paddingLeft.getValue(refSize.width, 0));
			textView.setPadding(actualLeftPadding, actualTopPadding, actualRightPadding, actualBottomPadding);
		}
	}
	
	/**
	 * Combines the horizontal and vertical flags with a bitwise OR; align center with valign top
	 * gives CENTER_HORIZONTAL | TOP.
	 */
	protected int calcGravity(String align, String valign) {
		return calcHorzentalGravity(align) | calcVerticalGravity(valign);
	}
	
	protected int calcHorzentalGravity(String align) {
		//default is Gravity.LEFT
		int gravity = Gravity.LEFT;
		
		// Unrecognized values fall through every branch and keep LEFT; only center and right
		// change it.
		if(align  == null || align.equals("left")) {
			gravity = Gravity.LEFT;
		} else if(align.equals("center")) {
			gravity = Gravity.CENTER_HORIZONTAL;
		} else if(align.equals("right")) {
			gravity = Gravity.RIGHT;
		}
		
		return gravity;
	}
	
	protected int calcVerticalGravity(String valign) {
		// Null and unrecognized values keep vertical centering; only top and bottom move the text.
		int gravity = Gravity.CENTER_VERTICAL;
		
		if(valign != null){
			if(valign.equals("top")) {
				gravity = Gravity.TOP;
			} else if(valign.equals("middle")) {
				gravity = Gravity.CENTER_VERTICAL;
			} else if(valign.equals("bottom")) {
				gravity = Gravity.BOTTOM;
			}			
		}
		
		return gravity;
	}
	
	// "1" to "5" select the built-in system typefaces
	private static Typeface getFontNameType(String fontName) {
		if("1".equals(fontName)) {
			return Typeface.DEFAULT;
		}
		
		if("2".equals(fontName)) {
			return Typeface.DEFAULT_BOLD;
		}

		if("3".equals(fontName)) {
			return Typeface.MONOSPACE;
		}

		if("4".equals(fontName)) {
			return Typeface.SANS_SERIF;
		}

		if("5".equals(fontName)) {
			return Typeface.SERIF;
		}

		// Any other name is looked up in the registered typeface table, and the default typeface
		// is used when the name is absent.
		Typeface typeFace = LUA_DeviceInfoService.TYPE_FACES.get(fontName);
		if(typeFace != null) return typeFace;
		
		return Typeface.DEFAULT;
	}
	
    @Override
    protected void applyViewFrame(View view, ERect rect) { 
        super.applyViewFrame(view, rect);
    }
    	

	@Override
	public void applyFrame(View view, ERect rect) {
		super.applyFrame(view, rect);
		
		// Padding values are resolved against the frame size, so they are recomputed each time a
		// frame is applied.
		reloadPadding();
		
		EOSLayout.LayoutParams params = null;
		
		// Only a fixed height is checked: the inner height is the model height minus top and
		// bottom padding, both resolved against the rect height.
		if(model.getHeight().isFixedValue()) {
			float innerHeight = model.getHeight().value 
					- model.paddingTop.getValue(rect.height, 0)
					- model.paddingBottom.getValue(rect.height, 0);
			float targetFontSize = calcFontSize(model.getFontSize());
			
			// When the scaled inner height is at or below the calculated font size, the text size
			// is reset to that size times the scale factor; otherwise the size set in onCreateView
			// or onReload stays.
			if(innerHeight * ANDROID_IPHONE_TEXT_SIZE_SCALE <= targetFontSize) {
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetFontSize * ANDROID_IPHONE_TEXT_SIZE_SCALE);
			}
		}
		
		params = new EOSLayout.LayoutParams(rect.width, rect.height, rect.x, rect.y);
		
		// Wrapping allows multiple lines, capped by maxLines unless it is 0; not wrapping keeps
		// the single line from onCreateView and cuts the text with an ellipsis at the end.
		if(model.isWrap()) {
			textView.setSingleLine(false);
			if(model.getMaxLines() != 0) {
				textView.setMaxLines(model.getMaxLines());
			}
		} else {
			textView.setEllipsize(TextUtils.TruncateAt.END);
		}
		
		textView.setLayoutParams(params);
		this.rect = rect;
		
	}

	/**
	 * Compares each property of stableModel with model, updates the view only where they differ,
	 * and copies the new value into stableModel so the next reload sees no change. Object fields
	 * are compared by reference, so an equal but distinct object still counts as a change.
	 */
	@Override
	protected void onReload() {
		
		boolean padding = false;
		if (stableModel.paddingTop != model.paddingTop) {
			padding = true;
		}
		if (stableModel.paddingBottom != model.paddingBottom) {
			padding = true;
		}
		if (stableModel.paddingLeft != model.paddingLeft) {
			padding = true;
		}
		if (stableModel.paddingRight != model.paddingRight) {
			padding = true;
		}
		// A difference in any of the four paddings triggers one recomputation of all four.
		if (padding) {
			reloadPadding();
		}
		
		if (stableModel.color != model.color) {
			stableModel.color = model.color;
			if (model.getColor() != null) {
				int color = ColorUtils.getColorFromObject(model.getColor(), 1, Color.BLACK);
				textView.setTextColor(color);
			} else {
				// A null color resets the text to black directly.
				textView.setTextColor(Color.BLACK);
			}
		}
		
		// NaN never equals itself, so without this guard two unset sizes would differ on every
		// reload and the size would be reapplied each time.
		if (!Float.isNaN(stableModel.fontSize) || !Float.isNaN(model.fontSize)) {
			if (stableModel.fontSize != model.fontSize) {
				stableModel.fontSize = model.fontSize;
				float targetFontSize = calcFontSize(model.getFontSize() * ANDROID_IPHONE_TEXT_SIZE_SCALE);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetFontSize);
			}
		}

	
		// A null font name clears the typeface to the system default; here there is no fallback to
		// the page font as in onCreateView.
		if (stableModel.fontName != model.fontName) {
			stableModel.fontName = model.fontName;
			if (model.getFontName() != null) {
				Typeface type = Typeface.create(getFontNameType(model.getFontName()), Typeface.NORMAL);
    			textView.setTypeface(type);
			} else {
				textView.setTypeface(null);
			}
		}
		

		boolean align = false;
		if (stableModel.align != model.align) {
			stableModel.align = model.align;
			align = true;
		}
		if (stableModel.verticalAlign != model.verticalAlign) {
			stableModel.verticalAlign = model.verticalAlign;
			align = true;
		}
		// A change in either alignment recomputes the combined gravity once.
		if (align) {
			int gravity = calcGravity(model.getAlign(), model.getVerticalAlign());
			textView.setGravity(gravity);
		}
		
		if (stableModel.wrap != model.wrap) {
			stableModel.wrap = model.wrap;
			// Wrap on switches to multiple lines. Wrap off restores single line with end ellipsis.
			if(model.isWrap()) {
				textView.setSingleLine(false);
			} else {
				textView.setSingleLine(true);
				textView.setEllipsize(TextUtils.TruncateAt.END);
			}
		}
		
		if (stableModel.maxLines != model.maxLines) {
			stableModel.maxLines = model.maxLines;
			// A value of 0 means no limit and is mapped to Integer.MAX_VALUE, so an earlier cap is
			// lifted.
			textView.setMaxLines(model.getMaxLines() != 0 ? model.getMaxLines() : Integer.MAX_VALUE);
		}
		
		{
			// Bold, text and html changes only mark the text for rebuilding, so it is set once at
			// the end even when several of them changed.
			boolean reloadText = false;
			if (stableModel.bold != model.bold) {
				stableModel.bold = model.bold;
				if(model.isBold()) {
					textView.getPaint().setFakeBoldText(true);
				} else {
					textView.getPaint().setFakeBoldText(false);
				}
				reloadText = true;
			}
			if (stableModel.text != model.text) {
				stableModel.text = model.text;
				reloadText = true;
			}
	    	
	    	// A NaN line spacing is neither applied nor stored, so the previous spacing stays.
	    	if (stableModel.lineSpace != model.lineSpace && !Float.isNaN(model.lineSpace)) {
	    		stableModel.lineSpace = model.lineSpace;
	    		textView.setLineSpacing(pageSandbox.getAppSandbox().scale.getActualLength(stableModel.lineSpace), 1);
	    	}
			
	    	if (stableModel.html != model.html) {
	    		stableModel.html = model.html;
	    		reloadText = true;
			}
	    	
	    	// Uses the same number formatting and html handling as onCreateView.
	    	if (reloadText) {
	    		String textStr = null;
	        	if(model.getText() instanceof Double) {
	        		double textNbr = (Double) model.getText();
	        		if(textNbr == ((int)textNbr)) {
	        			textStr = String.format(Locale.getDefault(), "%1.0f", textNbr);
	        		} else {
	        			textStr = String.valueOf(textNbr);
	        		}
	        	} else {
	        		textStr = String.valueOf(model.getText());
	        	}
	        	if(model.getHtml()) {
	        		textView.setText(Html.fromHtml(textStr));
	        	} else {
	        		textView.setText(textStr);
	        	}
	    	}
		}
		
	}

	/**
	 * Stores the spacing in the model and calls reload; its line-space check applies a non-NaN
	 * value that stableModel does not yet hold.
	 */
	public void _LUA_setLineSpace(float lineSpace) {
		model.lineSpace = lineSpace;
		if(!Float.isNaN(model.lineSpace)) {
			textView.setLineSpacing(pageSandbox.getAppSandbox().scale.getActualLength(stableModel.lineSpace), 1);
		}
		reload();
	}
		
	/**
	 * Only String data replaces the text, and it is stored in the model without a reload; data of
	 * any other type is ignored.
	 */
	@Override
	public void setData(Object data) {
		if(data instanceof String) {
			model.text = data;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.widget.LabelWidgetDelegate#getText()
	 */
	@Override
	public Object getText() {
		return model.getText();
	}
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.widget.LabelWidgetDelegate#setText(java.lang.Object)
	 */
	@Override
	public void setText(Object txt) {
		// Null becomes an empty string before it is stored.
		if(txt == null) {
			txt = "";
		}
		model.setText(txt);
		reload();
	}

	/* (non-Javadoc)
	 * @see com.hp.eos.android.widget.LabelWidgetDelegate#setColor(java.lang.Object)
	 */
	@Override
	public void setColor(Object color) {
		model.color = color;
		reload();
	}
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.widget.LabelWidgetDelegate#getFontSize()
	 */
	@Override
	public float getFontSize() {
		return model.getFontSize();
	}

	@Override
	public void onDestroy() {
		// The superclass teardown runs first, and then the text view reference is dropped.
		super.onDestroy();
		textView = null;
	}

	/**
	 * Returns the width of the widest line of the layout in pixels, or 0 when the layout has no
	 * lines.
	 */
	static private float getMaxLineWidth(StaticLayout sl) {
		int lineCount = sl.getLineCount();
		float maxLineWidth = 0;
		for (int i=0; i<lineCount; i++) {
			if(sl.getLineWidth(i) > maxLineWidth) {
				maxLineWidth = sl.getLineWidth(i);
			}
		}
		return maxLineWidth;
	}
	
	/**
	 * Starts from the superclass measurement and, for wrapping labels with non-empty text, lays
	 * the text out and grows the rect to fit it; width and height are only ever enlarged.
	 */
	@Override
	public ERect measureRect(ESize superSize) {
		ERect superRect = super.measureRect(superSize);
		
		if(model.isWrap() && model.getText() != null && !StringUtils.isEmpty(model.getText().toString())){
			//if single line, the width set the max, or else
			//prefered width is same as superRect width
			
			String text = model.getText().toString();
			
			// Markup is stripped to plain text so that tags do not count toward the measured size.
			if(model.html) {
				text = Html.fromHtml(model.getText().toString()).toString();
			}
			
			ScreenScale scale = pageSandbox.getAppSandbox().scale;
			float width = superRect.width;
			
	    	// With a one-line cap the width is unbounded, so the layout keeps the text on one line
	    	// and reports its natural width.
	    	if(model.maxLines == 1){
	    		width = Float.MAX_VALUE; //exceed display width
	    	}
	    	
			float targetFontSize = calcFontSize(model.getFontSize() * ANDROID_IPHONE_TEXT_SIZE_SCALE);
	    	TextPaint textPaint = new TextPaint();
			textPaint.setTextSize(targetFontSize);
	    	// Uses a line-spacing multiplier of 1 plus the model's extra spacing in actual pixels,
	    	// matching how the view spaces its lines.
	    	StaticLayout staticLayout = new StaticLayout(text, 
	    			textPaint, 
	    			scale.getActualLength(width), 
	    			Layout.Alignment.ALIGN_NORMAL, 
	    			1, 
	    			pageSandbox.getAppSandbox().scale.getActualLength(model.lineSpace), 
	    			false);
	    	
	    	
	    	// Takes the widest line and the total height and converts both from pixels back to
	    	// reference units.
	    	ESize contentSize = new ESize(scale.getRefLength(getMaxLineWidth(staticLayout)), 
	    			scale.getRefLength(staticLayout.getHeight()));
	    	
	    	// When there are more lines than allowed, the height is scaled to the allowed share: 5
	    	// lines totalling 100 px with maxLines 2 give 40 px.
	    	if(model.getMaxLines() > 0 && staticLayout.getLineCount() > model.getMaxLines()) {
	    		contentSize.height = scale.getRefLength(
	    				(float)staticLayout.getHeight() * model.getMaxLines()/staticLayout.getLineCount());
	    	}
	    	
	    	if(superRect.height < contentSize.height){
	    		superRect.height = contentSize.height;
	    	}
	    	
	    	if(superRect.width < contentSize.width){
	    		superRect.width = contentSize.width;
	    	}
		}
        
        return superRect;
	}

	/* (non-Javadoc)
	 * @see com.hp.eos.android.widget.LabelWidgetDelegate#setFontSize(float)
	 */
	@Override
	public void setFontSize(float fontSize) {
		// Like the other setters, this writes to the model and lets reload apply the change
		// through onReload.
		model.setFontSize(fontSize);
		reload();
	}

	
	/**
	 * Float input is used directly; anything else, Double included, is parsed from its string, so
	 * "14" gives 14.0 and unparseable text gives NaN. Null input is ignored.
	 */
	public void _LUA_setFontSize(Object fontSizeObj) {
		if(fontSizeObj != null) {
			float fontSize = (fontSizeObj instanceof Float ? 
						((Number)fontSizeObj).floatValue() : 
						NumberUtils.toFloat(fontSizeObj.toString(), Float.NaN));
			model.setFontSize(fontSize);
			reload();
		}
	}

	public String getFontName() {
		return model.getFontName();
	}

	public void setFontName(String fontName) {
		model.setFontName(fontName);
		reload();
	}
	
	@Override
	public Object getColor() {
		return model.getColor();
	}

	/* (non-Javadoc)
	 * @see com.hp.eos.android.widget.LabelWidgetDelegate#setBold(boolean)
	 */
	@Override
	public void setBold(boolean bold) {
		model.setBold(bold);
		reload();
	}

	/* (non-Javadoc)
	 * @see com.hp.eos.android.widget.LabelWidgetDelegate#getBold()
	 */
	@Override
	public boolean getBold() {
		return model.isBold();
	}


	/* (non-Javadoc)
	 * @see com.hp.eos.android.widget.LabelWidgetDelegate#setAlign(java.lang.String)
	 */
	@Override
	public void setAlign(String align) {
		model.setAlign(align);
		reload();
	}

	/* (non-Javadoc)
	 * @see com.hp.eos.android.widget.LabelWidgetDelegate#getAlign()
	 */
	@Override
	public String getAlign() {
		return model.getAlign();
	}

	/* (non-Javadoc)
	 * @see com.hp.eos.android.widget.LabelWidgetDelegate#getVerticalAlign()
	 */
	@Override
	public String getVerticalAlign() {
		return model.getVerticalAlign();
	}

	/* (non-Javadoc)
	 * @see com.hp.eos.android.widget.LabelWidgetDelegate#setVerticalAlign(java.lang.String)
	 */
	@Override
	public void setVerticalAlign(String verticalAlign) {
		model.setVerticalAlign(verticalAlign);
		reload();
	}

	/* (non-Javadoc)
	 * @see com.hp.eos.android.widget.LabelWidgetDelegate#getMaxLines()
	 */
	@Override
	public int getMaxLines() {
		return model.getMaxLines();
	}

	/* (non-Javadoc)
	 * @see com.hp.eos.android.widget.LabelWidgetDelegate#setMaxLines(int)
	 */
	@Override
	public void setMaxLines(int maxLines) {
		model.setMaxLines(maxLines);
		reload();
	}

	/* (non-Javadoc)
	 * @see com.hp.eos.android.widget.LabelWidgetDelegate#setWrap(boolean)
	 */
	@Override
	public void setWrap(boolean wrap) {
		model.setWrap(wrap);
		reload();
	}
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.widget.LabelWidgetDelegate#getWrap()
	 */
	@Override
	public boolean getWrap() {
		return model.isWrap();
	}
	
	/* (non-Javadoc)
	 * @see com.hp.eos.android.widget.LabelWidgetDelegate#setHtml(boolean)
	 */
	@Override
	public void setHtml(boolean html) {
		model.setHtml(html);
		reload();
	}

	@Override
	public void release() {}
}
