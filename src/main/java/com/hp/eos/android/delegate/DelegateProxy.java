/*
 * Handles calls made on Delegate proxies by forwarding them to the wrapped target through
 * reflection. The handler answers release and getTarget itself. Methods marked UIThread are posted
 * to the UI thread, and the caller gets a default value at once. After release the target is null,
 * so any later call is logged and returns a default value without reaching the object. Each
 * proxied interface must be registered before getInterfaces is used to build the proxy.
 */
package com.hp.eos.android.delegate;

import android.util.Log;

import com.hp.eos.android.conf.CAPManager;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.reflect.MethodUtils;

class DelegateProxy implements InvocationHandler {
	private static final String TAG = DelegateProxy.class.getSimpleName();
	/**
	 * These are looked up once so that invoke can recognise the two calls by Method equality.
	 */
	private static final Method RELEASE_METHOD = MethodUtils.getAccessibleMethod(Delegate.class, "release", new Class[]{});
	private static final Method GET_TARGET_METHOD = MethodUtils.getAccessibleMethod(Delegate.class, "getTarget", new Class[]{});
	
	private Delegate target;
	private List<Class<?>> interfaces;
	
	public DelegateProxy(Delegate delegate) {
		target = delegate;
		interfaces = new ArrayList<Class<?>>();
	}
	
	public void register(Class<?> interf) {
		interfaces.add(interf);
	}
	
	public Class<?>[] getInterfaces() {
		return interfaces.toArray(new Class[interfaces.size()]);
	}
	
	@Override
	public Object invoke(Object proxy, final Method theMethod,
			final Object[] theArgs) throws Throwable {
		
		try {
			if (target == null) {
				Log.w(TAG, String.format("Unable to invoke %s on released proxy.", theMethod.getName()));
				return defaultValue(theMethod);
			}
			
			if (theMethod.equals(RELEASE_METHOD)) {
				release();
				return defaultValue(theMethod);
			}
			
			if (theMethod.equals(GET_TARGET_METHOD)) {
				return target;
			}
			
			if (theMethod.isAnnotationPresent(UIThread.class)) {
				CAPManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							Object object = theMethod.invoke(target, theArgs);
							if (theMethod.getReturnType() != void.class) {
								Log.w(TAG, String.format("Run \"%s\" in UI thread, and get: %s", theMethod, object));
							}
						}
						catch (Exception e) {
							Log.w(TAG, e);
						}
					}
				});
				
				// The real result exists only later on the UI thread and is only logged, so the
				// caller gets the type's default value instead.
				return defaultValue(theMethod);
			}
			else {
				return theMethod.invoke(target, theArgs);
			}
		}
		catch (Throwable e) {
			Log.w(TAG, e);
			// Unwraps the reflection wrapper so that the caller sees the exception the target
			// itself threw.
			throw e instanceof InvocationTargetException ? ((InvocationTargetException) e).getTargetException() : e;
		}
	}
	
	/**
	 * Gives null for void and object types, false for boolean, and zero for the other primitives.
	 */
	private Object defaultValue(Method method) {
		Class<?> clazz = method.getReturnType();
		if (clazz.isPrimitive()) {
			if (clazz.equals(void.class)) {
				return null;
			}
			
			if (clazz.equals(boolean.class)) {
				return false;
			}
			
			// A new one-element array of the primitive type holds that type's zero, for example 0
			// for int or 0.0 for double, and Array.get returns it boxed.
			return Array.get(Array.newInstance(clazz, 1), 0);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Clearing the list and dropping the target is what makes every later invoke take the
	 * released-proxy path.
	 */
	private synchronized void release() {
		target.release();
		interfaces.clear();
		interfaces = null;
		target = null;
	}
}
