/*
 * Exposes the device's phone contacts to Lua scripts. load asks for contacts permission, then
 * registers mObserver on the contacts URI, reads every phone row, and groups the numbers by
 * display name into the shared list that getAll returns. It then calls the Lua callback with this
 * service and the isSuccess flag. Functions passed to addChangeWatcher are called with no
 * arguments whenever contacts change. setCurrentState must run before load, because load reaches
 * the sandbox context through the stored state.
 */
package com.hp.eos.android.service;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

public class LUA_ContactsServiceImpl extends AbstractLuaTableCompatible implements IService, LuaTableCompatibleState {

	private static final String[] PHONES_PROJECTION = new String[] {
			Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID };
	/**
	 * These indices follow the order of PHONES_PROJECTION, so reordering the projection means
	 * updating them.
	 */
	private static final int PHONES_DISPLAY_NAME_INDEX = 0;
	private static final int PHONES_NUMBER_INDEX = 1;

	@Override
	public boolean singleton() {
		return true;
	}

	public class Contcat extends AbstractLuaTableCompatible{
		public String getFullName() {
			return fullName;
		}

		public void setFullName(String fullName) {
			this.fullName = fullName;
		}

		public ArrayList<String> getPhones() {
			return phones;
		}

		public void setPhones(ArrayList<String> phones) {
			this.phones = phones;
		}

		public String fullName;

		
		ArrayList<String> phones = new ArrayList<String>();

	}

	LuaState state;
	@Override
	public void setCurrentState(LuaState state) {
		this.state = state;
	}

	/**
	 * This is set true only once a cursor comes back and is never reset, so later loads keep
	 * reporting true.
	 */
	private boolean isSuccess = false;
	private Set<LuaFunction> watchers = new  HashSet<LuaFunction>();

	ArrayList<Contcat> list = new ArrayList<Contcat>();
	public ArrayList<Contcat> getAll() {
		return list;
	}

	/**
	 * 
	 * 通过 getAll() 可取得数组，每个元素含有 fullName phones[]
	 * 
	 * @Summary:返回通信录信息
	 * @Return:luafunc callback(service, boolean isSuccess)
	 * @param luafunc
	 */
	public void load(final Object luafunc) {
		if (luafunc == null) {
			return;
		}
		if (!(luafunc instanceof LuaFunction)) {
			return;
		}
		new PermissionHelper().checkPermission(OSUtils.getSandbox(state).getGlobalSandbox().getContext(),
				new  PermissionHelper.PermissionHelperListener() {
			
			@Override
			public void getPermissionSuccess(int code) {
				CAPManager.getContext().getContentResolver()
				.registerContentObserver(Contacts.CONTENT_URI, true, mObserver);
				getPhoneContacts();
				((LuaFunction) luafunc).executeWithoutReturnValue(LUA_ContactsServiceImpl.this, isSuccess);
			}
			
			// On denial nothing happens, and the Lua callback is not called.
			@Override
			public void getPermissionFail(int code) {

				
			}
		}, PermissionHelper.CONTACTS);
		
	}

	/**
	 * 
	 * @Summary:得到电话
	 * @return 联系人列表
	 */
	private ArrayList<Contcat> getPhoneContacts() {

		// 得到ContentResolver对象
		ContentResolver cr = CAPManager.getContext().getContentResolver();
		// The list is cleared in place, so a list already handed out by getAll changes with each
		// load.
		list.clear();
		// 取得电话本的光标
		Cursor cursor = cr.query(Phone.CONTENT_URI, PHONES_PROJECTION, null,
				null, null);




		// A TreeMap keyed by display name sorts the contacts by name and merges rows that share a
		// name. For example, rows (Ann, 111) and (Ann, 222) become one Contcat with phones [111,
		// 222].
		TreeMap<String, Contcat> map = new TreeMap<String, LUA_ContactsServiceImpl.Contcat>();

		// 按联系人名字合并电话号码
		if (cursor != null) {
			while (cursor.moveToNext()) {

				// 取得电话号码
				String phone = cursor.getString(PHONES_NUMBER_INDEX);	
				// Rows without a number are skipped, so a contact with no numbers never appears in
				// the list.
				if (TextUtils.isEmpty(phone)) {
					continue;
				}
				String name = cursor.getString(PHONES_DISPLAY_NAME_INDEX);
				if (map.get(name) != null) {// 已经有了
					Contcat temp = map.get(name);
					temp.phones.add(phone);
					map.put(name, temp);
				} else {// 增加一个												
					Contcat cc = new Contcat();
					ArrayList<String> tempList = new ArrayList<String>();
					tempList.add(phone);
					cc.setFullName(name);
					cc.phones.add(phone);
					map.put(name, cc);
				}
			}
			isSuccess = true;

			cursor.close();
		}
		list.addAll(map.values());
		return list;
	}

	/**
	 * 
	 * @Summary:注册观察者，通讯录变化时无参回调
	 * @param luafunc
	 */
	public void addChangeWatcher(Object luafunc)
	{
		if(!(luafunc instanceof LuaFunction))
		{
			return;
		}
		watchers.add((LuaFunction) luafunc);
	}

	/**
	 * new Handler() binds to the looper of the thread that builds this service, and onChange is
	 * delivered on that thread.
	 */
	public ContentObserver mObserver = new ContentObserver(new Handler()) {
		public void onChange(boolean selfChange) {
			// The loop runs over a copy, so removing invalid functions from watchers during it
			// does not break the iteration.
			for (LuaFunction function : new HashSet<LuaFunction>(watchers)) {			
				if (function.isValid()) {
					function.executeWithoutReturnValue();
				} else {
					watchers.remove(function);
				}
			}
		}
	};


}
