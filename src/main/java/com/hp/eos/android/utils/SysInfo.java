/*
 * Static helpers for device information: storage totals and free space for external storage and
 * the data directory, human-readable byte sizes, network type names found by reflection, and a
 * device UUID built once and then kept in SharedPreferences.
 */
package com.hp.eos.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.UUID;

public class SysInfo {

	/**
	 * Returns {total, available} bytes as block size times block counts, e.g. 4096-byte blocks
	 * times 1,000,000 gives 4,096,000,000; both stay 0 when storage is not mounted.
	 */
	public static long[] getSDCardMemory() {
		long[] sdCardInfo = new long[2];
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			long bSize = sf.getBlockSize();
			long bCount = sf.getBlockCount();
			long availBlocks = sf.getAvailableBlocks();

			sdCardInfo[0] = bSize * bCount;// 总大小
			sdCardInfo[1] = bSize * availBlocks;// 可用大小
		}
		return sdCardInfo;
	}

	/**
	 * Same {total, available} layout as getSDCardMemory, for the data directory.
	 */
	public static long[] getRomMemroy() {
		long[] romInfo = new long[2];
		// Total rom memory
		romInfo[0] = getTotalInternalMemorySize();

		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		romInfo[1] = blockSize * availableBlocks;
		return romInfo;
	}

	private static long getTotalInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	/**
	 * Divides by 1024 per step; the first division is on a long, so fractions of a KB are dropped:
	 * 1536 becomes 1 and "1.00KB", and 3,145,728 becomes "3.00MB". Values below 1024, including
	 * negatives, get no suffix, e.g. "512.00".
	 */
	public static String formatSize(long size) {
		String suffix = null;

		float fSize = 0;

		if (size >= 1024) {
			suffix = "KB";
			fSize = size / 1024;
			if (fSize >= 1024) {
				suffix = "MB";
				fSize /= 1024;
			}
			if (fSize >= 1024) {
				suffix = "GB";
				fSize /= 1024;
			}
		} else {
			fSize = size;
		}
		DecimalFormat df = new DecimalFormat("#0.00");
		StringBuilder resultBuffer = new StringBuilder(df.format(fSize));
		if (suffix != null)
			resultBuffer.append(suffix);
		return resultBuffer.toString();
	}

	public static String getNetName(int netType) {
		String netName = "Unknow";
		// Scans TelephonyManager fields named NETWORK_TYPE_* and returns the first whose static
		// value equals the boxed netType, minus the prefix, e.g. NETWORK_TYPE_LTE gives "LTE"; no
		// match returns "Unknow".
		for (int i = 0; i < TelephonyManager.class.getDeclaredFields().length; i++) {
			Field localField = TelephonyManager.class.getDeclaredFields()[i];
			if (!localField.getName().startsWith("NETWORK_TYPE_"))
				continue;
			Object localObject = null;
			try {
				localObject = localField.get(null);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

			if ((localObject == null) || (!localObject.equals(netType))) {
				continue;
			}
			return localField.getName().replace("NETWORK_TYPE_", "");
		}
		return netName;
	}

	/**
	 * The id is read from the "device_uuid" preferences under "uuid"; only when empty is one built
	 * and saved, so later calls return the stored value.
	 */
	public static String getDeviceUUID(Context context) {
		String id = loadDeviceUUID(context);

		if (TextUtils.isEmpty(id)) {
			id = buildDeviceUUID();
			saveDeviceUUID(context, id);
		}

		return id;
	}

	private static String buildDeviceUUID() {
		// High bits come from the hash of getAndroidId, which includes the current time, and low
		// bits from the build string, so each build gives a new value and only persistence keeps
		// it stable.
		return new UUID(getAndroidId().hashCode(), getBuildInfo().hashCode()).toString();
	}

	private static void saveDeviceUUID(Context context, String deviceId) {
		SharedPreferences sharedPrefs = context.getSharedPreferences("device_uuid", Context.MODE_PRIVATE);
		sharedPrefs.edit().putString("uuid", deviceId).apply();
	}

	private static String loadDeviceUUID(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences("device_uuid", Context.MODE_PRIVATE);
		String id = sharedPrefs.getString("uuid", null);

		return id;
	}

	public static String getAndroidId() {
		// Joins Build.DEVICE with the current time in milliseconds, so repeated calls differ.
		return Build.DEVICE + System.currentTimeMillis();
	}

	// 设备构建信息标识
	public static String getBuildInfo() {
		// Slash-separated brand, board, product, device, manufacturer and incremental version.
		StringBuffer sb = new StringBuffer();
		sb.append(Build.BRAND);
		sb.append("/");
		sb.append(Build.BOARD);
		sb.append("/");
		sb.append(Build.PRODUCT);
		sb.append("/");
		sb.append(Build.DEVICE);
		sb.append("/");
		sb.append(Build.MANUFACTURER);
		sb.append("/");
		sb.append(Build.VERSION.INCREMENTAL);
		return sb.toString();
	}

}
