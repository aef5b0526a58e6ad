/*
 * Persists key/value pairs in one SQLite table, eosdata, where each row is identified by a scope
 * and a key and holds either a text value or a blob, plus a type tag and an expiry time. The
 * constructor creates or migrates the table to schema version 2 and precompiles the insert, update
 * and delete statements. save picks a type tag and a column from the Java type of the value, load
 * reads the tag back to rebuild the Java value, and delete removes the row. Values with no expiry
 * are also kept in an in-memory map keyed as scope + "||" + key; for example scope "user" and key
 * "token" give "user||token". All three methods share that map and one lock, and the database is
 * closed when the sandbox reports system stop.
 */
package com.hp.eos.android.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.JSONUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemDatabaseImpl implements SystemDatabase {
	/**
	 * Type tags stored in the type column; load maps them back to Double, Boolean, byte[],
	 * Map/List or String.
	 */
	private static final String NUMBER_TYPE = "number";
	private static final String BOOL_TYPE = "booltype";
	private static final String STRING_TYPE = "string";
	private static final String DATA_TYPE = "data";
	private static final String IMAGE_TYPE = "image";
	private static final String JSON_TYPE = "json";
	private static final String NULL_VALUE = "__NULL__";
	private static final String TAG = SystemDatabaseImpl.class.getSimpleName();
	
	private final SQLiteDatabase database;
	/**
	 * Compiled statements keep their bound arguments between uses, so binding and executing are
	 * done while dbLock is held.
	 */
	private final SQLiteStatement insertStmt;
	private final SQLiteStatement insertDataStmt;
	private final SQLiteStatement updateStmt;
	private final SQLiteStatement updateDataStmt;
	private final SQLiteStatement deleteStmt;
	/**
	 * Holds decoded values only for entries saved without expiry; expiring entries are always
	 * re-read so their time can be checked.
	 */
	private final Map<String, Object> cache;
	private ReentrantLock dbLock;

	public SystemDatabaseImpl(GlobalSandbox sandbox) {
		// Falls back to the file name "eos.sqlite" when the sandbox has no config.
		database = sandbox.openOrCreateDatabase(sandbox.config != null ? sandbox.config.getSystemDatabase() : "eos.sqlite");
		// A version of 0 means a new file; the create error is only logged so an existing table
		// does not stop startup.
		if (database.getVersion() == 0) {
			
			try{
				database.execSQL("create table eosdata (scope text, key text, value text, data blob, type text, expired number)");
			}catch(SQLException e){
				Log.i(TAG, e.getMessage());
			}
			database.setVersion(2);
		}
		else if (database.getVersion() == 1){
			//upgrade from version 1 to version 2
			try{
				// Version 1 rows gain expired defaulting to 0 (never expires), plus the data and
				// type columns; a missing type later reads as a plain string.
				database.execSQL("alter table eosdata add expired number default 0");
				database.execSQL("alter table eosdata add data blob");
				database.execSQL("alter table eosdata add type text");
			}catch(SQLException e){
				Log.i(TAG, e.getMessage());
			}
			database.setVersion(2);
		}
		insertStmt = database.compileStatement("insert into eosdata (value, type, expired, key, scope) values(?, ?, ?, ?, ?)");
		insertDataStmt = database.compileStatement("insert into eosdata (data, type, expired, key, scope) values(?, ?, ?, ?, ?)");
		updateStmt = database.compileStatement("update eosdata set value=?,data=null,type=?,expired=? where key=? and scope=?");
		updateDataStmt = database.compileStatement("update eosdata set value=null,data=?,type=?,expired=? where key=? and scope=?");
		deleteStmt = database.compileStatement("delete from eosdata where scope = ? and key = ?");
		cache = Collections.synchronizedMap(new HashMap<String, Object>());
		dbLock = new ReentrantLock();

		sandbox.addListener(new GlobalSandbox.RuntimeContextListener() {
			@Override
			public void onSystemStart() {

			}

			@Override
			public void onSystemStop() {
				database.close();
			}
		});
	}

	@Override
	public String loadString(String key, String scope) {
		Object object = load(key, scope);
		if (object instanceof String) {
			return (String) object;
		}
		return null;
	}

	@Override
	public String loadString(String key) {
		return loadString(key, "");
	}

	@Override
	public Object load(String key, String scope) {
		// The default scope is "", so loadString(key) looks up "||" + key.
		String compositeKey = scope + "||" + key;
		Object object = cache.get(compositeKey);
		if (object == null) {
			try {
				// The lock is taken only on a cache miss, and the finally block releases it
				// together with the cursor.
				dbLock.lock();
				Cursor cursor = null;
				try {
					cursor = database.rawQuery("select value,data,type,expired from eosdata where key=? and scope=?", new String[] {key, scope});
					if (cursor.moveToNext()) {
						String value  = cursor.getString(0); // value
						byte[] data = cursor.getBlob(1);     // data
						String type = cursor.getString(2);   // type
						double expired = cursor.getDouble(3);// expired
						
						// expired is in epoch seconds; with expired = 1000 and a current time of
						// 1500 seconds, this returns null, because object is still null here.
						if (expired != 0 && expired <= System.currentTimeMillis()/1000) {
							System.out.println(String.format("%s-%s expired", scope, key));
							return object;
						}
						
						if(DATA_TYPE.equals(type) && data != null){
							object = data;
							cache.put(compositeKey, object);
						}else if(NUMBER_TYPE.equals(type) && value != null){
							object = Double.valueOf(value);
							cache.put(compositeKey, object);
						}else if(BOOL_TYPE.equals(type) && value != null){
							object = Boolean.valueOf(value);
							cache.put(compositeKey, object);
						}else if(JSON_TYPE.equals(type) && data != null){
							String jsonValue = new String(data);
							// JSON text that starts with neither brace nor bracket leaves object
							// null.
							if(jsonValue.startsWith("{")){
								object = JSONUtil.toHashMap(new JSONObject(jsonValue));
								cache.put(compositeKey, object);
							}else if(jsonValue.startsWith("[")){
								object = JSONUtil.toArrayList(new JSONArray(jsonValue));
								cache.put(compositeKey, object);
							}
						}
						else if (value != null) { // string type
							object = value;
							cache.put(compositeKey, object);
						}
						// A value that has an expiry is decoded and returned but not kept in the
						// cache.
						if (expired != 0) cache.remove(compositeKey);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					if (cursor != null) cursor.close();
					dbLock.unlock();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A decoding or query failure is only printed, and the method returns whatever value was
		// set before the failure, often null.
		return object;
	}

	@Override
	public void save(String key, Object object) {
		save(key, object, "", null);
	}

	@Override
	public void save(String key, Object object, String scope) {
		save(key, object, scope, null);
	}

	/**
	 * save data to database
	 * @param object - string, json, number, boolean or byte[]
	 * @param timeout - expiry time in epoch seconds; null or 0 means it never expires
	 */
	@Override
	public void save(String key, Object object, String scope, Double timeout) {
		// Saving null or an empty string means delete, so neither can be stored as a value.
		if (object == null || "".equals(object)) {
			delete(key, scope);
			return;
		}
		//保存到缓存
		if (timeout == null || timeout.doubleValue() == 0) cache.put(scope + "||" + key, object);
		else cache.remove(scope + "||" + key);
		
		// Maps and Lists are serialized to JSON text and stored as bytes in the data column;
		// strings, numbers and booleans go to the value column as text.
		String value = null;
		String type = null;
		byte[] data = null;
		try{
			if(object instanceof String){
				type = STRING_TYPE;
				value = (String)object;
			}else if(object instanceof byte[]){
				type = DATA_TYPE;
				data = (byte[])object;
			}else if(object instanceof Map){
				type = JSON_TYPE;
				data = JSONUtil.fromJavaMap((Map) object).toString().getBytes();
			}else if(object instanceof List){
				type = JSON_TYPE;
				data = JSONUtil.fromJavaList((List) object).toString().getBytes();
			}else if(object instanceof Number){
				type = NUMBER_TYPE;
				value = object.toString();
			}else if(object instanceof Boolean){
				type = BOOL_TYPE;
				value = object.toString();
			}
		}catch(JSONException e){
			e.printStackTrace();
			return;
		}
		
		dbLock.lock();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("select value,data,type,expired from eosdata where key=? and scope=?", new String[] {key, scope});
			// A null timeout is stored as 0, which load treats as never expiring.
			Double time = timeout == null?0:timeout.doubleValue();
			// Looks up the existing row first to choose between insert and update, so each (key,
			// scope) pair is kept as at most one row.
			if (!cursor.moveToNext()) {
				//not exist, do insert
				if(data != null){
					insertDataStmt.bindBlob(1, data);
					insertDataStmt.bindString(2, type);
					insertDataStmt.bindDouble(3, time);
					insertDataStmt.bindString(4, key);
					insertDataStmt.bindString(5, scope);
					insertDataStmt.executeInsert();
				}else{
					insertStmt.bindString(1, value);
					insertStmt.bindString(2, type);
					insertStmt.bindDouble(3, time);
					insertStmt.bindString(4, key);
					insertStmt.bindString(5, scope);
					insertStmt.executeInsert();
				}
			}
			else {
				//exist, do update
				if(data != null){
					updateDataStmt.bindBlob(1, data);
					updateDataStmt.bindString(2, type);
					updateDataStmt.bindDouble(3, time);
					updateDataStmt.bindString(4, key);
					updateDataStmt.bindString(5, scope);
					updateDataStmt.executeInsert();
				}else{
					updateStmt.bindString(1, value);
					updateStmt.bindString(2, type);
					updateStmt.bindDouble(3, time);
					updateStmt.bindString(4, key);
					updateStmt.bindString(5, scope);
					updateStmt.executeInsert();
				}
			}
		}
		finally {
			if (cursor != null) cursor.close();
			dbLock.unlock();
		}
	}

	@Override
	public void delete(String key, String scope) {
		// The cache entry is removed before the row, and a database error is only printed, so the
		// row may remain while the cache is cleared.
		cache.remove(scope + "||" + key);
		try {
			dbLock.lock();
			deleteStmt.bindString(1, scope);
			deleteStmt.bindString(2, key);
			deleteStmt.execute();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			dbLock.unlock();
		}
	}
}
