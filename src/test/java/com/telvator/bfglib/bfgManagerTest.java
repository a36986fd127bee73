/*
 * Checks the library's first start in a fresh process: waiting for a token before and after the
 * start, the stored UDID, Rave sign-in, the token and HasOffers parts becoming ready, and a second
 * start with a new activity.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import com.telvator.bfglib.bfgGameTokenManager.TokenResults;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgreporting.bfgHasOffers;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;

import java.util.Hashtable;
import java.util.List;

import identity.IdentityService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library's start, in a process where nothing has started it yet. */
@RunWith(RobolectricTestRunner.class)
public class bfgManagerTest
{
	private final TokenResults mResults = new TokenResults();

	@Test
	public void startKeepsTheGameAndStartsTokenRaveAndTune() throws Exception
	{
		bfgGameTokenManager.waitForToken(mResults);
		// Before initializeWithActivity runs, the waiter is failed at once rather than queued.
		assertEquals(List.of("error Not initialized"), mResults);

		IdentityService identity = IdentityService.start();
		bfgSettings.set("game_service_identifier", "game-1");
		bfgSettings.set("bfg_game_token_service", identity.url());
		// An empty hasoffers table is enough for tuneIsAvailable to become true below.
		bfgSettings.set("hasoffers", new Hashtable<String, Object>());
		// A constant ANDROID_ID makes the stored BFGUDID a constant SHA-1 hex string.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		bfgManager.initializeWithActivity(game);

		assertSame(game, bfgManager.getParentViewController());
		assertSame(game.getApplicationContext(), bfgManager.getBaseContext());
		assertEquals("41e29575c7361b2924f701502ca6d932b45b9e51", bfgSettings.getString("BFGUDID", null));
		String raveId = bfgRaveInternal.sharedInstance().raveId();
		// Checked right after the call with no looper step, so sign-in completes inside
		// initializeWithActivity.
		assertTrue(raveId.matches("[0-9a-f]{32}"));
		Host.runUntil(() -> bfgHasOffers.sharedInstance().tuneIsAvailable() && bfgSettings.get("game_service_token") != null);
		// The whole start makes exactly one token request.
		assertEquals(1, identity.requests);

		// The game's activity is created again: kept anew, while Rave stays signed in.
		Activity again = Robolectric.buildActivity(Activity.class).setup().get();
		bfgManager.initializeWithActivity(again);
		assertSame(again, bfgManager.getParentViewController());
		// raveId is already set, so the second start skips signIn and keeps the same id.
		assertEquals(raveId, bfgRaveInternal.sharedInstance().raveId());
		identity.stop();
	}
}
