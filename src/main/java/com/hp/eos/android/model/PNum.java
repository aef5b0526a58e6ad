/*
 * A length that is absolute, a percentage of a parent, "auto", or absent, where absent is the
 * shared NULL instance. pnumWithObject parses numbers and strings into it, getValue resolves it
 * against a parent size, and toString prints it back in the same text form.
 */
package com.hp.eos.android.model;

import java.io.Serializable;

import org.apache.commons.lang.math.NumberUtils;

/**
 * the percentage number pair
 */
public class PNum implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * NULL is detected by identity, not by value. A NaN-valued "auto" instance is not NULL.
     */
    public final static PNum  NULL             = new PNum(Float.NaN, false, false);
    public final static PNum  ZERO             = new PNum(0, false, false);

    public final float        value;
    public final boolean      percentage;
    public final boolean      auto;

    public boolean isNull() {
        return this == NULL;
    }

    public boolean isNotNull() {
        return !isNull();
    }

    public boolean isPercentage() {
        return percentage;
    }

    public boolean isNotPercentage() {
        return !percentage;
    }

    public boolean isAuto() {
        return auto;
    }

    /**
     * "auto" counts as fixed because it is neither NULL nor a percentage. getValue still returns
     * the fallback for it, since its value is NaN.
     */
    public boolean isFixedValue() {
        return isNotNull() && !percentage;
    }

    public boolean isNotFixedValue() {
        return !isFixedValue();
    }

    public float getValue(float parent) {
        return getValue(parent, Float.NaN);
    }

    public float getValue(float parent, float nullValue) {
        if (isNull()) {
            return nullValue;
        }
        if (percentage) {
            // For example, 50% of a 300 parent gives 150.
            return (parent * value) / 100;
        } else {
            // A NaN value, as in "auto", falls back to nullValue.
            return Float.isNaN(value) ? nullValue : value;
        }
    }

    public static PNum pnumWithObject(Object obj) {
        return pnumWithObject(obj, PNum.NULL);
    }

    public static PNum pnumWithObject(Object obj, PNum defaulValue) {
        // null and any other type, such as Boolean, return the default unchanged.
        PNum r = defaulValue;
        if (obj instanceof Number) {
            r = new PNum(((Number) obj).floatValue(), false, false);
        } else if (obj instanceof String) {
            String s = (String) obj;
            // The match is exact and case-sensitive.
            if (s.equals("auto")) {
                r = new PNum(Float.NaN, false, true);
            } else if (s.endsWith("%")) {
                String n = s.substring(0, s.length() - 1);
                // NumberUtils.toFloat returns 0 for text it cannot parse, so "abc%" becomes 0%.
                r = new PNum(NumberUtils.toFloat(n), true, false);
            } else {
                if (s.equals("none")) {
                    // Returns the shared NULL so that isNull recognises it.
                    r = NULL;
                } else {
                    // An unparsable string such as "12px" gives a fixed 0.
                    r = new PNum(NumberUtils.toFloat(s), false, false);
                }
            }
        }
        return r;
    }

    public static PNum pnumWith(float value, boolean percentage) {
        return new PNum(value, percentage, false);
    }

    /**
     * 
     * @param value
     * @param percentage
     * @param auto
     */
    protected PNum(float value, boolean percentage, boolean auto) {
        super();
        this.value = value;
        this.percentage = percentage;
        this.auto = auto;
    }

    /**
     * to_string
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        if(this == NULL)
            return "none";
        if (auto) {
            return "auto";
        } else if (percentage) {
            // Prints a float, so a parsed "50%" comes back as "50.0%".
            return String.valueOf(value) + "%";
        } else {
            return String.valueOf(value);
        }
    }

}
