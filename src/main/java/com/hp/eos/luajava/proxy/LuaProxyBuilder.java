/*
 * Creates a reflection Proxy for one interface that sends every call to a LuaProxyObject bound to
 * the given state and table reference.
 */
package com.hp.eos.luajava.proxy;

import com.hp.eos.luajava.LuaState;

import java.lang.reflect.Proxy;

/**
 * Builds a Java interface whose methods call the functions of the same name in a Lua table.
 */
public final class LuaProxyBuilder {
    private LuaProxyBuilder() {
    }

    /**
     * @param env registry reference of the table holding the functions (2: the globals)
     */
    public static Object buildProxy(Class<?> interf, LuaState L, int env) {
        // The interface's own class loader is passed so that the proxy class can see the interface
        // type.
        return Proxy.newProxyInstance(interf.getClassLoader(), new Class<?>[] { interf },
                new LuaProxyObject(L, env));
    }
}
