/*
 * Gives subclasses lazy access to a single SQLite database file, opening it read-only or
 * read-write on first use and keeping that one handle for all later calls. Read helpers (queries)
 * go through getReadableDatabase and write helpers (insert, update, delete) go through
 * getWritableDatabase. When a read-only handle is cached and a write is needed, it is closed and
 * reopened writable. Opening for write runs schema versioning, calling the onCreate, onUpgrade or
 * onDowngrade hooks before onOpen; subclasses override these hooks.
 */
package com.hp.eos.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.File;

public abstract class AbstractDao implements Dao {
	private final File file;
	private final CursorFactory factory;
	private final int version;
	/**
	 * When true, even reads open the file read-write, so versioning hooks run and no later reopen
	 * is needed for writes.
	 */
	private final boolean preferWritable;
	/**
	 * Cached handle shared by every helper; null until the first read or write.
	 */
	private SQLiteDatabase database;

	/**
	 * Passing this as the version means create at version 1 and never upgrade or downgrade an
	 * existing file.
	 */
	protected static final int CURRENT_VERSION = -1;

	public AbstractDao(String file, CursorFactory factory, int version) {
		this(new File(file), factory, version, false);
	}

	public AbstractDao(String file, CursorFactory factory, int version,
			boolean preferWritable) {
		this(new File(file), factory, version, preferWritable);
	}

	public AbstractDao(File file, CursorFactory factory, int version) {
		this(file, factory, version, false);
	}

	public AbstractDao(File file, CursorFactory factory, int version,
			boolean preferWritable) {
		this.file = file;
		this.factory = factory;
		this.version = version;
		this.preferWritable = preferWritable;
	}

	/**
	 * Returns whatever handle is already cached, which may be writable; only opens when none is
	 * cached yet.
	 */
	protected SQLiteDatabase getReadableDatabase() {
		if (database == null) {
			if (preferWritable) {
				database = openWritableDatabase();
			}
			else {
				database = openReadableDatabase();
			}
		}
		return database;
	}

	/**
	 * A cached read-only handle is closed and replaced, so any Cursor still open on it becomes
	 * unusable.
	 */
	protected SQLiteDatabase getWritableDatabase() {
		if (database == null) {
			database = openWritableDatabase();
		}
		else if (database.isReadOnly()) {
			database.close();
			database = openWritableDatabase();
		}
		return database;
	}

	/**
	 * Query helpers forward unchanged to the readable handle and return its Cursor, which the
	 * caller must close.
	 */
	protected Cursor rawQuery(String sql, String[] selectionArgs) {
		return getReadableDatabase().rawQuery(sql, selectionArgs);
	}

	protected Cursor rawQueryWithFactory(CursorFactory cursorFactory,
			String sql, String[] selectionArgs, String editTable) {
		return getReadableDatabase().rawQueryWithFactory(cursorFactory, sql,
				selectionArgs, editTable);
	}

	protected Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		return getReadableDatabase().query(table, columns, selection,
				selectionArgs, groupBy, having, orderBy);
	}
	
	protected Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {
		return getReadableDatabase().query(table, columns, selection,
				selectionArgs, groupBy, having, orderBy, limit);
	}

	protected Cursor query(boolean distinct, String table, String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {
		return getReadableDatabase().query(distinct, table, columns, selection,
				selectionArgs, groupBy, having, orderBy, limit);
	}

	protected Cursor queryWithFactory(CursorFactory cursorFactory,
			boolean distinct, String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {
		return getReadableDatabase().queryWithFactory(cursorFactory, distinct,
				table, columns, selection, selectionArgs, groupBy, having,
				orderBy, limit);
	}

	/**
	 * Write helpers force a writable handle first and return the platform result: row id for
	 * inserts, affected row count for update and delete.
	 */
	protected long insert(String table, String nullColumnHack,
			ContentValues values) {
		return getWritableDatabase().insert(table, nullColumnHack, values);
	}

	protected long insertOrThrow(String table, String nullColumnHack,
			ContentValues values) {
		return getWritableDatabase().insertOrThrow(table, nullColumnHack,
				values);
	}

	protected int update(String table, ContentValues values,
			String whereClause, String[] whereArgs) {
		return getWritableDatabase().update(table, values, whereClause,
				whereArgs);
	}

	protected int delete(String table, String whereClause, String[] whereArgs) {
		return getWritableDatabase().delete(table, whereClause, whereArgs);
	}

	/**
	 * Closes the cached handle if it is still open when this object is collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (database != null && database.isOpen()) {
			database.close();
			database = null;
		}
		super.finalize();
	}

	/**
	 * Opens an existing file read-only without version checks or onCreate; the platform throws if
	 * the file does not exist.
	 */
	private SQLiteDatabase openReadableDatabase() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getAbsolutePath(),
				factory, SQLiteDatabase.OPEN_READONLY);
		this.onOpen(db);
		return db;
	}

	/**
	 * Creates the file if missing; for example version 3 with a stored version of 1 calls
	 * onUpgrade(db, 1, 3) and then stores 3, while a stored version of 0 calls onCreate and then
	 * stores 3.
	 */
	private SQLiteDatabase openWritableDatabase() {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, factory);
		int dbVersion = db.getVersion();
		if (dbVersion == 0) {
			onCreate(db);
			if (version == CURRENT_VERSION) {
				db.setVersion(1);
			}
			else {
				db.setVersion(version);
			}

		}
		else {
			// With CURRENT_VERSION an existing file keeps its stored version untouched.
			if (version != CURRENT_VERSION) {
				if (dbVersion < version) {
					onUpgrade(db, dbVersion, version);
					db.setVersion(version);
				}
				else if (dbVersion > version) {
					onDowngrade(db, dbVersion, version);
					db.setVersion(version);
				}
			}
		}
		this.onOpen(db);
		return db;
	}

	/**
	 * Hooks do nothing by default; onOpen runs after any create or migration step on both open
	 * paths.
	 */
	protected void onCreate(SQLiteDatabase db) {

	}

	protected void onOpen(SQLiteDatabase db) {

	}

	protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	protected void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
