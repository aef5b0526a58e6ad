/*
 * Reads a file through the Lua state's sandbox and wraps its bytes in LuaData, taking them
 * directly from the sandbox or from the file it resolves. setCurrentState must supply the state
 * before load is called.
 */
package com.hp.eos.android.service;

import com.hp.eos.android.data.LuaData;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import org.apache.commons.io.FileUtils;

public class LUA_FileService extends AbstractLuaTableCompatible implements IService, LuaTableCompatibleState {
    private LuaState state;

    public LuaData load(Object path) {
        if (path == null) {
            return  null;
        }
        try {
            AppSandbox.TLoadData tLoadData= OSUtils.getSandbox(this.state).readFileByType(path.toString(),false);
            if (tLoadData.isBytes) {
                return new LuaData(tLoadData.loadBytes);
            } else {
                return new LuaData(FileUtils.readFileToByteArray(tLoadData.loadFile));
            }
        } catch (Exception e) {
            return null;
        }
    }

    public boolean singleton() {
        return false;
    }

    @Override
    public void setCurrentState(LuaState state) {
        this.state = state;
    }
}
