/*
 * Guest sign-in plus a one-shot list of waiters for the Rave id. listenForRaveReady either answers
 * at once from bfgRaveInternal or queues the listener. signIn stores the id and then drains the
 * queue, so each listener is called exactly once.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.List;

import rave.RaveGuestSignIn;

/**
 * Signs in to Rave at the library's start and tells listeners when Rave is ready.
 */
public class bfgRave
{
	private static final String TAG = "bfgRave";
	private static final bfgRave sInstance = new bfgRave();

	public interface RaveReadyListener
	{
		void onComplete(String raveId);
	}

	private final List<RaveReadyListener> mReadyListeners = new ArrayList<>();

	public static bfgRave sharedInstance()
	{
		return sInstance;
	}

	/**
	 * Called back at once when Rave is ready, else once when it becomes ready.
	 */
	public void listenForRaveReady(RaveReadyListener listener)
	{
		String raveId = bfgRaveInternal.sharedInstance().raveId();
		if (raveId != null)
		{
			listener.onComplete(raveId);
		}
		else
		{
			mReadyListeners.add(listener);
		}
	}

	/**
	 * Signs in as a guest through the sign-in service, then Rave is ready.
	 */
	public void signIn()
	{
		String raveId = RaveGuestSignIn.signIn();
		bfgLog.debug(TAG, "Signed in to Rave as " + raveId);
		// The id is stored before the loop, so a listener that asks bfgRaveInternal for it sees
		// it, and any listener registered afterwards is answered at once.
		bfgRaveInternal.sharedInstance().setRaveId(raveId);
		for (RaveReadyListener listener : mReadyListeners)
		{
			listener.onComplete(raveId);
		}
		mReadyListeners.clear();
	}
}
