/*
 * Drives LoginRequest against the server that ServerRule provides and catches the Message it posts
 * to a main-looper Handler. The helper login returns that message's what code: 0 for an accepted
 * login and 1 for a wrong password in these tests. The tests then read what the login left in
 * MfwsApplication. One test replays the stored login request from a second device id. Another
 * shows which values clearPrefs(true) keeps for prefilling the login screen.
 */
package com.lorretro.mfws.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorretro.mfws.R;
import com.lorretro.mfws.ServerRule;
import com.lorretro.mfws.http.HttpRequestUtil;
import com.lorretro.mfws.util.MfwsApplication;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginRequestTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	/**
	 * Copy of the last message the handler received. It is written on the main looper and read
	 * only after that looper has been idled.
	 */
	private Message answer;

	private int login(String user, String password) throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain(msg) copies the message because the looper recycles the original
				// once handleMessage returns, which would reset what before login reads it.
				answer = Message.obtain(msg);
			}
		};
		// get() blocks until the task's background work has finished. The last argument is the
		// company name that the clearPrefs test later expects to survive.
		new LoginRequest(handler, activity, user, password, "示例科技").execute(new String[0]).get();
		// Runs the queued main-looper work so the handler gets the message. Without this, answer
		// could still be null and the next line would throw.
		shadowOf(Looper.getMainLooper()).idle();
		return answer.what;
	}

	@Test
	public void loginStoresTheSessionAndAnotherDeviceGets600() throws Exception {
		MfwsApplication app = MfwsApplication.getCustomApplication();
		assertEquals(0, login("lisi", "123456"));
		assertEquals("YES", app.getLogin());
		assertEquals("1002", app.getUserId_2());
		assertEquals("李四", app.getRealName());
		assertEquals("女", app.getGender());
		assertEquals("销售部", app.getDepartment_name());
		assertEquals("4", app.getRole_code());
		assertEquals("1", app.getCompany_id());

		// The body that getJson builds for "login" carries the stored user id 1002, so it reflects
		// the saved session.
		JSONObject json = HttpRequestUtil.getJson(app, "login");
		assertEquals("1002", json.getString("user_id"));
		// Only device_id changes, so the server sees the same account from a second device and
		// answers status 600.
		json.put("device_id", "another-phone");
		String url = app.getString(R.string.mfws_host) + app.getString(R.string.mfws_login);
		assertEquals("600", new JSONObject(HttpRequestUtil.send(url, json)).getString("status_code"));
	}

	@Test
	public void wrongPasswordStaysLoggedOut() throws Exception {
		assertEquals(1, login("zhangsan", "654321"));
		assertNotEquals("YES", MfwsApplication.getCustomApplication().getLogin());
	}

	@Test
	public void clearPrefsEndsTheLoginButKeepsWhatLoginPrefills() throws Exception {
		MfwsApplication app = MfwsApplication.getCustomApplication();
		// Set before logging in, so the check below shows that clearPrefs(true) leaves it in
		// place.
		app.setVersion_id("1.0");
		assertEquals(0, login("zhangsan", "123456"));
		// With true, the login flag becomes NO and the user id becomes null. User name, company
		// name and version stay, both in memory and in the "mfws" preferences read below.
		app.clearPrefs(true);
		assertEquals("NO", app.getLogin());
		assertNull(app.getUserId_2());
		assertEquals("zhangsan", app.getUserName());
		assertEquals("示例科技", app.getCompany_name());
		assertEquals("1.0", app.getVersion_id());
		// Mode 0 is Context.MODE_PRIVATE. Reading the file directly shows the change was written
		// through, not only held in fields.
		assertEquals("NO", app.getSharedPreferences("mfws", 0).getString("login", null));
		assertEquals("zhangsan", app.getSharedPreferences("mfws", 0).getString("user_name", null));
	}
}
