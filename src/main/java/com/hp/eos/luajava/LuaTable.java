/*
 * Holds the contents of a Lua table as two final containers. The list part is ordered, and the map
 * part keeps keys in insertion order.
 */
package com.hp.eos.luajava;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A Lua table built on the Java side: pushed to Lua with the list part at 1..n, then the map.
 */
public class LuaTable {
    public final List<Object> list = new ArrayList<Object>();
    public final Map<Object, Object> map = new LinkedHashMap<Object, Object>();
}
