package com.meltanor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Test helper: runs the main looper while the app's background threads answer. */
public final class Wait {
	private Wait() {
	}

	/** Idles the main looper until the condition holds, or fails after 30 s. */
	public static void until(BooleanSupplier condition) {
		// Wall-clock time, not the looper clock: idle() never advances the looper clock, so
		// delayed posts do not run here.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				// Gives the background threads time to answer.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Idles the main looper for the given time (for answers that change nothing visible). */
	public static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Runs what was posted during the last sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
