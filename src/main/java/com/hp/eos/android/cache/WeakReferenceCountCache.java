/*
 * Holds softly referenced values with a per-key reference count; an entry leaves the map when
 * release drops its count to zero, when a lookup or release finds the value collected, or on
 * remove or a null put. For example, put sets the count to 1, getAddRef raises it to 2, and two
 * releases bring it to 0 and remove the key.
 */
package com.hp.eos.android.cache;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache with soft-reference and reference counting
 * 
 */
public class WeakReferenceCountCache<KeyT, ValueT> {
	
	private final Map<KeyT, Item<ValueT>> storage =
			new HashMap<KeyT, Item<ValueT>>();
	
    public ValueT get(KeyT key)
    {
        return doGet(key, false);
    }

    public ValueT getAddRef(KeyT key)
    {
        return doGet(key, true);
    }

    protected ValueT doGet(KeyT key, boolean addRef)
    {
        Item<ValueT> item = storage.get(key);
        if (item == null) {
            return null;
        }
        ValueT v = item.getValue();
        if (v == null) {
            storage.remove(key);
        }
        else if (addRef) {
            item.addRef();
        }
        return v;
    }

    public ValueT get(KeyT key, Provider<ValueT> provider)
    {
        ValueT value = doGet(key, false);
        // On a miss the provider's value is stored with a count of 1; a null from the provider
        // removes the key and is returned.
        if (value == null) {
            value = provider.get();
            put(key, value);
        }
        return value;
    }

    public ValueT getAddRef(KeyT key, Provider<ValueT> provider)
    {
        ValueT value = doGet(key, true);
        if (value == null) {
            value = provider.get();
            put(key, value);
        }
        return value;
    }

	public void put(KeyT key, ValueT value)
	{
		if (value == null) {
			remove(key);
		} else {
            Item<ValueT> item = storage.get(key);
            if (item == null) {
                item = new Item<ValueT>(value);
                storage.put(key, item);
            } else {
                // Replacing the value keeps the existing count, so outstanding references still
                // need their releases.
                item.assign(value);
            }

		}
	}

    public void release(KeyT key)
    {
        Item<ValueT> item = storage.get(key);
        if (item != null) {
            if (item.release() <= 0 || item.getValue() == null) {
                storage.remove(key);
            }
        }
    }

	public void remove(KeyT key)
	{
		storage.remove(key);
	}

    /**
     * A new Item starts at count 1, covering the put that created it.
     */
    final class Item<T>
    {
        private int count;
        private SoftReference<T> reference;

        public Item(T value)
        {
            reference = new SoftReference<T>(value);
            count = 1;
        }

        public T getValue()
        {
            return reference.get();
        }

        public void assign(T value)
        {
            reference = new SoftReference<T>(value);
        }

        public int addRef()
        {
            return ++count;
        }

        public int release()
        {
            return --count;
        }
    }
}
