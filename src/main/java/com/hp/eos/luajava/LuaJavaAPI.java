/*
 * Static bridge functions that Lua calls with a raw state pointer: each wraps it in a LuaState,
 * reads its arguments from the Lua stack, pushes its results and returns how many values it
 * pushed. The index and newindex overloads forward table access to Java objects, attaching the
 * current state only while objects that implement LuaTableCompatibleState run. setInterval and
 * clearInterval create and stop EOSTimer objects, and jsonEncode and jsonDecode convert between
 * JSON text and Java maps and lists through JSONUtil. async and coroutine-mode invoke hand work to
 * one shared thread pool, and invoke finds its target through getMethod and compareTypes. Many
 * failures are reported to Lua as a message followed by false.
 */
package com.hp.eos.luajava;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.utils.JSONUtil;
import com.hp.eos.android.utils.OSUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Additional API available to Lua. These are API functions that
 * are not part of the normal Lua or LuaJava libraries.
 */

public final class LuaJavaAPI {
    /**
     * One pool of three threads is shared by async and by coroutine-mode invoke, so a fourth task
     * waits in the queue until a thread is free.
     */
    private static final Executor asyncExecutor = Executors.newFixedThreadPool(3);

    private LuaJavaAPI() {
    }

    /**
     * Pushes nothing and returns 0 for a null object or for IGNORE_VALUE; otherwise it pushes the
     * value and returns 1.
     */
    public static int index(final long stateL, LuaTableCompatibleIndex obj, Object key) {
        if (obj == null) {
            return 0;
        }

        final LuaState L = new LuaState(stateL);
        boolean isState = obj instanceof LuaTableCompatibleState;
        if (isState) {
            ((LuaTableCompatibleState) obj).setCurrentState(L);
        }

        Object value = obj.index(key);

        if (isState) {
            ((LuaTableCompatibleState) obj).setCurrentState(null);
        }

        // IGNORE_VALUE is compared by identity, so only that exact sentinel object means "no
        // value" and leaves the stack unchanged.
        if (value == LuaTableCompatibleIndex.IGNORE_VALUE) {
            return 0;
        } else {
            L.pushObject(value);

            return 1;
        }
    }

    /**
     * Runs the object's __gc hook and always returns 0, because nothing is pushed.
     */
    public static int gc(final long stateL, LuaTableCompatibleGC obj) {
        if (obj == null) {
            return 0;
        }

        obj.__gc();

        return 0;
    }

    /**
     * Numeric-key form of index, with the same state attach, clear and push steps.
     */
    public static int index(final long state, LuaTableCompatibleIndex obj, double key) {
        if (obj == null) {
            return 0;
        }

        final LuaState L = new LuaState(state);
        boolean isState = obj instanceof LuaTableCompatibleState;
        if (isState) {
            ((LuaTableCompatibleState) obj).setCurrentState(L);
        }

        Object value = obj.index(key);

        if (isState) {
            ((LuaTableCompatibleState) obj).setCurrentState(null);
        }

        if (value == LuaTableCompatibleIndex.IGNORE_VALUE) {
            return 0;
        } else {
            L.pushObject(value);

            return 1;
        }

    }

    /**
     * The value being assigned is read from the top of the stack (index -1); the result is 1 when
     * the object accepts the assignment and 0 otherwise.
     */
    public static int newindex(final long state, LuaTableCompatibleNewIndex obj, Object key) {
        if (obj == null) {
            return 0;
        }

        final LuaState L = new LuaState(state);
        boolean isState = obj instanceof LuaTableCompatibleState;
        if (isState) {
            ((LuaTableCompatibleState) obj).setCurrentState(L);
        }

        int ret = obj.newindex(key, L.toObject(-1)) ? 1 : 0;

        if (isState) {
            ((LuaTableCompatibleState) obj).setCurrentState(null);
        }

        return ret;
    }

    public static int newindex(final long state, LuaTableCompatibleNewIndex obj, double key) {
        if (obj == null) {
            return 0;
        }

        final LuaState L = new LuaState(state);
        boolean isState = obj instanceof LuaTableCompatibleState;
        if (isState) {
            ((LuaTableCompatibleState) obj).setCurrentState(L);
        }

        int ret = obj.newindex(key, L.toObject(-1)) ? 1 : 0;

        if (isState) {
            ((LuaTableCompatibleState) obj).setCurrentState(null);
        }

        return ret;
    }

    /**
     * Expects (function, interval [, end]); it pushes nothing and returns 0 when there are fewer
     * than two arguments, the callback is nil or the interval is not positive.
     */
    public static int setInterval(long state) {
        final LuaState L = new LuaState(state);
        if (L.getTop() < 2) {
            return 0;
        }

        Object callback = L.toObject(1);

        if (callback == null)
            return 0;

        if (!(callback instanceof LuaFunction)) {
            L.pushString("setInterval requires function as the first parameter.");
            L.pushBoolean(false);

            return 2;
        }

        double interval = L.toNumber(2);

        // Written as a negated comparison so that NaN, for which every comparison is false, is
        // rejected along with 0 and negative values.
        if (!(interval > 0))
            return 0;

        // With no third argument the timer has no end; a given end is checked as a number and
        // truncated, so 5000.9 becomes 5000.
        long end = Long.MAX_VALUE;

        if (L.getTop() > 2) {
            end = (long) L.LcheckNumber(3);
        }

        Object ret = new EOSTimer((LuaFunction)callback, interval, end);

        L.pushObject(ret);

        return 1;
    }

    /**
     * Converts nil, Map, List, String or Double; every other type falls through to "unsupported
     * encode type" followed by false.
     */
    public static int jsonEncode(long state) {
        final LuaState L = new LuaState(state);
        if (L.getTop() < 1) {
            return 0;
        }

        Object obj = L.toObject(1);
        try {
            if (obj == null) {
                L.pushNil();
                return 1;
            } else if (obj instanceof Map) {
                JSONObject jsonObject = JSONUtil.fromJavaMap((Map) obj);

                L.pushString(jsonObject.toString());
                return 1;
            } else if (obj instanceof List) {
                JSONArray jsonArray = JSONUtil.fromJavaList((List) obj);

                L.pushString(jsonArray.toString());
                return 1;
            } else if (obj instanceof String) {
                // quote adds the surrounding quotes and escapes the content, so the text a"b is
                // returned as "a\"b".
                L.pushString(JSONObject.quote((String) obj));
                return 1;
            } else if (obj instanceof Double) {
                // A Double is handed back as a Lua number rather than as JSON text.
                L.pushNumber((Double) obj);
                return 1;
            }

        } catch (JSONException e) {
            L.pushString(e.getLocalizedMessage());
            L.pushBoolean(false);

            return 2;
        }
        L.pushString("unsupported encode type");
        L.pushBoolean(false);

        return 2;
    }

    /**
     * Returns one decoded value, or nil plus an error message.
     */
    public static int jsonDecode(long state) {
        final LuaState L = new LuaState(state);
        if (L.getTop() < 1) {
            return 0;
        }

        String text = L.toString(1);
        if (text == null)
            return 0;

        // A leading byte-order mark U+FEFF is removed explicitly because trim only strips
        // characters up to the space character.
        if (text.startsWith("\ufeff")) {
            text = text.substring(1);
        }

        text = text.trim();

        try {
            // Only the first character after trimming picks the parser, so "  [1,2]" decodes as a
            // list while a bare 42 or a quoted string is rejected as an invalid format.
            if (text.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(text);

                Map map = JSONUtil.toHashMap(jsonObject);
                L.pushObject(map);
            } else if (text.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(text);

                List arrayList = JSONUtil.toArrayList(jsonArray);
                L.pushObject(arrayList);

                return 1;
            } else {
                L.pushNil();
                L.pushString("invalid json format. - " + text);

                return 2;
            }
        } catch (Exception e) {
            // Any failure from parsing or conversion becomes nil plus the exception message, with
            // the input text appended.
            L.pushNil();
            L.pushString(e.getLocalizedMessage() + " - " + text);

            return 2;
        }

        // Only the object branch reaches this line; the array branch returns on its own.
        return 1;
    }

    /**
     * Copies the extra arguments on the calling thread, queues the function on the pool and
     * returns 0 at once, so the caller gets no result from the function.
     */
    public static int async(long state) {
        final LuaState L = new LuaState(state);
        if (L.getTop() < 1) {
            return 0;
        }

        Object func = L.toObject(1);
        if (func == null)
            return 0;

        if (!(func instanceof LuaFunction)) {
            L.pushString("async requires function as the first parameter.");
            L.pushBoolean(false);

            return 2;
        }

        // One slot for each argument after the function; for example async(f, 1, "a") has top 3
        // and gives two slots.
        final Object[] args = new Object[L.getTop() > 1 ? L.getTop() - 1 : 0];
        if (args.length < 0) {
            return 0;
        }

        if (L.getTop() > 1) {
            int i = 2;
            Object arg;
            // Stack index i goes to args[i - 2], because index 1 holds the function.
            while (i <= L.getTop()) {
                arg = L.toObject(i);

                args[i - 2] = arg;

                i++;
            }
        }

        final Object f = func;
        asyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ((LuaFunction) f).executeWithoutReturnValue(args);
                OSUtils.unref(f);
            }
        });

        return 0;
    }

    public static int clearInterval(long state) {
        final LuaState L = new LuaState(state);
        if (L.getTop() < 1) {
            return 0;
        }

        Object obj = L.toObject(1);
        if (obj == null)
            return 0;

        if (!(obj instanceof EOSTimer)) {
            L.pushString("clearInterval requires timer as the first parameter.");
            L.pushBoolean(false);

            return 2;
        }

        ((EOSTimer) obj).clear();

        return 0;
    }

    /**
     * The receiver is at stack index 1 and the call arguments are at 2..top; a LuaJavaClosure
     * skips lookup and runs its own closeure.
     */
    public static int invoke(final long stateL, final Object obj, String methodName) {
        final LuaState L = new LuaState(stateL);
        final LuaState root = L.rootState();
        if (obj instanceof LuaJavaClosure) {
            return ((LuaJavaClosure) obj).closeure(L);
        }

        Method method = null;

        int top = L.getTop();
        // One slot for each argument after the receiver; getMethod fills it in place with the
        // converted values of the method it picks.
        final Object[] objs = new Object[top - 1];

        ArrayList<String> arrayList = new ArrayList<String>();
        // Names are tried in this order: _COROUTINE_ name, _LUA_ name, then the _LUA_ and plain
        // camelCase forms when the name has underscores, and last the name as given.
        arrayList.add("_COROUTINE_" + methodName);
        arrayList.add("_LUA_" + methodName);

        if (methodName.contains("_")) {
            StringBuilder builder = new StringBuilder(methodName);

            // snake_case to camelCase: "_x" becomes "X"
            int offset = 0;
            // The loop stops at an underscore at position 0 or at the very end; for example
            // "get_user_name" becomes "getUser_name" and then "getUserName".
            while (builder.indexOf("_", offset) > 0 && (builder.length() > builder.indexOf("_", offset) + 1)) {
                int idx = builder.indexOf("_", offset);

                builder.replace(idx, idx + 2, builder.substring(idx + 1, idx + 2).toUpperCase(Locale.US));

                // Removing the underscore shifts the rest of the text left by one, so the next
                // search starts again at the replaced position.
                offset = idx;
            }

            arrayList.add("_LUA_" + builder.toString());
            arrayList.add(builder.toString());
        }

        arrayList.add(methodName);

        boolean isCoroutine = false;
        Class<?> clazz = obj.getClass();
        for (int i = 0; i < arrayList.size(); i++) {
            String name = arrayList.get(i);
            method = getMethod(L, clazz, name, objs, top);

            if (method != null) {
                // Coroutine mode is used only when the _COROUTINE_ name matched and the state
                // reports it can run as a coroutine; otherwise that method runs synchronously.
                if (i == 0 && L.canCoroutine()) {
                    isCoroutine = true;
                }

                break;
            }
        }

        try {
            if (method != null) {
                if (Modifier.isPublic(method.getModifiers())) {
                    // setAccessible(true) turns off the language access check for later reflective
                    // calls, which matters for public methods declared in non-public classes.
                    method.setAccessible(true);
                }

                // A static method is refused with a message and false, even when its name and
                // arguments matched.
                if (Modifier.isStatic(method.getModifiers())) {
                    L.pushString("Forbidden static method '" + methodName + "' on " + getDescription(obj));
                    L.pushBoolean(false);

                    return 2;
                }

                if (isCoroutine) {
                    // The root reference count is raised and the running thread is stored in the
                    // registry, so both stay alive until the worker has resumed the coroutine.
                    root.incrRef();
                    L.pushThread();

                    final Method finalMethod = method;
                    final int orgRef = L.Lref(LuaState.LUA_REGISTRYINDEX);
                    asyncExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                            }

                            // Two covers both the (value, true) and the (trace, false) results; a
                            // PackedArray changes this to its length plus one.
                            int retCount = 2;
                            try {
                                try {
                                    Object ret = null;
                                    if (obj instanceof LuaTableCompatibleState) {
                                        ((LuaTableCompatibleState)obj).setCurrentState(L);
                                    }
                                    ret = finalMethod.invoke(obj, objs);
                                    if (obj instanceof LuaTableCompatibleState) {
                                        ((LuaTableCompatibleState)obj).setCurrentState(null);
                                    }

                                    // A PackedArray is spread into several Lua return values
                                    // followed by true; for example a three-element array gives
                                    // four values.
                                    if (ret instanceof PackedArray) {
                                        Object[] obs = ((PackedArray)ret).array;

                                        for (Object o : obs) {
                                            L.pushObject(o);
                                        }
                                        L.pushBoolean(true);

                                        retCount = obs.length + 1;
                                    } else {
                                        L.pushObject(ret);
                                        L.pushBoolean(true);
                                    }
                                } catch (Exception e) {
                                    // The error result is the full stack-trace text followed by
                                    // false.
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    PrintStream ps = new PrintStream(baos);
                                    e.printStackTrace(ps);

                                    L.pushString(baos.toString());
                                    L.pushBoolean(false);
                                }
                            } catch (Throwable t) {
                                // If a Throwable escapes, the coroutine is resumed with no values
                                // before it is rethrown.
                                L.resumeForCoroutine(null, 0);
                                throw t;
                            }

                            // Resumes the coroutine with the pushed results, then releases the
                            // registry entry and the root count taken before the task was queued.
                            L.resumeForCoroutine(null, retCount);
                            L.LunRef(LuaState.LUA_REGISTRYINDEX, orgRef);
                            root.decrRef();
                        }
                    });

                    // Returns 0 here; the results reach Lua later through resumeForCoroutine.
                    return 0;
                } else {
                    try {
                        // The state stays locked for the call and the result pushes, and the
                        // finally block unlocks it on every exit, including exceptions.
                        L.lock();
                        Object ret = null;
                        if (obj instanceof LuaTableCompatibleState) {
                            ((LuaTableCompatibleState)obj).setCurrentState(L);
                        }
                        ret = method.invoke(obj, objs);
                        if (obj instanceof LuaTableCompatibleState) {
                            ((LuaTableCompatibleState)obj).setCurrentState(null);
                        }

                        if (ret instanceof PackedArray) {
                            Object[] obs = ((PackedArray)ret).array;

                            for (Object o : obs) {
                                L.pushObject(o);
                            }

                            L.pushBoolean(true);
                            return obs.length + 1;
                        } else {
                            L.pushObject(ret);
                            L.pushBoolean(true);

                            return 2;
                        }
                    } finally {
                        L.unlock();
                    }
                }
            }
        } catch (Exception e) {
            // A failure in the reflective call is printed and also returned to Lua as its
            // stack-trace text followed by false.
            e.printStackTrace();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(baos);
            e.printStackTrace(ps);

            L.pushString(baos.toString());
            L.pushBoolean(false);

            return 2;
        }

        // Reached when no candidate name matched; the message lists every name that was tried.
        L.pushString("Invalid method '" + arrayList + "' on " + getDescription(obj));

        L.pushBoolean(false);


        return 2;
    }


    /**
     * For a Delegate, its target is reported in error messages instead of the wrapper.
     */
    private static Object getDescription(Object object) {
        if (object instanceof Delegate) {
            return ((Delegate)object).getTarget();
        } else {
            return object;
        }
    }

    /**
     * Converts the Lua value at stack index p for a parameter of type clazz and throws to reject
     * the pairing; booleans and tables are passed without a type check, and nil becomes null.
     */
    private static Object compareTypes(LuaState L, Class<?> clazz, int p) {
        Object obj = null;
        if (L.isBoolean(p)) {
            obj = L.toBoolean(p);

        } else if (L.type(p) == 4) { // string
            // A string is passed only if the parameter accepts String; otherwise the method is
            // rejected.
            if (clazz.isAssignableFrom(String.class)) {
                obj = L.toString(p);
            } else {
                throw new IllegalArgumentException("string not assignable to " + clazz.getName());
            }
        } else if (L.type(p) == 3) { // number
            Double number = L.toNumber(p);

            // When convertLuaNumber returns null, the unconverted Double is passed instead.
            Number convertedNumber = LuaState.convertLuaNumber(number, clazz);
            if (convertedNumber == null && clazz instanceof Object) {
                // try casting to Double as last resort
                obj = number;
            } else {
                obj = convertedNumber;
            }
        } else if (L.type(p) == 5) { // table
            obj = L.toObject(p);
        } else if (!L.isNil(p)){
            obj = L.toObject(p);
        }

        return obj;
    }

    /**
     * Scans the class's public methods, including inherited ones, for the name with exactly top -
     * 1 parameters; the first candidate whose arguments all convert wins, so with overloads the
     * choice follows the unspecified order of getMethods.
     */
    private static Method getMethod(LuaState L, Class<?> baseClass, String methodName, Object[] args, int top) {
        Method ret = null;

        int maxParams = top - 1;
        // A scratch array keeps a candidate that fails halfway from leaving partial values in the
        // caller's args.
        Object[] setObjs = new Object[maxParams];

        // Search for the method with the same name and parameters.
        // (From Lua we don't care about the method return type.)
        Method methods[] = baseClass.getMethods();
        for (Method method : methods) {
            if (method.getName().equals(methodName)) {
                Class<?>[] argTypes = method.getParameterTypes();

                // If quantity of parameters doesn't match, it definitely isn't the method.
                if(argTypes.length != maxParams) {
                    continue;
                }

                // Var to determine if we are definitely not a match.
                boolean scrap = false;
                for (int i = 0; i < argTypes.length; i++) {
                    // Start at index 2, since index1 is the object.
                    Class<?> argType =  argTypes[i];

                    // Compare types. Scrap if incompatible.
                    try {
                        setObjs[i] = compareTypes(L, argType, i+2);
                    } catch (Exception e) {
                        // The conversion error is printed and this candidate is dropped in favour
                        // of the next one.
                        e.printStackTrace();
                        scrap = true;
                        break;
                    }
                }

                if (!scrap) {
                    int i = 0;
                    while (i < maxParams) {
                        args[i] = setObjs[i];
                        i += 1;
                    }

                    // The first method whose arguments could all be converted is taken.
                    return method;
                }
            }
        }

        // At this point, no matches, so return null.
        return ret;
    }


}
