/*
 * Logging and time helpers: v sends verbose logs with a fixed prefix, and utcToLocalTimeString
 * formats epoch milliseconds in the device time zone, with no year.
 */
package com.seltaza.ua;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class Trace {
	
	public static void v(String tag, String trace) {
		Log.v(tag, "UA: " + trace);
	}

	public static String utcToLocalTimeString(long utc) {
		SimpleDateFormat sdf = new SimpleDateFormat("EEE dd MMM HH:mm:ss");
		sdf.setTimeZone(TimeZone.getDefault());
		return sdf.format(utc);
	}
}
