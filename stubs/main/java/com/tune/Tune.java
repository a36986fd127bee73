// Stand-in for the Tune SDK, an ad-attribution service that is not served here. With no server,
// measureEvent turns the event and what was set on the tracker into JSON, logs it and hands it
// to the listener; no deferred deep link can be fetched.
package com.tune;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Tune
{
	private static final String TAG = "Tune";
	private static Tune sInstance = null;

	private final JSONObject mTracker = new JSONObject();
	private TuneListener mListener;

	private Tune(Context context, String advertiserId, String conversionKey)
	{
		TuneEvent.put(mTracker, "package_name", context.getPackageName());
		TuneEvent.put(mTracker, "advertiser_id", advertiserId);
		TuneEvent.put(mTracker, "conversion_key", conversionKey);
	}

	public static synchronized Tune init(Context context, String advertiserId, String conversionKey)
	{
		sInstance = new Tune(context, advertiserId, conversionKey);
		return sInstance;
	}

	public static synchronized Tune getInstance()
	{
		return sInstance;
	}

	public void setUserId(String userId)
	{
		TuneEvent.put(mTracker, "user_id", userId);
	}

	public void setGoogleAdvertisingId(String advertisingId, boolean limitAdTracking)
	{
		TuneEvent.put(mTracker, "google_aid", advertisingId);
		TuneEvent.put(mTracker, "google_ad_tracking_disabled", limitAdTracking);
	}

	public void setAndroidId(String androidId)
	{
		TuneEvent.put(mTracker, "android_id", androidId);
	}

	public void setListener(TuneListener listener)
	{
		mListener = listener;
	}

	public void registerDeeplinkListener(TuneDeeplinkListener listener)
	{
		// Fails at once on the calling thread, whereas the real SDK asks Tune's server for the
		// link first.
		listener.didFailDeeplink("No attribution server is reachable");
	}

	public void measureEvent(TuneEvent event)
	{
		try
		{
			JSONObject request = new JSONObject(mTracker.toString());
			request.put("event", event.json);
			Log.d(TAG, "measureEvent " + request);
			if (mListener != null)
			{
				// Passes the fixed text "measureEvent" where the real SDK passes the request URL.
				mListener.enqueuedRequest("measureEvent", request);
			}
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
