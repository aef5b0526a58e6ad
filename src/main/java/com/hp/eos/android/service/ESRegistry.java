/*
 * Keeps a table from names to a service class and constructor arguments, and creates services on
 * request through reflection. registerService only records an entry. getService builds a new
 * instance unless a singleton is already cached for that name, gives the instance the current Lua
 * state, and runs its load hook once at creation. Cached singletons live until destroyServices
 * clears both tables.
 */
package com.hp.eos.android.service;

import android.util.Pair;

import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class ESRegistry {
    /**
     * Registering a name again replaces its class and arguments but leaves any cached singleton
     * for that name in place.
     */
    private final HashMap<String, Pair<Class<? extends IService>, Object[]>> services = new HashMap<>();
    private final HashMap<String, IService> singletonServices = new HashMap<>();

    /**
     * 注册服务
     */
    public void registerService(String name, Class<? extends IService> serviceClass, Object... constructArgs) {
        services.put(name, new Pair<Class<? extends IService>, Object[]>(serviceClass, constructArgs));
    }

    /**
     * Passes a null Lua state, so a state-aware service has null set as its state.
     */
    public <T extends IService> T getService(String name) {
        return getService(name, null);
    }

    /**
     * 获得服务
     */
    @SuppressWarnings("unchecked")
    public <T extends IService> T getService(String name, LuaState L) {
        Pair<Class<? extends IService>, Object[]> p = services.get(name);
        if(p == null) return null;

        Class<? extends IService> serviceClass = p.first;

        if (serviceClass == null) {
            return null;
        }

        IService s = singletonServices.get(name);
        if (s == null) {
            try {
                Object[] constructArgs = p.second;
                // When arguments are given, every public constructor with a matching parameter
                // count is tried, and a later success overwrites an earlier one. Type mismatches
                // are skipped. Any other error reaches the outer catch, which only prints it, and
                // the method returns whatever was built so far, possibly null.
                if (constructArgs != null && constructArgs.length != 0) {
                    Constructor<?>[] constructors = serviceClass.getConstructors();
                    for (Constructor<?> constructor : constructors) {
                        try {
                            if (constructor.getParameterTypes().length == constructArgs.length) {
                                s = (IService) constructor.newInstance(constructArgs);
                            }
                        } catch (ClassCastException | IllegalArgumentException ignored) {
                        }
                    }

                    if (s == null) {
                        s = serviceClass.newInstance();
                    }
                } else {
                    s = serviceClass.newInstance();
                }

                if (s instanceof LuaTableCompatibleState) {
                    ((LuaTableCompatibleState) s).setCurrentState(L);
                }

                // onLoad runs only when an instance is created, never when a cached singleton is
                // returned.
                if (s instanceof OnLoad) {
                    ((OnLoad) s).onLoad();
                }

                // Services that are not singletons are not stored, so each call builds and loads a
                // new one.
                if (s.singleton()) {
                    singletonServices.put(name, s);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (s instanceof LuaTableCompatibleState) {
            ((LuaTableCompatibleState) s).setCurrentState(L);
        }

        return (T) s;
    }

    public void destroyServices() {
        services.clear();
        singletonServices.clear();
    }

}
