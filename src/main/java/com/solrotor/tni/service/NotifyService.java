/*
 * Service declared as a singleton that only keeps the Context it is given.
 */
package com.solrotor.tni.service;

import android.content.Context;

import com.hp.eos.android.service.IService;

public class NotifyService implements IService{
	private Context context;

	public NotifyService(Context context) {
		this.context = context;
	}

	@Override
	public boolean singleton() {
		return true;
	}
}
