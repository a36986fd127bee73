/*
 * Volatile holder of the Rave id; setRaveId is package-private, so only code in bfgreporting, such
 * as bfgRave.signIn, can change it.
 */
package com.telvator.bfglib.bfgreporting;

/**
 * Holds the signed-in Rave user's id.
 */
public class bfgRaveInternal
{
	private static final bfgRaveInternal sInstance = new bfgRaveInternal();

	private volatile String mRaveId = null;

	public static bfgRaveInternal sharedInstance()
	{
		return sInstance;
	}

	/**
	 * The Rave user's id in 32 hex digits, or null before sign-in.
	 */
	public String raveId()
	{
		return mRaveId;
	}

	void setRaveId(String raveId)
	{
		mRaveId = raveId;
	}
}
