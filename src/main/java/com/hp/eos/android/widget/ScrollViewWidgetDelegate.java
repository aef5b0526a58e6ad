/*
 * Declares the operations a scroll view widget offers: setting and reading the content offset,
 * scrolling along each axis, paging, deceleration and touch callbacks. The methods that move or
 * reconfigure the scroll carry @UIThread; the getters and the touch-callback setters do not.
 */
package com.hp.eos.android.widget;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.luajava.PackedArray;

public interface ScrollViewWidgetDelegate extends Delegate{
	@UIThread 
	public void setContentOffset(float x, float y);
	
	@UIThread 
	public void setContentOffset(float x, float y, boolean animated);

	public PackedArray getContentOffset();
	
	@UIThread 
	public boolean scrollX(float x);
	
	@UIThread 
	public boolean scrollY(float y);
	
	@UIThread 
	public void closeDragDown();
	
	public Object getPrototype();
	
	@UIThread 
	public void setDecelerationEnabled(boolean enabled);
	
	public boolean getDecelerationEnabled();
	
	/**
	 * Touch handlers are plain Object values, and each has a matching getter.
	 */
	public void setOnTouchDown(Object fun);

	public void setOnTouchUp(Object fun);
	
	public void setOnTouchMove(Object fun);
	
	public Object getOnTouchDown();

	public Object getOnTouchUp();
	
	public Object getOnTouchMove();
	
	public String getDirection();

	@UIThread 
	public void pageScroll(int direction);
	
	@UIThread
	public void fullScroll(int direction);
	
}
