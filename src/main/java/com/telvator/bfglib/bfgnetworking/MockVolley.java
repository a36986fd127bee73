/*
 * Process-wide map from an exact URL string to a canned answer. A later mockResponse for the same
 * URL replaces the earlier answer, and entries stay for the whole process, answering every request
 * to that URL.
 */
package com.telvator.bfglib.bfgnetworking;

import com.android.volley.Request;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds mocked answers by URL. A request that can take one gets it instead of going to the
 * network. The shipped code mocks nothing.
 */
public class MockVolley
{
	private static final MockVolley sInstance = new MockVolley();

	/**
	 * A request that can be handed a mocked answer as its response.
	 */
	public interface MockResponse
	{
		void deliverMockResponse(String response);
	}

	private final Map<String, String> mMockedResponses = new ConcurrentHashMap<>();

	public static MockVolley getInstance()
	{
		return sInstance;
	}

	public void mockResponse(String url, String response)
	{
		mMockedResponses.put(url, response);
	}

	/**
	 * True when an answer is held for the request's URL; the answer is then handed to the request.
	 */
	public boolean responseShouldBeMocked(Request request)
	{
		String response = mMockedResponses.get(request.getUrl());
		if (response != null)
		{
			((MockResponse) request).deliverMockResponse(response);
		}
		return response != null;
	}
}
