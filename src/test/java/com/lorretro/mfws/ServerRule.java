package com.lorretro.mfws;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.util.function.BooleanSupplier;

import mfwsserver.MfwsServer;

/** Starts the company server's stand-in for a test class, and waits for the app's background work. */
public class ServerRule extends ExternalResource {

	public MfwsServer server;

	@Override
	protected void before() throws Throwable {
		server = MfwsServer.start(MfwsServer.PORT);
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** Runs the main looper until the condition holds (background tasks run on their own threads). */
	public static void await(BooleanSupplier condition) {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}
}
