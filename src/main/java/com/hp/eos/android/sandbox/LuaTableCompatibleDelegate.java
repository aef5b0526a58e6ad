package com.hp.eos.android.sandbox;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.luajava.LuaTableCompatible;

/**
 * A delegate whose toLuaTable() entries Lua reads as fields.
 */
public interface LuaTableCompatibleDelegate extends Delegate, LuaTableCompatible {
}
