/*
 * Wraps an Android EditText as a multi-line text widget that is driven by a TextAreaModel and runs
 * scripted callbacks through OSUtils.executeDirect. onCreateView builds and styles the EditText
 * from the model. It also installs listeners that copy typed text back into model.text, fire the
 * onchange, onfocus, onblur and done-key scripts, and trim input to maxLength. Setters write to
 * the model and call reload(). onReload then compares most model fields against stableModel and
 * pushes only the changed ones to the view. editText is created in onCreateView and set to null in
 * onDestroy, so methods that use it expect the view to exist.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.TextAreaModel;
import com.hp.eos.android.model.TextFieldModel.KeyboardType;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.service.LUA_DeviceInfoService;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.OSUtils;

import org.apache.commons.lang.StringUtils;

public class TextAreaWidget extends AbstractUIWidget<TextAreaModel>
		implements TextAreaWidgetDelegate {

	/**
	 * The view returned by innerView; it is null before onCreateView runs and after onDestroy.
	 */
	private EditText editText;

	public TextAreaWidget(TextAreaModel textAreaModel, PageSandbox pageSandbox) {
		super(textAreaModel, pageSandbox);
	}

	protected void onCreateView(Context context) {
		editText = new EditText(context);
		// Alpha is a 0 to 1 fraction scaled to the paint's 0 to 255 range, so 0.5 gives 127 after
		// the int cast truncates.
		editText.getPaint().setAlpha((int) (model.getAlpha() * 255));
		if (model.getText() != null) {
			editText.setText(String.valueOf(model.getText()));
		}
		editText.setBackgroundDrawable(null);

		// reloadPadding does nothing while currentRect is still null.
		reloadPadding();

		editText.setHint(model.getPlaceholder());
		editText.setIncludeFontPadding(false);
		// The computed size is scaled by about 1/1.1, so a calcFontSize result of 22 px becomes 20
		// px.
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				calcFontSize(model.getFontSize()) * 0.90909094f);
		editText.setGravity(Gravity.LEFT);

		// Dropping the key listener makes the field read-only. editText was just assigned, so
		// applyDoneClick passes its innerView check here.
		if (!model.getEditable()) {
			editText.setKeyListener(null);
		} else {
			applyDoneClick(model.getOnDoneClick());
		}
		
		String fontName = model.getFontName();
	    // Falls back to the page-wide font name when the model has none. If both are empty, the
	    // default typeface stays.
	    if(StringUtils.isEmpty(fontName)) fontName = pageSandbox.getFontName();
	    if(!StringUtils.isEmpty(fontName))
	    {
	        Typeface typeface = Typeface.create(getFontNameType(fontName), Typeface.NORMAL);
	        editText.getPaint().setTypeface(typeface);
	    }
		// Keyboard types not matched below keep the EditText's default input type.
		if (model.getKeyboard() == KeyboardType.KeyboardTypeNumber) {
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else if (model.getKeyboard() == KeyboardType.KeyboardTypeDecimal) {
			editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL
					| InputType.TYPE_CLASS_NUMBER);
		} else if (model.getKeyboard() == KeyboardType.KeyboardTypeEmailAddress) {
			editText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		} else if (model.getKeyboard() == KeyboardType.KeyboardTypePhone) {
			editText.setInputType(InputType.TYPE_CLASS_PHONE);
		} else if (model.getKeyboard() == KeyboardType.KeyboardTypeUrl) {
			editText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_URI
					| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		}
		// Color.BLACK is passed as the fallback color.
		editText.setTextColor(ColorUtils.getColorFromObject(model.getColor(),
				Color.BLACK));
		editText.setVerticalScrollBarEnabled(false);

		editText.addTextChangedListener(new TextWatcher() {
		    CharSequence temp;
		    private int selectionStart;
		    private int selectionEnd;

		    
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			     // The old model text is captured as a string before model.text is overwritten.
			     // onchange then fires only when the editor content differs from what the model
			     // held, which skips text the widget itself loaded from the model.
			     String currentText =editText.getText().toString() ; 
			        String modelText = String.valueOf(model.getText());
				// Spannable builder content is stored as a String snapshot; any other CharSequence
				// is stored as is.
				if(editText.getText() instanceof SpannableStringBuilder){
					model.text = editText.getText().toString();
				}else  {
					model.text = editText.getText();
				}
		        if( model.onchange != null && !currentText.equals(modelText) ){
					OSUtils.executeDirect(model.onchange, pageSandbox,
							TextAreaWidget.this);
				}
			}

			public void beforeTextChanged(CharSequence s, int start,int count, int after) {
				// Keeps the sequence seen before the edit for the length check in
				// afterTextChanged.
				temp = s;
			}

			@Override
			public void afterTextChanged(Editable s) {
		        // A maxLength of zero or less disables trimming. With maxLength 5 and 7
		        // characters, the delete keeps characters 0 to 4, the text is set again and the
		        // cursor is placed at position 5.
		        if(model.getMaxLength( )>0){
		          selectionStart = editText.getSelectionStart();
		          selectionEnd = editText.getSelectionEnd();
		          if (temp.length() > model.getMaxLength()) {
		              // cut off everything beyond the maximum length and move the cursor to the end
		              s.delete(model.getMaxLength(), s.length());
		              // setText notifies this watcher again, so onTextChanged runs once more for
		              // the trimmed text.
		              editText.setText(s);
		              CharSequence text = editText.getText();
		              if ( text instanceof Spannable ) {
		                  Spannable spanText = (Spannable) text;
		                  Selection.setSelection(spanText, text.length());
		              }
		          }
		        }
			}
		});

		editText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The cursor is shown only while the field has focus; the focus or blur script
				// runs after the toggle.
				if (hasFocus) {
					editText.setCursorVisible(true);
					Object onfocus = model.getOnfocus();
					if (onfocus != null)
						OSUtils.executeDirect(onfocus, pageSandbox, TextAreaWidget.this);
				} else {
					editText.setCursorVisible(false);
					Object onblur = model.getOnblur();
					if (onblur != null)
						OSUtils.executeDirect(onblur, pageSandbox, TextAreaWidget.this);
				}
			}
		});
	
		if(model.getPlaceholderColor() != null){
			editText.setHintTextColor(ColorUtils.getColorFromObject(model.getPlaceholderColor(), 
					1.0f, Color.GRAY));
		}
	}

	@UIThread
	public void _LUA_setOnDoneClick(Object onDone) {
		model.setOnDoneClick(onDone);
		applyDoneClick(onDone);
	}

	/**
	 * Returns early when there is no handler or no view yet. The handler stays in the model, so
	 * onReload attaches it once the view exists.
	 */
	public void applyDoneClick(final Object onDoneClick) {
		if (onDoneClick == null) {
			return;
		}
		if (innerView() == null) {
			return;
		}
		editText.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acting only on ACTION_UP runs the script once per Enter press. Returning false
				// lets the key continue to the EditText's own handling.
				if ((KeyEvent.KEYCODE_ENTER == keyCode) && 
						(event.getAction() == KeyEvent.ACTION_UP)) {
					OSUtils.executeDirect(onDoneClick, pageSandbox, TextAreaWidget.this);
				}
				return false;
			}
		});

	}

	/**
	 * Stored only in the model; the focus listener reads it at every focus change, so no reload is
	 * needed.
	 */
	public void _LUA_setOnblur(Object onblur) {
		model.setOnblur(onblur);
	}

	public void _LUA_setOnfocus(Object onfocus) {
		model.setOnfocus(onfocus);
	}

	@Override
	public View innerView() {
		return editText;
	}

    /**
     * Vertical padding is resolved against the height of currentRect's reference size and
     * horizontal padding against its width. The result is then converted to actual pixels by the
     * app's ScreenScale.
     */
    private void reloadPadding() {
        ScreenScale scale = pageSandbox.getAppSandbox().scale;
        if(currentRect != null){
            ESize parentSize = scale.getRefSize(currentRect.getSize());
            int paddingTop = scale.getActualLength(model.paddingTop.getValue(parentSize.height, 0));
            int paddingRight = scale.getActualLength(model.paddingRight.getValue(parentSize.width, 0));
            int paddingBottom = scale.getActualLength(model.paddingBottom.getValue(parentSize.height, 0));
            int paddingLeft = scale.getActualLength(model.paddingLeft.getValue(parentSize.width, 0));

            editText.setPadding(paddingLeft, paddingTop, paddingRight,
                    paddingBottom);
       }
    }
    
	@Override
	public void setData(Object data) {
		// Non-String data is ignored. A new string reaches the model through the text watcher.
		if (data instanceof String) {
			editText.setText(data.toString());
		}
	}

	@Override
	public Object getText() {
		return model.getText();
	}

	@Override
	protected void onReload() {
		if (!model.getEditable()) {
            editText.setKeyListener(null);
        } else {
            applyDoneClick(model.getOnDoneClick());
        }
		
		// The reference check catches any new text object. equals then avoids resetting the
		// EditText, and re-running its watcher, when the content is unchanged. Null text clears
		// the field.
		if (stableModel.text != model.text) {
			if (model.text != null) {
			    if(!model.text.equals(stableModel.text))
			        editText.setText(model.text.toString());
			} else {
				editText.setText("");
			}
			stableModel.text = model.text;
		}
		if(stableModel.placeholder != model.placeholder){
			stableModel.placeholder = model.placeholder;
			editText.setHint(model.getPlaceholder());
		}
		// A null placeholder color leaves the current hint color in place.
		if(stableModel.placeholderColor != model.placeholderColor){
			stableModel.placeholderColor = model.placeholderColor;
			if(model.getPlaceholderColor() != null){
				editText.setHintTextColor(ColorUtils.getColorFromObject(model.getPlaceholderColor(), 
						1.0f, Color.GRAY));
			}
		}
		// Padding changes are detected here but applied after the font update.
		boolean reloadPadding = stableModel.paddingTop != model.paddingTop
				|| stableModel.paddingBottom != model.paddingBottom
				|| stableModel.paddingLeft != model.paddingLeft
				|| stableModel.paddingRight != model.paddingRight;
		// Unlike onCreateView, there is no page-font fallback here; a null name resets to the
		// default typeface.
		if(stableModel.fontName != model.fontName){
			stableModel.fontName = model.fontName;
			if(model.getFontName()!=null){
				Typeface type = Typeface.create(getFontNameType(model.getFontName()), Typeface.NORMAL);
				editText.setTypeface(type);
			}else{
				editText.setTypeface(null);
			}
		}
		if (reloadPadding) {
			reloadPadding();
		}
	}
/**
 * Names "1" to "5" select built-in Android typefaces. Other names are looked up in
 * LUA_DeviceInfoService.TYPE_FACES, and names not found there fall back to Typeface.DEFAULT.
 */
private static Typeface getFontNameType(String name) {
        
        if("1".equals(name))   return Typeface.DEFAULT;
        if("2".equals(name))   return Typeface.DEFAULT_BOLD;
        if("3".equals(name))   return Typeface.MONOSPACE;
        if("4".equals(name))   return Typeface.SANS_SERIF;
        if("5".equals(name))   return Typeface.SERIF;
        
        Typeface type = LUA_DeviceInfoService.TYPE_FACES.get(name);
        
        return type != null ? type : Typeface.DEFAULT;
    }
	@Override
	public void setText(Object txt) {
		// reload() leads to onReload, which writes the text to the EditText only if it differs
		// from stableModel.text.
		model.setText(txt);
		reload();
	}

	@Override
	public void release() {
	    
	}

	@Override
    public void onDestroy() {
	    super.onDestroy();
	    // Drops the view reference once the base class teardown has run.
	    editText = null;
    }
    @Override
	public void setFocus() {
		// The soft keyboard is requested only when focus was actually granted.
		if (editText.requestFocus()) {
			InputMethodManager imm = (InputMethodManager) editText.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	@Override
	public void clearFocus() {
		editText.clearFocus();
		editText.clearFocus();
		InputMethodManager inputManager = (InputMethodManager) editText.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard through the current activity's decor view token, then sets that
		// window's soft input mode to always hidden.
		inputManager.hideSoftInputFromWindow(CAPManager.getCurrentActivity().getWindow().getDecorView().getWindowToken(), 0);
		CAPManager.getCurrentActivity().getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	@Override
	public void setPlaceholder(String placeholder) {
		model.setPlaceholder(placeholder);
		reload();
	}

	@Override
	public String getPlaceholder() {
		return model.getPlaceholder();
	}
    @Override
    public void onRemove() {
       super.onRemove();
       // Focus and the keyboard are released when the widget is removed from the page.
       clearFocus();
    }
	@Override
	public void setPlaceholderColor(Object placeholderColor) {
		model.setPlaceholderColor(placeholderColor);
		reload();
	}
}
