/*
 * Fills a map through copy calls and wraps it in MapModelData.
 */
package com.hp.eos.android.model.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a model description as a map; the root name is its "qName".
 */
public class MapModelDataBuilder implements ModelDataBuilder {
    private final Map<String, Object> data = new HashMap<String, Object>();

    public MapModelDataBuilder(String rootName) {
        // The root name is stored under "qName", so copying a key named qName overwrites it.
        data.put("qName", rootName);
    }

    @Override
    public ModelDataBuilder copy(ModelData from, String key) {
        if (from != null && from.has(key)) {
            data.put(key, from.getObject(key));
        }
        return this;
    }

    @Override
    public ModelData done() {
        // The result reads the builder's own map, so later copy calls show through it.
        return new MapModelData(data);
    }
}
