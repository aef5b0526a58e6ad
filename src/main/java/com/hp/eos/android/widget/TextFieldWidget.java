/*
 * Provides a single-line text input for a scripted page, driven by a TextFieldModel and run inside
 * a PageSandbox. onCreateView builds a RelativeLayout holding an EditText and a clear button.
 * onReload then re-applies only the properties whose model values differ from stableModel, copying
 * each applied value across so the next reload skips it. Most setters write to the model and call
 * reload. User edits flow the other way: a TextWatcher writes the text back into the model,
 * enforces the maximum length and fires onchange, while focus changes and the enter key run script
 * callbacks through OSUtils.executeDirect. Every method that touches editText or del needs
 * onCreateView to have run first.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.hp.eos.android.R;
import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.TextFieldModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.service.LUA_DeviceInfoService;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.view.StateButton;
import com.hp.eos.luajava.LuaFunction;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class TextFieldWidget extends AbstractUIWidget<TextFieldModel> implements TextFieldWidgetDelegate {
    /**
     * Root view returned by innerView; it holds editText on the left and del_button pinned to the
     * right.
     */
    private RelativeLayout container;
    private EditText editText;
    private StateButton del;
    LinearLayout del_button;
    /**
     * Text at the last onchange callback, used to skip repeat callbacks for unchanged text. It
     * starts as null, so the first edit always fires onchange.
     */
    String oldText;

    @Override
    public View innerView() {
        return container;
    }



    public TextFieldWidget(final TextFieldModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
    }



    @UIThread
    public void _LUA_setReturnType(String returnType) {
        // The search action is set at once; any other value is only stored, and applyDoneClick
        // reads it again later.
        model.setReturnType(returnType);
        if ("search".equals(returnType)) {
            editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        }
        
    }
    @UIThread
    public void  _LUA_setOnDoneClick(Object onDoneClick) {
        model.setOnDoneClick(onDoneClick);
        // Installs the key listener now, so a callback set after creation still takes effect.
        applyDoneClick(onDoneClick);
    }

    public  void  _LUA_setOnblur(Object onblur) {
        // Only stored: the focus listener reads the model when focus changes, so no view update is
        // needed.
        model.setOnblur(onblur);
        
    }

    public void   _LUA_setOnfocus(Object onfocus) {
        model.setOnfocus(onfocus);
    }


    /**
     * Replaces any earlier key listener on editText. It installs one only when a callback is given
     * and the view exists, so a null callback leaves the old listener in place.
     */
    public void applyDoneClick(final Object onDoneClick) {
        if ("search".equals(model.getReturnType())) {
            editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        }
        if (onDoneClick != null && innerView() != null) {

            editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Run the done callback when the "enter" key is released
                    if(66 == keyCode) {
                        if(event.getAction() == KeyEvent.ACTION_UP){
                            OSUtils.executeDirect(onDoneClick, pageSandbox, TextFieldWidget.this);
                        }
                    }

                    // Returning false lets the enter key go on to EditText's default handling
                    // after the callback runs.
                    return false;
                }
            });
        }
    }

    @Override
    protected void onReload() {

        // A null key listener blocks typing. When the field is editable, the done-key handler is
        // reattached from the model instead.
        if(!model.getEditable()){
            editText.setKeyListener(null);
        }
        else{
            applyDoneClick(model.getOnDoneClick());
        }
        editText.setFocusable(model.getEditable());
        editText.setFocusableInTouchMode(model.getEditable());

        boolean needPadding = false;
        if (stableModel.paddingTop != model.paddingTop) {
            needPadding = true;
        }
        if (stableModel.paddingBottom != model.paddingBottom) {
            needPadding = true;
        }
        if (stableModel.paddingLeft != model.paddingLeft) {
            needPadding = true;
        }
        if (stableModel.paddingRight != model.paddingRight) {
            needPadding = true;
        }
        // Padding is recomputed when any of the four sides changed, since reloadPadding always
        // sets all four together.
        if (needPadding) {
            reloadPadding();
        }

        if ((stableModel.align != model.align) || (stableModel.verticalAlign != model.verticalAlign)) {
            stableModel.align = model.align;
            stableModel.verticalAlign = model.verticalAlign;
            editText.setGravity(calcGravity(model.getAlign(), model.getVerticalAlign()));
        }

        if (stableModel.color != model.color) {
            stableModel.color = model.color;

            if (model.getColor() != null) {
                // The alpha argument of 1.0 keeps the color opaque, and black is used when the
                // object cannot be read as a color.
                editText.setTextColor(ColorUtils.getColorFromObject(model.getColor(), 1.0F, Color.BLACK));
            } else {
                editText.setTextColor(Color.BLACK);
            }
        }

        if (stableModel.placeholderColor != model.placeholderColor) {
            stableModel.placeholderColor = model.placeholderColor;
            if (model.getPlaceholderColor() != null) {
                editText.setHintTextColor(ColorUtils.getColorFromObject(model.getPlaceholderColor(), 1.0F, Color.GRAY));
            }
        }

        // Reference comparison, so setting a different object with equal text still rewrites the
        // field and moves the cursor.
        if (stableModel.text != model.text) {
            if (model.getText() != null) {
                editText.setText(String.valueOf(model.text));
            } else {
                editText.setText("");
            }
            stableModel.text = model.text;
            // move the cursor to the end of the new text
            Editable etable = editText.getText();
            if (etable.length() > 1) {
                editText.setSelection(etable.length());
            }
        }

        // Password and keyboard both feed getInputType, so a change to either recomputes the whole
        // input type.
        if ((stableModel.password != model.password) || (stableModel.keyboard != model.keyboard))  {
            stableModel.password = model.password;
            stableModel.keyboard = model.keyboard;
            editText.setInputType(getInputType());
        }

        if (stableModel.placeholder != model.placeholder) {
            stableModel.placeholder = model.placeholder;
            editText.setHint(model.getPlaceholder());
        }
        if (stableModel.fontName != model.fontName) {
            stableModel.fontName = model.fontName;
            if (model.getFontName() != null) {
                Typeface typeface = Typeface.create(getFontNameType(model.getFontName()),Typeface.NORMAL);
                editText.setTypeface(typeface);
            } else {
                editText.setTypeface(null);
            }
        }
        if (stableModel.fontSize != model.fontSize) {
            stableModel.fontSize = model.fontSize;
            // Scales the computed pixel size by 10/11; for example, a calcFontSize result of 22 px
            // becomes 20 px.
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, calcFontSize(model.getFontSize()) * (10F / 11F));
        }
    }

    /**
     * Codes "1" to "5" pick the built-in faces: default, bold, monospace, sans serif and serif.
     * Any other name is looked up in LUA_DeviceInfoService.TYPE_FACES, and an unknown name falls
     * back to Typeface.DEFAULT.
     */
    private static Typeface getFontNameType(String type) {
        if ("1".equals(type)) {
            return Typeface.DEFAULT;
        } else if ("2".equals(type)) {
            return Typeface.DEFAULT_BOLD;
        } else if ("3".equals(type)) {
            return Typeface.MONOSPACE;
        } else if ("4".equals(type)) {
            return Typeface.SANS_SERIF;
        } else if ("5".equals(type)) {
            return Typeface.SERIF;
        } else {
            Typeface typeface = LUA_DeviceInfoService.TYPE_FACES.get(type);
            if (typeface == null) {
                return Typeface.DEFAULT;
            } else {
                return typeface;
            }
        }
    }

    @Override
    public void setAlign(String align) {
        model.setAlign(align);
        reload();
    }

    /**
     * Combines the two axes into one gravity mask; for example, "center" and "bottom" give
     * CENTER_HORIZONTAL | BOTTOM.
     */
    protected int calcGravity(String align, String verticalAlign) {
        return calcHorzentalGravity(align) | calcVerticalGravity(verticalAlign);
    }

    /**
     * Null, "left" and any unrecognized value all give LEFT; only "center" and "right" change it.
     */
    protected int calcHorzentalGravity(String align) {
        int res = Gravity.LEFT;
        if (align != null && !align.equals("left")) {
            if (align.equals("center")) {
                res = Gravity.CENTER_HORIZONTAL;
            } else if (align.equals("right")) {
                res = Gravity.RIGHT;
            }
        }
        return res;
    }

    /**
     * Null, "middle" and unrecognized values all give CENTER_VERTICAL.
     */
    protected int calcVerticalGravity(String verticalAlign) {
        int res = Gravity.CENTER_VERTICAL;
        if (verticalAlign == null) {
            res = Gravity.CENTER_VERTICAL;
        } else if (verticalAlign.equals("top")) {
            res = Gravity.TOP;
        } else if (verticalAlign.equals("middle")) {
            res = Gravity.CENTER_VERTICAL;
        } else if (verticalAlign.equals("bottom")) {
            res = Gravity.BOTTOM;
        }
        return res;
    }

    @Override
    public void setVerticalAlign(String verticalAlign) {
        model.setVerticalAlign(verticalAlign);
        reload();
    }
    @Override
    public void setPlaceholderColor(Object placeholderColor) {
        model.setPlaceholderColor(placeholderColor);
        reload();
    }
    @Override
    public String getAlign() {
        return model.getAlign();
    }

    /**
     * Password wins over the keyboard setting, so a password field with a number keyboard still
     * gets text password input. A model with no keyboard set gets plain text.
     */
    private int getInputType() {
        if (model.isPassword()) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        } else if (model.getKeyboard() == TextFieldModel.KeyboardType.KeyboardTypeNumber) {
            return InputType.TYPE_CLASS_NUMBER;
        } else if (model.getKeyboard() == TextFieldModel.KeyboardType.KeyboardTypeDecimal) {
            return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        } else if (model.getKeyboard() == TextFieldModel.KeyboardType.KeyboardTypeEmailAddress) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        } else if (model.getKeyboard() == TextFieldModel.KeyboardType.KeyboardTypePhone) {
            return InputType.TYPE_CLASS_PHONE;
        } else if (model.getKeyboard() == TextFieldModel.KeyboardType.KeyboardTypeUrl) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
        } else {
            return InputType.TYPE_CLASS_TEXT;
        }

    }

    /**
     * Builds the view tree and applies the initial model values. The text watcher is added after
     * the initial setText, so the starting text does not trigger onchange or the clear button.
     */
    @Override
    protected void onCreateView(final Context context) {
        
        container = new RelativeLayout(context);

        //del button
        del_button = new LinearLayout(context);
        del_button.setGravity(Gravity.CENTER);
        del = new StateButton(context);
        // Horizontal padding of 10 dip on each side widens the tap area around the small clear
        // icon.
        int dip = OSUtils.dip2pix(10);
        del_button.setPadding(dip,0,dip,0);
        del_button.addView(del);
        // This id is the anchor for editText's LEFT_OF rule below, so the two values must match or
        // the text would run under the button.
        del_button.setId(80080);

        Resources res = context.getResources();
        Drawable dd = res.getDrawable(R.drawable.button_del);
        // The third drawable lays a translucent dark layer over the icon to give it a darkened
        // look.
        del.setBackgroundDrawable(dd, dd, new LayerDrawable(new Drawable[]{dd, new ColorDrawable(Color.argb(100,5,5,5))}));
        // Hidden until the field has focus and holds text; the watcher and the focus listener
        // toggle it.
        del_button.setVisibility(View.GONE);
        // Shared by the wrapper and the icon, so a tap on either clears the field. The resulting
        // text change lets the watcher hide the button and update the model.
        View.OnClickListener onclick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        };
        del_button.setOnClickListener(onclick);
        del.setOnClickListener(onclick);


        editText = new EditText(context);

        editText.setFocusable(true);
        editText.setIncludeFontPadding(false);
        editText.setBackgroundDrawable(null);
        editText.setSingleLine();

        // apply model properties
        editText.setHint(model.getPlaceholder());
        if(!model.getEditable()){
            editText.setKeyListener(null);
        }
        else{
            applyDoneClick(model.getOnDoneClick());
        }
        editText.setFocusable(model.getEditable());
        editText.setFocusableInTouchMode(model.getEditable());
        editText.setInputType(getInputType());
        if (model.getText() != null) {
            editText.setText(String.valueOf(model.getText()));
        }
        String fontName = model.getFontName();
        // An empty font name in the model falls back to the sandbox-wide font. If both are empty,
        // EditText's default typeface is kept.
        if (StringUtils.isEmpty(fontName)) {
            fontName = pageSandbox.getFontName();
        }
        if (!StringUtils.isEmpty(fontName)) {
            Typeface face = Typeface.create(getFontNameType(fontName),Typeface.NORMAL);
            editText.getPaint().setTypeface(face);
        }

        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, calcFontSize(model.getFontSize()) * (10F / 11F));

        editText.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;

            private int selectionStart;

            private int selectionEnd;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the current text, which Android has already updated when onTextChanged
                // runs.
                String oldStatus = editText.getText().toString();
                // Builder-backed text is stored as a String copy; any other CharSequence is stored
                // as is.
                if (editText.getText() instanceof SpannableStringBuilder) {
                    model.setText(editText.getText().toString());
                } else {
                    model.setText(editText.getText());
                }
                // The clear button appears only when there is text, the field has focus and
                // hideClearButton does not evaluate to true. Empty text always hides it.
                if (editText.getText().toString().length() > 0) {

                    if (editText.hasFocus()) {
                        if (!getBoolean(model.hideClearButton)) {
                            del_button.setVisibility(View.VISIBLE);
                        }
                    }

                } else {
                    del_button.setVisibility(View.GONE);
                }

                // Updating oldText before the callback means a callback that sets the same text
                // again will not fire onchange a second time.
                if ((model.onchange != null) && (!oldStatus.equals(oldText))) {
                    oldText = oldStatus;
                    OSUtils.executeDirect(model.onchange, pageSandbox, TextFieldWidget.this);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                temp = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A max length of zero or less means no limit. Trimming also needs the cursor past
                // position 0.
                if(model.getMaxLength()>0){
                    selectionStart = editText.getSelectionStart();
                    selectionEnd = editText.getSelectionEnd();
                    if (temp.length() > model.getMaxLength()) {
                        if(selectionStart -1 >= 0){
                            // Cuts everything past the limit; for example, with maxLength 5,
                            // "abcdefg" loses indices 5 to 7 and becomes "abcde". setText then
                            // runs the watcher again, but the shorter text is within the limit, so
                            // it stops there.
                            s.delete(model.getMaxLength(), temp.length());
                            editText.setText(s);
                            CharSequence text = editText.getText();
                            if (text instanceof Spannable) {
                                Spannable spanText = (Spannable)text;
                                // setText resets the cursor, so it is moved back to the end of the
                                // trimmed text.
                                Selection.setSelection(spanText, text.length());
                            }
                        }
                    }
                }
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus the clear button follows the same rules as in the watcher, and the
                // script's onfocus callback runs after the cursor is shown.
                if (hasFocus) {
                    if (editText.getText().toString().length() > 0) {
                        if (!getBoolean(model.hideClearButton)) {
                            del_button.setVisibility(View.VISIBLE);
                        } else {
                            del_button.setVisibility(View.GONE);
                        }
                    } else {
                        del_button.setVisibility(View.GONE);
                    }
                    editText.setCursorVisible(true);

                    Object onfocus = model.getOnfocus();
                    if (onfocus != null) {
                        OSUtils.executeDirect(onfocus, pageSandbox, TextFieldWidget.this);
                    }
                } else {
                    // Losing focus always hides the clear button and the cursor before running
                    // onblur.
                    del_button.setVisibility(View.GONE);
                    editText.setCursorVisible(false);

                    Object blur = model.getOnblur();
                    if (blur != null) {
                        OSUtils.executeDirect(blur, pageSandbox, TextFieldWidget.this);
                    }
                }
            }
        });
        
        //Set layoutParams
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        // Fills the width left of the clear button; while the button is GONE, the text spans the
        // whole container.
        params1.addRule(RelativeLayout.LEFT_OF, 80080);
        params1.addRule(RelativeLayout.CENTER_VERTICAL);
        
        container.addView(editText, params1);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params2.addRule(RelativeLayout.CENTER_VERTICAL);

        container.addView(del_button, params2);



        // Gravity is set only when an align is given, so verticalAlign alone does not take effect
        // here.
        if (model.getAlign() != null) {
            editText.setGravity(calcGravity(model.getAlign(), model.getVerticalAlign()));
        }

        if (model.getColor() != null) {
            editText.setTextColor(ColorUtils.getColorFromObject(model.getColor(), 1.0F, Color.BLACK));
        } else {
            editText.setTextColor(Color.BLACK);
        }
        if (model.getPlaceholderColor() != null) {
            editText.setHintTextColor(ColorUtils.getColorFromObject(model.getPlaceholderColor(), 1.0F, Color.GRAY));
        }
    }

    @Override
    public void setColor(Object color) {
        // Uses equals rather than the reference check in onReload, so setting an equal color does
        // not trigger a reload.
        if (!ObjectUtils.equals(model.getColor(), color)) {
            model.setColor(color);
            reload();
        }
    }
    /**
     * Null gives false. A LuaFunction is first called with this widget, and its result is used
     * instead. The value is then read through its string form, so only text equal to "true",
     * ignoring case, gives true; for example, "TRUE" gives true and 1 gives false.
     */
    public boolean getBoolean(Object val) {
        if (val == null) return false;
        if (val instanceof LuaFunction) {
            val = ((LuaFunction)val).executeWithReturnValue(this);
        }
        if (val != null) {
            return Boolean.valueOf("" + val);
        }
        return false;
    }
    @Override
    public Object getColor() {
        return model.getColor();
    }

    @Override
    protected void applyViewFrame(View view, ERect frame) {
        super.applyViewFrame(view, frame);
    }

    @Override
    public void applyFrame(View view, ERect rect) {
        // The frame's position and size become EOSLayout params.
        EOSLayout.LayoutParams layoutParams = new EOSLayout.LayoutParams(rect.width, rect.height, rect.x, rect.y);

        // size the clear button to the text size
        int fontSizePX = (int) editText.getTextSize();
        ViewGroup.LayoutParams lp = del.getLayoutParams();
        del.getLayoutParams().width = fontSizePX;
        lp.height = fontSizePX;

        // Translation is reset so that the new layout position is not shifted by an earlier
        // offset.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            if (view.getTranslationY() != 0.0F) {
                view.setTranslationY(0.0F);
            }
            if (view.getTranslationX() != 0.0F) {
                view.setTranslationX(0.0F);
            }
        }
        view.setLayoutParams(layoutParams);

        this.rect = rect;
        reloadPadding();
    }




    /**
     * Padding values are resolved against a reference size, using height for top and bottom and
     * width for left and right, with 0 as the default. They are then converted to pixels. Nothing
     * changes while currentRect is null.
     */
    private void reloadPadding() {
        ScreenScale scale = pageSandbox.getAppSandbox().scale;
        if (currentRect != null) {
        ESize size = scale.getRefSize(currentRect.getSize());

        int top = scale.getActualLength(model.paddingTop.getValue(size.height, 0));
        int right = scale.getActualLength(model.paddingRight.getValue(size.width, 0));
        int bottom = scale.getActualLength(model.paddingBottom.getValue(size.height, 0));
        int left = scale.getActualLength(model.paddingLeft.getValue(size.width, 0));
        editText.setPadding(left, top, right, bottom);
        }
    }

    @Override
    public Object getText() {
        return model.getText();
    }
    

    @Override
    public void setText(Object text) {
        model.setText(text);
        reload();
    }

    @Override
    public void setFocus() {
            // The soft keyboard is requested only when focus was actually granted.
            if (editText.requestFocus()) {
                InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, 0);
            }

    }

    @Override
    public void clearFocus() {

        editText.clearFocus();

        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the current activity's window token, then sets the window's
        // soft input mode so the keyboard stays hidden.
        imm.hideSoftInputFromWindow(CAPManager.getCurrentActivity().getWindow().getDecorView().getWindowToken(), 0);
        CAPManager.getCurrentActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Posted to the UI thread because views may only be changed there. This drops the clear
        // icon's background drawable.
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (del != null) {
                    del.setBackgroundDrawable(null);
                }
            }
        });
    }

    @Override
    public void setPassword(boolean s) {
        model.setPassword(s);
        reload();
    }

    @Override
    public boolean getPassword() {
        return model.isPassword();
    }

    @Override
    public void setKeyboard(Object kb) {
        // The value's string form is mapped through parseKeyboard, so the value must not be null.
        TextFieldModel.KeyboardType val = parseKeyboard(kb.toString());
        model.setKeyboard(val);
        reload();
    }

    @Override
    public TextFieldModel.KeyboardType getKeyboard() {
        return model.getKeyboard();
    }

    @Override
    public void setMaxLength(Object maxLen) {
        int len;
        if (maxLen != null) {
            if (maxLen instanceof  Integer) {
                len = ((Integer) maxLen).intValue();
            } else {
                len =  Integer.parseInt(maxLen.toString());
            }
            model.setMaxLength(len);
        }
    }

    @Override
    public void release() {

    }

    @Override
    public int getMaxLength() {
        return model.getMaxLength();
    }

    @Override
    public String getPlaceholder() {
        return model.getPlaceholder();
    }

    @Override
    public void setPlaceholder(String placeholder) {
        // A null placeholder is stored as an empty string, which clears the hint on the next
        // reload.
        if (placeholder == null) {
            placeholder = "";
        }
        model.setPlaceholder(placeholder);
        reload();
    }

    @Override
    public float getFontSize() {
        return model.getFontSize();
    }

    @Override
    public void setFontSize(float fontSize) {
        model.setFontSize(fontSize);
        reload();
    }

    /**
     * Maps script names "number", "emailaddress", "phone", "url" and "decimal" to keyboard types.
     */
    private TextFieldModel.KeyboardType parseKeyboard(String keyboard) {
        if (keyboard != null) {
            if (keyboard.equals("number")) {
                return TextFieldModel.KeyboardType.KeyboardTypeNumber;
            } else if (keyboard.equals("emailaddress")) {
                return TextFieldModel.KeyboardType.KeyboardTypeEmailAddress;
            } else if (keyboard.equals("phone")) {
                return TextFieldModel.KeyboardType.KeyboardTypePhone;
            } else if (keyboard.equals("url")) {
                return TextFieldModel.KeyboardType.KeyboardTypeUrl;
            } else if (keyboard.equals("decimal")) {
                return TextFieldModel.KeyboardType.KeyboardTypeDecimal;
            }
        }
        return TextFieldModel.KeyboardType.KeyboardTypePhone;
    }

    @Override
    public String getVerticalAlign() {
        return model.getVerticalAlign();
    }

    @Override
    public void onRemove() {
        super.onRemove();

        // Removing the widget also drops focus and hides the soft keyboard.
        clearFocus();
    }

    public Object _LUA_getHideClearButton() {
        return model.hideClearButton;
    }

    public void _LUA_setHideClearButton(Object val) {
        // Stored without a reload; the value is read through getBoolean each time the clear
        // button's visibility is decided.
        model.hideClearButton = val;
    }

    /**
     * The value's string form is parsed, so only "true" in any case enables editing. Unlike
     * onReload, this also toggles setEnabled and resets the input type. A null value changes
     * nothing.
     */
    public void _LUA_setEditable(Object editable) {
        if (editable != null) {
            model.setEditable(Boolean.parseBoolean(editable.toString()));
            editText.setFocusable(model.getEditable());
            editText.setEnabled(model.getEditable());
            editText.setFocusableInTouchMode(model.getEditable());
            if(!model.getEditable()){
                editText.setKeyListener(null);
            }
            else{
                applyDoneClick(model.getOnDoneClick());
            }
            editText.setInputType(getInputType());
        }
    }

    public boolean _LUA_getEditable() {
        return model.getEditable();
    }

}
