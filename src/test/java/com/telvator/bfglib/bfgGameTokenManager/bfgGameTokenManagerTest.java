package com.telvator.bfglib.bfgGameTokenManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.telvator.bfglib.Host;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import identity.IdentityService;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One game's run in order: the manager's state carries from each test to the next. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class bfgGameTokenManagerTest
{
	private static IdentityService sIdentity;
	private final List<String> mResults = new ArrayList<>();
	private int mRefreshing = 0;

	private final bfgGameTokenManager.TokenListener mListener = new bfgGameTokenManager.TokenListener()
	{
		public void onCompletion(String token)
		{
			mResults.add(token);
		}

		public void onError(Exception e)
		{
			mResults.add("error " + e.getMessage());
		}
	};

	public void refreshing(NSNotification notification)
	{
		mRefreshing++;
	}

	@Before
	public void appVersion()
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.2.3";
	}

	@Test
	public void a_waitBeforeInitializeFails()
	{
		bfgGameTokenManager.waitForToken(mListener);
		assertEquals(List.of("error Not initialized"), mResults);
	}

	@Test
	public void b_initializeFetchesAndKeepsToken() throws Exception
	{
		sIdentity = IdentityService.start();
		bfgSettings.set("game_service_identifier", "game-1");
		bfgSettings.set("bfg_game_token_service", sIdentity.url());
		NSNotificationCenter.defaultCenter().addObserver(this, "refreshing", bfgGameTokenManager.REFRESHING_TOKEN_NOTIFICATION, null);

		bfgManager.initializeWithActivity(Robolectric.buildActivity(Activity.class).setup().get());
		Host.runUntil(() -> bfgSettings.get("game_service_token") != null);

		JSONObject body = sIdentity.lastBody;
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), body.getString("bundleExternalId"));
		assertEquals("game-1", body.getString("gameExternalId"));
		assertEquals("en", body.getString("languageCode"));
		assertEquals("play", body.getString("marketplace"));
		assertEquals("1.2.3", body.getString("version"));
		assertEquals("android", body.getString("platform"));
		assertEquals("en_1.2.3", bfgSettings.getString("game_service_token_environment", null));
		assertEquals(1, mRefreshing);
	}

	@Test
	public void c_waitForTokenAnswersCachedQueuedOrFails() throws Exception
	{
		String token = bfgSettings.getString("game_service_token", null);
		bfgGameTokenManager.waitForToken(mListener);
		assertEquals(List.of(token), mResults);

		// A changed language starts a new request; a second waiter is queued while it runs.
		Locale.setDefault(Locale.FRENCH);
		bfgGameTokenManager.waitForToken(mListener);
		bfgGameTokenManager.waitForToken(mListener);
		assertEquals(1, mResults.size());
		Host.runUntil(() -> mResults.size() == 3);
		assertEquals("fr", sIdentity.lastBody.getString("languageCode"));
		assertNotEquals(token, mResults.get(1));
		assertEquals(mResults.get(1), mResults.get(2));

		bfgSettings.set("game_service_identifier", null);
		bfgGameTokenManager.waitForToken(mListener);
		assertEquals("error No game service identifier", mResults.get(3));
		bfgSettings.set("game_service_identifier", "game-1");
	}

	@Test
	public void d_failuresRetryTenTimesAndResumeOrSuccessStartsAgain() throws Exception
	{
		Locale.setDefault(Locale.ENGLISH);
		bfgSettings.set("bfg_game_token_service", sIdentity.url() + "/down");
		int before = sIdentity.requests;
		bfgGameTokenManager.waitForToken(mListener);
		Host.runUntil(() -> !mResults.isEmpty());
		assertEquals("error Token refresh failed", mResults.get(0));
		assertEquals(before + 11, sIdentity.requests);

		bfgSettings.set("bfg_game_token_service", sIdentity.url());
		bfgManager.activityResumed();
		Host.runUntil(() -> bfgSettings.get("game_service_token") != null);
		assertEquals(before + 12, sIdentity.requests);

		// The success restored the retries.
		bfgSettings.set("bfg_game_token_service", sIdentity.url() + "/down");
		Locale.setDefault(Locale.GERMAN);
		bfgGameTokenManager.waitForToken(mListener);
		Host.runUntil(() -> mResults.size() == 2);
		assertEquals(before + 23, sIdentity.requests);
	}
}
