/*
 * Debug logging entry that callers pass a tag and message text.
 */
package com.lanrerio.utils;

public class CLog {
	public static void d(String tag,String message){
	}
}
