/*
 * Checks the what code VersionRequest posts for three server states: 20000 when version_code is 1,
 * 20001 for a higher code with is_force 0, and 20002 when is_force is 1. check() clears the
 * captured message, starts the request and waits for a new one. Fields in server.staffArea.version
 * carry over between calls, so each step changes only one of them.
 */
package com.lorretro.mfws.setting;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorretro.mfws.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VersionRequestTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	private Message answer;

	private int check() {
		// Reset so that the await waits for this request's message and does not return the
		// previous one.
		answer = null;
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Copied because the looper recycles msg after dispatch.
				answer = Message.obtain(msg);
			}
		};
		new VersionRequest(handler, RuntimeEnvironment.getApplication(), null, "setting").execute();
		ServerRule.await(() -> answer != null);
		return answer.what;
	}

	@Test
	public void upToDateOptionalAndForcedUpdates() throws Exception {
		serverRule.server.staffArea.version.put("version_code", 1);
		assertEquals(20000, check());

		serverRule.server.staffArea.version.put("version_code", 2);
		serverRule.server.staffArea.version.put("is_force", "0");
		assertEquals(20001, check());
		// The optional update also carries the package size in the message data.
		assertEquals("1.2M", answer.getData().getString("size"));

		serverRule.server.staffArea.version.put("is_force", "1");
		assertEquals(20002, check());
	}
}
