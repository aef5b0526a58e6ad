/*
 * Shows a page's toolbar as a horizontal LinearLayout whose children are built from the model's
 * subitems: buttons that run their onclick script in the page sandbox, flexible spacers that share
 * leftover width, and fixed-width spacers. allocItem turns one item model into a view or null.
 * onCreateView, addChild and updateItemMap store an item in the model list only when it got a
 * view, so subitem i and child view i stay aligned, and removeChildAt relies on that. onCreateView
 * creates the layout the other methods use, and applyViewFrame later rescales the buttons to the
 * bar's height.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.hp.eos.android.R;
import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.model.ToolBarModel;
import com.hp.eos.android.model.data.MapModelData;
import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.TextViewUtils;
import com.hp.eos.android.view.StateButton;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ToolBarWidget extends AbstractUIWidget<ToolBarModel> implements ToolBarWidgetDelegate {

    /**
     * Button used for every toolbar button item: its text is white and it gets three state
     * drawables, the third being the image under a translucent dark layer (alpha 100 of 255).
     */
    class ToolBarItemButton extends StateButton {
        private ToolBarItemButton(Context context, ToolBarModel.ToolBarItemModel toolBarItemM, Bitmap image) {
            super(context);
            setTextColor(Color.WHITE);
            this.toolBarItemM = toolBarItemM;

            if (image != null) {
                BitmapDrawable pressinImage = new BitmapDrawable(image);
                LayerDrawable layerList = new LayerDrawable(new Drawable[]{pressinImage,
                        new ColorDrawable(Color.argb(100, 5, 5, 5))});
                setBackgroundDrawable(pressinImage, pressinImage, layerList);
            }
            else {
                // Without a loaded image the shared toolbar_button resource serves as the
                // background, so label buttons look alike.
                Drawable pressinImage = CAPManager.getResources().getDrawable(R.drawable.toolbar_button);
                LayerDrawable layerList = new LayerDrawable(new Drawable[]{pressinImage,
                        new ColorDrawable(Color.argb(100, 5, 5, 5))});
                setBackgroundDrawable(pressinImage, pressinImage, layerList);
            }

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking runs the item's onclick script through OSUtils.executeDirect in
                    // this widget's page sandbox.
                    OSUtils.executeDirect(toolBarItemM.getOnclick(), pageSandbox);
                    getWidth();
                }
            });
        }

        private ToolBarModel.ToolBarItemModel toolBarItemM;
    }

    @Override
    public View innerView() {
        return toolBar;
    }

    @Override
    protected void applyViewFrame(View view, ERect contentRect) {
        // After the base frame is set, each StateButton child gets 3dip margins on every side and
        // is resized to 80% of the content height; spacers keep the size allocItem gave them. The
        // cast holds because allocItem gives each child LinearLayout.LayoutParams.
        super.applyViewFrame(view, contentRect);
        for (int index = 0; index < toolBar.getChildCount(); ++index) {
            ViewGroup.MarginLayoutParams parm = (ViewGroup.MarginLayoutParams)toolBar.getChildAt(index).getLayoutParams();
            if (toolBar.getChildAt(index) instanceof StateButton) {
                StateButton toolBarButton = (StateButton)toolBar.getChildAt(index);
                parm.leftMargin = OSUtils.dip2pix(3.0f);
                parm.topMargin = OSUtils.dip2pix(3.0f);
                parm.rightMargin = OSUtils.dip2pix(3.0f);
                parm.bottomMargin = OSUtils.dip2pix(3.0f);

                // Buttons whose text is blank, such as image buttons, scale their width by the
                // same factor as the height, keeping the aspect ratio. Example: a 40x20 bitmap in
                // a 50-high bar gives hh 2.5, height 40 and width 40*2.5*0.8 = 80; a later call
                // sees height 40, hh 1.25 and keeps width 80, so repeated layout is stable up to
                // int truncation.
                if (toolBarButton.getText().toString().trim().equals("")) {
                    float hh = contentRect.height / parm.height;
                    parm.height = (int)(contentRect.height * 0.8);
                    parm.width = (int)(parm.width * hh * 0.8);
                }
                else {
                    // Label buttons are 1.5 times the text length wide but never narrower than
                    // tall: text length 40 in a 50-high bar gives 60 wide and 40 high, while text
                    // length 20 gives 30, raised to 40.
                    float textLength = TextViewUtils.getTextViewLength(toolBarButton, toolBarButton.getText()
                            .toString());
                    TextViewUtils.getTextViewHeight(toolBarButton, toolBarButton.getText()
                            .toString());
                    parm.height = (int)(contentRect.height * 0.8);
                    parm.width = (int)(textLength * 1.5f);
                    if (parm.width < parm.height) {
                        parm.width = parm.height;
                    }
                }
            }
        }
    }

    public ToolBarWidget(ToolBarModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
    }

    @Override
    protected void onCreateView(Context context) {
        toolBar = new LinearLayout(context);
        toolBar.setPadding(0, 0, 0, 0);
        toolBar.setOrientation(LinearLayout.HORIZONTAL);
        toolBar.setGravity(Gravity.CENTER_VERTICAL);
        // Items without a type, or whose image fails to load, are left out of the bar and of the
        // model, so that the subitems stay in step with the child views.
        List<ToolBarModel.ToolBarItemModel> subitems = model.getSubitems();
        int count = model.getSubitems().size();
        for (int index = 0; index < count; ++index) {
            View button = allocItem(subitems.get(index));
            if (button != null) {
                toolBar.addView(button);
            } else {
                // Stepping index back re-examines the item that shifted into this slot, and the
                // lower count keeps the bound equal to the shrunken list.
                subitems.remove(index--);
                count--;
            }
        }
    }

    @Override
    public void addChild(Object child) {
        // Only Map children are accepted; anything else is ignored without error. The item joins
        // the model only when allocItem built a view for it, but the rect is reloaded either way.
        if (child instanceof Map<?, ?>) {
            ModelData data = new MapModelData((Map<String, Object>)child);
            ToolBarModel.ToolBarItemModel toolBarItemM = new ToolBarModel.ToolBarItemModel();
            ToolBarModel.updateItemModel(toolBarItemM, data);
            View button = allocItem(toolBarItemM);
            if (button != null) {
                model.getSubitems().add(toolBarItemM);
                toolBar.addView(button);
            }
            super.reloadRect();
        }
    }

    @Override
    public void removeAllChildren() {
        this.model.getSubitems().clear();
        this.toolBar.removeAllViews();
    }

    @Override
    public void removeChildAt(int index) {
        // The bound comes from the child count; since subitems and children are aligned, the same
        // index is valid in both. Out-of-range indexes change nothing.
        if ((index >= 0) && (index < toolBar.getChildCount())) {
            model.getSubitems().remove(index);
            toolBar.removeViewAt(index);
        }
    }

    @Override
    protected void reloadBackground(View view) {
        // Decodes the toolbar_bg resource regardless of the view argument or the model; the bitmap
        // is kept so onDestroy can recycle it.
        backgroundImage = BitmapFactory.decodeResource(toolBar.getResources(), R.drawable.toolbar_bg);
        this.toolBar.setBackgroundDrawable(new BitmapDrawable(backgroundImage));
    }

    public View allocItem(final ToolBarModel.ToolBarItemModel itemModel) {
        View button = null;
        // A null result means the item gets no view: a missing type, a button image that fails to
        // load, or a type this switch does not handle.
        if (itemModel.getType() == null) {
            return null;
        }
        switch (itemModel.getType()) {
            case ToolBarItemMTypeButton:
                if (!itemModel.isDone()) {
                    itemModel.isBorder();
                }
                // An empty image path gives a label button; otherwise the image is loaded through
                // the app sandbox and the button starts at the bitmap's pixel size until
                // applyViewFrame rescales it.
                if (StringUtils.isEmpty(itemModel.getImage())) {
                    button = createDefaultItemButton(itemModel);
                } else {
                    Bitmap bitmap = pageSandbox.getAppSandbox().loadImage(itemModel.getImage());
                    if (bitmap != null) {
                        button = new ToolBarItemButton(this.toolBar.getContext(), itemModel,
							bitmap);

                        button.setLayoutParams(new LinearLayout.LayoutParams(bitmap.getWidth(),
						bitmap.getHeight()));
                    }
                }
                break;
            case ToolBarItemMTypeSpaceFill:{
                button = new LinearLayout(this.toolBar.getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                // Weight 1 makes the spacer take the width left by the other children; several
                // such spacers split it equally.
                params.weight = 1;
                button.setLayoutParams(params);
                break;
            }
            case ToolBarItemMTypeSpaceFix:
                button = new LinearLayout(this.toolBar.getContext());
                // Fixed spacer: width from the model, full bar height.
                button.setLayoutParams(new LinearLayout.LayoutParams((int)itemModel.getWidth().value,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                break;
            default:
                break;
        }
        return button;
    }

    public void updateItemMap(ModelData data, int itemIndex) {
        ToolBarModel.ToolBarItemModel toolBarItemM = new ToolBarModel.ToolBarItemModel();

        ToolBarModel.updateItemModel(toolBarItemM, data);
        View button = allocItem(toolBarItemM);
        if (button == null) {
            return;
        }
        // An index at or past the child count appends instead: with 3 children, index 5 adds the
        // item at position 3. Otherwise the item replaces the one at itemIndex in both the list
        // and the layout. If no view is built, nothing changes.
        if (toolBar.getChildCount() <= itemIndex) {
            model.getSubitems().add(toolBarItemM);
            toolBar.addView(button);
        } else {
            model.getSubitems().set(itemIndex, toolBarItemM);
            toolBar.removeViewAt(itemIndex);
            toolBar.addView(button, itemIndex);
        }

        // Before the first layout currentRect is null and sizing waits for the normal frame pass;
        // afterwards the frame is reapplied so the new button is rescaled at once.
        if (currentRect != null) {
            applyViewFrame(toolBar, currentRect);
        }
    }

    @Override
    public void update_index(String index_vlue, int position) {
        ModelData data = ModelDataFactory.parse(index_vlue);
        updateItemMap(data, position);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.toolBar.removeAllViews();
        // The background is detached before its bitmap is recycled so the layout stops drawing it,
        // and the isRecycled check keeps a repeat call from recycling twice.
        this.toolBar.setBackgroundDrawable(null);
        if (backgroundImage != null && !backgroundImage.isRecycled()) {
            backgroundImage.recycle();
        }
    }

    @Override
    public void release() {
    }

    private ToolBarItemButton createDefaultItemButton(final ToolBarModel.ToolBarItemModel itemModel) {
        ToolBarItemButton button = new ToolBarItemButton(this.toolBar.getContext(), itemModel, null);

        button.setText(itemModel.getLabel());

        // The size follows the label until applyViewFrame resizes it.
        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return button;
    }

    // fields
    private LinearLayout toolBar;
    private Bitmap backgroundImage;
}
