/*
 * Answers ModelData lookups straight from the wrapped map on each call and copies nothing; child
 * maps and lists of maps are wrapped in new instances on demand. The typed getters accept either
 * the matching Java type or a string they can parse; anything else gives the default.
 */
package com.hp.eos.android.model.data;

import com.hp.eos.android.model.PNum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.NullArgumentException;

/**
 * Read-only ModelData view over a map, such as a table from Lua. Missing or mistyped keys fall
 * back to defaults, as in JsonModelData.
 */
public class MapModelData implements ModelData {
    private final Map<?, ?> data;

    public MapModelData(Map<?, ?> data) {
        // Null is refused at construction, so no getter needs to check the map for null.
        if (data == null) {
            throw new NullArgumentException("data");
        }
        this.data = data;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ModelData getChild(String name) {
        Object child = data.get(name);
        // A value that is not a map, such as a list or a string, gives null rather than an error.
        return child instanceof Map ? new MapModelData((Map<?, ?>) child) : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterable<ModelData> each(String name) {
        Object child = data.get(name);
        // A missing key or a value that is not a list gives an empty list, never null.
        if (!(child instanceof List)) {
            return Collections.emptyList();
        }
        List<ModelData> list = new ArrayList<ModelData>();
        for (Object o : (List<?>) child) {
            // Elements that are not maps are skipped, so a list ["a", {x=1}] yields one entry.
            if (o instanceof Map) {
                list.add(new MapModelData((Map<?, ?>) o));
            }
        }
        return list;
    }

    @Override
    public boolean has(String name) {
        // True for a key mapped to null, although getString then returns its default.
        return data.containsKey(name);
    }

    @Override
    public boolean getBoolean(String name) {
        return getBoolean(name, false);
    }

    @Override
    public boolean getBoolean(String name, boolean defaultValue) {
        Object v = data.get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof String) {
            // Any string other than "true", in any case, gives false, not the default.
            return Boolean.parseBoolean((String) v);
        }
        return defaultValue;
    }

    @Override
    public int getInteger(String name) {
        return getInteger(name, 0);
    }

    @Override
    public int getInteger(String name, int defaultValue) {
        // Reads the value as a double and truncates toward zero: 2.9 gives 2, and "-1.5" gives -1.
        return (int) getDouble(name, defaultValue);
    }

    @Override
    public float getFloat(String name) {
        // With no default this yields NaN for a missing key, not 0.
        return (float) getDouble(name);
    }

    @Override
    public float getFloat(String name, float defaultValue) {
        return (float) getDouble(name, defaultValue);
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, Double.NaN);
    }

    @Override
    public double getDouble(String path, double defaultValue) {
        Object v = data.get(path);
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof String) {
            try {
                // Example: "12.5" gives 12.5, while "abc" falls back to the default.
                return Double.parseDouble((String) v);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    @Override
    public String getString(String name) {
        return getString(name, null);
    }

    @Override
    public String getString(String name, String defaultValue) {
        Object v = data.get(name);
        // Any non-null value is converted with toString, so a Double 3.0 gives "3.0".
        return v == null ? defaultValue : v.toString();
    }

    @Override
    public Object getObject(String path) {
        return data.get(path);
    }

    @Override
    public PNum getPNum(String path) {
        return PNum.pnumWithObject(data.get(path));
    }

    @Override
    public PNum getPNum(String path, PNum defaultValue) {
        // A null default becomes PNum.NULL before the conversion.
        return PNum.pnumWithObject(data.get(path), defaultValue == null ? PNum.NULL : defaultValue);
    }
}
