/*
 * Keeps one shared SQLite helper for the local notification database, whose alarm_t table is
 * created in onCreate; the constructor and onUpgrade each make sure the table also has a sound_f
 * text column.
 */
package com.hp.eos.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	private static String TAG = "DBHelper";
	// 创建的数据库的名字
	private static String dbname = "local_notification.db";// 表名为alarm_t
	private static final int DATABASE_VERSION = 1;
	private SQLiteDatabase database;

	public static DBHelper db;
	private static String ddl = "create table  if not exists alarm_t ("
			+ "id_f     integer not null primary key autoincrement,"
			+ "title_f  varchar(100)," + "action_f text," + "body_f   text,"
			+ "time_f interger);";

	/**
	 * Builds the shared instance on the first call only; later calls return it and ignore their
	 * context.
	 */
	public static DBHelper getDbHelper(Context context) {
		if (db == null) {
			db = new DBHelper(context);
		}
		return db;
	}

	public DBHelper(Context context) {
		super(context, dbname, null, DATABASE_VERSION);

		ddl = DBHelper.ddl;
		try {
			// Opening the writable database runs onCreate on first use, so the table exists before
			// this alter; if sound_f already exists the alter throws and is ignored.
			getWritableDatabase().execSQL("alter table alarm_t add sound_f text");
		} catch (Exception e) {
			// column exist, ignore
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		this.database = db;
		db.execSQL(ddl); // ddl是数据库建表的sql
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		this.database = db;
		db.execSQL(ddl);
		// Reads alarm_t's stored create statement from sqlite_master and adds sound_f only when
		// that text lacks it.
		Cursor cursor = db.query("sqlite_master",
				new String[] { "sql", }, "tbl_name = ? and type = ?", new String[] {
						"alarm_t", "table", }, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			String ddl = cursor.getString(0);
			if (ddl != null) {
				if (!ddl.contains("sound_f")) {
					cursor.close();
					db.execSQL("alter table alarm_t add sound_f text");
				}
			}
		}
	}

}
