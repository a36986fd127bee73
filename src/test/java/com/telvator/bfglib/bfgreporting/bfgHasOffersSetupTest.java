/*
 * Starts the game while the device reports no ANDROID_ID and checks that Tune was not created. It
 * then logs custom events, gives an ANDROID_ID and initializes again. The test expects the held
 * events to be measured in the order they were logged, with the user and Android ids on each
 * request.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.provider.Settings;

import com.telvator.bfglib.Host;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.tune.Tune;

import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Tune's start, in a process where nothing has started it yet. */
@RunWith(RobolectricTestRunner.class)
public class bfgHasOffersSetupTest
{
	@Test
	public void tuneWaitsForTheUdidThenMeasuresQueuedEventsInOrder() throws Exception
	{
		// An empty block has no start or end date, which windowComesFromTheHasoffersBlock counts
		// as enabled, so only the missing ANDROID_ID keeps Tune from starting.
		bfgSettings.set("hasoffers", new Hashtable<String, Object>());
		bfgManager.initializeWithActivity(Robolectric.buildActivity(Activity.class).setup().get());
		ShadowLooper.idleMainLooper();
		assertNull(Tune.getInstance());
		// These are logged before Tune exists; of the three, the empty name adds no request, as
		// customEventsCarryIdsDateAndItems also expects, so two requests are awaited below.
		bfgHasOffers.sharedInstance().logMobileAppTrackingCustomEvent("first");
		bfgHasOffers.sharedInstance().logMobileAppTrackingCustomEvent("");
		bfgHasOffers.sharedInstance().logMobileAppTrackingCustomEvent(new String[] {"second", "world", "3"});

		// The device now gives an ANDROID_ID, and the game's activity is created again.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		bfgManager.initializeWithActivity(Robolectric.buildActivity(Activity.class).setup().get());
		Host.runUntil(() -> bfgHasOffersTest.measured().size() == 2);

		List<JSONObject> measured = bfgHasOffersTest.measured();
		assertEquals("first", measured.get(0).getJSONObject("event").getString("name"));
		assertEquals("second", measured.get(1).getJSONObject("event").getString("name"));
		assertEquals(bfgRaveInternal.sharedInstance().raveId() + "_" + bfgSettings.getString("BFGUDID", null), measured.get(0).getString("user_id"));
		// Request 0 was logged before the id existed, yet it carries the id: Tune's measureEvent
		// copies the tracker when it runs, so the id was set before the held events were measured.
		assertEquals("9774d56d682e549c", measured.get(0).getString("android_id"));
	}
}
