/*
 * Idles the main looper, checks the condition, and sleeps 20 ms between rounds, failing with
 * "timed out" once 20 seconds pass.
 */
package au.net.obnomex.pokemaker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until work on other threads has shown its result. */
public final class MainLooper {

	private MainLooper() {
	}

	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// Checked after the idle, so tasks already posted have run before the first check.
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
