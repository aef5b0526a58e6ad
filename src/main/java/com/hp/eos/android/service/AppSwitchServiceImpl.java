/*
 * Turns AppContext navigation requests into Action objects and hands them to a PageController on
 * the UI thread through CAPManager.runOnUiThread. The Action is built on the calling thread and
 * captured as final by the posted Runnable. Inside the Runnable each method picks its controller
 * the same way. The constructor's controller is the default. It is replaced by the sandbox's own
 * controller when the context's sandbox is a PageSandbox whose getPageController() is non-null.
 * The methods differ in which Action fields they set and which controller method they call: push,
 * popApp, pop, popPage or popAndPushApp.
 */
package com.hp.eos.android.service;

import android.util.Log;

import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.context.model.Action;
import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.sandbox.PageSandbox;

public class AppSwitchServiceImpl implements AppSwitchService{
	/**
	 * Fallback controller, used whenever the request's sandbox supplies none.
	 */
	private PageController pageContainer;
	private String TAG = this.getClass().getName();
	
	public AppSwitchServiceImpl(PageController pageContainer) {
		this.pageContainer = pageContainer;
	}
	
	@Override
	public void switchApp(final AppContext context) {
		// Differs from pushApp only by setting finish and switchAll; both end in push.
		final Action action = new Action();
		action.setApplicationId(context.getAppId());
		action.setFinish(true);
		action.setAppContext(context);
		action.setPageId(context.getPageId());
		action.setSwitchAll(context.isSwitchAll());

		CAPManager.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Chosen at run time on the UI thread, so the sandbox's controller is read when
				// the Runnable runs, not when the request is made.
				PageController pageContainerForPost = AppSwitchServiceImpl.this.pageContainer;
				if (context.getSandbox() instanceof PageSandbox && ((PageSandbox)context.getSandbox()).getPageController() != null){
					pageContainerForPost = ((PageSandbox)context.getSandbox()).getPageController();
				}
				pageContainerForPost.push(action);
				
			}
		});
	}

	@Override
	public void pushApp(final AppContext context) {
				
		final Action action = new Action();
		action.setApplicationId(context.getAppId());
		action.setPageId(context.getPageId());
		action.setAppContext(context);
		CAPManager.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				PageController pageContainerForPost = AppSwitchServiceImpl.this.pageContainer;
				if (context.getSandbox() instanceof PageSandbox && ((PageSandbox)context.getSandbox()).getPageController() != null){
					pageContainerForPost = ((PageSandbox)context.getSandbox()).getPageController();
				}
				pageContainerForPost.push(action);
			}
		});
		

	}
	
	@Override
	public void popApp(final AppContext context) {
		// Builds the same Action as pushApp but calls the controller's popApp instead of push.
		final Action action = new Action();
		action.setApplicationId(context.getAppId());
		action.setPageId(context.getPageId());
		action.setAppContext(context);
		CAPManager.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				PageController pageContainerForPost = AppSwitchServiceImpl.this.pageContainer;
				if (context.getSandbox() instanceof PageSandbox && ((PageSandbox)context.getSandbox()).getPageController() != null){
					pageContainerForPost = ((PageSandbox)context.getSandbox()).getPageController();
				}
				pageContainerForPost.popApp(action);
			}
		});
		
	}

	@Override
	public void popPage(final AppContext context) {
		CAPManager.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				PageController pageContainerForPost = AppSwitchServiceImpl.this.pageContainer;
				if (context.getSandbox() instanceof PageSandbox && ((PageSandbox)context.getSandbox()).getPageController() != null){
					pageContainerForPost = ((PageSandbox)context.getSandbox()).getPageController();
				}
				if ( context.isToTop()){
					// This branch runs only when isToTop is true, so the argument is always true
					// here.
					pageContainerForPost.pop(context.isToTop());
				}else if (context.getPageId() != null) {
					// Unlike the other methods, the Action is built on the UI thread and only in
					// this branch.
					final Action action = new Action();
					action.setApplicationId(context.getAppId());
					action.setPageId(context.getPageId());
					action.setAppContext(context);
					pageContainerForPost.popPage(action);
				}else{
					pageContainerForPost.pop();
				}
				
			}
		});
		

	}
	
	@Override
	public void switchPage(final AppContext context) {
		// No application id is set, so the Action names only a page; finish is set as in
		// switchApp.
		final Action action = new Action();
		action.setPageId(context.getPageId());
		action.setFinish(true);
		action.setAppContext(context);
		CAPManager.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				PageController pageContainerForPost = AppSwitchServiceImpl.this.pageContainer;
				if (context.getSandbox() instanceof PageSandbox && ((PageSandbox)context.getSandbox()).getPageController() != null){
					pageContainerForPost = ((PageSandbox)context.getSandbox()).getPageController();
				}

				pageContainerForPost.push(action);
				
			}
		});

	}

	@Override
	public void popAndPushApp(final AppContext context) {
		final Action action = new Action();
		action.setPageId(context.getPageId());
		action.setApplicationId(context.getAppId());

		action.setAppContext(context);

		// The check comes after the Action is built but before anything is posted, so a missing
		// "popToAppId" key only logs an error. The key is not copied onto the Action, which
		// carries the whole context instead.
		if (!context.containsKey("popToAppId")) {
			Log.e(TAG, "need popToAppId");
			return;
		}
		CAPManager.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				PageController pageContainerForPost = AppSwitchServiceImpl.this.pageContainer;
				if (context.getSandbox() instanceof PageSandbox && ((PageSandbox)context.getSandbox()).getPageController() != null){
					pageContainerForPost = ((PageSandbox)context.getSandbox()).getPageController();
				}

				pageContainerForPost.popAndPushApp(action);
			}
		});
		

	}
}
