// Stand-in for the Tune SDK's session calls (the SDK is not served here): each logs its session
// step and the activity.
package com.tune.ma.application;

import android.app.Activity;
import android.util.Log;

public class TuneActivity
{
	private static final String TAG = "Tune";

	public static void onStart(Activity activity)
	{
		// Only logs; the real call tracks Tune's session.
		Log.d(TAG, "session onStart " + activity);
	}

	public static void onResume(Activity activity)
	{
		Log.d(TAG, "session onResume " + activity);
	}

	public static void onStop(Activity activity)
	{
		Log.d(TAG, "session onStop " + activity);
	}
}
