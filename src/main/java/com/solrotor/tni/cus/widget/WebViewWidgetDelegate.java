/*
 * Declares the calls a web view widget delegate offers: load a URL, or HTML with a base URL; bind
 * a Lua handler to a scheme; run text; post a message map; and report whether it can go back.
 */
package com.solrotor.tni.cus.widget;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.luajava.LuaFunction;

import java.util.Map;

public interface WebViewWidgetDelegate extends Delegate
{ 	 
	@UIThread
	public void loadURL(String url);
	
	@UIThread 
	public void loadHTML(Object baseUrl, String html);
	
	public void setSchemeHandler(String scheme, LuaFunction handler);
	@UIThread
	public void execute(String text);
	@UIThread
	public void showMessage(Map<String, Object> data);
	
	public boolean canBack();
}
