/*
 * Drives a whole game session under Robolectric against a local IdentityService. The activity puts
 * its settings in and starts the library in onCreate; the test then waits for a game token, logs
 * two tracking events, fakes a verified purchase and pauses the game. The main looper runs only
 * when the test idles or advances it, so each posted notification needs such a step before it
 * reaches its observers.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;

import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgreporting.bfgHasOffers;
import com.telvator.bfglib.deeplinking.bfgDeferredDeepLinkHolder;
import com.telvator.bfglib.deeplinking.bfgDeferredDeepLinkTracker;

import java.util.Hashtable;

import identity.IdentityService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * An example, not a test: a game's part, run under Robolectric with
 * mvn -B test -Dtest=ExampleGame. Android's log goes to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame
{
	static String sTokenService;
	static String sToken;

	public static class GameActivity extends Activity
	{
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			bfgSettings.set("game_service_identifier", "example-game");
			bfgSettings.set("bfg_game_token_service", sTokenService);
			Hashtable<String, Object> hasoffers = new Hashtable<>();
			hasoffers.put("start_datetime", "2020-01-01 00:00:00");
			// This window, in the format that bfgUtils.getDateFormatterCurrentZone reads, spans
			// the current date.
			hasoffers.put("end_datetime", "2099-12-31 23:59:59");
			bfgSettings.set("hasoffers", hasoffers);
			// Registered before the library starts, so no deep link posted during startup is
			// missed; the null sender accepts any holder.
			NSNotificationCenter.defaultCenter().addObserver(this, "onDeferredDeepLink", bfgDeferredDeepLinkTracker.NOTIFICATION_DEFERRED_DEEP_LINK_RECEIVED, null);
			bfgManager.initializeWithActivity(this);
		}

		@Override
		protected void onResume()
		{
			super.onResume();
			bfgManager.activityResumed();
		}

		@Override
		protected void onPause()
		{
			super.onPause();
			bfgManager.activityPaused();
		}

		/**
		 * Must stay public with one NSNotification parameter, because addObserver looks the method
		 * up by that signature.
		 */
		public void onDeferredDeepLink(NSNotification notification)
		{
			bfgDeferredDeepLinkHolder holder = (bfgDeferredDeepLinkHolder) notification.getObject();
			System.out.println("Game: deferred deep link " + holder.getDeepLink() + ", error: " + holder.getError());
		}
	}

	@Test
	public void play() throws Exception
	{
		ShadowLog.stream = System.out;
		IdentityService identity = IdentityService.start();
		sTokenService = identity.url();
		// Robolectric's device has no ANDROID_ID, which every real device has.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

		// setup runs onCreate and onResume, so the library starts and bfg_app_resume is posted
		// before waitForToken is called.
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		bfgGameTokenManager.waitForToken(new bfgGameTokenManager.TokenListener()
		{
			public void onCompletion(String token)
			{
				sToken = token;
			}

			public void onError(Exception e)
			{
				sToken = "error: " + e.getMessage();
			}
		});
		// runUntil keeps advancing the main looper and sleeping so the request can finish, and
		// fails after its limit if neither callback has set sToken.
		Host.runUntil(() -> sToken != null);
		System.out.println("Game: token " + sToken);

		bfgHasOffers.sharedInstance().logMobileAppTrackingCustomEvent("tutorial_complete");
		bfgHasOffers.sharedInstance().logMobileAppTrackingCustomEvent(new String[] {"level_up", "world", "3"});
		// As the store does once it has verified a purchase.
		bfgSettings.set("reporting_price_override", "4.99");
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_VERIFICATION_SUCCEEDED", "gems_100"), 0);
		// Delivers the verification notification, which was posted with the product id as its
		// object.
		ShadowLooper.idleMainLooper();
		game.pause();
		// pause runs onPause, which only posts bfg_app_pause; this idle delivers it before the
		// service stops.
		ShadowLooper.idleMainLooper();
		identity.stop();
	}
}
