/*
 * Shared, eagerly created singleton that holds a stack of application models, each with its own
 * stack of page models. pushApp puts a page's application on top and records the page in it.
 * pushPage adds pages to the top application and links each page back to it. popApp and popPage
 * undo these steps, and clear empties the stack when work is done.
 */
package com.hp.eos.android.context.model;

import com.hp.eos.android.conf.CAPManager;

import java.util.Stack;

/**
 * 存储App的栈
 * 
 */
public class ApplicationModelManager {
	private String TAG = this.getClass().getSimpleName();
	private static final ApplicationModelManager instance = new ApplicationModelManager();
	private Stack<ApplicationModel> appStack = new Stack<ApplicationModel>();
	
	/**
	 * 使用完ApplicationModelManager之后一定要调用该方法来清空栈。
	 */
	public void clear() {
		appStack.clear();
	}

	public static ApplicationModelManager getInstance() {
		return instance;
	}

	// 获取栈的长度
	public int appCount() {
		return appStack.size();
	}

	// 获取所有的app对象
	public Stack<ApplicationModel> appModels() {
		// Returns the live stack, not a copy, so callers that change it change the manager's
		// state.
		return appStack;
	}

	// 获取当前的app
	public ApplicationModel currentApp() {
		if(appStack.size()==0){
			return null;
		}
		return appStack.peek();
	}

	// 将App压入栈
	public void pushApp(PageModel pm) {
		// Both the page and its application must be set; either missing throws with a localized
		// message.
		if (pm == null) {
			throw new NullPointerException(CAPManager.getString("amm_page_model_error"));
		}
		ApplicationModel am = pm.getAppModel();
		if (am == null) {
			throw new NullPointerException(CAPManager.getString("amm_page_model_error"));
		}
		// setAppModel is not called here because the page already refers to this application.
		appStack.push(am);
		am.getPageModels().push(pm);
		
		
	}

	// 将页面压入栈
	public void pushPage(PageModel pm) {
		// A page can only be added after some application has been pushed.
		if (appStack.size() == 0) {
			throw new RuntimeException(CAPManager.getString("amm_appsize_error"));
		}
		if (pm == null) {
			throw new NullPointerException(CAPManager.getString("amm_page_model_error"));
		}
		ApplicationModel am = appStack.peek();
		Stack<PageModel> pageStack = am.getPageModels();
		pageStack.push(pm);
		pm.setAppModel(am);
	}

	
	public ApplicationModel popApp(){
		ApplicationModel am = currentApp();
		if(am != null){
			appStack.pop();
		}
		return am;
	}
	
	
	/**
	 * Removes a page only from the top application's page stack; the application itself stays
	 * pushed even when its pages run out.
	 */
	public PageModel popPage() {
		ApplicationModel am = currentApp();
		if(am==null){
			return null;
		}
		Stack<PageModel> pageStack = am.getPageModels();
		if (pageStack.size() == 0) {
			return null;
		}
		PageModel pm = pageStack.pop();
		return pm;
	}



}
