/*
 * Holds permission name strings as compile-time constants, grouped under a nested class so callers
 * write Manifest.permission followed by the name.
 */
package com.solrezo.order;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.solrezo.order.permission.C2D_MESSAGE";
        public static final String MESSAGE = "com.solrezo.order.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.solrezo.order.permission.MIPUSH_RECEIVE";
    }
}
