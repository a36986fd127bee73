/*
 * Process-wide holder of per-product information tables, filled only through
 * setProductInformation, plus a lookup of the installing store. getAppstoreName needs bfgManager
 * to have started, since it reads the application context.
 */
package com.telvator.bfglib.bfgpurchase;

import android.content.Context;

import com.telvator.bfglib.bfgManager;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The library's purchase side. Billing is not part of this build: no app store is joined, nothing
 * is bought or verified, and product information is there only where a caller puts it in.
 */
public class bfgPurchase
{
	private static final String AMAZON_INSTALLER = "com.amazon.venezia";
	private static final bfgPurchase sInstance = new bfgPurchase();

	private final Map<String, Hashtable<String, Object>> mProductInformation = new ConcurrentHashMap<>();

	public static bfgPurchase sharedInstance()
	{
		return sInstance;
	}

	/**
	 * The store the app was installed from: "amazon" for the Amazon Appstore, else "google".
	 */
	public String getAppstoreName()
	{
		Context context = bfgManager.getBaseContext();
		// A null installer, as for a sideloaded app, does not equal the Amazon package, so it
		// yields "google".
		String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		return AMAZON_INSTALLER.equals(installer) ? "amazon" : "google";
	}

	/**
	 * The String values "priceMicros", "priceDouble" and "currency" that the store reported for
	 * the product, or null.
	 */
	public Hashtable<String, Object> productInformation(String productId)
	{
		return mProductInformation.get(productId);
	}

	public void setProductInformation(String productId, Hashtable<String, Object> information)
	{
		// The table is kept by reference, so later changes the caller makes to it show through; a
		// null id or a null table makes the concurrent map throw.
		mProductInformation.put(productId, information);
	}
}
