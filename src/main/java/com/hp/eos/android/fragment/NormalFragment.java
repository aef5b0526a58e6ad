/*
 * Hosts one script-driven page as a support fragment. It builds a PagePanel from the top page
 * model of the current app and wraps its view in a FrameLayout that watches every touch for
 * flings. Flings become swipe calls on the page's Lua lifecycle. Android lifecycle calls are
 * passed on to the panel: onResume sends onFront, onDestroy releases everything, and onBackend is
 * sent only once both onStop and setBackend have happened, in either order. The isPause flag makes
 * onFront and onBackend alternate, so neither repeats without the other between.
 */
package com.hp.eos.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.WidgetFactory;

/**
 * 非系统页面
 */
public class NormalFragment extends Fragment {

    private String TAG = getClass().getName();

    private PagePanel pagePanel;

    FrameLayout mContainer;

    private ApplicationModelManager modelManager = ApplicationModelManager.getInstance();

    private boolean isPause = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Builds the page against the most recent global sandbox held by CAPManager.
        return initLayout(savedInstanceState, CAPManager.getLastGlobalSandbox());
    }



    /**
     * Builds the container only on the first call; later calls reuse it. A View can have only one
     * parent, so the reused container is first taken off its old parent so the framework can
     * attach it again. The current activity from CAPManager is preferred over the fragment's own
     * context.
     */
    public View initLayout(Bundle savedInstanceState, GlobalSandbox sandbox) {

        Context context = CAPManager.getCurrentActivity();

        if (mContainer == null) {
            if (context == null) {
                context = getContext();
            }

            // With no current app there is nothing to show, so the fragment removes itself and
            // returns an empty placeholder view.
            if (modelManager.currentApp() == null) {
                //contextManager 中 appModel 还没有初始化
                removeSelf();
                return new View(context);
            }

            // peek reads the top page model without taking it off the stack.
            PageModel model = modelManager.currentApp().getPageModels().peek();

            long time2 = System.currentTimeMillis();

            // A restored instance, or one without a sandbox, is never rebuilt: it removes itself
            // and shows an empty view.
            if (savedInstanceState != null || sandbox == null) {
                removeSelf();
                return new View(context);
            }
            pagePanel = WidgetFactory.createPage(model, sandbox.getAppSandbox(model.getAppModel().getId()));
            pagePanel.setContext(model.getAppContext());
            // This cast needs the chosen context to be an Activity.
            pagePanel.setActivity((Activity) context);

            // The detector must exist before the container is created, because the container's
            // intercept hook calls it.
            gestureDetector = new GestureDetector(context, onGestureListener);
            mContainer = new GesturechangeFrameLayout(LayoutInflater.from(context).getContext());
            mContainer.addView(pagePanel.getView());

            pagePanel.onCreated();

        } else {
            ViewGroup parent = (ViewGroup) mContainer.getParent();
            if (parent != null) {
                parent.removeView(mContainer);
            }
        }

        return mContainer;

    }

    /**
     * Direction codes passed from onFling to doResult; only their values matter to the switch.
     */
    final int RIGHT = 0;
    final int LEFT = 1;
    final int TOP = 2;
    final int BOTTOM = 4;

    private GestureDetector gestureDetector;
    private GestureDetector.OnGestureListener onGestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                /**
                 * @param e1 The first down motion event that started the fling.
                 * @param e2  The move motion event that triggered the current onFling.
                 * @param velocityX  The velocity of this fling measured in pixels per second
                 *     along the x axis.
                 * @param velocityY The velocity of this fling measured in pixels per second
                 *     along the y axis.
                 */
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                        float velocityY) {
                    // 当前X轴的坐标与开始的X轴坐标相差多少
                    float x = e2.getX() - e1.getX();
                    // 当前Y轴的坐标与开始的Y轴坐标相差多少
                    float y = e2.getY() - e1.getY();
                    // The dominant axis decides. For example, a fling from (10,10) to (110,40)
                    // gives x=100, y=30, so it counts as RIGHT. Equal distances go to the vertical
                    // branch, and no movement at all sends nothing.
                    if (Math.abs(x) > Math.abs(y)) {
                        if (x > 0) {
                            doResult(RIGHT);// 向右
                        } else if (x < 0) {
                            doResult(LEFT);// 向左
                        }
                    } else {
                        if (y > 0) {
                            doResult(BOTTOM);// 向下
                        } else if (y < 0) {
                            doResult(TOP);// 向上
                        }
                    }

                    // Reports the fling as handled, even when no direction was sent.
                    return true;
                }

            };

    /**
     * Maps a direction code to the matching Lua swipe handler on the page sandbox. A
     * LuaErrorException from a script is swallowed so it never reaches touch dispatch. Codes
     * outside the four constants do nothing.
     */
    public void doResult(int action) {
        // 根据不同的手势做不同的操作
        switch (action) {
            case RIGHT:// 向右
                try {
                    pagePanel.getPageSandbox().lifecycle.onSwipeRight();
                } catch (LuaErrorException e) {
                    // ignored
                }
                break;
            case LEFT:// 向左
                try {
                    pagePanel.getPageSandbox().lifecycle.onSwipeLeft();
                } catch (LuaErrorException e) {
                    // ignored
                }
                break;
            case BOTTOM:// 向下
                try {
                    pagePanel.getPageSandbox().lifecycle.onSwipeDown();
                } catch (LuaErrorException e) {
                    // ignored
                }
                break;
            case TOP:// 向上
                try {
                    pagePanel.getPageSandbox().lifecycle.onSwipeUp();
                } catch (LuaErrorException e) {
                    // ignored
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the stopped flag so an earlier stop cannot make a later setBackend fire at once.
        isStoped = false;
        if (pagePanel != null) {
            // isPause starts true, so the first resume sends onFront; after that, only a resume
            // that follows onBackend sends it again.
            if (isPause) {
                isPause = false;
                pagePanel.onFront();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (pagePanel != null) {
            // Configuration changes are passed to the panel only while the fragment is attached.
            if (!isDetached()) {
                pagePanel.onConfigurationChanged();
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Marks the fragment stopped so a later setBackend can act at once.
        isStoped = true;
        super.onStop();
        // onBackend is sent only when setBackend was called first; the request is used up whether
        // or not it was sent.
        if (canBackend) {
            if (pagePanel != null) {
                if (!isPause) {
                    pagePanel.onBackend();
                    isPause = true;
                }
            }
            canBackend = false;
        }

    }

    /**
     * Set by setBackend and used up by whichever of onStop or setBackend completes the pair.
     */
    private boolean canBackend;

    /**
     * If the fragment is already stopped, sends onBackend now and resets both flags. Otherwise it
     * leaves the request for onStop.
     */
    public void setBackend() {
        canBackend = true;
        if (isStoped) {
            if (pagePanel != null) {
                if (!isPause) {
                    pagePanel.onBackend();
                    isPause = true;
                }
            }
            canBackend = false;
            isStoped = false;
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * True between onStop and the next onResume, or until setBackend uses it.
     */
    boolean isStoped = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Destroys the panel, detaches the container and clears its images, then asks the VM to
     * collect garbage. Both fields become null, so a later initLayout would build a new page.
     */
    public void release() {
        if (pagePanel != null) {
            pagePanel.onDestroy();
            pagePanel = null;
        }
        if (mContainer != null) {
            ViewGroup parent = (ViewGroup) mContainer.getParent();
            if (parent != null) {
                parent.removeView(mContainer);
            }
            //删除图片
            this.removeAllImage(mContainer);
            mContainer = null;
        }

        Runtime.getRuntime().gc();
    }

    /**
     * Walks the tree depth-first. Leaf views lose their background, and ImageViews also lose their
     * bitmap; nested ViewGroups are only recursed into, so their own backgrounds stay. A non-group
     * root is cleared directly.
     */
    public void removeAllImage(View v) {
        if (v == null) {
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) v;
            int childs = viewGroup.getChildCount();
            for (int i = 0; i < childs; i++) {
                View value = viewGroup.getChildAt(i);
                if (value instanceof ViewGroup) {
                    this.removeAllImage(value);
                } else {
                    if (value instanceof ImageView) {
                        ImageView iv = (ImageView) value;
                        iv.setImageBitmap(null);
                    }
                    value.setBackgroundDrawable(null);
                }
            }
        } else {
            if (v instanceof ImageView) {
                ImageView iv = (ImageView) v;
                iv.setImageBitmap(null);
            }
            v.setBackgroundDrawable(null);
        }
    }

    /**
     * Gives every touch event to the gesture detector before the children see it. It still returns
     * FrameLayout's default result, so events keep flowing to the page's own views.
     */
    public class GesturechangeFrameLayout extends FrameLayout {

        public GesturechangeFrameLayout(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            return super.onInterceptTouchEvent(event);
        }
    }

    public PagePanel getPagePanel() {
        return pagePanel;
    }

    public void setPagePanel(PagePanel pagePanel) {
        this.pagePanel = pagePanel;
    }

    //移除当前 fragment
    public void removeSelf() {
        // Needs the context to be a FragmentActivity. With no context, for example when not
        // attached, nothing is removed.
        Context context = getContext();
        if (context != null) {
            FragmentActivity loadActivity = (FragmentActivity) context;
            FragmentManager manager = loadActivity.getSupportFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            ft.remove(this);
            // Allowing state loss lets the removal run even after the activity has saved its
            // state, as on the restore path in initLayout.
            ft.commitAllowingStateLoss();
        }
    }
}
