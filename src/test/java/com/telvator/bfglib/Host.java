/*
 * Polling loop for tests, running up to 2000 rounds. Each round sleeps 10 ms of real time so
 * background threads can progress, then moves the main looper's clock by step and runs whatever
 * falls due; a zero step runs only tasks already due. If the condition is still false afterwards,
 * assertTrue fails the test.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the Robolectric host's main thread, moving its clock a step at a time, until done. */
public class Host
{
	public static void runUntil(BooleanSupplier done) throws InterruptedException
	{
		runUntil(Duration.ofSeconds(1), done);
	}

	public static void runUntil(Duration step, BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(step);
		}
		assertTrue("timed out", done.getAsBoolean());
	}
}
