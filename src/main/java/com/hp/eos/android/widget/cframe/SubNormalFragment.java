/*
 * Builds a white frame view that holds a sub page panel created from the model manager's current
 * page model. The frame feeds every touch to a gesture detector, and flings are turned into the
 * page sandbox's swipe lifecycle calls. The isPause flag pairs onFront with onBackend, so onResume
 * brings the page to the front once and onStop or setBackend sends it back once. canBackend and
 * isStoped let setBackend and onStop arrive in either order, and whichever comes second does the
 * backend call. release destroys the panel and strips bitmaps and backgrounds from the view tree.
 */
package com.hp.eos.android.widget.cframe;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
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

import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.WidgetFactory;

/**
 * App page fragment.
 * It hosts a sub page and forwards swipe gestures to the page's lifecycle.
 */
public class SubNormalFragment extends Fragment {

	private String TAG = this.getClass().getName();
	
	/**
	 * Set only by initLayout when it builds the frame, and cleared by release.
	 */
	private PagePanel pagePanel;
	public static final String FRAMEMODAL_KEY = "frameModal"; 
	/**
	 * True while the page is not at the front; it starts true so that the first onResume calls
	 * onFront.
	 */
	private boolean isPause = true;
	
	/**
	 * Comes only from a controller passed to initLayout and is kept for later calls, such as the
	 * one from onCreateView, which pass no controller.
	 */
	private ApplicationModelManager modelManager;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle ss) {
		// The controller's addFragment calls initLayout before adding this fragment, so this call
		// normally finds mContainer built and takes the reuse branch.
		return initLayout(ss,CAPManager.getLastGlobalSandbox(),null);
	}
	
	public View initLayout(Bundle ss,GlobalSandbox global,PageController controller)
	{
		Activity context = CAPManager.getCurrentActivity();
		// The first build needs a model manager with a current app, no saved state and a global
		// sandbox; failing any of these, the fragment removes itself and returns an empty
		// placeholder view.
		if(mContainer == null)
		{ 
			if(controller != null)
			{
				modelManager = controller.getModelManager();
			}
			
			if(modelManager == null || modelManager.currentApp() == null)
			{
				removeSelf();
				return new View(context);
			}
			
			// peek reads the current page model without removing it.
			PageModel pageModel = modelManager.currentApp().getPageModels().peek();
			
			System.currentTimeMillis();
			
			if(ss == null) 
			{	
				if(global != null)
				{
					pagePanel = WidgetFactory.createSubPage(pageModel,global.getAppSandbox(pageModel.getAppModel().getId()),controller);
					pagePanel.setContext(pageModel.getAppContext());
					pagePanel.setActivity(context);
	
					// The detector is made together with the frame, so the frame's intercept
					// handler always has one to use.
					gestureDetector = new GestureDetector(context, onGestureListener);
					mContainer = new GesturechangeFrameLayout(LayoutInflater.from(context).getContext());
					mContainer.addView(pagePanel.getView());
					// The panel's view is added to the frame before onCreated, so the page sees a
					// parent when it is created.
					pagePanel.onCreated();
				} 
				else
				{ 
					removeSelf();
					return new View(context);
				}
			}
			else
			{
				removeSelf();
				return new View(context);
			}
			
		}
		else
		{
			// A view can have only one parent, so the reused frame is detached from its old
			// container before being returned.
			FrameLayout pt = (FrameLayout)mContainer.getParent();
			if(pt != null)
				pt.removeView(mContainer);
		}
		
		mContainer.setBackgroundColor(Color.parseColor("#ffffff"));
		return mContainer;
	} 
	
	FrameLayout mContainer;
	
	/**
	 * Set by setBackend when the page should go to the background at the next stop.
	 */
	private boolean canBackend;
	
	private GestureDetector gestureDetector;
	
	private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener()
	{
		
		// The larger of the horizontal and vertical moves picks the axis; for example dx = 120, dy
		// = -30 gives RIGHT, a tie goes to the vertical branch, and no movement sends nothing.
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) { 
			float mx = e2.getX()- e1.getX() ;
			float	my = e2.getY() - e1.getY();
			
			if(Math.abs(mx) > Math.abs(my))
			{
				//LeftRight
				if (mx > 0){
					doResult(RIGHT);
				}
				else if (mx < 0){
					doResult(LEFT);
				}
			}
			else
			{
				//Up Down
				if (my > 0){
					doResult(BOTTOM);
				}
				else if (my < 0){
					doResult(TOP);
				}
			}
			return true; 
		}
	};
	final int RIGHT = 0;
	final int LEFT = 1;
	final int TOP = 2;
	final int BOTTOM = 4;
	
	public class GesturechangeFrameLayout extends FrameLayout
	{
		 public GesturechangeFrameLayout(Context context) 
		  {
		    super(context); 
		  }
		
		 public boolean onInterceptTouchEvent(MotionEvent event) {
			 // Events are only watched here; returning the parent's result leaves touches flowing
			 // to the page's children.
			 gestureDetector.onTouchEvent(event);
			 
			 return super.onInterceptTouchEvent(event);
		 }
	}
	
	public void doResult(int action) {
		// script errors raised by the swipe handlers are ignored
		switch (action) {
			case LEFT:
				try {
					pagePanel.getPageSandbox().lifecycle.onSwipeLeft();
				} catch (LuaErrorException e) {
				}

				break;
			case RIGHT:
				try {
					pagePanel.getPageSandbox().lifecycle.onSwipeRight();
				} catch (LuaErrorException e) {
				}
				break;
			case TOP:
				try {
					pagePanel.getPageSandbox().lifecycle.onSwipeUp();
				} catch (LuaErrorException e) {
				}
				break;
			case BOTTOM:
				try {
					pagePanel.getPageSandbox().lifecycle.onSwipeDown();
				} catch (LuaErrorException e) {
				}
				break;

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume clears the stop mark, so a later setBackend waits for the next onStop.
		isStoped = false;
		if(pagePanel != null && isPause)
		{
			isPause = false;
			pagePanel.onFront();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		if(pagePanel != null)
			pagePanel.onConfigurationChanged();
		super.onConfigurationChanged(newConfig);
	}
	
   @Override
   public void onPause() {
	   super.onPause();
   }
   
	boolean isStoped = false;
	
	public void setBackend() {
		canBackend = true;
		
		if(isStoped)
		{
			// Runs when onStop came first: the page goes back only if it is at the front, and both
			// marks are then cleared.
			if(true)
			{
				if(pagePanel != null && !isPause)
				{
					pagePanel.onBackend();
					isPause = true;
				}
				canBackend = false;
			}
			isStoped = false;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStop() {
		isStoped = true;
		
		super.onStop();
		// Runs when setBackend came first, so the stop completes the move to the background.
		if(canBackend)
		{
			if(pagePanel != null && !isPause)
			{
				pagePanel.onBackend();
				isPause = true;
			}
			canBackend = false;
		}
	}
	
	public void release()
	{
		if(pagePanel != null)
		{
			// The panel is destroyed before the frame is detached and its images are cleared, and
			// both references are dropped so release can be called again.
			pagePanel.onDestroy();
			pagePanel = null;
		}
		
		if(mContainer != null)
		{
			ViewGroup vg = (ViewGroup)mContainer.getParent();
			if(vg != null)
				vg.removeView(mContainer);
			removeAllImage(mContainer);
			mContainer = null;
		}
		System.gc();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.release();
	}
	 
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	public void removeAllImage(View v)
	{
		if(v == null)
			return;
		// Only leaf views are cleared inside a group, and nested groups are walked recursively;
		// the backgrounds of the groups themselves are left as they are.
		if(v instanceof ViewGroup)
		{
			ViewGroup vp = (ViewGroup)v;
			int size = vp.getChildCount();
			for(int i = 0;i < size;i++)
			{
				View sv = vp.getChildAt(i);
				if(sv instanceof ViewGroup)
				{
					removeAllImage(sv);
				}
				else
				{
					if(sv instanceof ImageView)
					{
						((ImageView)sv).setImageBitmap(null);
					}
					sv.setBackgroundDrawable(null);
				}
			}
		}
		else
		{
			if(v instanceof ImageView)
			{
				((ImageView)v).setImageBitmap(null);
			}
			v.setBackgroundDrawable(null);
		}
	}
	
	public PagePanel getPagePanel() {
		return pagePanel;
	}

	public void setPagePanel(PagePanel pagePanel) {
		this.pagePanel = pagePanel;
	}
	
	public void removeSelf()
	{
		// With no context the fragment is not attached, so there is nothing to remove.
		Context context = getContext();
		if(context != null)
		{
			FragmentActivity activity = (FragmentActivity)context;
			
			FragmentManager manager = activity.getSupportFragmentManager();  
			FragmentTransaction transaction = manager.beginTransaction();  
			transaction.remove(this);
			// Allows the removal even after the activity has saved its state, when a normal commit
			// would throw.
			transaction.commitAllowingStateLoss();
		}
		
	}
}
