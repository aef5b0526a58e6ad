/*
 * Ordered list wrapper for values exchanged with Lua. Reads and removals with an index out of
 * range return null instead of throwing. totable turns nested EOSList and EOSMap values into plain
 * Lists and Maps, and tostring renders that result as JSON.
 */
package com.hp.eos.android.data;

import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class EOSList implements LuaTableCompatible {
    private List<Object> list ;
    
	public EOSList(){
		list = new ArrayList<Object>(2);
	}
	
	public EOSList(List<Object> list){
		// The argument is copied, so later changes to the caller's list do not affect this one.
		this.list = new ArrayList<Object>(list);
	}

	@Override
	public LuaTable toLuaTable() {
		LuaTable tb = new LuaTable();
		// Elements are added as they are; nested EOSList or EOSMap values are not converted.
		tb.list.addAll(list);
		return tb;
	}
    
    public EOSMap addMap(){
    	EOSMap map = new EOSMap();
        list.add(map);
        return map;
    }
    
    public EOSList addList(){
    	EOSList l = new EOSList();
        list.add(l);
    	return l;
    }
	
	/**
	 * Null is refused and reported with false, so the list never holds nulls added through this
	 * method.
	 */
	public boolean add(Object value){
		if(value==null){
			return false;
		}
		list.add(value);
		return true;
	}
	
	/**
	 * The parameter is an Object, so this removes the first equal element, not an index; use
	 * removeAt for positions.
	 */
	public boolean remove(Object key){
		return list.remove(key);
	}
	
	public Object removeAt(int index){
		if(index<0||index>=list.size()){
			return null;
		}
		return list.remove(index);
	}
	
	public Object get(int index){
		if(index<0||index>=list.size()){
			return null;
		}
		return list.get(index);
	}
	
	public boolean clear(){
		list.clear();
		// Returns false even though the list is always emptied.
		return false;
	}
	
	public int size(){
		return list.size();
	}

	public String tostring() {
		List newList = tolua();
		return new JSONArray(newList).toString();
	}

	@Deprecated
	public List<Object> tolua() {
		return totable();
	}

	/**
	 * Recursive deep conversion: nested wrappers become fresh plain collections, and other values
	 * are shared, not copied.
	 */
	public List<Object> totable() {
		List newList = new ArrayList(list.size());

		for (Object object : list) {
			if (object instanceof EOSList) {
				newList.add(((EOSList) object).totable());
				continue;
			}
			if (object instanceof EOSMap) {
				newList.add(((EOSMap) object).totable());
				continue;
			}
			newList.add(object);
		}

		return newList;
	}
}
