/*
 * Page controller with its own ApplicationModelManager that shows one SubNormalFragment at a time
 * in the layoutId container, keyed by tag. addFragment sends the previously shown fragment to the
 * background and detaches it, then attaches the fragment for the new tag or builds and adds a new
 * one. oldFragment_tag tracks the shown fragment. Callers supply and commit the transactions.
 */
package com.hp.eos.android.widget.cframe;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.hp.eos.android.activity.PageControllerImpl;
import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.sandbox.GlobalSandbox;

public class SubPageControllerImpl extends PageControllerImpl {

	public static final String TAG = "SubPageControllerImpl";
	public SubPageControllerImpl(FragmentManager f, GlobalSandbox global,
			int layoutId,
			SizeManager pageContainerSize) {
		super(f,global,layoutId,pageContainerSize);
		this.modelManager = new ApplicationModelManager();
	}

	private ApplicationModelManager modelManager;
	
	@Override
	public ApplicationModelManager getModelManager() {
		return modelManager;
	}
	
	/**
	 * The earlier fragment is detached only when the tag differs, so showing the same tag again
	 * leaves it in place.
	 */
	public void addFragment(String fragmentTag, FragmentTransaction transaction) {
		SubNormalFragment fragment = (SubNormalFragment) fragmentManger
				.findFragmentByTag(fragmentTag);
		// detach the previously shown fragment
		if (oldFragment_tag != null && !fragmentTag.equals(oldFragment_tag)) {
			SubNormalFragment oldF = (SubNormalFragment) fragmentManger
					.findFragmentByTag(oldFragment_tag);
			if (oldF != null && !oldF.isDetached()) {
				oldF.setBackend();
				transaction.detach(oldF);
			}
		}

		// 添加
		if (fragment != null) {
			// An existing fragment that is already attached is left alone and the shown tag is not
			// changed.
			if (fragment.isDetached()) {
				oldFragment_tag = fragment.getTag();
				transaction.attach(fragment);
			}
		} else {

			fragment = new SubNormalFragment();
			oldFragment_tag = fragmentTag;
			// The view is built here with this controller so the fragment keeps this model
			// manager; its later onCreateView reuses that view.
			fragment.initLayout(null,this.globalSandbox,this);
			transaction.add(layoutId, fragment, fragmentTag);
		}
	}


	public void removeFragment(String fragmentTag,
			FragmentTransaction transaction) {
		SubNormalFragment fragment = (SubNormalFragment) fragmentManger
				.findFragmentByTag(fragmentTag);
		if (fragment != null) {
			if (oldFragment_tag != null
					&& oldFragment_tag.equals(fragment.getTag())) {
				oldFragment_tag = null;
			}
			// A detached fragment was already sent to the background when it was detached, so only
			// an attached one is told now.
			if (!fragment.isDetached())
				fragment.setBackend();
			transaction.remove(fragment);
		}
	}
	
	public void reLoadRect() {
		SubNormalFragment fragment = (SubNormalFragment) fragmentManger
				.findFragmentByTag(oldFragment_tag);
		if (fragment != null) {
			// Only the currently shown fragment's page is resized.
			fragment.getPagePanel().reLoadRect();
		}
		
	}

}
