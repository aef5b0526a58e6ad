/*
 * Keeps an ordered list of actions for each event key and runs that list when an event with the
 * key is dispatched. post does the same on a background thread, using a LuaEvent built from the
 * key and object. bind appends an action and returns a wrapper tied to this dispatcher, and unbind
 * removes one matching entry.
 */
package com.hp.eos.android.event.notification;

import android.util.Log;

import com.hp.eos.android.event.notification.action.EventAction;
import com.hp.eos.android.event.notification.action.EventActionWrapper;
import com.hp.eos.android.event.notification.action.LuaEventAction;
import com.hp.eos.android.utils.ThreadPool;
import com.hp.eos.luajava.LuaFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventDispatcher {
	private String TAG = getClass().getSimpleName();
	private Map<String, List<EventAction>> eventsMap;
	
	public EventDispatcher() {
		eventsMap = Collections.synchronizedMap(new HashMap<String, List<EventAction>>());
	}
	
	/**
	 * Actions run in bind order over a copy, so binds and unbinds made during dispatch do not
	 * affect this pass. A non-broadcast event reaches only the first action, and stopping
	 * propagation halts after the current action. The return value is the number of actions that
	 * ran, and 0 when none are bound.
	 */
	public int dispatchEvent(BaseEvent event) {
		String type = event.getKey();
		List<EventAction> actions = eventsMap.get(type);
		Log.i(TAG, "dispatch " + event + " actions: " + actions);
		int executedCount = 0;
		if(actions != null) {
			List<EventAction> copyAction = new ArrayList<EventAction>();
			copyAction.addAll(actions);
			for(EventAction action: copyAction) {
				action.perform(event);
				++executedCount;
				
				if(!event.isBroadcast() || event.isPropagationStopped()) {
					 break;	
				}
			}
		}
		
		return executedCount;
	}
	
	public EventActionWrapper bind(String key, EventAction action) {
		List<EventAction> actions = eventsMap.get(key);
		if(actions == null) {
			actions = Collections.synchronizedList(new ArrayList<EventAction>());
			eventsMap.put(key, actions);
		}
		
		// Binding the same action twice adds it twice, so it then runs twice per broadcast
		// dispatch.
		actions.add(action);
		
		return new EventActionWrapper(action, key, this);
	}
	
	public void unbind(String key, EventAction action) {
		List<EventAction> actions = eventsMap.get(key);
		if(actions != null) {
			actions.remove(action);
		}
	}
	
	public EventActionWrapper _LUA_bind(String key, LuaFunction function) {
		return bind(key, new LuaEventAction(function));
	}
	
	public void post(final String key, final Object object) {
		// post returns at once, and the count of actions that ran is not reported back to the
		// caller.
		ThreadPool.executeBack(new Runnable() {
			@Override
			public void run() {
				LuaEvent event = new LuaEvent(key, object);
				dispatchEvent(event);				
			}
		});
	}
}
