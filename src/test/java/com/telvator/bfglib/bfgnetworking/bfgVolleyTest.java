/*
 * Checks bfgVolley's shared queue: one instance per process whatever context is passed, real
 * network round trips to the local IdentityService with their retry timeouts, and MockVolley
 * answers that never reach the queue.
 */
package com.telvator.bfglib.bfgnetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;
import com.android.volley.Response;
import com.telvator.bfglib.Host;

import java.util.ArrayList;
import java.util.List;

import identity.IdentityService;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class bfgVolleyTest
{
	private final List<String> mAnswers = new ArrayList<>();

	private MockableStringRequest request(String url)
	{
		Response.Listener<String> listener = answer -> mAnswers.add(answer);
		// The error listener reads networkResponse, so it records only HTTP error statuses such as
		// 404; the override sends the same JSON body with every request.
		return new MockableStringRequest(Request.Method.POST, url, listener, error -> mAnswers.add("error " + error.networkResponse.statusCode))
		{
			@Override
			public byte[] getBody()
			{
				return "{\"gameExternalId\":\"g\",\"bundleExternalId\":\"b\"}".getBytes();
			}
		};
	}

	@Test
	public void sharedQueueSendsOverTheNetworkWithTheSharedRetryRule() throws Exception
	{
		IdentityService identity = IdentityService.start();
		bfgVolley volley = bfgVolley.getInstance(RuntimeEnvironment.getApplication());
		assertSame(volley, bfgVolley.getInstance(RuntimeEnvironment.getApplication().getBaseContext()));

		MockableStringRequest tokenRequest = request(identity.url() + "/identity/gameTokens");
		volley.addToRequestQueue(tokenRequest);
		Host.runUntil(() -> !mAnswers.isEmpty());
		assertTrue(new JSONObject(mAnswers.get(0)).getString("token").length() > 0);
		// The token endpoint gets bfgVolley.TIMEOUT_MS, while the status check below keeps
		// Volley's default of 2500 ms.
		assertEquals(bfgVolley.TIMEOUT_MS, tokenRequest.getRetryPolicy().getCurrentTimeout());

		MockableStringRequest serviceCheck = request(identity.url() + "/serviceCheck/v1/status");
		volley.addToRequestQueue(serviceCheck);
		Host.runUntil(() -> mAnswers.size() == 2);
		assertEquals("error 404", mAnswers.get(1));
		assertEquals(2500, serviceCheck.getRetryPolicy().getCurrentTimeout());
		identity.stop();
	}

	@Test
	public void mockedAnswerIsDeliveredAndNeverQueued()
	{
		bfgVolley volley = bfgVolley.getInstance(RuntimeEnvironment.getApplication());
		List<Request<?>> queued = new ArrayList<>();
		// Any request that actually enters the queue fires an event and is recorded here.
		volley.getRequestQueue().addRequestEventListener((request, event) -> queued.add(request));
		// The mocked URL stays in the process-wide MockVolley after this test ends.
		MockVolley.getInstance().mockResponse("http://127.0.0.1:9/mocked", "mocked answer");

		volley.addToRequestQueue(request("http://127.0.0.1:9/mocked"));

		// The answer is recorded synchronously inside addToRequestQueue, with no looper step.
		assertEquals(List.of("mocked answer"), mAnswers);
		assertTrue(queued.isEmpty());
	}
}
