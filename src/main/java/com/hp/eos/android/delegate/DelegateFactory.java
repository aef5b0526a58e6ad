package com.hp.eos.android.delegate;

import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

public final class DelegateFactory {
	private static final String TAG = DelegateFactory.class.getName();
	
	public static Delegate create(Delegate delegate) {
		if (delegate == null) {
			return null;
		}
		
		Class<?> clazz = delegate.getClass();
		DelegateProxy proxy =  new DelegateProxy(delegate);
		Set<Class<?>> registered = new HashSet<Class<?>>();
		// Walks the class and its superclasses and collects every interface that extends Delegate.
		// Delegate itself is skipped, and taken only when no such interface is found.
		do { // lookup public interface
			for (Class<?> interf: clazz.getInterfaces()) {
				if (Delegate.class.isAssignableFrom(interf) && interf != Delegate.class && registered.add(interf)) {
					proxy.register(interf);
				}
			}
			clazz = clazz.getSuperclass();
		} while (clazz != Object.class && clazz != null);
		if (registered.isEmpty()) {
			proxy.register(Delegate.class);
		}
		
		// The cast holds because every registered interface extends Delegate.
		Delegate newDelegate = (Delegate) Proxy.newProxyInstance(delegate.getClass().getClassLoader(), 
							proxy.getInterfaces(), proxy);
		
		return newDelegate;
	}
}
