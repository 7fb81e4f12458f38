/*
 * Runs the app as a launcher would and reports where it ends up. main starts MfwsServer on its
 * fixed port, runs this class through JUnit so the Robolectric runner applies, stops the server
 * and exits with 0 only if the test passed. launch opens Welcome, lets three seconds of
 * main-looper time pass, follows each activity started, and stops at the first one that starts
 * nothing. It then prints that screen's visible texts and writes a PNG of it.
 */
package com.lorretro.mfws;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorretro.mfws.welcome.Welcome;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import mfwsserver.MfwsServer;

/**
 * The app's host here (README): with the company server's stand-in running, opens the launcher
 * activity in Robolectric as a phone's launcher would, lets it run, follows each screen it opens,
 * and shows where the app lands: its texts, and a PNG at target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	public static void main(String[] args) throws Exception {
		// Set before JUnit starts, so Robolectric sees it when the runner initialises.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		MfwsServer server = MfwsServer.start(MfwsServer.PORT);
		// Blocks until the test finishes, so the server is stopped only afterwards.
		Result result = JUnitCore.runClasses(AppHost.class);
		server.stop();
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		Activity activity = Robolectric.buildActivity(Welcome.class).setup().get();
		// Each later pass builds the activity named by the previous intent's component and passes
		// that intent, so its extras reach the new screen.
		for (Intent next; ; activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get()) {
			// Advances the looper clock, running delayed tasks such as timed screen changes within
			// those three seconds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			next = shadowOf(activity).getNextStartedActivity();
			if (next == null) {
				break;
			}
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("The app landed on " + activity.getClass().getSimpleName() + ":");
		printTexts(root);
		// Bitmap.createBitmap throws if the decor view has not been laid out to a non-zero size.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist, or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/app-start.png");
	}

	private static void printTexts(View view) {
		// An invisible or gone view hides its whole subtree, so nothing below it is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Any TextView subclass, such as a button or edit box, counts here.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
