/*
 * Static helpers for device and app facts read through bfgManager's application context, a
 * date-window check, and thread dispatch. Most of these methods need
 * bfgManager.initializeWithActivity to have run first, since getBaseContext is null before then.
 */
package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.telvator.bfglib.bfgManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class bfgUtils
{
	private static final String TAG = "bfgUtils";
	/**
	 * Same length as a real UDID, 40 hex digits, and returned whenever no id can be derived.
	 */
	public static final String ZERO_UDID = "0000000000000000000000000000000000000000";
	private static final bfgUtils sInstance = new bfgUtils();

	public static bfgUtils sharedInstance()
	{
		return sInstance;
	}

	/**
	 * The format of dates in settings, such as the hasoffers start_datetime and end_datetime, read
	 * in the device's current zone.
	 */
	public DateFormat getDateFormatterCurrentZone()
	{
		// A new formatter is made per call because one SimpleDateFormat must not be shared across
		// threads; Locale.US keeps the digits ASCII, and the default time zone applies.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	}

	/**
	 * True when now lies between begin and end; false when either does not parse.
	 */
	public static boolean isDateEnabled(String begin, String end)
	{
		DateFormat format = sInstance.getDateFormatterCurrentZone();
		try
		{
			Date now = new Date();
			// Both bounds are exclusive. With begin 2020-01-01 00:00:00 and end 2099-12-31
			// 23:59:59, any moment strictly between them gives true, and a moment exactly at
			// either bound gives false.
			return now.after(format.parse(begin)) && now.before(format.parse(end));
		}
		catch (ParseException e)
		{
			bfgLog.e(TAG, "Unreadable date in " + begin + " - " + end);
			return false;
		}
	}

	public static String userPreferredLanguage()
	{
		return Locale.getDefault().getLanguage();
	}

	public static String getAppIdentifier()
	{
		return bfgManager.getBaseContext().getPackageName();
	}

	public static String getAppVersionName()
	{
		Context context = bfgManager.getBaseContext();
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}

	/**
	 * The device UDID: the SHA-1 of ANDROID_ID in 40 hex digits, or 40 zeros when the device
	 * gives none.
	 */
	public static String bfgUDID()
	{
		String androidId = Settings.Secure.getString(bfgManager.getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null)
		{
			return ZERO_UDID;
		}
		try
		{
			StringBuilder udid = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(androidId.getBytes()))
			{
				// With %x a Byte is formatted as its unsigned value, so each of the 20 digest
				// bytes gives exactly two digits, 40 in all.
				udid.append(String.format(Locale.US, "%02x", b));
			}
			return udid.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			return ZERO_UDID;
		}
	}

	// The advertising id comes from Google Play services, an ad service that is not part of this
	// library: it behaves as on a device without Play services.
	public static String googleAid()
	{
		return null;
	}

	public static int googleLimitAdTracking()
	{
		return 0;
	}

	public static void runTaskOnBackgroundThread(Runnable task)
	{
		// Starts a new thread per task, with no pool and no ordering between tasks.
		new Thread(task).start();
	}

	public static void runOnUiThread(Runnable task)
	{
		// Always posts, even when called from the main thread, so the task runs after the current
		// one rather than inline.
		new Handler(Looper.getMainLooper()).post(task);
	}
}
