/*
 * Converts plain Maps and Lists into EOSMap and EOSList by recursion, at every depth, and returns
 * any other value unchanged.
 */
package com.hp.eos.android.data;

import java.util.List;
import java.util.Map;

public class EOSCollectionHelper {
	public static Object toEOS(Object object) {
		if (object instanceof Map) {
			return EOSCollectionHelper.toEOSMap((Map) object);
		} else if (object instanceof List) {
			return EOSCollectionHelper.toEOSList((List) object);
		} else {
			return object;
		}
	}

	public static EOSMap toEOSMap(Map<String, Object> map) {
		EOSMap eosMap = new EOSMap();
		for (String key : map.keySet()) {
			Object value = toEOS(map.get(key));
			eosMap.put_value(key, value);
		}
		return eosMap;
	}

	public static EOSList toEOSList(List<Object> list) {
		EOSList eosList = new EOSList();
		for (Object item : list) {
			// EOSList.add drops null items, so a list with nulls comes back shorter; null map
			// values are kept because EOSMap.put accepts them.
			eosList.add(toEOS(item));
		}
		return eosList;
	}
}
