/*
 * JSON_OBJECT_TO_MODEL_DATA wraps JSONObject elements in JsonModelData and maps anything else,
 * including JSONObject.NULL or numbers, to null.
 */
package com.hp.eos.android.model.data;

import org.json.JSONObject;

/**
 * Turns an element of a JSON array into what the iteration hands out.
 */
public interface Converter<T> {
    Converter<ModelData> JSON_OBJECT_TO_MODEL_DATA = new Converter<ModelData>() {
        @Override
        public ModelData convert(Object value) {
            return value instanceof JSONObject ? new JsonModelData((JSONObject) value) : null;
        }
    };

    T convert(Object value);
}
