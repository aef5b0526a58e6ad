/*
 * Stores cached image responses in an SQLite file "imageCache.db" under the sandbox's root data
 * folder, one row per url_key, the table's primary key. The constructor opens the database,
 * creates the table if needed and compiles the write statements once. load returns a full row
 * including the image blob. exists returns the same fields without the blob, save inserts or
 * updates, and delete removes a row. Every read and write takes one ReentrantLock, because the
 * compiled statements are shared and rebound on each call.
 */
package com.hp.eos.android.service;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.hp.eos.android.data.DBCache;
import com.hp.eos.android.database.SystemDatabaseImpl;
import com.hp.eos.android.sandbox.GlobalSandbox;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

public class CacheImageDBService {
	private static final String TAG = SystemDatabaseImpl.class.getSimpleName();

	private static final String NULL_VALUE = "__NULL__";

	private static final String fileName = "imageCache.db";
	private final SQLiteDatabase database;
	private final SQLiteStatement insertDataStmt;
	private final SQLiteStatement updateDataStmt;
	/**
	 * Update that leaves the data column alone; save uses it when the new entry has no bytes, so
	 * the stored image is kept.
	 */
	private final SQLiteStatement updatStmt;
	private final SQLiteStatement deleteStmt;

	private ReentrantLock dbLock;

	public CacheImageDBService(GlobalSandbox globalSandbox) {

		File f = new File(globalSandbox.getRootDataFolder(), fileName);

		database = SQLiteDatabase.openOrCreateDatabase(f, null);

		// "if not exists" lets the constructor run against an existing file; an SQLException here
		// is only logged.
		String created_imagedata = "create table if not exists imagedata (url_key text PRIMARY KEY,header text, etag text,cacheable tinyint, data blob, type text, expired long)";
		try {
			database.execSQL(created_imagedata);
		} catch (SQLException ex) {
			Log.i(TAG, ex.getMessage());
		}

		insertDataStmt = database.compileStatement("insert into imagedata (url_key, header, etag, cacheable, data, type,"
								+ " expired) values(?, ?, ?, ?, ?, ?,?)");

		updateDataStmt = database.compileStatement("update imagedata set header=?,"
								+ "etag = ?,cacheable=?,data = ?,type=?,expired=? where url_key=?");

		updatStmt = database.compileStatement("update imagedata set header=?,"
				+ "etag = ?,cacheable=?,type=?,expired=? where url_key=?");
		deleteStmt = database.compileStatement("delete from imagedata where url_key = ?");
		
		dbLock = new ReentrantLock();
	}

	/**
	 * Returns null when no row matches or on any exception; the column indexes read below follow
	 * the select list order.
	 */
	public DBCache load(String key) {
		long start = System.currentTimeMillis();
		DBCache file = null;

		try {
			dbLock.lock();

			Cursor cursor = null;

			try {
				cursor = database.rawQuery("select header,etag,cacheable,data,type,expired from imagedata where url_key=?",
						new String[] { key });

				// url_key is the primary key, so at most one row can match.
				if (cursor.moveToNext()) {
					file = new DBCache();
					file.url_key = key;
					file.header = cursor.getString(0);
					file.etag = cursor.getString(1);
					file.cacheable = cursor.getShort(2);
					file.data = cursor.getBlob(3);
					file.type = cursor.getString(4);
					file.expired = cursor.getLong(5);
					return file;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) cursor.close();
				dbLock.unlock();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Same lookup as load but without the data column, so the returned DBCache never has its data
	 * field set; header, etag and expiry can be read without loading the image bytes.
	 */
	public DBCache exists(String key) {
		try{
			dbLock.lock();

		Cursor cursor = null;
		try {
			cursor = database.rawQuery("select header,etag,cacheable,type,expired from imagedata where url_key=?",
					new String[] { key });

			if (cursor.moveToNext()) {
				DBCache file = new DBCache();
				file.url_key = key;
				file.header = cursor.getString(0);
				file.etag = cursor.getString(1);
				file.cacheable = cursor.getShort(2);
				file.type = cursor.getString(3);
				file.expired = cursor.getLong(4);
				return file;
			} else {
				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
			dbLock.unlock();
		}

		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A null entry deletes the key's row. Otherwise a select on key chooses update or insert. For
	 * example, an existing row with whole.data null goes through updatStmt and keeps the old blob.
	 */
	public void save(String key, DBCache whole) {
		long start = System.currentTimeMillis();
		if (whole == null) {
			delete(key);
			return;
		}
		dbLock.lock();
		Cursor cursor = null;
		try {
			cursor = database
					.rawQuery(
							"select header,cacheable,data,type,expired from imagedata where url_key=?",
							new String[] { key });
			if (cursor.moveToNext()) {
				if (whole.data != null) {
					updateDataStmt.clearBindings();
					// bindString rejects null, so an entry with a null header, etag or type throws
					// here; the exception is printed and nothing is written.
					updateDataStmt.bindString(1, whole.header);
					updateDataStmt.bindString(2, whole.etag);
					updateDataStmt.bindLong(3, whole.cacheable);
					updateDataStmt.bindBlob(4, whole.data);
					updateDataStmt.bindString(5, whole.type);
					updateDataStmt.bindLong(6, whole.expired);
					updateDataStmt.bindString(7,key);
					updateDataStmt.executeInsert();
				} else {
					updatStmt.clearBindings();
					updatStmt.bindString(1, whole.header);
					updatStmt.bindString(2, whole.etag);
					updatStmt.bindLong(3, whole.cacheable);
					updatStmt.bindString(4, whole.type);
					updatStmt.bindLong(5, whole.expired);
					updatStmt.bindString(6,key);
					updatStmt.executeInsert();
				}
			}else {
				insertDataStmt.clearBindings();
				// The new row is keyed by whole.url_key while the lookup uses key, so a later
				// load(key) finds it only when the two are equal.
				insertDataStmt.bindString(1, whole.url_key);
				insertDataStmt.bindString(2, whole.header);
				insertDataStmt.bindString(3, whole.etag);
				insertDataStmt.bindLong(4, whole.cacheable);
				insertDataStmt.bindBlob(5, whole.data);
				insertDataStmt.bindString(6, whole.type);
				insertDataStmt.bindLong(7, whole.expired);
				insertDataStmt.executeInsert();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
			dbLock.unlock();
		}
	}

	/**
	 * Deleting a key with no row changes nothing; a null key makes bindString throw, and the
	 * exception is printed.
	 */
	public void delete(String key) {
		try {
			dbLock.lock();
			deleteStmt.bindString(1, key);
			deleteStmt.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbLock.unlock();
		}
	}
}
