/*
 * Walks a JSONArray lazily and converts each element only when next is called, so every pass
 * converts again.
 */
package com.hp.eos.android.model.data;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.json.JSONArray;

/**
 * Iterates a JSON array, each element converted.
 */
public class JSONArrayIterable<T> implements Iterable<T> {
    private final JSONArray array;
    private final Converter<T> converter;

    public JSONArrayIterable(JSONArray array, Converter<T> converter) {
        this.array = array;
        this.converter = converter;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            // Index of the next element; each iterator has its own, so two loops over one iterable
            // do not interfere.
            private int next;

            @Override
            public boolean hasNext() {
                // Reads the length on each call, so the iteration sees elements added to the array
                // during it.
                return next < array.length();
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return converter.convert(array.opt(next++));
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
