/*
 * Process-wide key-value store backed by a concurrent map, readable and writable from any thread;
 * values live only in memory and end with the process.
 */
package com.telvator.bfglib;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The library's settings, kept in memory for the process. The game puts its own settings in with
 * set before it starts the library.
 */
public class bfgSettings
{
	private static final Map<String, Object> sSettings = new ConcurrentHashMap<>();

	public static Object get(String key)
	{
		return sSettings.get(key);
	}

	public static String getString(String key, String defaultValue)
	{
		Object value = sSettings.get(key);
		return value != null ? value.toString() : defaultValue;
	}

	/**
	 * Setting null removes the key.
	 */
	public static void set(String key, Object value)
	{
		// The concurrent map rejects null values, so null becomes a removal instead of a stored
		// entry.
		if (value == null)
		{
			sSettings.remove(key);
		}
		else
		{
			sSettings.put(key, value);
		}
	}
}
