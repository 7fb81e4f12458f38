package com.lorretro.mfws;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorretro.mfws.login.LoginRequest;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import mfwsserver.MfwsServer;

/** Starts the company server's stand-in for a test, and waits for the app's background work. */
public class ServerRule extends ExternalResource {

	public MfwsServer server;

	@Override
	protected void before() throws Throwable {
		server = MfwsServer.start(MfwsServer.PORT);
		// background tasks run at once, in order, so that lists fill between layouts as on a phone
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** Logs in through the app's LoginRequest; the handler's code. */
	public static int login(String user, String password) {
		int[] what = { -1 };
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				what[0] = msg.what;
			}
		};
		new LoginRequest(handler, Robolectric.setupActivity(Activity.class), user, password, "示例科技").execute();
		await(() -> what[0] != -1);
		return what[0];
	}

	/** Logs in and opens the main screen. */
	public static MainActivity mainAs(String user) {
		if (login(user, "123456") != 0) {
			fail("login");
		}
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		idle(0);
		return main;
	}

	public static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Runs the main looper until the condition holds (background tasks run on their own threads). */
	public static void await(BooleanSupplier condition) {
		for (int i = 0; i < 200; i++) {
			// a frame's worth of the app's time, so that layouts and short delays run
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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
