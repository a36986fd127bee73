/*
 * Reports purchases and custom events to the Tune attribution SDK and passes its deferred deep
 * links to the deep-link tracker. One eagerly built instance subscribes to notifications for UDID
 * updates, purchase verification, app resume and app pause, and calls setup again whenever a new
 * UDID or Rave ID arrives. Setup creates the tracker only when the "hasoffers" settings window is
 * active and the combined Rave/UDID user ID has no placeholder part; it then configures Tune on a
 * background thread. Custom events logged before Tune is available wait in a synchronized queue
 * and are sent, in order, before the next event goes out.
 */
package com.telvator.bfglib.bfgreporting;

import android.app.Activity;
import android.provider.Settings;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.deeplinking.bfgDeferredDeepLinkHolder;
import com.telvator.bfglib.deeplinking.bfgDeferredDeepLinkTracker;
import com.tune.Tune;
import com.tune.TuneDeeplinkListener;
import com.tune.TuneEvent;
import com.tune.TuneEventItem;
import com.tune.TuneListener;
import com.tune.ma.application.TuneActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class bfgHasOffers implements TuneListener
{

	/**
	 * Passed to Tune.init together with CONVERSION_KEY as the advertiser credentials.
	 */
	public static final String ADVERTISER_ID = "YOUR_ADVERTISER_ID";
	public static final String CONVERSION_KEY = "YOUR_CONVERSION_KEY";


	private static final String TAG = "bfgHasOffers";
	/**
	 * Name of the second event sent alongside "purchase" when the purchase location is the
	 * paywall.
	 */
	private static final String HO_PAY_WALL_PURCHASE_EVENT_NAME = "purchased_pay_wall";

	/**
	 * Built when the class initializes, so the constructor registers its observers and tries setup
	 * as soon as anything touches the class.
	 */
	private static bfgHasOffers sInstance = new bfgHasOffers();

	public static bfgHasOffers sharedInstance()
	{
		return sInstance;
	}

	/**
	 * Stays null until setup succeeds; being non-null is one of the two tuneIsAvailable conditions
	 * and stops setup from running twice.
	 */
	private Tune mMobileAppTracker = null;
	/**
	 * Recorded on the background thread during setup and stamped into every deferred deep-link
	 * holder.
	 */
	private long mTuneLaunchTimeInMillis;
	/**
	 * FIFO of event name and item list pairs waiting for Tune; the list is null for name-only
	 * events. Only the synchronized queueTuneEvent and sendQueuedTuneEvents touch it.
	 */
	private ArrayList<Pair<String, List<TuneEventItem>>> mQueuedMobileAppTrackingCustomEvents = new ArrayList<Pair<String, List<TuneEventItem>>>();

	private bfgHasOffers()
	{
		// Each second argument matches one of the public notification_* methods below, and each
		// third argument is the notification name it answers.
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_bfgudid_updated", "BFUDID_NOTIFICATION_UPDATED", null);

		NSNotificationCenter.defaultCenter().addObserver(this, "notification_verification_succeeded", "NOTIFICATION_VERIFICATION_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_on_resume", "bfg_app_resume", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_on_pause", "bfg_app_pause", null);

		// The Rave ID is part of the Tune user ID, so its arrival can let a setup that was skipped
		// earlier succeed.
		bfgRave.sharedInstance().listenForRaveReady(new bfgRave.RaveReadyListener() {
			@Override
			public void onComplete(String s) {
				bfgLog.debug(TAG, "Trying TUNE setup with newly available Rave ID");
				setup();
			}
		});

		// First attempt, for the case where both IDs already exist; later notifications retry
		// otherwise.
		setup();
		bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
	}


	/**
	 * Touching sharedInstance forces class initialization, which builds the instance and starts
	 * setup.
	 */
	public static void initialize()
	{
		sharedInstance();
	}


	private void setup()
	{
		if( mMobileAppTracker == null )
		{
			String tuneUserId = getTuneUserId();
            // With an empty Rave ID, getTuneUserId returns 32 zeros, an underscore and the UDID,
            // which the startsWith check rejects; a UDID equal to ZERO_UDID is rejected by
            // endsWith.
            boolean canInitTune = !tuneUserId.startsWith("00000000000000000000000000000000") && !tuneUserId.endsWith(bfgUtils.ZERO_UDID);
            if( isEnabled() && canInitTune )
            {
                // Assigned before the background work starts, so a repeated setup call sees it
                // non-null and stops.
                mMobileAppTracker = Tune.init(bfgManager.getBaseContext(), ADVERTISER_ID, CONVERSION_KEY);
                bfgUtils.runTaskOnBackgroundThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Finish the Tune setup off the main thread.
                        mMobileAppTracker.setUserId(getTuneUserId());
                        mTuneLaunchTimeInMillis = Calendar.getInstance().getTimeInMillis();
                        // The Google advertising ID is used with its limit-ad-tracking flag; only
                        // when none is known does the Android ID go to Tune instead.
                        if(bfgUtils.googleAid() != null )
                        {
                            mMobileAppTracker.setGoogleAdvertisingId(bfgUtils.googleAid(), bfgUtils.googleLimitAdTracking() != 0);
                        }
                        else
                        {
                            mMobileAppTracker.setAndroidId(Settings.Secure.getString(bfgManager.getBaseContext().getContentResolver(),Settings.Secure.ANDROID_ID));
                        }

                        // The lifecycle calls are posted to the UI thread and run only when a Tune
                        // instance and a current activity both exist, as in
                        // notification_on_resume.
                        bfgUtils.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Activity parentViewController = bfgManager.getParentViewController();
                                if (Tune.getInstance() != null && parentViewController != null)
                                {
                                    TuneActivity.onStart(parentViewController);
                                    TuneActivity.onResume(parentViewController);
                                }
                            }
                        });

                        // This singleton becomes the listener, so Tune's request callbacks land in
                        // the logging methods at the end of the class.
                        mMobileAppTracker.setListener(sharedInstance());
                        mMobileAppTracker.registerDeeplinkListener(new TuneDeeplinkListener() {
                            @Override
                            public void didReceiveDeeplink(String deepLink) {
                                // Success carries the link with a null error and failure the error
                                // with a null link; both pass 1 and the launch time to the
                                // tracker.
                                bfgDeferredDeepLinkHolder holder = new bfgDeferredDeepLinkHolder(deepLink, null, 1, mTuneLaunchTimeInMillis);
                                bfgDeferredDeepLinkTracker.getInstance().handleDeferredDeepLinkReceived(holder);
                            }

                            @Override
                            public void didFailDeeplink(String error) {
                                bfgDeferredDeepLinkHolder holder = new bfgDeferredDeepLinkHolder(null, error, 1, mTuneLaunchTimeInMillis);
                                bfgDeferredDeepLinkTracker.getInstance().handleDeferredDeepLinkReceived(holder);
                            }
                        });
                        // Sends events queued before the tracker existed.
                        sendQueuedTuneEvents();
                    }
                });
            }
		}
	}


	/**
	 * True only when a "hasoffers" settings table exists; a missing start or end key defaults to
	 * one year before or after now, so a table with neither key yields a two-year window around
	 * the present, checked by bfgUtils.isDateEnabled.
	 */
	public boolean isEnabled()
	{
		boolean enabled = false;
		// Null when there is no "hasoffers" entry, which leaves enabled false.
		Hashtable<String, Object> info = (Hashtable<String, Object>)bfgSettings.get("hasoffers");
		if(info != null)
		{
			DateFormat df = bfgUtils.sharedInstance().getDateFormatterCurrentZone();
			
			String beginDateStr = null;
			if (info.containsKey("start_datetime")) {
				beginDateStr = (String)info.get("start_datetime");
			} else {
				Calendar beginDate = Calendar.getInstance();
				beginDate.set(Calendar.YEAR, beginDate.get(Calendar.YEAR) - 1);
				// Formatted with the current-zone formatter so the default compares in the same
				// format as configured strings.
				beginDateStr = df.format(new Date(beginDate.getTimeInMillis()));
			}
			
			String endDateStr = null;
			if (info.containsKey("end_datetime")) {
				endDateStr = (String)info.get("end_datetime");
			} else {
				Calendar endDate = Calendar.getInstance();
				endDate.set(Calendar.YEAR, endDate.get(Calendar.YEAR) + 1);
				endDateStr = df.format(new Date(endDate.getTimeInMillis()));
			}
			
			bfgLog.debug(TAG, "HasOffers info: " + beginDateStr + " " + endDateStr);
			enabled = bfgUtils.isDateEnabled(beginDateStr, endDateStr);
		}
		return enabled;
	}

	/**
	 * isEnabled is re-evaluated on each call, so Tune can become unavailable again after setup
	 * once the window ends.
	 */
	public boolean tuneIsAvailable()
	{
		return mMobileAppTracker != null && isEnabled();
	}

	/**
	 * Sends a "purchase" event with revenue and currency, the UDID as both advertiser ref ID and
	 * attribute1, and the Rave ID as attribute2. Paywall purchases also get a second event. A
	 * purchase made while Tune is unavailable is dropped, not queued.
	 */
	private void trackSimplePurchase(double price, String currency)
	{
		String currBFGUDID = bfgSettings.getString("BFGUDID", bfgUtils.ZERO_UDID);
		String raveID = bfgRaveInternal.sharedInstance().raveId();
		if( TextUtils.isEmpty(raveID) )
		{
			raveID = "00000000000000000000000000000000";
		}

		if (!tuneIsAvailable()) {
			bfgLog.e(TAG, "Unable to log purchase because Tune is not available.");
			return;
		}

		TuneEvent purchase = new TuneEvent("purchase")
				.withRevenue(price)
				.withCurrencyCode(currency)
				.withAdvertiserRefId(currBFGUDID)
				.withAttribute1(currBFGUDID);
		// raveID was replaced with zeros above when empty, so this branch is always taken.
		if (!TextUtils.isEmpty(raveID))
			purchase = purchase.withAttribute2(raveID);
		mMobileAppTracker.measureEvent(purchase);

		// Case-insensitive match on the location recorded by game reporting.
		if (bfgGameReporting.sharedInstance().getPurchaseLocation().equalsIgnoreCase("paywall"))
		{
			TuneEvent purchasePayWall = new TuneEvent(HO_PAY_WALL_PURCHASE_EVENT_NAME)
					.withRevenue(price)
					.withCurrencyCode(currency)
					.withAdvertiserRefId(currBFGUDID)
					.withAttribute1(currBFGUDID)
					.withAttribute2(raveID);
			mMobileAppTracker.measureEvent(purchasePayWall);

		}
	}

	public void notification_bfgudid_updated(NSNotification notification)
	{
		bfgLog.debug(TAG, "Trying TUNE setup with newly available UDID");
		setup();
	}

	public void notification_verification_succeeded(NSNotification notification)
	{
		// The notification object carries the product ID.
		String productid = (String)notification.getObject();
		Hashtable<String, Object> pInfo = bfgPurchase.sharedInstance().productInformation(productid);
		String priceAmazon = (pInfo != null) ? (String)pInfo.get("priceDouble") : null;
		String priceMicros = (pInfo != null) ? (String)pInfo.get("priceMicros") : null;
		// Currency falls back to an empty string when no product information exists.
		String currency = (pInfo != null) ? (String)pInfo.get("currency") : "";
		String settingsPriceOverride = bfgSettings.getString("reporting_price_override", null);

		// Price priority is the settings override, then micros, then the plain double price; with
		// none of these no purchase is reported. For example, priceMicros "4990000" gives 4990000
		// / 1E06 = 4.99.
		if( settingsPriceOverride != null )
		{
			trackSimplePurchase(Double.parseDouble(settingsPriceOverride), currency);
		}
		else if (priceMicros != null ) {
			trackSimplePurchase(Double.parseDouble(priceMicros) / 1E06, currency);
		}
		else if (priceAmazon != null)
		{
			trackSimplePurchase(Double.parseDouble(priceAmazon), currency);
		}
	}


	/**
	 * Tune needs to be started when our app is in the foreground.
	 */
	public void notification_on_resume(NSNotification notification)
	{
		// The user ID is set again on each resume, so a Rave ID obtained since setup reaches Tune.
		if(mMobileAppTracker != null)
		{
			mMobileAppTracker.setUserId(getTuneUserId());
			mMobileAppTracker.setListener(sharedInstance());
		}

		Activity parentViewController = bfgManager.getParentViewController();
		if(Tune.getInstance() != null && parentViewController != null)
		{
			bfgLog.debug(TAG, "Processing Tune onStart + onResume");
			TuneActivity.onStart(parentViewController);
			TuneActivity.onResume(parentViewController);
		}
	}

	/**
	 * Tune can be stopped when our app goes to the background
	 */
	public void notification_on_pause(NSNotification notification)
	{
		if(Tune.getInstance() != null && bfgManager.getParentViewController() != null)
		{
			TuneActivity.onStop(bfgManager.getParentViewController());
		}
	}

	/**
	 * Returns the Rave ID and bfgUDID joined by "_", with 32 zeros standing in for a missing Rave
	 * ID; setup rejects such IDs.
	 */
	private String getTuneUserId()
	{
		String raveId = bfgRaveInternal.sharedInstance().raveId();
		if( TextUtils.isEmpty(raveId) )
		{
			raveId = "00000000000000000000000000000000";
		}
		return raveId + "_" + bfgUtils.bfgUDID();
	}

	/**
	 *
	 * @param eventName - The core name of the event being sent. It is also sent as the event's third attribute.
	 */
	public void logMobileAppTrackingCustomEvent(String eventName)
	{
		logMobileAppTrackingCustomEvent(eventName, null);
	}

	/**
	 *
	 * @param eventNameAndItems - An array of strings. The first element should be the name of the event. All following elements are in name/value pairs and
	 *                          are sent as event items. The first of each pair is the item name and the
	 *                          second is the value.
	 */
	public void logMobileAppTrackingCustomEvent(String[] eventNameAndItems)
	{
		// Valid lengths are odd and at least 3, a name plus one or more pairs. For example,
		// {"level_up", "level", "5"} yields one item "level" with attribute1 "5"; a length of 4
		// throws.
		if(eventNameAndItems == null || eventNameAndItems.length < 3 || eventNameAndItems.length % 2 != 1)
		{
			throw new IllegalArgumentException("Invalid number of parameters provided");
		}

		String eventName = eventNameAndItems[0];

		ArrayList<TuneEventItem> tuneEventItems = new ArrayList<>();
		for(int i = 1; i < eventNameAndItems.length; i+= 2)
		{
			TuneEventItem eventItem = new TuneEventItem(eventNameAndItems[i]).withAttribute1(eventNameAndItems[i + 1]);
			tuneEventItems.add(eventItem);
		}

		logMobileAppTrackingCustomEvent(eventName, tuneEventItems);
	}

	/**
	 * A null item list means a name-only event. When Tune is unavailable the event is queued;
	 * otherwise older queued events are sent first, then this one with date1 from bfgTimeManager's
	 * adjusted date.
	 */
	private void logMobileAppTrackingCustomEvent(String eventName, List<TuneEventItem> tuneEventItems)
	{
		// An empty name is routed to the queue, which discards it.
		if (!tuneIsAvailable() || TextUtils.isEmpty(eventName))
		{
			bfgLog.debug(TAG, String.format(Locale.US, "Queuing Tune event '%s' because Tune is not yet enabled", eventName));
			queueTuneEvent(eventName, tuneEventItems);
			return;
		}

		// The flush calls back into this method for each queued event; the queue is already
		// cleared by then, so the nested flush finds it empty, and the reentrant lock lets the
		// nested call proceed.
		sendQueuedTuneEvents();

		String currBFGUDID = bfgSettings.getString("BFGUDID", bfgUtils.ZERO_UDID);
		String raveID = bfgRaveInternal.sharedInstance().raveId();
		if( TextUtils.isEmpty(raveID) )
		{
			raveID = "00000000000000000000000000000000";
		}

		TuneEvent matEvent = new TuneEvent(eventName)
				.withAdvertiserRefId(currBFGUDID)
				.withAttribute1(currBFGUDID)
				.withAttribute2(raveID)
				.withAttribute3(eventName)
				.withDate1(bfgTimeManager.sharedInstance().adjustedDate());

		if(tuneEventItems != null)
		{
			matEvent.withEventItems(tuneEventItems);
		}
		// The user ID is refreshed before each event so it reflects the current Rave ID.
		mMobileAppTracker.setUserId(getTuneUserId());
		mMobileAppTracker.measureEvent(matEvent);
	}


	private synchronized void queueTuneEvent(String eventName, List<TuneEventItem> tuneEventItems)
	{
		// Null or empty names are dropped, so the queue holds only named events.
		if (!TextUtils.isEmpty(eventName))
			mQueuedMobileAppTrackingCustomEvents.add(Pair.create(eventName, tuneEventItems));
		else
		{
			bfgLog.debug(TAG, "Attempted to queue a TUNE event with an empty event name. Event will be discarded.");
		}
	}

	private synchronized void sendQueuedTuneEvents()
	{
		if (!mQueuedMobileAppTrackingCustomEvents.isEmpty())
		{
			if (tuneIsAvailable())
			{
				// Copying and then clearing before sending means an event that re-queues during
				// the loop lands in the emptied field, not in the list being iterated.
				ArrayList<Pair<String, List<TuneEventItem>>> queuedMobileAppTrackingCustomEventsCopy =
						(ArrayList<Pair<String, List<TuneEventItem>>>) mQueuedMobileAppTrackingCustomEvents.clone();
				mQueuedMobileAppTrackingCustomEvents.clear();
				for (Pair<String, List<TuneEventItem>> queuedEvent : queuedMobileAppTrackingCustomEventsCopy)
				{
					logMobileAppTrackingCustomEvent(queuedEvent.first, queuedEvent.second);
				}
			}
			else
			{
				// Queued events stay in place for a later flush.
				bfgLog.debug(TAG, "Can't send TUNE events when requested");
			}
		}
	}


	///////// TuneListener methods


	@Override
	public void enqueuedActionWithRefId(String s)
	{
		// The TuneListener callbacks only write debug logs and change no state.
		bfgLog.debug(TAG, "enqueuedActionWithRefId() called with: s = [" + s + "]");
	}

	@Override
	public void enqueuedRequest(String s, JSONObject jsonObject)
	{
		bfgLog.debug(TAG, "enqueuedRequest() called with: s = [" + s + "], jsonObject = [" + jsonObject + "]");
	}

	@Override
	public void didSucceedWithData(JSONObject jsonObject)
	{
		bfgLog.debug(TAG, "didSucceedWithData() called with: jsonObject = [" + jsonObject + "]");
	}

	@Override
	public void didFailWithError(JSONObject jsonObject)
	{
		bfgLog.debug(TAG, "didFailWithError() called with: jsonObject = [" + jsonObject + "]");
	}
}
