/*
 * Immutable value handed to observers: the name selects which observers match, and the optional
 * object is compared by identity against an observer's sender filter.
 */
package com.telvator.bfglib;

/**
 * A named notification, optionally carrying an object, that NSNotificationCenter delivers.
 */
public class NSNotification
{
	private final String mName;
	private final Object mObject;

	private NSNotification(String name, Object object)
	{
		mName = name;
		mObject = object;
	}

	public static NSNotification notificationWithName(String name, Object object)
	{
		return new NSNotification(name, object);
	}

	public String getName()
	{
		return mName;
	}

	public Object getObject()
	{
		return mObject;
	}
}
