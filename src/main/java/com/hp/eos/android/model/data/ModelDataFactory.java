/*
 * Builds ModelData from bytes, strings, JSONObjects or Maps, and returns null for null, empty or
 * unparseable input instead of throwing. Byte input is decoded to a string, parsed as a JSON
 * object and then wrapped.
 */
package com.hp.eos.android.model.data;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class ModelDataFactory {
	public static ModelData parse(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}

		// Decoded with the platform default charset.
		return parse(new String(data));
	}

	public static ModelData parse(String jsonData) {
		if (StringUtils.isEmpty(jsonData)) {
			return null;
		}

		// Malformed JSON, or JSON whose top level is not an object, is swallowed and ends in the
		// null return below.
		try {
			return parse(new JSONObject(jsonData));
		} catch (JSONException e) {
		}

		return null;
	}

	public static ModelData parse(JSONObject json) {
		if (json == null) {
			return null;
		}

		return new JsonModelData(json);
	}

	public static ModelData parse(Map<?, ?> data) {
		if (data == null) {
			return null;
		}

		return new MapModelData(data);
	}

	public static ModelDataBuilder createBuilder(String rootName) {
		return new MapModelDataBuilder(rootName);
	}
}
