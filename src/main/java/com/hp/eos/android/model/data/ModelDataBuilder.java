/*
 * Used as a chain: copy returns the builder, and done hands out the finished data.
 */
package com.hp.eos.android.model.data;

/**
 * Builds a model description in Java (ModelDataFactory.createBuilder).
 */
public interface ModelDataBuilder {
    /** Takes the value of key from the data, when it has one. */
    ModelDataBuilder copy(ModelData from, String key);

    ModelData done();
}
