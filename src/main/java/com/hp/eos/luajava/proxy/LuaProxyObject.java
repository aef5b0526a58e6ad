/*
 * Routes calls on a Java dynamic proxy to Lua functions stored in a table that the registry holds
 * under the integer key env. Each call locks the shared state, creates a Lua thread and holds a
 * registry reference to it until the call ends. It then looks up the function by the Java method
 * name, falling back to a snake_case form of that name. Void methods run through
 * resumeForCoroutine and all others through pcall with one result. Primitive return types get
 * zero-like defaults, and a missing function or Lua error is thrown as LuaErrorException only
 * after that step.
 */
package com.hp.eos.luajava.proxy;

import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.luajava.LuaState;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * @Desc lua版本代理对象
 */
public class LuaProxyObject implements InvocationHandler {

    private final LuaState state;
    /**
     * Registry integer key of the Lua table that holds this proxy's functions.
     */
    private final int env;

    public LuaProxyObject(LuaState state, int env) {
        this.state = state;
        this.env = env;
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        // Fails fast before any lock or reference is taken, so the finally blocks never run
        // against an invalid state.
        if (state == null || !state.isValid()) {
            throw new RuntimeException("state is null or not valid!");
        }

        String methodName = method.getName();
        Class<?> returnCls = method.getReturnType();

        // 创建一个新的子线程
        state.incrRef();
        // The reference count goes up before the lock is taken, and the outer finally releases
        // them in reverse order.
        state.lock();
        try {
            System.out.println("invoke newThread " + methodName);
            // The new thread is referenced in the registry below so it stays reachable during the
            // call; the inner finally releases that reference on every path.
            LuaState l = state.newThread();

            // 在注册表中引用子线程，并取出环境表
            int ref = state.Lref(LuaState.LUA_REGISTRYINDEX);
            try {
                l.rawGetI(LuaState.LUA_REGISTRYINDEX, env);

                // The table's absolute stack index is kept so the second lookup still finds the
                // table after the first result is popped.
                int tn = l.getTop();
                l.getField(tn, methodName);
                boolean found = l.isFunction(-1);
                if (!found) {
                    l.pop(1);

                    // 驼峰名转为下划线名后再查找
                    StringBuilder sb = new StringBuilder();
                    // Converts camelCase to snake_case, for example "onItemClick" becomes
                    // "on_item_click"; a leading capital such as "Run" becomes "_run".
                    for (int i = 0; i < methodName.length(); i++) {
                        char c = methodName.charAt(i);
                        if (Character.isUpperCase(c)) {
                            sb.append("_");
                            c = Character.toLowerCase(c);
                        }
                        sb.append(c);
                    }

                    l.getField(tn, sb.toString());
                    found = l.isFunction(-1);
                    if (!found) {
                        l.pop(1);
                    }
                }

                Object ret = null;
                LuaErrorException err = null;
                if (found) {
                    // The function sits at base with its arguments above it, so after pcall its
                    // single result lands at base.
                    int base = l.getTop();

                    int argn = 0;
                    if (args != null) {
                        for (Object arg : args) {
                            l.pushObject(arg);
                        }

                        argn = args.length;
                    }

                    if (returnCls == void.class || returnCls == Void.class) {


                        // 返回值大于1表示出错
                        if (l.resumeForCoroutine(state, argn) > 1) {
                            err = new LuaErrorException(l.toString(-1));
                        }

                    } else {
                        // Asks for exactly one result with no message handler; a non-zero status
                        // leaves the error message on top of the stack.
                        if (l.pcall(argn, 1, 0) != 0) {
                            System.err.println("Lua Error: " + l.toString(-1));
                            l.unbindThreadTable();
                            err = new LuaErrorException(l.toString(-1));
                        } else {
                            if (l.getTop() >= base) {
                                ret = l.toObject(base);
                            }

                            l.unbindThreadTable();
                        }
                    }

                } else {
                    err = new LuaErrorException(String.format("Method (%s) Not Found", methodName));
                    l.unbindThreadTable();
                }

                // A proxy may not return null for a primitive return type, so each primitive gets
                // its zero value, and false for boolean.
                if (ret == null) {
                    if (returnCls == boolean.class) {
                        ret = false;
                    } else if (returnCls == int.class) {
                        ret = 0;
                    } else if (returnCls == long.class) {
                        ret = 0L;
                    } else if (returnCls == float.class) {
                        ret = 0f;
                    } else if (returnCls == double.class) {
                        ret = 0d;
                    } else if (returnCls == short.class) {
                        ret = (short) 0;
                    } else if (returnCls == byte.class) {
                        ret = (byte) 0;
                    } else if (returnCls == char.class) {
                        ret = (char) 0;
                    }
                } else if (returnCls == String.class) {
                    // Number 转String
                    if (!(ret instanceof String) && ret != null) {
                        // A numeric Lua result comes back as a Java number, so a String-returning
                        // method gets its text form, for example "3.0".
                        ret = ret.toString();
                    }
                }

                // Thrown only after the result handling above; both finally blocks still release
                // the thread reference, the lock and the count.
                if (err != null) {
                    throw err;
                }

                return ret;
            } finally {
                // 处理子线程消亡
                state.LunRef(LuaState.LUA_REGISTRYINDEX, ref);
            }
        } finally {
            state.unlock();
            state.decrRef();
        }
    }
}
