/*
 * Gives Lua, from any sandbox, its app sandbox, the global sandbox and its scope id.
 */
package com.hp.eos.android.sandbox;

import com.hp.eos.android.delegate.Delegate;

/**
 * What Lua sees of every sandbox.
 */
public interface DefaultSandboxDelegate extends Delegate {
    AppSandbox getAppSandbox();

    GlobalSandbox getGlobalSandbox();

    String getScopeId();
}
