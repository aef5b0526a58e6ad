/*
 * Page panel whose root view is an EOSLayout. onCreated loads the page scripts and builds a root
 * widget from the page's layout model, or from an empty model. It registers that widget in the
 * sandbox under the model's itemId or "_root", runs the script onCreated hook and then sizes the
 * widget. Sizes are taken from the page controller's container, turned into a reference size by
 * the app sandbox scale, and measured by the root widget. The orientation seen at construction is
 * kept so that a configuration change recomputes sizes only when it actually rotates. The front
 * flag keeps onFront and onBackend from repeating.
 */
package com.hp.eos.android.widget.cframe;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.page.AbstractPagePanel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.widget.ViewWidget;

public class SubPage extends AbstractPagePanel {
	
	private EOSLayout root;
	public ViewGroup group;
	private int orientation;
	private ESize contentSize;
	private ESize eSize;
	
	public SubPage(PageModel model, PageSandbox sandbox) {
		super(model, sandbox);
		root = new EOSLayout(sandbox.getGlobalSandbox().getContext());
		orientation = root.getResources().getConfiguration().orientation;
		eSize = sandbox.getPageController().getPageContainerSize().getSize();
	}

	/**
	 * Before creation the size is only stored, because reloadSize needs the root widget that
	 * onCreated builds.
	 */
	public void setContentSize(ESize rect) {
		this.contentSize = rect;
		if (created){
			reloadSize(rect);
		}
	}
	
	public void reloadSize(ESize contentSize) { 
		// The measured rect gives the size, and the origin is always reset to 0,0 inside the root.
		ERect rect = rootWidget.measureRect(contentSize);
		rootWidget.setCurrentRect(new ERect(0, 0, rect.width, rect.height));
		rootWidget.reloadRect();
	}

	protected ViewWidget<ViewModel> rootWidget;
	
	public void onCreated() {
		if(!created){
			Log.d(TAG, "subpage:create - new log"+this);
			System.currentTimeMillis();
			
			if (pageSandbox != null){
				pageSandbox.loadScripts();
			}
			// Holds whatever parent root has at creation time, which is null if the root has not
			// yet been added anywhere.
			group = (ViewGroup) root.getParent();
			if (rootWidget == null){
				ViewModel layoutModel = pageModel.getLayout();
				
				if (layoutModel == null){
					layoutModel = new ViewModel();
				}
				rootWidget = new ViewWidget<ViewModel>(layoutModel,root,pageSandbox);
				if (layoutModel.itemId != null){
					// The root widget is reachable from scripts by its item id, or by "_root" when
					// the layout has none.
					pageSandbox.pushGlobalObject(layoutModel.itemId, rootWidget);
				} else 
					pageSandbox.pushGlobalObject("_root", rootWidget);
				
				// This size is needed before createView so the widget is laid out at page size.
				this.contentSize = pageSandbox.getAppSandbox().scale.getRefSize(eSize);
				reloadSize(this.contentSize);
				rootWidget.createView();
			}
			
			if(rootWidget == null)
			{
				return;
			}
			 
			if (pageSandbox != null){
				try {
					pageSandbox.lifecycle.onCreated(context);
				}catch(LuaErrorException lee)
				{}
			}
			
			//render view
			if(orientation == root.getResources().getConfiguration().orientation)
			{
				this.contentSize = pageSandbox.getAppSandbox().scale.getRefSize(eSize);
			} 
			
			reloadSize(this.contentSize); 
			
			created = true; 
		}
	}
	
	public void onConfigurationChanged() { 
		// Sizes are recomputed only on a real rotation, and the widget is laid out again in either
		// case.
		if(orientation != root.getResources().getConfiguration().orientation)
		{
			eSize = pageSandbox.getPageController().getPageContainerSize().getSize();
			this.contentSize = pageSandbox.getAppSandbox().scale.getRefSize(eSize);
			orientation = root.getResources().getConfiguration().orientation;
		} 
		
		reloadSize(this.contentSize);
	}

	public View getView() {
		return this.root;
	}
 
	public void reLoadRect()
	{
		if (pageSandbox != null){
			eSize = pageSandbox.getPageController().getPageContainerSize().getSize();
			this.contentSize = pageSandbox.getAppSandbox().scale.getRefSize(eSize);
			reloadSize(contentSize);
		}
	}

	public boolean isFront() { 
		return front;
	}

	public void onFront(){
		// The front flag makes repeated calls harmless; root widget children are told before the
		// base panel.
		if (!front){
			long sts = System.currentTimeMillis();
			if (rootWidget != null){
				rootWidget.onFront();
			}
			super.onFront();
			front = true;
			long ets = System.currentTimeMillis();
			Log.d(TAG, "subpage:onFront - use time new log ----"+(ets - sts)+"==="+this);
		}
	}
	
	public void onBackend() {
		if (isFront()) {
			Log.d(TAG, "subpage:backend - "+this);
			
			if (rootWidget != null)
				rootWidget.onBackend();
			
			super.onBackend();
			
			front = false;
		}
	}
	
	public void onDestroy() {
		// Only a created page has a root widget to destroy, but the base panel is always told.
		if (this.isCreated()){
			Log.d(TAG, "subpage:destory - "+this);
			if (rootWidget != null){
				rootWidget.onDestroy();
			}
		}
		super.onDestroy();
	}
	
	public String toString(){
		return "<"+SubPage.class.getName()+" model="+this.pageModel+">";
	}
	 
}
