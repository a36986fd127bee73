/*
 * Every adjustedDate call builds a fresh Date from the device clock, so successive calls never
 * share an instance.
 */
package com.telvator.bfglib;

import java.util.Date;

/**
 * The library's clock. No server time source exists, so the adjusted date is the device's date.
 */
public class bfgTimeManager
{
	private static final bfgTimeManager sInstance = new bfgTimeManager();

	public static bfgTimeManager sharedInstance()
	{
		return sInstance;
	}

	public Date adjustedDate()
	{
		return new Date();
	}
}
