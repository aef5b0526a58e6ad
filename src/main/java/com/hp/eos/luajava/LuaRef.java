/*
 * Holds a registry reference into a LuaState and keeps the state's reference count raised while
 * the object is alive, with -2 meaning there is no registry entry. unref releases each of the two
 * at most once.
 */
package com.hp.eos.luajava;

import com.hp.eos.android.utils.ThreadPool;

class LuaRef {
    protected final LuaState state;
    public Integer ref;
    boolean decrRefed = false;

    LuaRef(LuaState L) {
        state = L;
        state.incrRef();

        decrRefed = false;
        ref = -2;
    }

    public LuaState getState() {
        return state;
    }

    public void unref() {
        if (ref.intValue() != -2) {
            state.LunRef(LuaState.LUA_REGISTRYINDEX, ref);
            ref = -2;
        }

        if (!decrRefed) {
            decrRefed = true;
            state.decrRef();
        }
    }

    public boolean isValid() {
        return ref.intValue() != -2;
    }

    @Override
    protected void finalize() throws Throwable {
        // Anything still held when the object is finalized is released later on a background task
        // through ThreadPool.executeBack.
        final boolean needUnref = ref.intValue() != -2;
        final boolean needDeref = !decrRefed;
        final LuaState L = state;

        ThreadPool.executeBack(new Runnable() {
            @Override
            public void run() {
                if (needUnref) {
                    L.LunRef(LuaState.LUA_REGISTRYINDEX, ref);
                }

                if (needDeref) {
                    L.decrRef();
                }
            }
        });

        super.finalize();
    }
}
