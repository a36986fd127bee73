/*
 * Exercises the game token manager under Robolectric: request contents, caching keyed by language
 * and version, queuing of concurrent waiters, retries and giving up, and requests started by a
 * resume. Each test begins from startGameWithAToken with a token already cached. Failure cases
 * swap in a local HttpServer whose answers are scripted per request. The statics are shared across
 * test instances, so the identity service and the observer are created only on the first run.
 */
package com.telvator.bfglib.bfgGameTokenManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.Host;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import identity.IdentityService;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A game started with a token in English for version 1.2.3: each test starts it again. */
@RunWith(RobolectricTestRunner.class)
public class bfgGameTokenManagerTest
{
	private static IdentityService sIdentity;
	private static int sRefreshing = 0;
	/**
	 * Counts the requests that reach the scripted server; each tokenService call resets it.
	 */
	private static final AtomicInteger sServed = new AtomicInteger();
	private final TokenResults mResults = new TokenResults();

	/**
	 * Counts REFRESHING_TOKEN_NOTIFICATION deliveries in a static, because it is registered once
	 * on the first test's instance and later tests read the count.
	 */
	public void refreshing(NSNotification notification)
	{
		sRefreshing++;
	}

	private static void installed(String installer, String version)
	{
		Application app = RuntimeEnvironment.getApplication();
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), installer);
		// These are the values that bfgPurchase.getAppstoreName and bfgUtils.getAppVersionName
		// read back.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = version;
	}

	@Before
	public void startGameWithAToken() throws Exception
	{
		if (sIdentity == null)
		{
			sIdentity = IdentityService.start();
			// Registered only once, since entries are never removed and a second registration
			// would count each notification twice.
			NSNotificationCenter.defaultCenter().addObserver(this, "refreshing", bfgGameTokenManager.REFRESHING_TOKEN_NOTIFICATION, null);
		}
		installed("com.android.vending", "1.2.3");
		Locale.setDefault(Locale.ENGLISH);
		bfgSettings.set("game_service_identifier", "game-1");
		bfgSettings.set("bfg_game_token_service", sIdentity.url());
		bfgManager.initializeWithActivity(Robolectric.buildActivity(Activity.class).setup().get());
		bfgGameTokenManager.waitForToken(mResults);
		Host.runUntil(() -> !mResults.isEmpty());
		// Cleared so each test sees only its own answers, while the first token stays cached in
		// settings.
		mResults.clear();
	}

	/**
	 * Points the library at a token service of this test's own, which answers its n-th request
	 * with answers[n], and with the last answer after that; "500" is that status.
	 */
	private static HttpServer tokenService(String... answers) throws IOException
	{
		sServed.set(0);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/identity/gameTokens", exchange -> {
			// Math.min pins the index at the last answer: with five answers, the sixth and every
			// later request get answers[4].
			String answer = answers[Math.min(sServed.getAndIncrement(), answers.length - 1)];
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(answer.equals("500") ? 500 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// This replaces the service URL only until the next test's setup sets it back to
		// sIdentity.
		bfgSettings.set("bfg_game_token_service", "http://127.0.0.1:" + server.getAddress().getPort());
		return server;
	}

	@Test
	public void requestSendsGameStoreAndVersionAndKeepsTheToken() throws Exception
	{
		// A new version changes the cached environment from en_1.2.3 to en_2.0, so waitForToken
		// has to ask the service again.
		installed("com.amazon.venezia", "2.0");
		int refreshing = sRefreshing;
		bfgGameTokenManager.waitForToken(mResults);
		Host.runUntil(() -> !mResults.isEmpty());

		JSONObject body = sIdentity.lastBody;
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), body.getString("bundleExternalId"));
		assertEquals("game-1", body.getString("gameExternalId"));
		assertEquals("en", body.getString("languageCode"));
		assertEquals("amazon", body.getString("marketplace"));
		assertEquals("2.0", body.getString("version"));
		assertEquals("android", body.getString("platform"));
		assertEquals(mResults.get(0), bfgSettings.getString("game_service_token", null));
		assertEquals("en_2.0", bfgSettings.getString("game_service_token_environment", null));
		assertEquals(refreshing + 1, sRefreshing);
	}

	@Test
	public void waitForTokenAnswersFromCacheQueuesWhileRequestingOrFails() throws Exception
	{
		String token = bfgSettings.getString("game_service_token", null);
		bfgGameTokenManager.waitForToken(mResults);
		// The cached token is answered synchronously, before any looper step.
		assertEquals(List.of(token), mResults);

		// A changed language starts a new request; a second waiter is queued while it runs.
		Locale.setDefault(Locale.FRENCH);
		bfgGameTokenManager.waitForToken(mResults);
		bfgGameTokenManager.waitForToken(mResults);
		// Both French waiters are still pending at this point, so only the cached answer has been
		// recorded.
		assertEquals(1, mResults.size());
		Host.runUntil(() -> mResults.size() == 3);
		assertEquals("fr", sIdentity.lastBody.getString("languageCode"));
		assertNotEquals(token, mResults.get(1));
		assertEquals(mResults.get(1), mResults.get(2));

		bfgSettings.set("game_service_identifier", null);
		bfgGameTokenManager.waitForToken(mResults);
		assertEquals("error No game service identifier", mResults.get(3));
	}

	@Test
	public void failuresRetryAfterTenSecondsTenTimesAtMost() throws Exception
	{
		HttpServer server = tokenService("500", "{\"token\":\"\"}", "not json", "{\"token\":\"t-1\"}", "500");
		Locale.setDefault(Locale.GERMAN);
		bfgGameTokenManager.waitForToken(mResults);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Runs due tasks without moving the clock until the next scheduled task lies ahead; that
		// task is the retry after the first 500, and it must be exactly 10000 ms away.
		Host.runUntil(Duration.ZERO, () -> looper.getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
		assertEquals(SystemClock.uptimeMillis() + 10000, looper.getNextScheduledTaskTime().toMillis());

		Host.runUntil(() -> !mResults.isEmpty());
		assertEquals(List.of("t-1"), mResults);
		// Requests one to three fail with a 500, an empty token and unparsable JSON; the fourth
		// returns t-1.
		assertEquals(4, sServed.get());

		// The success restored all ten retries.
		Locale.setDefault(Locale.ITALIAN);
		bfgGameTokenManager.waitForToken(mResults);
		Host.runUntil(() -> mResults.size() == 2);
		assertEquals("error Token refresh failed", mResults.get(1));
		// Every later request gets the repeated 500: one attempt plus ten retries makes eleven
		// requests, and then the waiter gets the error.
		assertEquals(4 + 11, sServed.get());

		// Having given up, the next resume asks again.
		bfgManager.activityResumed();
		// Delivers the posted bfg_app_resume notification; exactly one more request is served
		// before the third answer arrives.
		looper.runOneTask();
		bfgGameTokenManager.waitForToken(mResults);
		Host.runUntil(() -> mResults.size() == 3);
		assertEquals(4 + 12, sServed.get());
		server.stop(0);
	}

	@Test
	public void resumeRequestsATokenOnlyWhenNoneIsCached() throws Exception
	{
		int requests = sIdentity.requests;
		bfgManager.activityResumed();
		ShadowLooper.idleMainLooper();

		Locale.setDefault(Locale.KOREAN);
		bfgManager.activityResumed();
		// The first resume above, with the cached environment unchanged, makes no request; after
		// the language changes, the resume alone requests a token.
		Host.runUntil(() -> "ko_1.2.3".equals(bfgSettings.getString("game_service_token_environment", null)));
		assertEquals(requests + 1, sIdentity.requests);
		// The Play installer set in setup is reported as play.
		assertEquals("play", sIdentity.lastBody.getString("marketplace"));
	}
}
