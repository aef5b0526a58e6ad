/*
 * Maps keys to softly held values that the garbage collector may clear under memory pressure;
 * cleared entries are pruned lazily when get finds them.
 */
package com.hp.eos.android.cache;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple cache with soft-reference
 * 
 */
public class WeakReferenceCache<KeyT,ValueT> {
	
	private Map<KeyT, SoftReference<ValueT>> storage;
	
	public WeakReferenceCache()
	{
		storage = new HashMap<KeyT, SoftReference<ValueT>>(20);
	}
	
	public ValueT get(KeyT key)
	{
		SoftReference<ValueT> refer = storage.get(key);
		if (refer == null)
			return null;
		ValueT v = refer.get();
		if (v == null) {
			storage.remove(key);
		}
		return v;
	}
	
	public void put(KeyT key, ValueT value)
	{
		// Putting null removes the key instead of storing an empty reference.
		if (value == null) {
			storage.remove(key);
		} else {
			storage.put(key, new SoftReference<ValueT>(value));
		}
	}
	
	public void remove(KeyT key)
	{
		storage.remove(key);
	}
	
	public boolean contains(KeyT key)
	{
		return get(key) != null;
	}

	public boolean containsValue(ValueT value)
	{
		// Linear scan using equals; cleared references are skipped but not pruned here.
		for (SoftReference<ValueT> itr : storage.values()) {
			ValueT v = itr.get();
			if (v != null && v.equals(value)) {
				return true;
			}
		}
		return false;
	}
}
