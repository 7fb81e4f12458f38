/*
 * Drives the splash screen in Robolectric and checks where it sends the user, based on state kept
 * in the MfwsApplication singleton. A fresh install goes to the guide, and reaching the guide
 * records a version id. Once the guide is finished the next screen is login, and stored login
 * flags lead straight to the main screen. Each test sets that state first and then calls
 * splashGoesTo, which reads it.
 */
package com.lorretro.mfws.welcome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.lorretro.mfws.MainActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.introduction.IntroductionActivity;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.MfwsApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	/**
	 * Runs Welcome through its full lifecycle and advances the main looper clock by two seconds,
	 * so any delayed navigation the splash posted gets to run. It returns the class name of the
	 * first activity started, and fails with a NullPointerException if nothing was started in that
	 * time.
	 */
	private String splashGoesTo() {
		Activity welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return shadowOf(welcome).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void aFreshInstallGoesToTheGuide() {
		assertEquals(IntroductionActivity.class.getName(), splashGoesTo());
		// Reaching the guide stores version id "1.0", which the other tests preset so that the
		// guide is skipped.
		assertEquals("1.0", MfwsApplication.getCustomApplication().getVersion_id());
	}

	@Test
	public void theGuidesLastButtonGoesToLoginAndIsNotShownAgain() {
		MfwsApplication.getCustomApplication().setVersion_id("1.0");
		Activity guide = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
		((ViewPager) guide.findViewById(R.id.pager)).setCurrentItem(3);
		// Lets the pager finish moving to index 3 before the go-to-main button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		guide.findViewById(R.id.activity_introduction_goto_main_bt).performClick();
		assertEquals(Login.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		// A second splash run after the guide goes to login, so the guide is not offered again.
		assertEquals(Login.class.getName(), splashGoesTo());
	}

	@Test
	public void aStoredLoginGoesStraightToTheMainScreen() {
		MfwsApplication app = MfwsApplication.getCustomApplication();
		app.setVersion_id("1.0");
		app.setFirstLogin("NO");
		app.setLogin("YES");
		// Persists the flags before the splash reads them.
		app.savePrefs();
		assertEquals(MainActivity.class.getName(), splashGoesTo());
	}
}
