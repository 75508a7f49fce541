/*
 * install clears bands and any recorded crash, records uncaught exceptions and registers
 * MaxBLEService's binder for bindService. runUntil idles the main looper every 20 ms and rethrows
 * a recorded crash. shutDown waits up to 3 s for links to end.
 */
package com.selmemex.max.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.selmemex.max.service.MaxBLEService;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's part that Robolectric, the host, does not do (not app code): it creates
 * MaxBLEService and hands it to bindService callers, takes every band out of range, and runs the
 * main looper the way a phone does, so that what the app's threads post gets handled. As on a phone,
 * an uncaught exception on any of the app's threads is a crash: the next run of the looper fails with it.
 */
public class PhoneHost {

	private static MaxBLEService service;
	private static volatile Throwable crash;

	public static MaxBLEService install(Application application) {
		BandStandIn.reset();
		crash = null;
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			e.printStackTrace();
			crash = e;
		});
		service = Robolectric.buildService(MaxBLEService.class).create().get();
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, MaxBLEService.class), service.onBind(null));
		// as on a phone, unbinding does not call onServiceDisconnected
		shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
		return service;
	}

	/** Runs the main looper until the condition holds; false if it still does not after the timeout. */
	public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (crash != null) {
				throw new AssertionError("the app crashed", crash);
			}
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	/** Runs the main looper for a while. */
	public static void runFor(long millis) {
		runUntil(() -> false, millis);
	}

	/** Closes the service's link and waits until no band is linked, so no app thread outlives the run. */
	public static void shutDown() {
		if (service != null) {
			service.disconnect();
			runUntil(() -> {
				for (BandStandIn band : BandStandIn.inRange()) {
					if (band.isLinked()) {
						return false;
					}
				}
				return true;
			}, 3000);
		}
		BandStandIn.reset();
	}
}
