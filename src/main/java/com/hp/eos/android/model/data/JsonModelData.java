/*
 * Adapts an org.json JSONObject to the ModelData read interface. Every getter uses the opt*
 * family, so a missing or mistyped key yields a default instead of an exception. Nested objects
 * and arrays are wrapped again as ModelData on each call.
 */
package com.hp.eos.android.model.data;

import com.hp.eos.android.model.PNum;

import java.util.Collections;

import org.apache.commons.lang.NullArgumentException;
import org.json.JSONArray;
import org.json.JSONObject;

class JsonModelData implements ModelData {
	private JSONObject data;

	/**
	 * Null is rejected here so every getter below can use data without a check.
	 */
	public JsonModelData(JSONObject data) {
		if (data == null) {
			throw new NullArgumentException("data");
		}
		this.data = data;
	}

	@Override
	public ModelData getChild(String name) {
		// Returns null rather than an empty wrapper when the key is absent or holds a non-object
		// value, so callers must null-check.
		JSONObject child = data.optJSONObject(name);
		return child == null ? null : new JsonModelData(child);
	}

	@Override
	public Iterable<ModelData> each(String name) {
		JSONArray childArray = data.optJSONArray(name);
		// An absent key, a non-array value and an empty array all give the shared immutable empty
		// list.
		if (childArray == null || childArray.length() == 0) {
			return Collections.emptyList();
		}

		return new JSONArrayIterable<ModelData>(childArray,
				Converter.JSON_OBJECT_TO_MODEL_DATA);
	}

	@Override
	public boolean has(String name) {
		return data.has(name);
	}

	@Override
	public boolean getBoolean(String name) {
		// A missing or unconvertible key gives false here; the int, float and double getters
		// without defaults likewise give 0, NaN and NaN, and NaN survives the float cast.
		return data.optBoolean(name);
	}

	@Override
	public boolean getBoolean(String name, boolean defaultValue) {
		return data.optBoolean(name, defaultValue);
	}

	@Override
	public int getInteger(String name) {
		return data.optInt(name);
	}

	@Override
	public int getInteger(String name, int defaultValue) {
		return data.optInt(name, defaultValue);
	}

	@Override
	public float getFloat(String name) {
		return (float) data.optDouble(name);
	}

	@Override
	public float getFloat(String name, float defaultValue) {
		return (float) data.optDouble(name, defaultValue);
	}

	@Override
	public double getDouble(String path) {
		return data.optDouble(path);
	}

	@Override
	public double getDouble(String path, double defaultValue) {
		return data.optDouble(path, defaultValue);
	}

	@Override
	public String getString(String name) {
		// A null fallback makes a missing key return null instead of an empty string.
		return data.optString(name, null);
	}

	@Override
	public String getString(String name, String defaultValue) {
		return data.optString(name, defaultValue);
	}

	@Override
	public Object getObject(String path) {
		return data.opt(path);
	}

	@Override
	public PNum getPNum(String path) {
		return PNum.pnumWithObject(data.opt(path));
	}

	@Override
	public PNum getPNum(String path, PNum defaultValue) {
		// A null default is replaced by PNum.NULL, so the fallback passed on is never null.
		return PNum.pnumWithObject(data.opt(path),
				defaultValue == null ? PNum.NULL : defaultValue);
	}

}
