/*
 * Lets MockVolley feed a canned string straight to the request's listener through StringRequest's
 * protected deliverResponse, on whatever thread calls deliverMockResponse, without going through
 * Volley's queue or its response delivery.
 */
package com.telvator.bfglib.bfgnetworking;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * A StringRequest that MockVolley can answer in place of the network.
 */
public class MockableStringRequest extends StringRequest implements MockVolley.MockResponse
{
	public MockableStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener)
	{
		super(method, url, listener, errorListener);
	}

	@Override
	public void deliverMockResponse(String response)
	{
		deliverResponse(response);
	}
}
