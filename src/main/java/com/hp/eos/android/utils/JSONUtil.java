package com.hp.eos.android.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON Converters.
 *
 */
public class JSONUtil {

	private static String TAG = JSONUtil.class.getName();

	// Private Constructor
	private JSONUtil() {
	}

	/**
	 * Recursively converts all instances of {@link JSONArray} to
	 * {@link ArrayList<Object>}, and all instances of {@link JSONObject} to
	 * {@link HashMap<String, Object>} in an existing {@link JSONArray}.
	 * 
	 * @param jsonArray
	 *            the {@link JSONArray} to process
	 * @return a {@link ArrayList<Object>} containing the converted objects
	 */
	public static List<Object> toArrayList(JSONArray jsonArray) {
		// Convert to array
		ArrayList<Object> convertedList = new ArrayList<Object>(jsonArray
				.length());

		for (int i = 0; i < jsonArray.length(); i++) {
			// JSON null elements come through as JSONObject.NULL, not as Java null.
			Object object = jsonArray.opt(i);
			convertedList.add(toJavaObject(object));
		}

		return convertedList;
	}

	/**
	 * Recursively converts all instances of {@link JSONArray} to
	 * {@link ArrayList<Object>}, and all instances of {@link JSONObject} to
	 * {@link HashMap<String, Object>} in an existing {@link JSONObject}.
	 * 
	 * @param jsonObject
	 *            the {@link JSONObject} to process
	 * @return a {@link HashMap<String, Object>} containing the converted
	 *         objects
	 */
	public static Map<String, Object> toHashMap(JSONObject jsonObject) {
		// Convert to hash map
		HashMap<String, Object> convertedMap = new HashMap<String, Object>();
		// org.json yields String keys, which makes the cast hold.
		Iterator<?> keys = jsonObject.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			Object value = jsonObject.opt(key);

			convertedMap.put(key, toJavaObject(value));
		}

		return convertedMap;
	}

	/**
	 * Recursively converts all instances of {@link JSONArray} to
	 * {@link ArrayList<Object>}, and all instances of {@link JSONObject} to
	 * {@link HashMap<String, Object>} in an existing JSON Array expressed by a
	 * {@link String}.
	 * 
	 * @param jsonString
	 *            a {@link String} containing the string representation of a
	 *            {@link JSONArray} to parse
	 * @return a {@link ArrayList<Object>} containing the converted objects
	 */
	public static List<Object> toArrayList(String jsonString) {
		// A null or empty string returns null, but unparseable text returns an empty list, so
		// callers can tell the two cases apart.
		if (StringUtils.isEmpty(jsonString)) {
			return null;
		}

		try {
			return toArrayList(new JSONArray(jsonString));
		} catch (JSONException e) {
			Log.w(TAG, e.getLocalizedMessage(), e);
			return new ArrayList<Object>();
		}
	}

	/**
	 * Recursively converts all instances of {@link JSONArray} to
	 * {@link ArrayList<Object>}, and all instances of {@link JSONObject} to
	 * {@link HashMap<String, Object>} in an existing JSON Object expressed by a
	 * {@link String}.
	 * 
	 * @param jsonString
	 *            a {@link String} containing the string representation of a
	 *            {@link JSONObject} to parse
	 * @return a {@link HashMap<String, Object>} containing the converted objects
	 */
	public static Map<String, Object> toHashMap(String jsonString) {
		// A null or empty string returns null, but unparseable text returns an empty map.
		if (StringUtils.isEmpty(jsonString)) {
			return null;
		}

		try {
			return toHashMap(new JSONObject(jsonString));
		} catch (JSONException e) {
			Log.w(TAG, e.getLocalizedMessage(), e);
			return new HashMap<String, Object>();
		}
	}

	/**
	 * Convert the object coming from JSON to the associated Java object.
	 * 
	 * @param object
	 *            the object to convert
	 * @return the Java object
	 */
	public static Object toJavaObject(Object object) {
		// Strings, numbers, booleans and JSONObject.NULL pass through unchanged. Only containers
		// are converted, recursively.
		Object result = null;
		// Check if the object is of type of JSONArray
		if (object instanceof JSONArray) {
			result = toArrayList((JSONArray) object);
		} else if (object instanceof JSONObject) {
			result = toHashMap((JSONObject) object);
		} else {
			result = object;
		}

		return result;
	}

	/**
	 * Convert the Java Map instance to the JSON Object instance.
	 * 
	 * @param map
	 *            the Java Map instance to convert
	 * @return the JSON Object instance
	 * @throws JSONException
	 *             if any errors occurs
	 */
	public static JSONObject fromJavaMap(Map<?, ?> map) throws JSONException {
		JSONObject result = new JSONObject();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			Object value = fromJavaObject(entry.getValue());
			// Keys are converted with toString(), so a null key throws NullPointerException.
			// putOpt skips null values, so entries mapping to null are dropped from the result.
			result.putOpt(entry.getKey().toString(), value);
		}
		return result;
	}

	/**
	 * Convert the Java List instance to the JSON Array instance.
	 * 
	 * @param list
	 *            the Java List instance to convert
	 * @return the JSON Array instance
	 * @throws JSONException
	 *             if any errors occurs
	 */
	public static JSONArray fromJavaList(List<?> list) throws JSONException {
		JSONArray result = new JSONArray();
		for (Object item : list) {
			// Items are appended in list order. Nested maps and lists are converted first.
			result.put(fromJavaObject(item));
		}
		return result;
	}

	/**
	 * Convert the Java object to the JSON instance.
	 * 
	 * @param object
	 *            the object to convert
	 * @return the JSON instance
	 * @throws JSONException
	 *             if any errors occurs
	 */
	public static Object fromJavaObject(Object object) throws JSONException {
		// Anything other than a Map or List is returned as is, and JSONObject/JSONArray decide
		// whether to accept it.
		Object result = object;
		if (object instanceof Map<?, ?>) {
			result = fromJavaMap((Map<?, ?>) object);
		} else if (object instanceof List<?>) {
			result = fromJavaList((List<?>) object);
		}
		return result;
	}

}
