/*
 * String-keyed map wrapper for values exchanged with Lua, backed by a HashMap, so key order is not
 * kept. getMap and getList return a nested container and create it on demand. totable converts
 * nested wrappers into plain Maps and Lists, and tostring renders that result as JSON.
 */
package com.hp.eos.android.data;

import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EOSMap extends AbstractLuaTableCompatible {

	protected final String TAG = this.getClass().getSimpleName();

	private Map<String, Object> map;

	public EOSMap() {
		map = new HashMap<String, Object>(2);
	}

	/**
	 * If the key is missing or holds a value of another type, a new empty EOSMap is stored and
	 * returned, replacing that value; for example, a key holding "x" becomes an empty map. getList
	 * does the same for lists.
	 */
	public EOSMap getMap(String key) {
		EOSMap eosMap = null;
		Object valueObj = map.get(key);
		if (valueObj == null || !(valueObj instanceof EOSMap)) {
			eosMap = new EOSMap();
			map.put(key, eosMap);
		} else {
			eosMap = (EOSMap) valueObj;
		}
		return eosMap;
	}

	public EOSList getList(String key) {
		EOSList list = null;
		Object valueObj = map.get(key);
		if (valueObj == null || !(valueObj instanceof EOSList)) {
			list = new EOSList();
			map.put(key, list);
		} else {
			list = (EOSList) valueObj;
		}
		return list;
	}

	/**
	 * Null values are stored, unlike EOSList.add, and the result is always true.
	 */
	public boolean put(String key, Object value) {
		map.put(key, value);
		return true;
	}

	public boolean put_value(String key, Object value) {
		return this.put(key, value);
	}

	public boolean remove(String key) {
		map.remove(key);
		return true;
	}

	public Object get(String key) {
		return map.get(key);
	}

	public boolean clear() {
		map.clear();
		return true;
	}

	public EOSList keys() {
		// Keys and values are snapshot copies, so changing the returned list does not change this
		// map.
		EOSList keyList = new EOSList(new ArrayList(map.keySet()));
		return keyList;
	}

	public EOSList values() {
		EOSList valuesList = new EOSList(new ArrayList(map.values()));
		return valuesList;
	}

	public String tostring() {
		JSONObject jsonObject = new JSONObject(this.totable());
		return jsonObject.toString();
	}

	@Deprecated
	public Map<String, Object> tolua() {
		return this.totable();
	}

	/**
	 * Nested values are converted through the deprecated tolua, which simply calls totable, so the
	 * conversion reaches every depth.
	 */
	public Map<String, Object> totable() {

		Map newMap = new HashMap(this.map.size());

		for (Map.Entry<String, Object> entry : this.map.entrySet()) {
			String key = entry.getKey();
			Object obj = entry.getValue();

			if (obj instanceof EOSList) {
				List it = ((EOSList) obj).tolua();
				newMap.put(key, it);
			} else if (obj instanceof EOSMap) {
				Map mapObj = ((EOSMap) obj).tolua();
				newMap.put(key, mapObj);
			} else {
				newMap.put(key, obj);
			}
		}
		return newMap;
	}

}
