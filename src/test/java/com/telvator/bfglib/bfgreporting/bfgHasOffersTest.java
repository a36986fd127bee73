/*
 * Starts the game anew before each test and reads back what bfgHasOffers handed to Tune,
 * recovering each request from the bfgHasOffers log line that reports enqueuedRequest. The tests
 * cover custom events, purchase revenue, the session calls on resume and pause, the deferred deep
 * link answer and the date window in the hasoffers block. The deep link observer is registered
 * only on the first start, and its static list keeps answers across tests.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import com.telvator.bfglib.Host;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.deeplinking.bfgDeferredDeepLinkHolder;
import com.telvator.bfglib.deeplinking.bfgDeferredDeepLinkTracker;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** A game started with Tune: each test starts it again, as the game's activity is created anew. */
@RunWith(RobolectricTestRunner.class)
public class bfgHasOffersTest
{
	/**
	 * Holds the objects posted with the deferred deep link notification; startGame waits until
	 * this list is non-empty.
	 */
	private static final List<bfgDeferredDeepLinkHolder> sDeepLinks = new ArrayList<>();
	/**
	 * Null only until the first start, which lets startGame register the observer once; the
	 * session test matches Tune's log lines against this activity's text.
	 */
	private static Activity sGame;

	private static bfgHasOffers offers()
	{
		return bfgHasOffers.sharedInstance();
	}

	/**
	 * startGame registers this method by the name "deepLink", so renaming it means changing that
	 * string too.
	 */
	public void deepLink(NSNotification notification)
	{
		sDeepLinks.add((bfgDeferredDeepLinkHolder) notification.getObject());
	}

	@Before
	public void startGame() throws Exception
	{
		if (sGame == null)
		{
			NSNotificationCenter.defaultCenter().addObserver(this, "deepLink", bfgDeferredDeepLinkTracker.NOTIFICATION_DEFERRED_DEEP_LINK_RECEIVED, null);
		}
		// Settings that tests change are reset here, so the override and purchase location set in
		// the purchase test do not carry into the next test.
		bfgSettings.set("hasoffers", new Hashtable<String, Object>());
		bfgSettings.set("reporting_price_override", null);
		bfgGameReporting.sharedInstance().setPurchaseLocation("");
		// An ANDROID_ID is given before the start because Tune waits for one, as
		// bfgHasOffersSetupTest shows.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		sGame = Robolectric.buildActivity(Activity.class).setup().get();
		bfgManager.initializeWithActivity(sGame);
		Host.runUntil(() -> !sDeepLinks.isEmpty());
	}

	/** The requests that reached bfgHasOffers' Tune listener in this test. */
	static List<JSONObject> measured()
	{
		List<JSONObject> requests = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("bfgHasOffers"))
		{
			if (item.msg.startsWith("enqueuedRequest"))
			{
				try
				{
					// The JSON sits between the marker "jsonObject = [" (14 characters, hence the
					// + 14) and the final "]", which length() - 1 drops; for example, a line
					// ending in jsonObject = [{"a":1}] yields {"a":1}.
					requests.add(new JSONObject(item.msg.substring(item.msg.indexOf("jsonObject = [") + 14, item.msg.length() - 1)));
				}
				catch (JSONException e)
				{
					throw new AssertionError(e);
				}
			}
		}
		return requests;
	}

	private static JSONObject event(int index) throws JSONException
	{
		return measured().get(index).getJSONObject("event");
	}

	@Test
	public void customEventsCarryIdsDateAndItems() throws Exception
	{
		offers().logMobileAppTrackingCustomEvent("tutorial_complete");
		offers().logMobileAppTrackingCustomEvent(new String[] {"level_up", "world", "3", "coins", "40"});
		offers().logMobileAppTrackingCustomEvent("");
		// An array is a name followed by key and value pairs: five entries give two items, while a
		// name with a lone key throws.
		assertThrows(IllegalArgumentException.class, () -> offers().logMobileAppTrackingCustomEvent(new String[] {"level_up", "world"}));
		// The count is two because the empty name and the throwing call add no request.
		assertEquals(2, measured().size());

		String udid = bfgSettings.getString("BFGUDID", null);
		JSONObject tutorial = event(0);
		assertEquals(udid, tutorial.getString("advertiser_ref_id"));
		assertEquals(udid, tutorial.getString("attribute_sub1"));
		assertEquals(bfgRaveInternal.sharedInstance().raveId(), tutorial.getString("attribute_sub2"));
		assertEquals("tutorial_complete", tutorial.getString("attribute_sub3"));
		assertTrue(tutorial.has("date1"));
		JSONArray items = event(1).getJSONArray("event_items");
		assertEquals("world", items.getJSONObject(0).getString("item"));
		assertEquals("3", items.getJSONObject(0).getString("attribute_sub1"));
		assertEquals("coins", items.getJSONObject(1).getString("item"));
		assertEquals("40", items.getJSONObject(1).getString("attribute_sub1"));
	}

	private static void verified(String productId)
	{
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_VERIFICATION_SUCCEEDED", productId), 0);
		// Idling runs whatever the notification posted to the main looper before the caller reads
		// measured().
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void purchasePriceComesFromOverrideMicrosOrDouble() throws Exception
	{
		// gems has both prices, and the expected revenue of 1.99 is 1990000 micros divided by
		// 1,000,000, so micros win over a priceDouble of 2.49.
		bfgPurchase.sharedInstance().setProductInformation("gems", new Hashtable<>(Map.of("priceMicros", "1990000", "priceDouble", "2.49", "currency", "EUR")));
		bfgPurchase.sharedInstance().setProductInformation("coins", new Hashtable<>(Map.of("priceDouble", "0.99", "currency", "USD")));
		verified("gems");
		verified("coins");
		verified("no_price");
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_VERIFICATION_FAILED", "gems"), 0);
		// The override replaces the product price, and the paywall location adds a second event,
		// purchased_pay_wall, at the same 4.99.
		bfgSettings.set("reporting_price_override", "4.99");
		bfgGameReporting.sharedInstance().setPurchaseLocation("paywall");
		verified("gems");

		// The four requests are gems at 1.99, coins at 0.99 and two from the last gems
		// verification; no_price and the failed verification add none.
		assertEquals(4, measured().size());
		assertEquals("purchase", event(0).getString("name"));
		assertEquals(1.99, event(0).getDouble("revenue"), 1e-9);
		assertEquals("EUR", event(0).getString("currency_code"));
		assertEquals(0.99, event(1).getDouble("revenue"), 1e-9);
		assertEquals("USD", event(1).getString("currency_code"));
		assertEquals(4.99, event(2).getDouble("revenue"), 1e-9);
		assertEquals("purchased_pay_wall", event(3).getString("name"));
		assertEquals(4.99, event(3).getDouble("revenue"), 1e-9);
	}

	@Test
	public void resumeAndPauseDriveTheTuneSession()
	{
		// Skips Tune lines that startGame already logged, so exactly the next three lines are
		// compared.
		int before = ShadowLog.getLogsForTag("Tune").size();
		bfgManager.activityResumed();
		ShadowLooper.idleMainLooper();
		bfgManager.activityPaused();
		ShadowLooper.idleMainLooper();

		List<String> session = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tune").subList(before, before + 3))
		{
			session.add(item.msg);
		}
		// Resume is expected to give onStart and then onResume, and pause to give onStop, each
		// naming the current game activity.
		assertEquals(List.of("session onStart " + sGame, "session onResume " + sGame, "session onStop " + sGame), session);
	}

	@Test
	public void deferredDeepLinkAnswerReachesTheGame()
	{
		assertEquals(1, sDeepLinks.size());
		bfgDeferredDeepLinkHolder holder = sDeepLinks.get(0);
		// Tune's registerDeeplinkListener here fails every lookup at once with that text, so the
		// holder carries an error and no link.
		assertNull(holder.getDeepLink());
		assertEquals("No attribution server is reachable", holder.getError());
		assertEquals(1, holder.getProvider());
		assertTrue(holder.getLaunchTimeMillis() > 0);
	}

	private boolean enabledWith(String... keysAndDates)
	{
		Hashtable<String, Object> window = new Hashtable<>();
		// Arguments alternate between key and date string; an odd count reads past the array's end
		// and throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndDates.length; i += 2)
		{
			window.put(keysAndDates[i], keysAndDates[i + 1]);
		}
		bfgSettings.set("hasoffers", window);
		return offers().isEnabled();
	}

	@Test
	public void windowComesFromTheHasoffersBlock()
	{
		DateFormat format = bfgUtils.sharedInstance().getDateFormatterCurrentZone();
		// One day before and after now (86400000 ms), formatted with the library's current-zone
		// formatter.
		String yesterday = format.format(System.currentTimeMillis() - 86400000L);
		String tomorrow = format.format(System.currentTimeMillis() + 86400000L);

		assertTrue(enabledWith("start_datetime", yesterday, "end_datetime", tomorrow));
		assertTrue(offers().tuneIsAvailable());
		assertTrue(enabledWith());
		assertFalse(enabledWith("start_datetime", tomorrow));
		assertFalse(enabledWith("end_datetime", yesterday));
		assertFalse(offers().tuneIsAvailable());
		assertFalse(enabledWith("start_datetime", "soon"));
		// A missing block counts as disabled, unlike an empty one.
		bfgSettings.set("hasoffers", null);
		assertFalse(offers().isEnabled());
	}
}
