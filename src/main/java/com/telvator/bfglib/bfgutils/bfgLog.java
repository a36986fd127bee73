/*
 * Thin static wrappers that pass tag and message to android.util.Log unchanged.
 */
package com.telvator.bfglib.bfgutils;

import android.util.Log;

public class bfgLog
{
	public static void debug(String tag, String message)
	{
		Log.d(tag, message);
	}

	public static void e(String tag, String message)
	{
		Log.e(tag, message);
	}
}
