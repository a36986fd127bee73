/*
 * Keeps one process-wide Volley request queue, built from the application context on the first
 * getInstance call, and feeds requests into it.
 */
package com.telvator.bfglib.bfgnetworking;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.telvator.bfglib.bfgutils.bfgLog;

public class bfgVolley {
    public static final int TIMEOUT_MS = 60000;
    
	private static bfgVolley sInstance = null;
	private static final String TAG = "bfgVolley";
	
	private final RequestQueue mRequestQueue;
	
	private bfgVolley(Context context) {
		mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
	}
	
	public static synchronized bfgVolley getInstance(Context context) {
		if(sInstance == null) {
			sInstance = new bfgVolley(context);
		}
		return sInstance;
	}
	
	public RequestQueue getRequestQueue() {
		return mRequestQueue;
	}
	
	public <T> void addToRequestQueue(Request<T> req) {
	    if (!req.getUrl().contains("/serviceCheck/v1/")) {
	        // Volley's DefaultRetryPolicy takes a 60000 ms timeout, one retry and a backoff
	        // multiplier of 1.0, so the retry keeps the same timeout; service-check URLs keep
	        // whatever policy they already had.
	        req.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 1, 1.0f));
	    }
	    bfgLog.debug(TAG, "Class: " + req.getClass().getName());
	    // A request skips the network only when it is a MockResponse and the mock layer claims it;
	    // any other request is queued normally.
	    if (!(req instanceof MockVolley.MockResponse) || !MockVolley.getInstance().responseShouldBeMocked(req)) {
	        mRequestQueue.add(req);
	    }
	}
}
