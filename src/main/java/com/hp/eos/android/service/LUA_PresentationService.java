/*
 * Renders a Lua-described widget tree on a secondary display through an Android Presentation. show
 * runs on the UI thread: it sizes a reference rectangle from the app window and the second
 * display, builds the view with addChildMap, and then showPresentation replaces any presentation
 * already on that display. mActivePresentations maps display ids to live presentations and is kept
 * in step by hidePresentation and the dismiss listener. current_Display remembers the last target
 * so that hide can take it down, and setCurrentState must be called first because the sandbox
 * lookups use that LuaState.
 */
package com.hp.eos.android.service;

import android.app.Presentation;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.util.List;
import java.util.Map;

public class LUA_PresentationService implements IService, LuaTableCompatibleState {

    private final String TAG = "PresentationService";
    /**
     * List of all currently visible presentations indexed by their display id.
     */
    private final SparseArray<UiPresentation> mActivePresentations = new SparseArray<UiPresentation>();

    private LuaState L;
     private Display current_Display ;
    private DisplayManager mDisplayManager;
     /**
      * Reference-space size that addChildMap measures the root widget against; show recomputes it
      * on each call before building the view.
      */
     ESize displayrect;

    /**
     * Dialog listener called when a presentation is dismissed.
     */
    private final DialogInterface.OnDismissListener mOnDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            final UiPresentation presentation = (UiPresentation) dialog;
            final int displayId = presentation.getDisplay().getDisplayId();

            Log.d(TAG, "Presentation on display #" + displayId + " was dismissed.");
            // The identity check keeps a newer presentation, already stored under the same id by
            // showPresentation, from being removed when the old one's dismissal arrives.
            if (mActivePresentations.get(displayId) == presentation) {
                mActivePresentations.delete(displayId);
            }
        }
    };

    /* Listens for displays being added, removed or changed. */
    private final DisplayManager.DisplayListener mDisplayListener =
            new DisplayManager.DisplayListener() {
                @Override
                public void onDisplayAdded(int displayId) {
                    Log.d(TAG, "Display #" + displayId + " added.");
                }

                @Override
                public void onDisplayChanged(int displayId) {
                    Log.d(TAG, "Display #" + displayId + " changed.");
                }

                @Override
                public void onDisplayRemoved(int displayId) {
                    Log.d(TAG, "Display #" + displayId + " removed.");
                }
            };

    public LUA_PresentationService(){
        mDisplayManager = (DisplayManager)(CAPManager.getContext().getSystemService(Context.DISPLAY_SERVICE));
    }

    public void setCurrentState(LuaState state) {
        this.L = state;
    }

    public PageSandbox getTopPageSandbox(){
        List<PageSandbox> ps = OSUtils.getSandbox(L).getPageSandboxs();
        // The last sandbox in the list is taken as the top page. The result is null when the list
        // is null or empty.
        PageSandbox pagesbox = ps != null && ps.size() >= 1 ? ps.get(ps.size() - 1) : null;
        return pagesbox;
    }

    public Display[] updateContents() {

        // A null category makes DisplayManager return every display, not only presentation
        // displays.
        Display[] displays = mDisplayManager.getDisplays(getDisplayCategory());
        Log.d(TAG, "There are currently " + displays.length + " displays connected.");
        for (Display display : displays) {
            Log.d(TAG, "  " + display);
        }

        return displays;
    }

    private void showPresentation(Display display, View root_view) {
        final int displayId = display.getDisplayId();
        Log.d(TAG, "Showing presentation photo # on display #" + displayId + ".");
        // Any earlier presentation on this display is dismissed first, so at most one is shown per
        // display.
        hidePresentation(display);

        final UiPresentation presentation = new UiPresentation(OSUtils.getSandbox(L).getGlobalSandbox().getContext(), display, root_view);
        presentation.show();
        presentation.setOnDismissListener(mOnDismissListener);

        current_Display = display;
        mActivePresentations.put(displayId, presentation);
    }

    public void show(final Object data) {

        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PageSandbox pageSandbox = getTopPageSandbox();
                ESize size = OSUtils.getSandbox(L).getGlobalSandbox().deviceService.getAppWindowSize();

                displayrect = pageSandbox.getAppSandbox().scale.getRefSize(size) ;
                Display[] displays = updateContents();
                //当前已连接到了多个显示屏
                if (displays.length > 1)
                {
                    Point realOutSize = new Point();
                    // Index 1 is the first display after the one at index 0; any further displays
                    // are ignored.
                    displays[1].getRealSize(realOutSize);
                    // Keeps the app window's aspect ratio at the external screen's height.
                    // Example: a 1280x720 window and a 1920x1080 second display give width
                    // 1280*1080/720 = 1920 and height 1080.
                    displayrect.width = size.width * realOutSize.y / size.height;
                    displayrect.height = realOutSize.y;
                }
                // The result is converted into the app's reference scale, which is the size
                // addChildMap measures against.
                displayrect = pageSandbox.getAppSandbox().scale.getRefSize(displayrect);
                // The unchecked cast requires data to be a string-keyed map. A null map yields no
                // view, and then nothing is shown.
                View root_view = addChildMap((Map<String, Object>) data);

                // With a single display the widget is still built but never attached.
                if (displays.length > 1 && root_view != null) {
                    showPresentation(displays[1],root_view);
                }
            }
        });

    }

    @UIThread
    public void hide() {
        // Only the most recently shown display is dismissed. current_Display is not cleared, so a
        // repeated hide finds no entry and returns.
        CAPManager.runOnUiThread(new Runnable() {
            public void run() {
                if(current_Display!=null)
                {
                    hidePresentation(current_Display);
                }
            }
        });

    }

    private void hidePresentation(Display display) {
        final int displayId = display.getDisplayId();
        final UiPresentation presentation = mActivePresentations.get(displayId);
        if (presentation == null) {
            return;
        }

        Log.d(TAG, "Dismissing presentation on display #" + displayId + ".");
        presentation.dismiss();
        mActivePresentations.delete(displayId);
    }

    /**
     * Parses the map into model data, creates the widget for the top page sandbox, measures it
     * against displayrect, creates and lays out its Android view, and returns that inner view. It
     * returns null when the map is null or no widget is produced, and displayrect must be set
     * before the call, as show does.
     */
    public View addChildMap(final Map<String, Object> child) {

        if (child == null)
            return null;

        PageSandbox pagesbox = getTopPageSandbox();
        AbstractUIWidget view = WidgetFactory.createWidget(ModelDataFactory.parse(child), pagesbox);
        if (view != null) {
            view.currentRect = view.measureRect(displayrect);//for rect
            view.createView();
            view.reloadRect();
            return view.innerView();

        }
        return null;

    }

    /**
     * Specifies the category of display that we want to show as presentation targets.
     */
    private String getDisplayCategory() {
        return null;
    }

    @Override
    public boolean singleton() {
        return true;
    }

    /**
     * The presentation to show.
     */
    private final class UiPresentation extends Presentation {

        View root_view;

        public UiPresentation(Context outerContext, Display display, View obj) {
            super(outerContext, display);

            root_view = obj;

        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getContext().getResources();
            FrameLayout root = new FrameLayout(getContext());

            // root_view must already carry FrameLayout.LayoutParams for this cast. It must also
            // have no parent yet, because addView rejects a child that already has one.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) root_view.getLayoutParams();
            params.gravity = Gravity.CENTER;
            root_view.setLayoutParams(params);
            root.addView(root_view);

            setContentView(root);

            final int displayId = getDisplay().getDisplayId();

            final GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.RECTANGLE);
            background.setGradientType(GradientDrawable.RADIAL_GRADIENT);

            Point realSize = new Point();
            getDisplay().getSize(realSize);
        }
    }
}
