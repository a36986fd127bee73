/*
 * Holds the game's activity and application context in statics for the rest of the library. On
 * each start it records the device UDID, signs in to Rave only once, and then starts the token and
 * HasOffers parts in that order. Resume and pause become notifications that are delivered later on
 * the main thread.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.content.Context;

import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgreporting.bfgHasOffers;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgutils.bfgUtils;

/**
 * The library's start. The game calls initializeWithActivity from its activity's onCreate, each
 * time it is created, and activityResumed and activityPaused from its onResume and onPause.
 */
public class bfgManager
{
	private static Activity sParentViewController;
	private static Context sBaseContext;

	public static void initializeWithActivity(Activity activity)
	{
		sParentViewController = activity;
		// Must be set before bfgUDID runs, because it reads the content resolver through
		// getBaseContext.
		sBaseContext = activity.getApplicationContext();

		String udid = bfgUtils.bfgUDID();
		// On the first start the stored value is null, so the notification is always posted then.
		if (!udid.equals(bfgSettings.getString("BFGUDID", null)))
		{
			bfgSettings.set("BFGUDID", udid);
			post("BFUDID_NOTIFICATION_UPDATED");
		}

		if (bfgRaveInternal.sharedInstance().raveId() == null)
		{
			bfgRave.sharedInstance().signIn();
		}
		bfgGameTokenManager.initialize();
		bfgHasOffers.initialize();
	}

	public static void activityResumed()
	{
		post("bfg_app_resume");
	}

	public static void activityPaused()
	{
		post("bfg_app_pause");
	}

	private static void post(String notificationName)
	{
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(notificationName, null), 0);
	}

	public static Activity getParentViewController()
	{
		return sParentViewController;
	}

	public static Context getBaseContext()
	{
		return sBaseContext;
	}
}
