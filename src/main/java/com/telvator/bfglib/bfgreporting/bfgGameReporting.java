/*
 * Process-wide holder of one string, the purchase location. It is volatile, so a value set on one
 * thread is seen by readers on other threads, and it stays empty until the game sets one.
 */
package com.telvator.bfglib.bfgreporting;

/**
 * Game reporting state: where in the game the last purchase screen was shown.
 */
public class bfgGameReporting
{
	private static final bfgGameReporting sInstance = new bfgGameReporting();

	private volatile String mPurchaseLocation = "";

	public static bfgGameReporting sharedInstance()
	{
		return sInstance;
	}

	public String getPurchaseLocation()
	{
		return mPurchaseLocation;
	}

	/**
	 * The game calls this when it shows a purchase screen, for example with "paywall".
	 */
	public void setPurchaseLocation(String purchaseLocation)
	{
		mPurchaseLocation = purchaseLocation;
	}
}
