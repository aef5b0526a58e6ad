package com.hp.eos.luajava;

/**
 * Lua Function java Object definition
 * 
 */
public class LuaFunction extends LuaRef {

    LuaFunction(LuaState L) {
        super(L);
    }

    /**
     * Returns a single Object as a result of calling the object as a Lua
     * Function.
     * 
     * @param args
     *            optional parameter
     * @return the object
     */
    public Object executeWithReturnValue(Object... args) {
        Object[] result = executeWithReturnValues(args);
        // This is the first result, or null when there are none.
        return ((result != null && result.length > 0) ? result[0] : null);
    }

    /**
     * Returns an array of Objects as a result of calling the object as a Lua
     * Function.
     * 
     * @param args
     *            optional parameter
     * @return Object[]
     */
    public Object[] executeWithReturnValues(Object... args) {
        return executeWithReturnValues(true, args);
    }

    /**
     * Calls the object as a Lua Function. Does not return anything.
     * 
     * @param args
     *            optional parameter
     */
    public void executeWithoutReturnValue(Object... args) {
        // A result flag of false makes the call a coroutine resume, so the function may yield.
        executeWithReturnValues(false, args);
    }

    /**
     * Calls the object as a Lua Function by passing an arrays of Object as
     * arguments.
     * 
     * @param result
     *            whether we expect this function to return some value
     * @param args
     *            arguments
     */
    public Object[] executeWithReturnValuesArrayArguments(boolean result, Object[] args) {
        // -2 and -1 are Lua's no-reference and nil-reference values; there is nothing to call, so
        // null is returned.
        if (ref == -2 || ref == -1) return null;
        Object[] returnValue = null;
        
        LuaState state = this.state;
        boolean locked = false;
        int refs = 0;
        int refT = -2;
        try {
            // The stack top is recorded so the stack can be checked for balance at the end.
            int self = state.getTop();

            state.incrRef();
            refs++;
            state.lock();
            locked = true;
            
            // The call runs on a new Lua thread, anchored in the registry as refT until the call
            // ends. Each incrRef here is matched by a decrRef below.
            LuaState L = state.newThread();
            state.incrRef();
            refs++;
            refT = state.Lref(LuaState.LUA_REGISTRYINDEX);
            // The referenced value is pushed from the registry. Only a function is moved to the
            // new thread; anything else is popped.
            state.rawGetI(LuaState.LUA_REGISTRYINDEX, ref);
            
            if (state.isFunction(-1)) {
                state.xmove(L, 1);
                int n = L.getTop();
                
                if (!L.isNil(n)) {
                    if (args != null) {
                        for (Object obj : args) {
                            L.pushObject(obj);
                        }
                    }
                    
                    if (result) {
                        // The lock is released while Lua code runs and taken again before the
                        // stack is read.
                        state.unlock();
                        locked = false;
                        int ret = L.pcall(args == null ? 0 : args.length, -1, 0);

                        state.lock();
                        locked = true;
                        if (ret != 0) {
                            System.err.println("Error: " + L.toString(-1));
                            LuaAndroidAPI.LuaError(L);
                            L.unbindThreadTable();
                        }
                        else {
                            // Results replace the function at slot n and above. For example, n = 1
                            // and a top of 2 after the call gives 2 results.
                            int nres = L.getTop() - n + 1;
                            if (nres > 0) {
                                returnValue = new Object[nres];
                            }
    
                            for (int i = 0; i < nres; i++) {
                                int index = n + i;
                                returnValue[i] = L.toObject(index);
                            }
                                
                            L.unbindThreadTable();
                        }
                    }
                    else {                        
                        state.unlock();
                        locked = false;
                        // Here the function runs as a coroutine. A status above 1 (past yield) is
                        // an error and is only logged.
                        int ret = L.resumeForCoroutine(state, args == null ? 0 : args.length);
                        if (ret > 1) {
                            System.err.println("Error: " + L.toString(-1));
                        }                        
                        state.lock();
                        locked = true;
                    }
                }
            }
            else {
                state.pop(1);
                /* error */
                System.out.println("==================luafuction error type= " + state.typeName(state.type(-1)));
            }

            state.LunRef(LuaState.LUA_REGISTRYINDEX, refT);
            refT = -2;
            state.decrRef();
            refs--;
            locked = false;

            state.unlock();

            if (state.getTop() != self) {
                System.err.println(String.format("ERROR TOP %d, expect %d", state.getTop(), self));
            }

            state.decrRef();
            refs--;
        }
        catch (Throwable t) {
            // Printed, as a failed Lua call is above; the caller gets null for either.
            t.printStackTrace();
            if (refT >= 0) {
                if (!locked) {
                    state.lock();
                    locked = true;
                }
                state.LunRef(LuaState.LUA_REGISTRYINDEX, refT);
            }
            if (locked) {
                state.unlock();
            }
            while (refs > 0) {
                state.decrRef();
                refs--;
            }
            return null;
        }

        return returnValue;
    }

    /**
     * Calls the object as a Lua Function.
     * 
     * @param result
     *            whether we expect this function to return some value
     * @param args
     *            arguments
     * @return the returned values, or null
     */
    public Object[] executeWithReturnValues(boolean result, Object... args) {
        return executeWithReturnValuesArrayArguments(result, args);
    }
}
