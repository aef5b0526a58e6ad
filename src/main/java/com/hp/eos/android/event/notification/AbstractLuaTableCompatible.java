/*
 * Lets Lua read and write properties of a Java object through reflection: index maps a key such as
 * "name" to a no-argument getter, and newindex maps it to a one-argument setter. Both search each
 * class from the runtime class up toward Object. In every class the _LUA_-prefixed name is tried
 * before the plain name. When nothing handles the key, index returns IGNORE_VALUE and newindex
 * returns false. A setter runs on the UI thread when it carries UIThread, or when a same-named
 * method on an interface that the runtime class declares directly carries it.
 */
package com.hp.eos.android.event.notification;

import android.util.Log;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.luajava.LuaTableCompatibleIndex;
import com.hp.eos.luajava.LuaTableCompatibleNewIndex;

import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;

public class AbstractLuaTableCompatible implements LuaTableCompatibleIndex, LuaTableCompatibleNewIndex {
	protected final String TAG = getClass().getName();
	
	@Override
	public boolean newindex(Object key, Object value) {
		if (key instanceof String) {
			String k = (String) key;
			if (StringUtils.isNotEmpty(k)) {
				k = StringUtils.capitalize(k);
				String setter = "set" + k;
				// For the key "width", capitalize gives "Width", so the lookup tries _LUA_setWidth
				// and then setWidth, in that order.
				String[] lookupMethods = new String[] { "_LUA_" + setter, setter };
				
				Class<?> clazz = getClass();
				do {
					// Declared methods include private ones, which is why the invoke helpers call
					// setAccessible.
					Method[] methods = clazz.getDeclaredMethods();
					for (String methodName: lookupMethods) {
						for (Method method: methods) {
							if (method.getName().equals(methodName)) {
								Class<?>[] params = method.getParameterTypes();
								if (params.length == 1) {
									// A match that invokeMethod rejects, such as a Double for a
									// setter that takes a String, does not end the search; the
									// next candidate is tried.
									if (invokeMethod(this, method, params[0], value)) {
										return true;
									}
								}
								else {
									continue;
								}
							}
						}
					}
					
					// The walk stops before Object, so methods declared on Object are never
					// considered.
					clazz = clazz.getSuperclass();
				}  while(clazz != Object.class);
			}
		}
		
		return false;
	}
	
	@Override
	public Object index(Object key) {
		if (key instanceof String) {
			String name = (String) key;
			if (StringUtils.isNotEmpty(name)) {
				name = StringUtils.capitalize(name);
				String getter = "get" + name;
				String[] lookupMethods = new String[] { "_LUA_" + getter, getter };
				
				Class<?> clazz = getClass();
				do {
					Method[] methods = clazz.getDeclaredMethods();
					for (String methodName: lookupMethods) {
						for (Method method: methods) {
							if (method.getName().equals(methodName)) {
								Object value = invokeGetMethod(this, method);
								// A getter that fails or returns IGNORE_VALUE lets the search move
								// on to the next candidate or the superclass.
								if (value != LuaTableCompatibleIndex.IGNORE_VALUE) {
									return value;
								}
							}
						}
					}
					
					clazz = clazz.getSuperclass();
				}  while(clazz != Object.class);
			}
		}
		
		return LuaTableCompatibleIndex.IGNORE_VALUE;
	}
	
	private Object invokeGetMethod(final Object target, final Method method) {
		try {
			if (method.getReturnType() == void.class) {
				// This is only logged; the method is still invoked.
				Log.e(TAG, String.format("expect none-void return on get method => \"%s\"", method));
			}
			
			method.setAccessible(true);
			return method.invoke(target);
		}
		catch (Exception e) {
			Log.w(TAG, String.format("Unable to invoke \"%s\"", method), e);
		}
		
		return LuaTableCompatibleIndex.IGNORE_VALUE;
	}
	
	private boolean invokeMethod(final Object target, 
								 final Method method, 
								 Class<?> paramType, 
								 Object value) {
		
		long now = System.currentTimeMillis();
		// Lua numbers arrive as Double; narrow them to the setter's numeric type
		if(value != null && paramType != double.class && !paramType.isAssignableFrom(value.getClass()) && value instanceof java.lang.Double) {
			// With an int setter, 2.7 becomes 2 because intValue truncates toward zero. With any
			// target type other than float, int or long and their wrappers, a Double makes this
			// setter count as not matching.
			if(paramType.isAssignableFrom(Float.class) || paramType.isAssignableFrom(float.class)) {
				value = ((Double) value).floatValue();
			}
			else if (paramType.isAssignableFrom(Integer.class) || paramType.isAssignableFrom(int.class)) {
				value =  ((Double) value).intValue();
			}
			else if (paramType.isAssignableFrom(Long.class) || paramType.isAssignableFrom(long.class)) {
				value = ((Double) value).longValue();
			}
			else {
				return false;
			}				
		}
		
		final Object fvalue = value;
		boolean isUIThread = method.isAnnotationPresent(UIThread.class);
		if (!isUIThread) {
			try {								
				// Only interfaces declared directly on the runtime class are checked, not those of
				// its superclasses. An interface without a matching method just moves the check on
				// to the next interface.
				Class<?>[] allInterfaces = target.getClass().getInterfaces();
				for (Class<?> interf : allInterfaces) {
					Method interfaceMethod = null;
					try {
						interfaceMethod = interf.getDeclaredMethod(method.getName(),
								method.getParameterTypes());
						if (null != interfaceMethod) {
							if (interfaceMethod.isAnnotationPresent(UIThread.class)) {
								isUIThread = true;
								break;
							} else {
								continue;
							}
						}
					} catch (Exception e) {
						continue;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (isUIThread) {
			// The setter call is posted rather than run here, so true is returned before it
			// executes, and a failure inside it is only logged.
			CAPManager.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						method.setAccessible(true);
						method.invoke(target, fvalue);
					}
					catch (Exception e) {
						Log.w(TAG, String.format("Unable to invoke \"%s\" in UI thread", method), e);
					}
				}
			});
		}
		else {
			try {
				method.setAccessible(true);
				method.invoke(target, fvalue);
			}
			catch (Exception e) {
				Log.w(TAG, String.format("Unable to invoke \"%s\" in non-UI thread", method), e);
			}
		}
		
		// True means a matching setter was called or scheduled, even if that call threw.
		return true;
	}
}
