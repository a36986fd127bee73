/*
 * Immutable result passed as the object of the deferred deep link notification. The constructor
 * accepts any mix of link and error, including both or neither, and keeps the launch time in
 * milliseconds exactly as the caller gives it.
 */
package com.telvator.bfglib.deeplinking;

/**
 * A deferred deep link answer: the link or the error, which provider gave it, and the launch
 * time it belongs to.
 */
public class bfgDeferredDeepLinkHolder
{
	private final String mDeepLink;
	private final String mError;
	private final int mProvider;
	private final long mLaunchTimeMillis;

	public bfgDeferredDeepLinkHolder(String deepLink, String error, int provider, long launchTimeMillis)
	{
		mDeepLink = deepLink;
		mError = error;
		mProvider = provider;
		mLaunchTimeMillis = launchTimeMillis;
	}

	public String getDeepLink()
	{
		return mDeepLink;
	}

	public String getError()
	{
		return mError;
	}

	public int getProvider()
	{
		return mProvider;
	}

	public long getLaunchTimeMillis()
	{
		return mLaunchTimeMillis;
	}
}
