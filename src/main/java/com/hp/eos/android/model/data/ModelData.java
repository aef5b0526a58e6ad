/*
 * Each getter comes in two forms: one supplies its own fallback, the other takes a default.
 * MapModelData returns the fallback instead of throwing.
 */
package com.hp.eos.android.model.data;

import com.hp.eos.android.model.PNum;

/**
 * Read-only access to a model's description (a page description's JSON, or a Lua table).
 */
public interface ModelData {
    ModelData getChild(String name);

    Iterable<ModelData> each(String name);

    boolean has(String name);

    boolean getBoolean(String name);

    boolean getBoolean(String name, boolean defaultValue);

    int getInteger(String name);

    int getInteger(String name, int defaultValue);

    float getFloat(String name);

    float getFloat(String name, float defaultValue);

    /**
     * Some parameters are named path, but MapModelData treats them as plain keys, not dotted
     * paths.
     */
    double getDouble(String path);

    double getDouble(String path, double defaultValue);

    String getString(String name);

    String getString(String name, String defaultValue);

    Object getObject(String path);

    PNum getPNum(String path);

    PNum getPNum(String path, PNum defaultValue);
}
