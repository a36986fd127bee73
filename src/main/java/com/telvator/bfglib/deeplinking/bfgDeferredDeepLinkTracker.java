/*
 * Wraps each deep link answer in a notification whose object is the holder, and posts it with no
 * delay. Observers therefore run later on the main thread, never inside
 * handleDeferredDeepLinkReceived. An observer registered with a null sender receives every holder.
 */
package com.telvator.bfglib.deeplinking;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;

/**
 * Hands deferred deep link answers to the game, which observes
 * NOTIFICATION_DEFERRED_DEEP_LINK_RECEIVED; the notification carries the bfgDeferredDeepLinkHolder.
 */
public class bfgDeferredDeepLinkTracker
{
	public static final String NOTIFICATION_DEFERRED_DEEP_LINK_RECEIVED = "BFG_NOTIFICATION_DEFERRED_DEEP_LINK_RECEIVED";

	private static final bfgDeferredDeepLinkTracker sInstance = new bfgDeferredDeepLinkTracker();

	public static bfgDeferredDeepLinkTracker getInstance()
	{
		return sInstance;
	}

	public void handleDeferredDeepLinkReceived(bfgDeferredDeepLinkHolder holder)
	{
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(NOTIFICATION_DEFERRED_DEEP_LINK_RECEIVED, holder), 0);
	}
}
