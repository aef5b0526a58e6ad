/*
 * Builds a table of localized strings for Lua from locale files found in library folders and the
 * application folder. onLoad reads appPath and libraryPaths from the Lua registry and calls
 * fillLocale for every library path first, then for the application path. All of these calls write
 * into one table, so a key defined by the application overrides the same key from a library.
 * toLuaTable hands that table out.
 */
package com.hp.eos.android.service;

import android.util.Log;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class LUA_LocaleService implements IService, LuaTableCompatible, LuaTableCompatibleState, OnLoad {
	private LuaTable tb;
	private LuaState state;

	@Override
	public void setCurrentState(LuaState state) {
		this.state = state;
	}
	
	@Override
	public LuaTable toLuaTable() {
		return tb;
	}
	
	public void fillLocale(String app) {
		File file = new File(app);
		final File localeFolder = new File(file, "locale");
		File[] localeFiles = localeFolder.listFiles();
		AppSandbox sb = OSUtils.getSandbox(state);
		
		//find existed locale file
		String preferredLanguage = (sb == null ? CAPManager.getLastGlobalSandbox() : sb.getGlobalSandbox())
				.preferredLanguage();
		// The language tag is split on "_" so that less specific tags can be tried by dropping
		// trailing parts.
		ArrayList<String> builder = new ArrayList<String>(Arrays.asList(preferredLanguage.split("_")));
		
		//find locale
		File localeFile = null;
		// Tries the most specific tag first; for "zh_Hans_CN" it checks zh_Hans_CN, then zh_Hans,
		// then zh, stopping at the first match. A missing locale folder makes localeFiles null and
		// skips the search.
		while (localeFile == null && builder.size() > 0 && localeFiles != null) {
			StringBuilder languageBuilder = new StringBuilder(builder.get(0));
			for (int i = 1; i < builder.size(); ++i) {
				languageBuilder.append("_");
				languageBuilder.append(builder.get(i));
			}
			
			//find languages
			for (File f : localeFiles) {
				String name = f.getName();
				if (name.contains(".")) {
					// File names are compared case-insensitively without their extension, so
					// "ZH_hans.loc" matches "zh_Hans".
					name = f.getName().substring(0, f.getName().lastIndexOf("."));
				}
				if (name.equalsIgnoreCase(languageBuilder.toString())) {
					localeFile = f;
					break;
				}
			}
			builder.remove(builder.size() - 1);
		}
		
		//find en
		if (localeFile == null) {
			// When no tag matches, en.loc is used; if it does not exist either, the table is left
			// as it is.
			localeFile = new File(localeFolder, "en.loc");
		}
		
		//fill table
		if (localeFile.exists() ) {
			FileReader reader = null;
			BufferedReader br = null;
			try {
				reader = new FileReader(localeFile);
				br = new BufferedReader(reader);
				String line;
				while ((line = br.readLine()) != null) {
					line = line.trim();
					if (!line.startsWith("#") && line.length() != 0) {
						// Splits at the first '=' only; "a=b=c" gives key "a" and value "b=c". The
						// line is trimmed only at its ends, so "a = b" gives key "a " and value "
						// b". Lines without '=' are ignored.
						int index = line.indexOf('=');
						if (index >= 0) {
							String key = line.substring(0, index);
							String value = line.substring(index + 1);
							tb.map.put(key, value);
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				IOUtils.closeQuietly(br);
				IOUtils.closeQuietly(reader);
			}
		} else {
			Log.w("LocaleService","not found en.loc");
		}
	}
	
	@Override
	public void onLoad() {
		tb = new LuaTable();
		if (state != null) {
			// Registry reads use the Lua stack, so they are done under the state lock, and each
			// value is popped to restore the stack before unlocking.
			state.lock();
			//load locale
			state.getField(LuaState.LUA_REGISTRYINDEX, "appPath");
			String applicationPath = state.toString(-1);
			state.pop(1);
			
			//load libraryPaths
			state.getField(LuaState.LUA_REGISTRYINDEX, "libraryPaths");
			List<String> libraryPaths = (List<String>) state.toObject(-1);
			state.pop(1);
			
			state.unlock();
			// Library files are loaded before the application file so that the application's
			// entries overwrite theirs.
			if (libraryPaths != null) {
				for (String libraryPath : libraryPaths) {
					fillLocale(libraryPath);
				}
			}
			fillLocale(applicationPath);
		}
	}

	@Override
	public boolean singleton() {
		return false;
	}

}
