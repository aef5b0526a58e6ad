/*
 * Offers index-based stack operations over per-thread lists of LuaValues, with the globals,
 * registry, lock, reference count and Java-object metatable shared in Root. A Java object pushed
 * into Lua becomes JavaObject userdata, whose __index and __newindex go through LuaJavaAPI. The
 * API functions registered at startup are reflective wrappers around static methods that take a
 * handle. Each call into Java pushes a frame and releases the lock, then takes it back afterwards.
 * When such a call returns no results it may yield the coroutine instead. THREADS maps each handle
 * to its ThreadData, so a LuaState can be rebuilt from a handle until close or unbindThreadTable
 * forgets it.
 */
package com.hp.eos.luajava;

import com.hp.eos.android.utils.ZipUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaThread;
import org.luaj.vm2.LuaUserdata;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

/**
 * The Lua engine: a Lua 5.2 interpreter (LuaJ) behind the C-API-shaped members the code calls.
 * A handle (long) names a Lua thread; each thread has a value stack, and every call from Lua into
 * Java gets a frame of its own that holds the call's arguments at 1..n. All threads of one root
 * state share its registry (registry[1] the main thread, registry[2] the globals), its lock and
 * its reference count. Lua holds the lock while it runs and lets go of it around each call into
 * Java.
 */
public class LuaState {
    /**
     * The same pseudo-index value as in C Lua 5.2. get maps it to the root's registry table
     * instead of a stack slot.
     */
    public static final int LUA_REGISTRYINDEX = -1001000;
    public static final int LUA_OK = 0;
    public static final int LUA_YIELD = 1;
    public static final int LUA_ERRRUN = 2;
    /**
     * pushResults treats any negative count as "all results", not only -1.
     */
    public static final int LUA_MULTRET = -1;

    public enum LUA_GC {
        LUA_GCSTOP, LUA_GCRESTART, LUA_GCCOLLECT, LUA_GCCOUNT, LUA_GCCOUNTB, LUA_GCSTEP, LUA_GCSETPAUSE,
        LUA_GCSETSTEPMUL, LUA_GCISRUNNING
    }

    /**
     * Indexed by LuaJ's type constants 0 to 8 (nil to thread). typeName returns "no value" for
     * anything outside that range.
     */
    private static final String[] TYPE_NAMES = { "nil", "boolean", "userdata", "number", "string", "table",
            "function", "userdata", "thread" };
    /**
     * Handles start at 1 and are never reused, even after a thread is forgotten.
     */
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    /**
     * Static and shared by every root, so a handle can be looked up from any Java thread. Only
     * close and unbindThreadTable remove entries.
     */
    private static final Map<Long, ThreadData> THREADS = new ConcurrentHashMap<Long, ThreadData>();
    /**
     * The ThreadData that runs Lua on the current Java thread. pcall and a coroutine's body set
     * it; Root.running reads it to choose the stack that a call into Java uses.
     */
    private static final ThreadLocal<ThreadData> RUNNING = new ThreadLocal<ThreadData>();
    private static boolean loaded;

    private final ThreadData td;

    /** Opens a new root state with the standard libraries and the Java API as globals. */
    public LuaState() {
        this(new Root().main);
    }

    /** The state of the Lua thread with this handle. */
    public LuaState(long handle) {
        // A handle that was never issued, or has been forgotten, gives null here, and the private
        // constructor then throws.
        this(THREADS.get(handle));
    }

    private LuaState(ThreadData td) {
        if (td == null) {
            throw new IllegalStateException("no Lua thread for this handle");
        }
        this.td = td;
    }

    /** Loads the native library of the project (CMemoryBlock's memory). */
    public static synchronized void hello() {
        if (!loaded) {
            System.loadLibrary("cmemoryblock");
            loaded = true;
        }
    }

    public long getHandle() {
        return td.handle;
    }

    // ---------------------------------------------------------------- root, lock and counts

    public LuaState rootState() {
        return new LuaState(td.root.main);
    }

    public boolean isValid() {
        // False for every thread of a root once close has run. LunRef checks it so that nothing is
        // written into a closed root's registry.
        return !td.root.closed;
    }

    public void lock() {
        td.root.lock.lock();
    }

    public void unlock() {
        // Unlocking without holding the lock does nothing instead of throwing
        // IllegalMonitorStateException, so unbalanced unlock calls are tolerated.
        if (td.root.lock.isHeldByCurrentThread()) {
            td.root.lock.unlock();
        }
    }

    public void incrRef() {
        // The count starts at 1 when the Root is created, so a single decrRef with no incrRef
        // closes the root.
        td.root.refs.incrementAndGet();
    }

    /** When the last count goes, the root state is closed and its threads forgotten. */
    public void decrRef() {
        if (td.root.refs.decrementAndGet() == 0) {
            close();
        }
    }

    public void close() {
        Root root = td.root;
        // The root is marked closed before its handles are dropped, so isValid already reports
        // false while the map is being cleaned.
        root.closed = true;
        // Iterates a copy of the shared map's values and removes only this root's threads; other
        // roots keep their handles.
        for (ThreadData t : new ArrayList<ThreadData>(THREADS.values())) {
            if (t.root == root) {
                THREADS.remove(t.handle);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by ThreadData, so new LuaState(getHandle()) equals the state it was made
        // from.
        return o instanceof LuaState && ((LuaState) o).td == td;
    }

    @Override
    public int hashCode() {
        return td.hashCode();
    }

    // ---------------------------------------------------------------- the stack

    private List<LuaValue> stack() {
        // Uses the innermost frame of a call into Java on this Java thread, or the thread's base
        // stack when there is none. That is why index 1 inside a Java function is its first
        // argument.
        ArrayList<LuaValue> frame = td.frames.get().peek();
        return frame != null ? frame : td.base;
    }

    private LuaValue get(int idx) {
        if (idx == LUA_REGISTRYINDEX) {
            return td.root.registry;
        }
        List<LuaValue> s = stack();
        // Positive indices count from the bottom starting at 1, negative ones from the top. With 3
        // values, -1 maps to list index 2 and 1 maps to index 0. An index out of range gives NONE
        // instead of throwing.
        int i = idx > 0 ? idx - 1 : s.size() + idx;
        return i >= 0 && i < s.size() ? s.get(i) : LuaValue.NONE;
    }

    private int absIndex(int idx) {
        // Zero and negative indices are resolved against the current top; with a top of 5, -1
        // becomes 5.
        return idx > 0 || idx == LUA_REGISTRYINDEX ? idx : getTop() + idx + 1;
    }

    private void push(LuaValue v) {
        // A Java null is stored as NIL, so the list never holds null.
        stack().add(v == null ? LuaValue.NIL : v);
    }

    private LuaValue popValue() {
        List<LuaValue> s = stack();
        // An empty stack pops NIL instead of failing, so setField or setTable on an empty stack
        // stores nil.
        return s.isEmpty() ? LuaValue.NIL : s.remove(s.size() - 1);
    }

    public int getTop() {
        return stack().size();
    }

    public void setTop(int idx) {
        List<LuaValue> s = stack();
        // A negative idx counts from the top, as in C's lua_settop: with 5 values, -2 keeps 4.
        // Growing the stack pads it with NIL.
        int n = idx >= 0 ? idx : s.size() + idx + 1;
        while (s.size() > n) {
            s.remove(s.size() - 1);
        }
        while (s.size() < n) {
            s.add(LuaValue.NIL);
        }
    }

    public void pop(int n) {
        // For example, pop(2) on 5 values calls setTop(-3), which leaves 3.
        setTop(-n - 1);
    }

    public void pushValue(int idx) {
        push(get(idx));
    }

    public void pushNil() {
        push(LuaValue.NIL);
    }

    public void pushNumber(double n) {
        push(LuaValue.valueOf(n));
    }

    public void pushString(String s) {
        push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
    }

    public void pushBoolean(boolean b) {
        push(LuaValue.valueOf(b));
    }

    public void newTable() {
        push(new org.luaj.vm2.LuaTable());
    }

    /** Pushes this thread itself; 1 when it is the main thread. */
    public int pushThread() {
        push(td.value);
        // Returns 1 only for the root's main thread, as lua_pushthread does.
        return td == td.root.main ? 1 : 0;
    }

    public void pushJavaClosure(final LuaJavaClosure closure) {
        push(new JavaClosureFunction(td.root, closure));
    }

    public void pushObject(Object obj) {
        // Each push uses a fresh identity map. Shared or cyclic Java structures are converted once
        // within one push, but two pushes of the same object give different Lua values.
        push(td.root.toLua(obj, new IdentityHashMap<Object, LuaValue>()));
    }

    public int type(int idx) {
        LuaValue v = get(idx);
        // ThreadValue is LuaJ userdata, so it is reported as TTHREAD here to behave like a Lua
        // thread.
        return v instanceof ThreadValue ? LuaValue.TTHREAD : v.type();
    }

    public String typeName(int type) {
        return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "no value";
    }

    public boolean isNil(int idx) {
        return get(idx).isnil();
    }

    public boolean isBoolean(int idx) {
        return get(idx).isboolean();
    }

    public boolean isFunction(int idx) {
        return get(idx).isfunction();
    }

    public boolean isJavaObject(int idx) {
        return get(idx) instanceof JavaObject;
    }

    public boolean toBoolean(int idx) {
        return get(idx).toboolean();
    }

    public double toNumber(int idx) {
        return get(idx).todouble();
    }

    public String toString(int idx) {
        LuaValue v = get(idx);
        // Numbers count as strings in LuaJ, so they convert as well; a table, nil or boolean gives
        // null.
        return v.isstring() ? v.tojstring() : null;
    }

    public Object toJavaObject(int idx) {
        LuaValue v = get(idx);
        // Only JavaObject userdata counts; other userdata, ThreadValue included, gives null.
        return v instanceof JavaObject ? ((JavaObject) v).userdata() : null;
    }

    public Object toObject(int idx) {
        // Converts deeply through Root.toJava: tables become lists or maps, and functions become
        // LuaFunction objects backed by the registry.
        return td.root.toJava(get(idx), new IdentityHashMap<LuaValue, Object>());
    }

    /** luaL_checknumber: the number at idx, or a Lua error. */
    public double LcheckNumber(int idx) {
        LuaValue v = get(idx);
        // Accepts a number or a string that LuaJ can read as a number. The message shows idx as it
        // was given, so a negative index appears negative.
        if (v.type() != LuaValue.TNUMBER && !v.isnumber()) {
            throw new LuaError("bad argument #" + idx + " (number expected, got " + v.typename() + ")");
        }
        return v.todouble();
    }

    // ---------------------------------------------------------------- tables

    public void getGlobal(String name) {
        // Reads the root's globals, never an environment table that was passed to loadBuffer.
        push(td.root.globals.get(name));
    }

    public void setGlobal(String name) {
        td.root.globals.set(name, popValue());
    }

    public void getField(int idx, String k) {
        // LuaValue.get and set honour metatables, so reading a field of a JavaObject here can call
        // into Java through index.
        push(get(idx).get(k));
    }

    public void setField(int idx, String k) {
        LuaValue t = get(idx);
        t.set(k, popValue());
    }

    public void getTable(int idx) {
        LuaValue t = get(idx);
        // The key is popped before the value is pushed, so the result takes the key's slot.
        push(t.get(popValue()));
    }

    public void setTable(int idx) {
        LuaValue t = get(idx);
        // Expects the key below the value. Both are popped, the value first.
        LuaValue v = popValue();
        LuaValue k = popValue();
        t.set(k, v);
    }

    public void rawGetI(int idx, int n) {
        push(get(idx).rawget(n));
    }

    public int getMetaTable(int idx) {
        LuaValue mt = get(idx).getmetatable();
        // Pushes nothing and returns 0 when there is no metatable, so callers must check the
        // result before popping.
        if (mt == null || mt.isnil()) {
            return 0;
        }
        push(mt);
        return 1;
    }

    public int setMetaTable(int idx) {
        LuaValue t = get(idx);
        LuaValue mt = popValue();
        // A nil metatable clears it. The return is always 1.
        t.setmetatable(mt.isnil() ? null : mt);
        return 1;
    }

    public int next(int idx) {
        LuaValue t = get(idx);
        // Pops the previous key (nil to start). After the last entry it pushes nothing and returns
        // 0, so a loop must not pop after that call.
        Varargs n = t.next(popValue());
        if (n.arg1().isnil()) {
            return 0;
        }
        push(n.arg1());
        push(n.arg(2));
        return 1;
    }

    /** luaL_ref: pops the top value into the table at idx and returns its key (-1 for nil). */
    public int Lref(int idx) {
        LuaValue t = get(idx);
        LuaValue v = popValue();
        if (v.isnil()) {
            return -1;
        }
        // Locking the table keeps the free list consistent when Lref and LunRef run on it
        // concurrently.
        synchronized (t) {
            // Slot 0 heads a free list in which each freed slot holds the next free key. After
            // freeing 4 and then 7, slot 0 holds 7 and slot 7 holds 4. The next Lref returns 7 and
            // sets slot 0 back to 4.
            int ref = t.rawget(0).toint();
            if (ref != 0) {
                t.rawset(0, t.rawget(ref));
            } else {
                // With no free key, the value goes after the array part. In the registry, 1 and 2
                // are taken from the start, so its first new reference is 3.
                ref = t.rawlen() + 1;
            }
            t.rawset(ref, v);
            return ref;
        }
    }

    /** luaL_unref: frees the key ref of the table at idx. */
    public void LunRef(int idx, int ref) {
        // A negative key, such as the -1 that Lref returns for nil, is ignored, as is any call on
        // a closed root.
        if (ref < 0 || !isValid()) {
            return;
        }
        LuaValue t = get(idx);
        synchronized (t) {
            t.rawset(ref, t.rawget(0));
            t.rawset(0, LuaValue.valueOf(ref));
        }
    }

    // ---------------------------------------------------------------- threads and calls

    /** Creates a Lua thread of this root, pushes it and returns its state. */
    public LuaState newThread() {
        // The new thread shares the root's registry, globals and lock. Its ThreadData constructor
        // puts it in THREADS.
        ThreadData t = new ThreadData(td.root);
        push(t.value);
        return new LuaState(t);
    }

    /** Moves the top n values of this stack to the stack of to. */
    public void xmove(LuaState to, int n) {
        List<LuaValue> s = stack();
        // The values are copied out, in order, before the source shrinks. n must not exceed this
        // stack's top.
        List<LuaValue> moved = new ArrayList<LuaValue>(s.subList(s.size() - n, s.size()));
        setTop(-n - 1);
        to.stack().addAll(moved);
    }

    /** Clears this thread's stack and forgets its handle: the thread is not used again. */
    public void unbindThreadTable() {
        // The main thread is never unbound; its stack and handle last until the root is closed.
        if (td != td.root.main) {
            td.base.clear();
            THREADS.remove(td.handle);
        }
    }

    /** True while this thread runs as a coroutine, so that a call into Java may yield it. */
    public boolean canCoroutine() {
        return td.resumable && td.coroutine != null;
    }

    /**
     * Calls the function below the nargs arguments on top of the stack on this Java thread. The
     * results (all when nresults is -1) replace them; on an error, status 2 and the message.
     */
    public int pcall(int nargs, int nresults, int errfunc) {
        // The function sits below its arguments, so the arguments are popped first (popArgs keeps
        // their order) and the function after them.
        Varargs args = popArgs(nargs);
        LuaValue f = popValue();
        // The previous running thread is restored in finally, so a nested pcall made from inside a
        // Java call leaves the outer thread in place.
        ThreadData previous = RUNNING.get();
        RUNNING.set(td);
        // The lock is reentrant, and callJava drops every hold around Java code and later restores
        // the same count.
        lock();
        try {
            pushResults(f.invoke(args), nresults);
            return LUA_OK;
        } catch (LuaError e) {
            push(LuaValue.valueOf(e.getMessage()));
            return LUA_ERRRUN;
        } catch (RuntimeException e) {
            push(LuaValue.valueOf(String.valueOf(e)));
            return LUA_ERRRUN;
        } finally {
            unlock();
            RUNNING.set(previous);
        }
    }

    /**
     * Starts or resumes this thread as a coroutine with the nargs values on top of the stack (a
     * new thread starts the function below them). Returns 0 when it ended, 1 when it yielded, and
     * 2 on an error with the message on top of the stack; yielded or returned values are pushed.
     */
    public int resumeForCoroutine(LuaState from, int nargs) {
        Varargs args = popArgs(nargs);
        final ThreadData t = td;
        // Locking the ThreadData means two Java threads resuming a new thread at the same moment
        // create only one LuaThread.
        synchronized (t) {
            if (t.coroutine == null) {
                // Only the first resume pops the function from below the arguments; later resumes
                // take just the arguments.
                final LuaValue f = popValue();
                t.coroutine = new LuaThread(t.root.globals, new VarArgFunction() {
                    @Override
                    public Varargs invoke(Varargs a) {
                        // Runs on the coroutine's own Java thread, so it marks this ThreadData as
                        // running there and takes the root lock for the coroutine's Lua code.
                        RUNNING.set(t);
                        t.root.lock.lock();
                        try {
                            return f.invoke(a);
                        } finally {
                            // Drops every hold this coroutine thread has when the body ends,
                            // whether it returns or throws.
                            t.root.releaseAll();
                        }
                    }
                });
            }
        }
        // The coroutine's own thread takes the lock while Lua runs, so this one lets go of it.
        int holds = t.root.releaseAll();
        Varargs r;
        try {
            // Set before resuming and never cleared anywhere in this class, so a thread stays able
            // to yield from API calls once it has been resumed.
            t.resumable = true;
            while ("running".equals(t.coroutine.getStatus())) {
                // resumed from Java before it got to its yield
                Thread.yield();
            }
            r = t.coroutine.resume(args);
        } finally {
            // The caller's holds come back even if resume throws, so the caller's lock and unlock
            // stay balanced.
            t.root.reacquire(holds);
        }
        // On an error, LuaJ's resume returns false and the message as its first two values.
        if (!r.arg1().toboolean()) {
            push(r.arg(2));
            return LUA_ERRRUN;
        }
        // The leading true is skipped, and everything that was yielded or returned is pushed.
        pushResults(r.subargs(2), LUA_MULTRET);
        // Returns 0 once the coroutine is dead; any other status after a resume counts as a yield.
        return "dead".equals(t.coroutine.getStatus()) ? LUA_OK : LUA_YIELD;
    }

    private Varargs popArgs(int n) {
        // Fills the array from the end because the last argument is on top. If the stack is short,
        // the missing slots become NIL from popValue.
        LuaValue[] a = new LuaValue[n];
        for (int i = n - 1; i >= 0; i--) {
            a[i] = popValue();
        }
        return LuaValue.varargsOf(a);
    }

    private void pushResults(Varargs r, int nresults) {
        // A fixed nresults larger than the number of results pads with NIL, because Varargs.arg
        // past the end returns NIL.
        int n = nresults < 0 ? r.narg() : nresults;
        for (int i = 1; i <= n; i++) {
            push(r.arg(i));
        }
    }

    /** Loads a chunk into the environment env (a registry reference; 0 for the globals). */
    public int loadBuffer(byte[] buff, String chunkname, int env) {
        // An env of 0 or less means the globals; a positive value is looked up as a registry key.
        LuaValue e = env > 0 ? td.root.registry.rawget(env) : td.root.globals;
        try {
            // The "@" prefix makes LuaJ treat the chunk name as a file name in its messages, and
            // the "bt" mode accepts both binary and text chunks.
            push(td.root.globals.load(new java.io.ByteArrayInputStream(buff), "@" + chunkname, "bt", e));
            return LUA_OK;
        } catch (LuaError ex) {
            push(LuaValue.valueOf(ex.getMessage()));
            // Any load error returns 3 with the message pushed; runFileAtPath also returns 3 for a
            // file it cannot read.
            return 3;
        }
    }

    /** Loads and runs a chunk; an error goes to LuaAndroidAPI.LuaError and its status is returned. */
    public int runBuffer(byte[] buff, String chunkname, int env) {
        // The lock is held across both load and pcall, so the whole chunk runs under the root
        // lock; pcall's own lock is a second reentrant hold.
        lock();
        try {
            int ret = loadBuffer(buff, chunkname, env);
            if (ret == LUA_OK) {
                ret = pcall(0, 0, 0);
            }
            // After a load or runtime error the message is at -1. It is printed, passed to
            // LuaAndroidAPI.LuaError with this state, and then popped, so the stack ends as it
            // started.
            if (ret != LUA_OK) {
                System.err.println("Lua error: " + toString(-1));
                LuaAndroidAPI.LuaError(this);
                pop(1);
            }
            return ret;
        } finally {
            unlock();
        }
    }

    /** Runs the Lua file at path, read through LuaAndroidAPI.loadFile. */
    public int runFileAtPath(String path, int env) {
        // A null from loadFile returns 3 without pushing anything, unlike the errors from
        // loadBuffer.
        byte[] data = LuaAndroidAPI.loadFile(td.handle, path);
        if (data == null) {
            return 3;
        }
        return runBuffer(data, path, env);
    }

    /** A full collection also tells the Java objects whose userdata Lua dropped (__gc). */
    public int gc(LUA_GC what, int data) {
        // Only a full collect asks the JVM to collect, because userdata reaches the queue only
        // after Java's collector has run. Every other option just drains what is already queued.
        // The return is always 0.
        if (what == LUA_GC.LUA_GCCOLLECT) {
            System.gc();
            System.runFinalization();
        }
        td.root.collect();
        return 0;
    }

    // ---------------------------------------------------------------- helpers for callers

    /** Converts a Lua number to the numeric Java type a parameter wants, or null for none. */
    public static Number convertLuaNumber(Double d, Class<?> type) {
        // Narrowing uses Java's casts, so 3.9 becomes 3 for int and 300.0 becomes 44 for byte. Any
        // other parameter type gives null.
        if (type == Integer.TYPE || type == Integer.class) {
            return d.intValue();
        } else if (type == Long.TYPE || type == Long.class) {
            return d.longValue();
        } else if (type == Float.TYPE || type == Float.class) {
            return d.floatValue();
        } else if (type == Double.TYPE || type == Double.class || type == Number.class) {
            return d;
        } else if (type == Short.TYPE || type == Short.class) {
            return d.shortValue();
        } else if (type == Byte.TYPE || type == Byte.class) {
            return d.byteValue();
        }
        return null;
    }

    /** Unpacks a zip file into the folder dst, through ZipUtil's Java unzip. */
    public static void unzip(String zip, String dst) throws IOException {
        ZipUtil.unzip(new FileInputStream(zip), dst);
    }

    // ---------------------------------------------------------------- the implementation

    /** One Lua thread: its value stack, the frames of the calls into Java, its coroutine. */
    private static final class ThreadData {
        final Root root;
        /**
         * Assigned during construction and registered in THREADS at once, so every ThreadData can
         * be found by its handle until it is removed.
         */
        final long handle = NEXT_HANDLE.getAndIncrement();
        /**
         * The stack used outside calls into Java, and also by another Java thread while such a
         * call runs without the lock.
         */
        final ArrayList<LuaValue> base = new ArrayList<LuaValue>();
        /**
         * The frames of the calls into Java, apart for each Java thread: while one thread's call
         * runs without the lock, another thread that takes it works on the base stack, not in
         * that call's frame.
         */
        final ThreadLocal<Deque<ArrayList<LuaValue>>> frames = new ThreadLocal<Deque<ArrayList<LuaValue>>>() {
            @Override
            protected Deque<ArrayList<LuaValue>> initialValue() {
                return new ArrayDeque<ArrayList<LuaValue>>();
            }
        };
        /**
         * There is one ThreadValue per thread, so pushing the same thread twice gives the same Lua
         * value.
         */
        final ThreadValue value = new ThreadValue(this);
        /**
         * Created by the first resumeForCoroutine. It is volatile because it is also read on the
         * coroutine's Java thread.
         */
        volatile LuaThread coroutine;
        volatile boolean resumable;

        ThreadData(Root root) {
            this.root = root;
            THREADS.put(handle, this);
        }
    }

    /** A Lua thread as a Lua value (what pushThread pushes and a reference keeps alive). */
    private static final class ThreadValue extends LuaUserdata {
        /**
         * Carries the ThreadData as its userdata payload; toJava turns it back into a LuaState.
         */
        ThreadValue(ThreadData td) {
            super(td);
        }
    }

    /** A Java object in Lua; fields holds its toLuaTable() entries and values Lua set on it. */
    private static final class JavaObject extends LuaUserdata {
        /**
         * Null until a LuaTableCompatible snapshot is taken or Lua sets a field that Java
         * declines. index checks it before asking Java.
         */
        org.luaj.vm2.LuaTable fields;

        JavaObject(Object obj, LuaValue metatable) {
            super(obj, metatable);
        }
    }

    /** The call of a Java function from Lua, in a frame of its own. */
    private interface JavaCall {
        /**
         * Returns how many values on top of the frame are the results, which is how results()
         * reads them.
         */
        int call(LuaState L);
    }

    /** A LuaJavaClosure as a Lua function; it runs with the lock held, like Lua code. */
    private static final class JavaClosureFunction extends VarArgFunction {
        final Root root;
        final LuaJavaClosure closure;

        JavaClosureFunction(Root root, LuaJavaClosure closure) {
            this.root = root;
            this.closure = closure;
        }

        @Override
        public Varargs invoke(Varargs args) {
            // Unlike callJava, this does not release the lock, so the closure runs while holding
            // it, and returning zero results never yields.
            ThreadData t = root.running();
            ArrayList<LuaValue> frame = root.frame(args);
            // Pushed onto the calling Java thread's frame stack, so index 1 is the closure's first
            // argument. The frame is popped even on an error.
            t.frames.get().push(frame);
            try {
                return results(frame, closure.closeure(new LuaState(t)));
            } finally {
                t.frames.get().pop();
            }
        }
    }

    private static Varargs results(List<LuaValue> frame, int n) {
        // The count is capped at the frame size, so a closure that reports 3 with only 2 values on
        // its frame returns both. The results are the last n values of the frame, whatever lies
        // below them.
        n = Math.min(n, frame.size());
        if (n <= 0) {
            return LuaValue.NONE;
        }
        return LuaValue.varargsOf(frame.subList(frame.size() - n, frame.size()).toArray(new LuaValue[n]));
    }

    /** A root state: the globals, the registry, the lock and what Java objects need. */
    private static final class Root {
        /**
         * standardGlobals provides LuaJ's standard libraries for the JSE platform, including the
         * loader that load uses.
         */
        final Globals globals = JsePlatform.standardGlobals();
        /**
         * Kept apart from the globals. Keys 1 and 2 and the references made by Lref live here, and
         * LUA_REGISTRYINDEX reaches it.
         */
        final org.luaj.vm2.LuaTable registry = new org.luaj.vm2.LuaTable();
        final ReentrantLock lock = new ReentrantLock();
        final AtomicInteger refs = new AtomicInteger(1);
        /**
         * A single metatable shared by every JavaObject of this root.
         */
        final org.luaj.vm2.LuaTable objectMeta = new org.luaj.vm2.LuaTable();
        /**
         * Caches one function per method name. The function reads its object from the first
         * argument, so every object shares it.
         */
        final Map<String, LuaValue> methods = new ConcurrentHashMap<String, LuaValue>();
        final ReferenceQueue<JavaObject> dropped = new ReferenceQueue<JavaObject>();
        /**
         * Each JavaObject that wraps a LuaTableCompatibleGC is tracked by a phantom reference.
         * Once the JVM collects the userdata, the reference appears on dropped, and collect
         * notifies the Java object.
         */
        final Map<Reference<JavaObject>, LuaTableCompatibleGC> collectable =
                new ConcurrentHashMap<Reference<JavaObject>, LuaTableCompatibleGC>();
        final ThreadData main;
        volatile boolean closed;

        Root() {
            main = new ThreadData(this);
            registry.rawset(1, main.value);
            registry.rawset(2, globals);
            // __index and __newindex receive the userdata as self; the cast holds because
            // objectMeta is given only to JavaObject.
            objectMeta.rawset("__index", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue self, LuaValue key) {
                    return index((JavaObject) self, key);
                }
            });
            objectMeta.rawset("__newindex", new ThreeArgFunction() {
                @Override
                public LuaValue call(LuaValue self, LuaValue key, LuaValue value) {
                    newindex((JavaObject) self, key, value);
                    return NONE;
                }
            });
            objectMeta.rawset("__tostring", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue self, LuaValue unused) {
                    // Lua's tostring on a Java object shows that object's own toString.
                    return valueOf(String.valueOf(self.touserdata()));
                }
            });
            // Each name must exist as a static method with a long first parameter, or api throws
            // and the root cannot be built.
            registerApi(globals, LuaJavaAPI.class, "setInterval", "clearInterval", "async", "jsonEncode",
                    "jsonDecode");
            org.luaj.vm2.LuaTable eos = new org.luaj.vm2.LuaTable();
            registerApi(eos, LuaAndroidAPI.class, "space", "animation", "busy", "alert", "confirm");
            globals.set("EOS", eos);
            org.luaj.vm2.LuaTable reg = new org.luaj.vm2.LuaTable();
            // Lua sees this as registry.getService, mapped to LuaAndroidAPI.registryGetService.
            // This registry global is a plain table, not the Lua registry.
            reg.set("getService", api(LuaAndroidAPI.class, "registryGetService"));
            globals.set("registry", reg);
            globals.set("LuaError", api(LuaAndroidAPI.class, "LuaError"));
        }

        /** toLuaTable() with the running state set on the object for the call, as LuaJavaAPI does. */
        LuaTable tableOf(LuaTableCompatible obj) {
            // Only LuaTableCompatibleState objects get the running state. It is cleared in
            // finally, so it does not outlive the call.
            if (!(obj instanceof LuaTableCompatibleState)) {
                return obj.toLuaTable();
            }
            ((LuaTableCompatibleState) obj).setCurrentState(new LuaState(running()));
            try {
                return obj.toLuaTable();
            } finally {
                ((LuaTableCompatibleState) obj).setCurrentState(null);
            }
        }

        /** The thread that runs Lua on this Java thread (the main thread when none is set). */
        ThreadData running() {
            ThreadData t = RUNNING.get();
            // A thread of another root left in RUNNING is ignored, and the call falls back to this
            // root's main thread.
            return t != null && t.root == this ? t : main;
        }

        ArrayList<LuaValue> frame(Varargs args) {
            // Copies the arguments, so Java code can push and pop on the frame without touching
            // LuaJ's Varargs.
            ArrayList<LuaValue> frame = new ArrayList<LuaValue>(args.narg());
            for (int i = 1; i <= args.narg(); i++) {
                frame.add(args.arg(i));
            }
            return frame;
        }

        /** Lets go of every hold this Java thread has on the lock; returns how many. */
        int releaseAll() {
            // getHoldCount counts only this Java thread's holds. With none held, both releaseAll
            // and reacquire(0) do nothing.
            int holds = lock.getHoldCount();
            for (int i = 0; i < holds; i++) {
                lock.unlock();
            }
            return holds;
        }

        void reacquire(int holds) {
            for (int i = 0; i < holds; i++) {
                lock.lock();
            }
        }

        /**
         * Calls into Java with the arguments in a new frame and without the lock; a Java error
         * becomes a Lua error. With yieldOnZero, no results mean that Java resumes this
         * coroutine later, so it yields and the values it is resumed with are the results.
         */
        Varargs callJava(Varargs args, JavaCall call, boolean yieldOnZero) {
            // The frame goes on the stack of whichever thread runs Lua on this Java thread, as
            // found through RUNNING.
            ThreadData t = running();
            ArrayList<LuaValue> frame = frame(args);
            t.frames.get().push(frame);
            // Every hold is dropped, so other Java threads can run Lua while this Java code runs.
            int holds = releaseAll();
            Varargs ret;
            try {
                ret = results(frame, call.call(new LuaState(t)));
            } catch (LuaError e) {
                // A LuaError passes through unchanged. Any other RuntimeException is wrapped, so
                // that Lua's pcall can catch it.
                throw e;
            } catch (RuntimeException e) {
                throw new LuaError(e);
            } finally {
                // The lock is taken back before the frame is popped, so the frame is removed under
                // the lock.
                reacquire(holds);
                t.frames.get().pop();
            }
            // Yields only for a yielding call that returned no results, on a thread that
            // resumeForCoroutine started. The values passed to the next resume then become this
            // call's results in Lua.
            if (yieldOnZero && ret.narg() == 0 && t.resumable && t.coroutine != null) {
                // The lock is dropped across the yield, so the Java thread that resumed the
                // coroutine can take it back in its own reacquire.
                holds = releaseAll();
                try {
                    return globals.yield(LuaValue.NONE);
                } finally {
                    reacquire(holds);
                }
            }
            return ret;
        }

        void registerApi(LuaValue table, Class<?> api, String... names) {
            for (String name : names) {
                table.set(name, api(api, name));
            }
        }

        /** A static int f(long) of the API as a Lua function; f(long, int) gets the coroutine flag. */
        LuaValue api(Class<?> api, String name) {
            // Takes the first public static method with this name whose first parameter is a long.
            // The one-parameter form gets the handle; the two-parameter form also gets 1 or 0 for
            // whether it may yield.
            for (final Method m : api.getMethods()) {
                if (!m.getName().equals(name) || !Modifier.isStatic(m.getModifiers())
                        || m.getParameterTypes().length == 0 || m.getParameterTypes()[0] != Long.TYPE) {
                    continue;
                }
                // The second parameter's type is not checked; it is passed an int.
                final boolean coroutine = m.getParameterTypes().length == 2;
                return new VarArgFunction() {
                    @Override
                    public Varargs invoke(Varargs args) {
                        // Decided at each call from the running thread, so the same function
                        // yields inside a coroutine and returns normally elsewhere.
                        final boolean yield = coroutine && running().resumable && running().coroutine != null;
                        return callJava(args, new JavaCall() {
                            @Override
                            public int call(LuaState L) {
                                try {
                                    // The method must return an Integer count of results; any
                                    // other return type fails with a ClassCastException, which
                                    // becomes a Lua error.
                                    Object n = coroutine ? m.invoke(null, L.getHandle(), yield ? 1 : 0)
                                            : m.invoke(null, L.getHandle());
                                    return (Integer) n;
                                } catch (java.lang.reflect.InvocationTargetException e) {
                                    // Unwraps the reflective wrapper so Lua sees the API's own
                                    // exception; a checked cause is wrapped in a RuntimeException.
                                    Throwable c = e.getCause();
                                    throw c instanceof RuntimeException ? (RuntimeException) c
                                            : new RuntimeException(c);
                                } catch (IllegalAccessException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }, yield);
                    }
                };
            }
            throw new IllegalArgumentException(api.getSimpleName() + " has no " + name + "(long)");
        }

        LuaValue index(final JavaObject self, final LuaValue key) {
            // Lookup order: first the fields snapshot and values Lua has set, then a fresh
            // toLuaTable, then LuaTableCompatibleIndex, and last a method by that name. So a
            // string key never reads as nil, and a misspelt name fails only when it is called.
            if (self.fields != null) {
                LuaValue v = self.fields.rawget(key);
                if (!v.isnil()) {
                    return v;
                }
            }
            final Object obj = self.userdata();
            if (obj instanceof LuaTableCompatible) {
                // a field that had no value when the object was pushed, such as a view made since
                Object value = field(tableOf((LuaTableCompatible) obj), key);
                // A value from the fresh snapshot is converted on every read and never cached in
                // fields.
                if (value != null) {
                    return toLua(value, new IdentityHashMap<Object, LuaValue>());
                }
            }
            if (obj instanceof LuaTableCompatibleIndex) {
                Varargs r = callJava(LuaValue.varargsOf(self, key), new JavaCall() {
                    @Override
                    public int call(LuaState L) {
                        // A numeric key goes to the double overload; any other key is converted to
                        // Java first.
                        if (key.type() == LuaValue.TNUMBER) {
                            return LuaJavaAPI.index(L.getHandle(), (LuaTableCompatibleIndex) obj, key.todouble());
                        }
                        return LuaJavaAPI.index(L.getHandle(), (LuaTableCompatibleIndex) obj,
                                toJava(key, new IdentityHashMap<LuaValue, Object>()));
                    }
                }, false);
                // No results means Java had nothing for this key, so the lookup falls through to
                // methods.
                if (r.narg() > 0) {
                    return r.arg1();
                }
            }
            // Any other name is a method: LuaJavaAPI.invoke finds it, or answers why not.
            return key.isstring() ? method(key.tojstring()) : LuaValue.NIL;
        }

        private Object field(LuaTable table, LuaValue key) {
            if (table == null) {
                return null;
            }
            if (key.type() == LuaValue.TNUMBER) {
                int i = key.toint();
                // A whole number within 1 to the list size indexes the list part, so key 2 reads
                // list element 1. Any other number looks up the map by its Double value.
                if (i == key.todouble() && i >= 1 && i <= table.list.size()) {
                    return table.list.get(i - 1);
                }
                return table.map.get(key.todouble());
            }
            // Keys of any other type find nothing.
            return key.isstring() ? table.map.get(key.tojstring()) : null;
        }

        void newindex(final JavaObject self, final LuaValue key, LuaValue value) {
            final Object obj = self.userdata();
            if (obj instanceof LuaTableCompatibleNewIndex) {
                Varargs r = callJava(LuaValue.varargsOf(self, key, value), new JavaCall() {
                    @Override
                    public int call(LuaState L) {
                        int ret;
                        if (key.type() == LuaValue.TNUMBER) {
                            ret = LuaJavaAPI.newindex(L.getHandle(), (LuaTableCompatibleNewIndex) obj, key.todouble());
                        } else {
                            ret = LuaJavaAPI.newindex(L.getHandle(), (LuaTableCompatibleNewIndex) obj,
                                    toJava(key, new IdentityHashMap<LuaValue, Object>()));
                        }
                        // Java's int answer becomes a boolean result, so any nonzero value means
                        // Java took the assignment.
                        L.pushBoolean(ret != 0);
                        return 1;
                    }
                }, false);
                // Only a true result ends the assignment here; a declined one falls through to the
                // userdata's own fields.
                if (r.arg1().toboolean()) {
                    return;
                }
            }
            // A field Java does not take is kept on the userdata.
            if (self.fields == null) {
                self.fields = new org.luaj.vm2.LuaTable();
            }
            // Stored raw, and index checks fields first, so this value shadows Java on later
            // reads.
            self.fields.rawset(key, value);
        }

        /** obj:name(...) calls LuaJavaAPI.invoke with obj at 1 and the arguments after it. */
        LuaValue method(final String methodName) {
            LuaValue f = methods.get(methodName);
            if (f == null) {
                f = new VarArgFunction() {
                    @Override
                    public Varargs invoke(Varargs args) {
                        // Calling with '.' instead of ':' passes something else first and is
                        // rejected with this message.
                        if (!(args.arg1() instanceof JavaObject)) {
                            throw new LuaError("method '" + methodName + "' called without its object (use ':')");
                        }
                        final Object obj = args.arg1().touserdata();
                        // Calls on a LuaJavaClosure object never yield. Other calls yield when
                        // Java returns no results inside a coroutine.
                        return callJava(args, new JavaCall() {
                            @Override
                            public int call(LuaState L) {
                                return LuaJavaAPI.invoke(L.getHandle(), obj, methodName);
                            }
                        }, !(obj instanceof LuaJavaClosure));
                    }
                };
                // Two threads may build the function for a new name at the same time; the last put
                // wins, and both functions behave the same.
                methods.put(methodName, f);
            }
            return f;
        }

        /** Tells the Java objects whose userdata the JVM collected (Lua's __gc). */
        void collect() {
            Reference<? extends JavaObject> ref;
            // Drains every queued reference. Each object is notified at most once, because its
            // entry is removed before the call.
            while ((ref = dropped.poll()) != null) {
                final LuaTableCompatibleGC obj = collectable.remove(ref);
                if (obj != null) {
                    // Runs through callJava with no arguments, so the gc hook runs without the
                    // lock, in a frame on the current running thread.
                    callJava(LuaValue.NONE, new JavaCall() {
                        @Override
                        public int call(LuaState L) {
                            return LuaJavaAPI.gc(L.getHandle(), obj);
                        }
                    }, false);
                }
            }
        }

        LuaValue toLua(Object obj, Map<Object, LuaValue> seen) {
            // Scalars and existing Lua values convert directly. Every number becomes a double, so
            // a long above 2^53 loses precision.
            if (obj == null) {
                return LuaValue.NIL;
            } else if (obj instanceof LuaValue) {
                return (LuaValue) obj;
            } else if (obj instanceof Boolean) {
                return LuaValue.valueOf((Boolean) obj);
            } else if (obj instanceof Number) {
                return LuaValue.valueOf(((Number) obj).doubleValue());
            } else if (obj instanceof String || obj instanceof Character) {
                return LuaValue.valueOf(obj.toString());
            } else if (obj instanceof LuaFunction && ((LuaFunction) obj).state.td.root == this) {
                return registry.rawget(((LuaFunction) obj).ref);
            } else if (obj instanceof LuaState && ((LuaState) obj).td.root == this) {
                return ((LuaState) obj).td.value;
            } else if (obj instanceof LuaJavaClosure) {
                return new JavaClosureFunction(this, (LuaJavaClosure) obj);
            }
            // seen is consulted only for containers and plain objects, so a repeated or cyclic
            // reference becomes the same Lua table or userdata.
            LuaValue done = seen.get(obj);
            if (done != null) {
                return done;
            }
            if (obj instanceof LuaTable || obj instanceof Map || obj instanceof Collection
                    || obj instanceof Object[]) {
                org.luaj.vm2.LuaTable t = new org.luaj.vm2.LuaTable();
                // The table is registered before it is filled, so a container that contains itself
                // points back to the same table.
                seen.put(obj, t);
                if (obj instanceof LuaTable) {
                    // A LuaTable's list part fills keys 1 to n and its map part comes after, so a
                    // map entry with key 1.0 overwrites the first list value.
                    fillList(t, ((LuaTable) obj).list, seen);
                    fillMap(t, ((LuaTable) obj).map, seen);
                } else if (obj instanceof Map) {
                    fillMap(t, (Map<?, ?>) obj, seen);
                } else if (obj instanceof Collection) {
                    fillList(t, (Collection<?>) obj, seen);
                } else {
                    fillList(t, java.util.Arrays.asList((Object[]) obj), seen);
                }
                return t;
            }
            JavaObject ud = new JavaObject(obj, objectMeta);
            seen.put(obj, ud);
            if (obj instanceof LuaTableCompatible) {
                LuaTable fields = tableOf((LuaTableCompatible) obj);
                if (fields != null) {
                    // The snapshot is converted with the same seen map, so it can refer back to
                    // this userdata.
                    ud.fields = (org.luaj.vm2.LuaTable) toLua(fields, seen);
                }
            }
            if (obj instanceof LuaTableCompatibleGC) {
                // Pending notifications are drained before a new object is registered.
                collect();
                collectable.put(new PhantomReference<JavaObject>(ud, dropped), (LuaTableCompatibleGC) obj);
            }
            return ud;
        }

        private void fillList(org.luaj.vm2.LuaTable t, Collection<?> list, Map<Object, LuaValue> seen) {
            // Keys start at 1. A null element becomes NIL, which leaves a gap in the sequence.
            int i = 1;
            for (Object o : list) {
                t.rawset(i++, toLua(o, seen));
            }
        }

        private void fillMap(org.luaj.vm2.LuaTable t, Map<?, ?> map, Map<Object, LuaValue> seen) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // Entries with a null key or value are skipped, because a Lua table cannot hold a
                // nil key and a nil value means the entry is absent.
                if (e.getKey() != null && e.getValue() != null) {
                    t.rawset(toLua(e.getKey(), seen), toLua(e.getValue(), seen));
                }
            }
        }

        Object toJava(LuaValue v, Map<LuaValue, Object> seen) {
            switch (v.type()) {
                case LuaValue.TNIL:
                case LuaValue.TNONE:
                    return null;
                case LuaValue.TBOOLEAN:
                    return v.toboolean();
                case LuaValue.TNUMBER:
                    // Every number becomes a Double, whole numbers included.
                    return v.todouble();
                case LuaValue.TSTRING:
                    return v.tojstring();
                case LuaValue.TFUNCTION: {
                    // A Lua function becomes a LuaFunction bound to the main thread, holding a new
                    // registry reference. Converting the same function again makes another
                    // reference.
                    LuaFunction f = new LuaFunction(new LuaState(main));
                    // The registry lock keeps the push and the Lref together, so concurrent
                    // conversions do not mix up values on the shared stack.
                    synchronized (registry) {
                        LuaState L = new LuaState(main);
                        L.push(v);
                        f.ref = L.Lref(LUA_REGISTRYINDEX);
                    }
                    return f;
                }
                case LuaValue.TTABLE:
                    return tableToJava(v, seen);
                default:
                    if (v instanceof ThreadValue) {
                        // A ThreadValue gives a LuaState for that thread; any other userdata gives
                        // its Java payload.
                        return new LuaState((ThreadData) v.touserdata());
                    }
                    return v.isuserdata() ? v.touserdata() : null;
            }
        }

        private Object tableToJava(LuaValue t, Map<LuaValue, Object> seen) {
            Object done = seen.get(t);
            if (done != null) {
                return done;
            }
            int n = t.rawlen();
            int count = 0;
            // All keys are counted, so a table becomes a list only when its key count equals
            // rawlen. {10, 20} gives a list, while {10, x=1} or an empty table gives a map.
            for (LuaValue k = t.next(LuaValue.NIL).arg1(); !k.isnil(); k = t.next(k).arg1()) {
                count++;
            }
            if (n > 0 && n == count) {
                ArrayList<Object> list = new ArrayList<Object>(n);
                // The list is registered before its elements are converted, so cycles resolve to
                // the same Java object.
                seen.put(t, list);
                for (int i = 1; i <= n; i++) {
                    list.add(toJava(t.rawget(i), seen));
                }
                return list;
            }
            HashMap<Object, Object> map = new HashMap<Object, Object>();
            seen.put(t, map);
            for (Varargs e = t.next(LuaValue.NIL); !e.arg1().isnil(); e = t.next(e.arg1())) {
                // Keys are converted as well, so numeric keys become Double in the map.
                map.put(toJava(e.arg1(), seen), toJava(e.arg(2), seen));
            }
            return map;
        }
    }
}
