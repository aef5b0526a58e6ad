/*
 * Schedules local notifications as AlarmManager broadcasts to AlarmReceiver and keeps each one as
 * a row in the alarm_t table, so that the set can be rebuilt or cancelled later. add stores a row
 * through saveData and sets the alarm. noticeNew re-arms rows whose time is still ahead and drops
 * past ones. clear cancels the alarm for every row and empties the table, and deleteNotice removes
 * one row by id. Database and alarm work is posted to a static Handler. Alarms are matched across
 * these calls by a request code hashed from title, action and body.
 */
package com.hp.eos.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.utils.DBHelper;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class LUA_LocalNotificationService implements IService, LuaTableCompatible {
	private static String TAG = "LocalNotificationService";
	private static Handler handler;
	/**
	 * Background looper thread whose Handler runs the posted database and alarm work off the
	 * caller's thread.
	 */
	private static Thread dlear = new Thread() {
		public void run() {
			super.run();
			Looper.prepare();
			handler = new Handler();
			Looper.loop();
		}
	};
	/**
	 * Until the background thread has created its handler, this creates one on the main looper
	 * instead; whichever handler is assigned last is the one later calls get.
	 */
	public static Handler getHandler() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		return handler;
	}
	static {
		dlear.start();
		
		//API 8 以下使用旧的日历 URL
		if(Integer.parseInt(Build.VERSION.SDK) >= 8){
			calanderURL = "content://com.android.calendar/calendars";
			calanderEventURL = "content://com.android.calendar/events";
			calanderRemiderURL = "content://com.android.calendar/reminders";
		}
		else{
			calanderURL = "content://calendar/calendars";
			calanderEventURL = "content://calendar/events";
			calanderRemiderURL = "content://calendar/reminders";
		}
	}
	
	public void clear() {
		Log.i("localNotification", "clear all notification----------------");
		getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				
				Context context = CAPManager.getContext();
				if (context == null) {
					return;
				}
				
				DBHelper dbHelper = DBHelper.getDbHelper(context);
				SQLiteDatabase db = dbHelper.getReadableDatabase();

				// Reads every stored row ordered by time, so each scheduled alarm can be rebuilt
				// and cancelled before the table is emptied.
				Cursor c = db.query("alarm_t",
						"id_f,title_f,action_f,body_f,time_f,sound_f".split(","), null,
						null, "time_f", null, null);
				
				if (c.moveToFirst()) {
					do {
						
						
						// The intent must have the same component and action, and the request code
						// below must use the same formula as add, or the PendingIntent will not
						// match and cancel leaves the alarm armed.
						Intent intent = new Intent(context, AlarmReceiver.class);
						intent.putExtra("id", c.getString(0));
						intent.putExtra("title", c.getString(1));
						intent.putExtra("action", c.getString(2));
						intent.putExtra("body", c.getString(3));
						//增加提示音类型
						intent.putExtra("sound_str", c.getString(5));
						intent.setAction("com.eos.LocalNotificationService");
						int code = (c.getString(1) + c.getString(2) + c.getString(3)).hashCode();

						PendingIntent pending = PendingIntent.getBroadcast(context, code, intent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						AlarmManager	am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
						
						// Stored times are in seconds; for example 90 becomes 90000 ms for the log
						// line.
						long time = c.getLong(4) * 1000;
						am.cancel(pending);
						Log.d(TAG,
								"cancle notification:"
										+ new SimpleDateFormat(
												"yyyy-MM-dd HH:mm:ss")
												.format(time) + "-------" + code);
					} while (c.moveToNext());
				}
				c.close();
				
				//删除表中全部数据
				dbHelper.getWritableDatabase().delete("alarm_t", null, null);
			}
		});
		
	}

	/**
	 * Writes the notification fields into alarm_t, storing an empty string for each missing key.
	 * It returns the values with id_f added so the caller can put the row id into the alarm
	 * intent.
	 */
	public ContentValues saveData(Context context, Map obj){
		DBHelper dbHelper = DBHelper.getDbHelper(context.getApplicationContext());
		ContentValues cv = new ContentValues();
		cv.put("title_f", obj.get("title") == null ? "" : obj.get("title").toString());
		cv.put("action_f", obj.get("action") == null ? "" : obj.get("action").toString());
		cv.put("body_f", obj.get("body") == null ? "" : obj.get("body").toString());
		cv.put("time_f", obj.get("datetime") == null ? "" : obj.get("datetime").toString());
		//添加提示音字段
		cv.put("sound_f",obj.get("sound") == null ? "" : obj.get("sound").toString());

			SQLiteDatabase database = dbHelper.getWritableDatabase();
			database.insert("alarm_t", null, cv);

			// Reads back the rowid of the insert just made; id stays -1 if the query returns no
			// row.
			Cursor c = dbHelper.getWritableDatabase().rawQuery("select last_insert_rowid() from alarm_t",null);
			int id = -1;
			if(c.moveToFirst()){
				id = c.getInt(0);
			}
		cv.put("id_f", id);
		return cv;
	}
	public static void deleteNotice(final Context context, final String id){
		getHandler().post(new Runnable() {

			@Override
			public void run() {
				DBHelper dbHelper = DBHelper.getDbHelper(context.getApplicationContext());
				dbHelper.getWritableDatabase().delete("alarm_t", "id_f" + "=?", new String[] { id });
				Log.i("localNotification", "delet notification " + id);

		}});
	}
	
	/**
	 * Re-arms every row whose time_f is now or later, compared in whole seconds, then deletes rows
	 * already in the past.
	 */
	public static void noticeNew(final Context context) {
		getHandler().post(new Runnable() {

					@Override
					public void run() {
						DBHelper dbHelper = DBHelper.getDbHelper(context);
						SQLiteDatabase db = dbHelper.getReadableDatabase();
						Long time = System.currentTimeMillis() / 1000l;
						Cursor c = db.query("alarm_t",
								"id_f,title_f,action_f,body_f,time_f,sound_f".split(","), "time_f >=?",
								new String[] { time + "" }, "time_f", null, null);
						if (c.moveToFirst()) {
							do {

								Intent intent = new Intent(context,
										AlarmReceiver.class);
								intent.putExtra("id", c.getString(0));
								intent.putExtra("title", c.getString(1));
								intent.putExtra("action", c.getString(2));
								intent.putExtra("body", c.getString(3));
								// 增加推送声音
								intent.putExtra("sound_str", c.getString(5));
								intent.setAction("com.eos.LocalNotificationService");

								int code = (c.getString(1)+c.getString(2)+c.getString(3)).hashCode();
								PendingIntent pending = PendingIntent.getBroadcast(context, code, intent , 0);
								AlarmManager	am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
								long alarm_time = c.getLong(4) * 1000;
								// From API 23 on, setExactAndAllowWhileIdle is used so the alarm
								// can still fire while the device is idle; older versions use set.
								if(Build.VERSION.SDK_INT>=23){
									am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm_time, pending);
								}else{
									am.set(AlarmManager.RTC_WAKEUP, alarm_time, pending);
								}

							} while (c.moveToNext());
						}
						c.close();
						dbHelper.getWritableDatabase().delete("alarm_t", "time_f<?", new String[] { time + "" });
					}
				});
	}

	public static void noticeNew1(Context context) {
	}

	public void add(final Object o) {
		getHandler().post(new Runnable() {

			@Override
			public void run() {
				// The argument must be a HashMap; any other type throws ClassCastException on the
				// handler thread and nothing is scheduled.
				Map obj = (HashMap) o;

				Context context = CAPManager.getContext();

				ContentValues cv = saveData(context, obj);
				// A notification without datetime is still saved as a row but gets no alarm.
				if ("".equals(cv.getAsString("time_f"))) {
					Log.w(TAG, "notification without datetime not scheduled");
					return;
				}

					Intent intent = new Intent(context, AlarmReceiver.class);
					intent.putExtra("id", cv.getAsString("id_f"));
					intent.putExtra("title", cv.getAsString("title_f"));
					intent.putExtra("action", cv.getAsString("action_f"));
					//添加提示音类型
					intent.putExtra("sound_str", cv.getAsString("sound_f"));
					intent.putExtra("body", cv.getAsString("body_f"));
					intent.setAction("com.eos.LocalNotificationService");
					
					// Identical title, action and body give the same code, so FLAG_CANCEL_CURRENT
					// cancels the earlier PendingIntent and only the newest of such notifications
					// keeps a live alarm.
					int code = (cv.getAsString("title_f") + cv.getAsString("action_f") + cv.getAsString("body_f")).hashCode();

					PendingIntent pending = PendingIntent.getBroadcast(context, code, intent,
							PendingIntent.FLAG_CANCEL_CURRENT);
					AlarmManager	am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					// datetime is parsed as decimal seconds and truncated by longValue; for
					// example "1.5" gives 1, that is 1000 ms. Non-numeric text throws
					// NumberFormatException.
					BigDecimal timestamp = new BigDecimal(cv.get("time_f").toString());

					if(Build.VERSION.SDK_INT>=23){
						am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timestamp.longValue() * 1000, pending);
					}else{
						am.set(AlarmManager.RTC_WAKEUP, timestamp.longValue() * 1000, pending);
					}
					

					Log.d(TAG,
							"new notification:"
									+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
											.format(timestamp.longValue() * 1000)
									+ "-------" + code);
			
			}
		});
	}


	private static String  calanderURL;

	private static  String  calanderEventURL;

	private static  String  calanderRemiderURL;

	@Override
	public boolean singleton() {
		return true;
	}

	@Override
	public LuaTable toLuaTable() {
		LuaTable tb = new LuaTable();
		// Exposes the defaultSound name to Lua as a value it can pass as the sound field.
		tb.map.put("defaultSound", "DefaultSound");
		return tb;
	}

}
