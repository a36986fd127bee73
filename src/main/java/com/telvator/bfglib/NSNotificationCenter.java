/*
 * Keeps one process-wide list of observers, each holding a target object, its resolved method, a
 * notification name and an optional sender filter. addObserver resolves the method once with
 * reflection. postNotification schedules a task on the main looper that walks the list and invokes
 * each matching method. Entries are only ever added, so every observer stays registered and
 * referenced for the life of the process.
 */
package com.telvator.bfglib;

import android.os.Handler;
import android.os.Looper;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide notification center. Observers name a public method taking an NSNotification,
 * which is found by name and called on the main thread.
 */
public class NSNotificationCenter
{
	private static final String TAG = "NSNotificationCenter";
	private static final NSNotificationCenter sInstance = new NSNotificationCenter();

	private static class Observer
	{
		Object target;
		Method method;
		String name;
		Object sender;
	}

	private final List<Observer> mObservers = new CopyOnWriteArrayList<>();

	public static NSNotificationCenter defaultCenter()
	{
		return sInstance;
	}

	/**
	 * A non-null sender limits the observer to notifications carrying that object.
	 */
	public void addObserver(Object observer, String methodName, String notificationName, Object sender)
	{
		Observer entry = new Observer();
		try
		{
			// getMethod finds only public methods, inherited ones included, whose single parameter
			// is exactly NSNotification.
			entry.method = observer.getClass().getMethod(methodName, NSNotification.class);
		}
		catch (NoSuchMethodException e)
		{
			throw new IllegalArgumentException("No public method " + methodName + "(NSNotification)", e);
		}
		entry.target = observer;
		entry.name = notificationName;
		entry.sender = sender;
		mObservers.add(entry);
	}

	/**
	 * Delivers to every matching observer on the main thread after delay milliseconds.
	 */
	public void postNotification(final NSNotification notification, int delay)
	{
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// The copy-on-write list iterates over a snapshot, so an observer added during
				// delivery is not called for this notification.
				for (Observer entry : mObservers)
				{
					// The sender is matched by identity, not by equals.
					if (entry.name.equals(notification.getName()) && (entry.sender == null || entry.sender == notification.getObject()))
					{
						try
						{
							entry.method.invoke(entry.target, notification);
						}
						catch (ReflectiveOperationException e)
						{
							bfgLog.e(TAG, "Delivering " + notification.getName() + " failed: " + e.getCause());
						}
					}
				}
			}
		}, delay);
	}
}
