/*
 * Serializable description of a jump to another app or page. It carries the target app context,
 * application id and page id, whether to finish the source, and an animation type. getType can
 * take the animation type from the app context instead of the stored field.
 */
package com.hp.eos.android.context.model;

import com.hp.eos.android.data.AppContext;

import java.io.Serializable;

/**
 *
 * 用于操作的标志，在跳转模块时用到
 *
 */
public class Action implements Serializable{

	/**
	 * A fixed version id keeps serialized Actions readable after compatible class changes.
	 */
	private static final long serialVersionUID = 7517439601139297759L;

	/** 操作需要设定的APP */
	private AppContext appContext;

	private String applicationId;
	/** 操作需要设定的APP的page */
	private String pageId;

	/**
	 * 操作执行后，在跳转完毕后，是否需要将原APP，page销毁
	 */
	private boolean finish;

	/** 跳转动画类型 */
	private int animType = 0;

	private boolean switchAll;

	public AppContext getAppContext() {
		return appContext;
	}

	public void setAppContext(AppContext appContext) {
		this.appContext = appContext;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String appId) {
		applicationId = appId;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pId) {
		pageId = pId;
	}

	public boolean isFinish() {
		return finish;
	}

	public void setFinish(boolean finish) {
		this.finish = finish;
	}

	/**
	 * If the app context has an animationType entry, its text is parsed as a float and truncated
	 * to an int, so "2.9" gives 2. The result is also stored in animType, so it overrides any
	 * value given to setType.
	 */
	public int getType() {
		if(appContext != null && appContext.containsKey("animationType")){
			// Text that is not numeric makes Float.parseFloat throw NumberFormatException.
			animType =  (int)Float.parseFloat(appContext.get("animationType").toString());
		}
		return animType;
	}

	public void setType(int type) {
		animType = type;
	}

	public boolean isSwitchAll() {
		return switchAll;
	}

	public void setSwitchAll(boolean switchAll) {
		this.switchAll = switchAll;
	}

}
