/*
 * Decides whether the device is 64-bit or 32-bit, and whether its main ABI is x86, by reading
 * Android system properties through reflection on android.os.SystemProperties. getArchType tries
 * its sources in order: first the 64-bit ABI list property, then the first line of /proc/cpuinfo,
 * then the ELF class byte of libc.so in the 32-bit and then the 64-bit system library folder. If
 * none of these reports 64-bit, it returns 32. All members are static and the only shared state is
 * the logging switch, so calls may come in any order.
 */
package com.hp.eos.android.utils;

import android.content.Context;

import com.lanrerio.utils.CLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Locale;

public class SystemArmCheck {
	
	/**
	 * Return values of getArchType; callers compare against these strings.
	 */
	public static final String CPU_ARCHITECTURE_TYPE_32 = "32";
	public static final String CPU_ARCHITECTURE_TYPE_64 = "64";
	
	/**
	 * getArchType treats any non-empty value of this property as proof of a 64-bit CPU, without
	 * checking the files.
	 */
	private static final String CPU_ARCHITECTURE_KEY_64 = "ro.product.cpu.abilist64";
	private static final String PROC_CPU_INFO_PATH = "/proc/cpuinfo";
	private static final String SYSTEM_LIB_C_PATH = "/system/lib/libc.so";
	private static final String SYSTEM_LIB_C_PATH_64 = "/system/lib64/libc.so";
	
	/**
	 * Offset and values in the 16-byte ELF e_ident header, following the ELF standard: byte 4
	 * holds the file class, 1 for 32-bit objects and 2 for 64-bit objects.
	 */
	private static final int EI_CLASS = 4;
	private static final int ELFCLASS32 = 1; 
	private static final int ELFCLASS64 = 2;
	
	/**
	 * Guards every debug log call in this class; as a static boolean it starts out false.
	 */
	private static boolean LOGENABLE;

	/**
	 * check if cpu type is x86!
	 */
	public static boolean checkIfCPUx86() {
		// On a successful lookup the empty-string default is used, so a missing property yields ""
		// and the method returns false; "arm" comes back only if reflection throws. Example:
		// "x86_64" contains "x86", so the method returns true.
		String cpuArch = getSystemProperty("ro.product.cpu.abi", "arm");
		if (cpuArch.contains("x86")) {
			return true;
		}
		return false;
	}	
	
	/**
	 * get Arch type of CPU 
	 */
	public static String getArchType(Context context){
		// The property is checked first because it needs no file access; any non-empty value, such
		// as "arm64-v8a", returns 64 at once.
		String cpu64 = getSystemProperty(CPU_ARCHITECTURE_KEY_64, "");
		int length = cpu64.length();
		if (length > 0) {
			if (LOGENABLE) CLog.d("###############getSystemProperty", "CPU arch is 64bit");
			return CPU_ARCHITECTURE_TYPE_64;
		} else {
			// The file checks run only when the property is empty or unreadable: the cpuinfo text
			// first, then the libc ELF headers.
			boolean cpu64bit = isCPUInfo64();
			if (cpu64bit) return CPU_ARCHITECTURE_TYPE_64;
			cpu64bit = isLibc64();
			if (cpu64bit) return CPU_ARCHITECTURE_TYPE_64;
			if (LOGENABLE) CLog.d("###############getArchType()", "return cpu DEFAULT 32bit!");
			return CPU_ARCHITECTURE_TYPE_32;
		}
	}
	
	/**
	 * return system property
	 * @param key
	 * 			property key
	 * @param defaultValue
	 * 			default value
	 */
	private static String getSystemProperty(String key, String defaultValue) {
		String value = defaultValue;
		Class<?> c;
		try {
			// SystemProperties is not part of the public SDK, so it is found and called by
			// reflection; for a static method Method.invoke ignores the receiver, so passing the
			// Class object is harmless.
			c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			// Because "" is passed as the lookup default, a successful call replaces defaultValue
			// even for an unset key; defaultValue survives only when an exception is thrown.
			value = (String) get.invoke(c, key, "");
		} catch (Exception e) {
			if (LOGENABLE) CLog.d("getSystemProperty", "key = " + key + ", error = " + e.getMessage());
		} 
		if (LOGENABLE) CLog.d("getSystemProperty", key + " = " +value);
		return value;
	}
	
	/**
	 * read arch info from /proc/cpuinfo
	 */
	private static boolean isCPUInfo64() {
		boolean cpu64bit = false;

		File file = new File(PROC_CPU_INFO_PATH);
		if (file.exists()) {
			FileInputStream f = null;
			BufferedReader br = null;
			try {
				f = new FileInputStream(file);
				br = new BufferedReader(new InputStreamReader(f), 512);
				// Only the first line is examined, lower-cased with Locale.US, so "Processor :
				// AArch64 Processor rev 4" becomes "...aarch64..." and matches "arch64".
				String cpuString = br.readLine();
				if (cpuString != null && cpuString.length() > 0) {
					cpuString = cpuString.toLowerCase(Locale.US);
					if (cpuString.contains("arch64") || cpuString.contains("arch64")) {
						cpu64bit = true;
						if (LOGENABLE) CLog.d("###############isCPUInfo64()", PROC_CPU_INFO_PATH + " contains is arch64");
					} else {
						if (LOGENABLE) CLog.d("###############isCPUInfo64()", PROC_CPU_INFO_PATH + " is not arch64");
					}
				}
			} catch (Throwable e) {
				if (LOGENABLE) CLog.d("###############isCPUInfo64()", "read " + PROC_CPU_INFO_PATH + " error = " + e.toString());
			} finally {
				// Each close has its own try, so a failure closing the reader still lets the raw
				// stream be closed.
				if (br != null) {
					try {
						br.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (f != null) {
					try {
						f.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return cpu64bit;
	}
	
	/**
	 * read /system/lib/libc.so or /system/lib64/libc.so to get cpu arch info
	 */
	private static boolean isLibc64() {
		boolean cpu64bit = false;
		// The 32-bit folder is tried first; even there, a class byte of 2 counts as 64-bit. A
		// missing file, an unreadable header or any other class byte leaves the flag false.
		File file = new File(SYSTEM_LIB_C_PATH);
		if (file.exists()) {
			byte[] eIndentArray = readELFHeadrIndentArray(file);
			if (eIndentArray != null) {
				if (eIndentArray[EI_CLASS] == ELFCLASS32) {
					cpu64bit = false;
				} else if (eIndentArray[EI_CLASS] == ELFCLASS64) {
					cpu64bit = true;
					if (LOGENABLE) CLog.d("###############isLibc64()", SYSTEM_LIB_C_PATH + " is 64bit");
				}
			}
		}
		// The lib64 copy is read only when the first file did not prove 64-bit.
		if (!cpu64bit) {
			file = new File(SYSTEM_LIB_C_PATH_64);
			if (file.exists()) {
				byte[] eIndentArray = readELFHeadrIndentArray(file);
				if (eIndentArray != null) {
					if (eIndentArray[EI_CLASS] == ELFCLASS32) {
						cpu64bit = false;
					} else if (eIndentArray[EI_CLASS] == ELFCLASS64) {
						cpu64bit = true;
						if (LOGENABLE) CLog.d("###############isLibc64()", SYSTEM_LIB_C_PATH_64 + " is 64bit");
					}
				}
			}
			
		}
		return cpu64bit;
	}
	
	/**
	 * read ELF head e_indent bytes
	 */
	private static byte[] readELFHeadrIndentArray(File file) {
		// Returns null for a missing file, a short read or any error, so callers read null as
		// "unknown" and not as 32-bit.
		if (file == null || !file.exists()) {
			return null;
		} else {
			int length = 0;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				byte[] eIndent = new byte[16];
				// A single read must fill all 16 bytes; a shorter count, including -1 at end of
				// file, counts as failure and is not retried.
				length = fis.read(eIndent, 0, eIndent.length);
				if (length == eIndent.length) {
					return eIndent;
				} else {
					if (LOGENABLE) CLog.d("readELFHeadrIndentArray", "Error: e_indent lenght should be " +eIndent.length +", but actual is " +length);
					return null;
				}	
			} catch (Throwable e) {
				if (LOGENABLE) CLog.d("readELFHeadrIndentArray", "Error:" +e.toString());
				return null;
			} finally {
				// The finally block runs after either return above, so the stream is closed on
				// success and on error.
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
