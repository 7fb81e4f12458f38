/*
 * Exercises the settings screens against the ServerRule server: the version row and the start-up
 * version check, the update screen's download, the about page, feedback and logout. Each version
 * outcome is set by editing server.staffArea.version between clicks. Each outcome is recognised by
 * the exact dialog message that awaitDialog waits for. A dialog button is then clicked, and
 * ServerRule.idle lets the queued work run before the started Intent or the finishing state is
 * checked.
 */
package com.lorretro.mfws.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;
import android.widget.EditText;

import com.lorretro.mfws.MainActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.ServerRule;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.MfwsApplication;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	/**
	 * Polls until the newest dialog is an AlertDialog showing exactly this message, then returns
	 * it for a button click. String.valueOf turns the CharSequence message into a String, because
	 * String.equals is false for any other CharSequence type even with the same text.
	 */
	private static AlertDialog awaitDialog(String message) {
		ServerRule.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && message
				.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Opens the main screen for the given account and switches to the settings tab. It idles once
	 * so the work the tab click queued has run before the caller looks up its rows.
	 */
	private static MainActivity settingsTab() {
		MainActivity main = ServerRule.mainAs("zhangsan");
		main.findViewById(R.id.view_setting).performClick();
		ServerRule.idle(1);
		return main;
	}

	@Test
	public void theVersionRowSaysUpToDateOrOffersTheUpdate() throws Exception {
		MainActivity main = settingsTab();
		main.findViewById(R.id.setting_banben).performClick();
		// With the server's default version data, the app counts as current.
		awaitDialog("已是最新版本");

		// Raising version_code to 2 with is_force 0 makes the update optional; the positive button
		// opens UpdateVersionActivity with type 20001.
		serverRule.server.staffArea.version.put("version_code", 2).put("is_force", "0");
		main.findViewById(R.id.setting_banben).performClick();
		awaitDialog("已检测到新版本，是否更新？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServerRule.idle(1);
		Intent update = shadowOf(main).getNextStartedActivity();
		assertEquals(UpdateVersionActivity.class.getName(), update.getComponent().getClassName());
		assertEquals("20001", update.getStringExtra("type"));

		// version_code stays 2 from above and only is_force changes. That turns the offer into a
		// forced update, whose negative button finishes the main screen.
		serverRule.server.staffArea.version.put("is_force", "1");
		main.findViewById(R.id.setting_banben).performClick();
		awaitDialog("已检测到新版本，请升级").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ServerRule.idle(1);
		assertTrue(main.isFinishing());
	}

	@Test
	public void theMainScreenChecksTheVersionAtStart() throws Exception {
		// Set before the main screen exists, so the forced dialog can only come from the check the
		// screen runs as it starts; its positive button passes type 20002.
		serverRule.server.staffArea.version.put("version_code", 2).put("is_force", "1");
		MainActivity main = ServerRule.mainAs("zhangsan");
		awaitDialog("已检测到新版本，请升级").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServerRule.idle(1);
		assertEquals("20002", shadowOf(main).getNextStartedActivity().getStringExtra("type"));
	}

	@Test
	public void theUpdateScreenDownloadsThePackageForTheInstaller() throws Exception {
		Intent intent = new Intent().putExtra("size", "1.2M").putExtra("path", "/x").putExtra("type", "20002");
		UpdateVersionActivity update = Robolectric.buildActivity(UpdateVersionActivity.class, intent).setup().get();
		// Waits until the download ends in a started activity: the installer Intent checked below.
		ServerRule.await(() -> shadowOf(update).peekNextStartedActivity() != null);
		Intent install = shadowOf(update).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded file must be exactly as long as the package under stubs/server, so the
		// whole package was written.
		assertEquals(new File("stubs/server/mfws-latest.apk").length(), new File(install.getData().getPath()).length());
	}

	@Test
	public void aboutShowsTheServersPage() throws Exception {
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		SettingAboutUs about = Robolectric.setupActivity(SettingAboutUs.class);
		String url = shadowOf((WebView) about.findViewById(R.id.Setting_AboutUs_wv)).getLastLoadedUrl();
		// The WebView address is the configured host plus the about_us path; fetching it shows the
		// company name used at login.
		assertEquals(about.getString(R.string.mfws_host) + about.getString(R.string.about_us), url);
		try (Scanner page = new Scanner(new URL(url).openStream(), "UTF-8")) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// page as one token.
			assertTrue(page.useDelimiter("\\A").next().contains("示例科技"));
		}
	}

	@Test
	public void feedbackIsCheckedAndSent() throws Exception {
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		SettingFeedBack feedBack = Robolectric.setupActivity(SettingFeedBack.class);
		EditText text = feedBack.findViewById(R.id.Setting_feedback_ET);
		// The send row validates before sending. Empty text only shows a toast, and text over the
		// 50-character limit named in the toast is refused.
		feedBack.findViewById(R.id.String_feddback_RL3).performClick();
		assertEquals("请填写反馈意见！", ShadowToast.getTextOfLatestToast());
		text.setText("很好用很好用很好用很好用很好用很好用很好用很好用很好用很好用很好用很好用很好用很好用很好用很好用很好用");
		feedBack.findViewById(R.id.String_feddback_RL3).performClick();
		assertEquals("建议过长,在50字以内.", ShadowToast.getTextOfLatestToast());
		text.setText("希望增加夜间模式");
		feedBack.findViewById(R.id.String_feddback_RL3).performClick();
		// Success is shown only by the toast, so the test waits for it before reading the feedback
		// the server stored.
		ServerRule.await(() -> "提交成功,感谢您的反馈".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject sent = serverRule.server.staffArea.feedback.get(0);
		assertEquals("希望增加夜间模式", sent.getString("opinion"));
		// device_model is filled from Build.MODEL, the value Robolectric reports for its device.
		assertEquals(Build.MODEL, sent.getString("device_model"));
	}

	@Test
	public void logoutEndsTheLoginAndPrefillsLogin() {
		MainActivity main = settingsTab();
		main.findViewById(R.id.Setting_logOut_Rl).performClick();
		// Confirming starts Login and sets the login flag to NO.
		awaitDialog("退出当前账号").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServerRule.idle(1);
		assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("NO", MfwsApplication.getCustomApplication().getLogin());
		Login login = Robolectric.setupActivity(Login.class);
		// A fresh Login screen prefills user name and company from what logout kept. Each EditText
		// sits inside an included bar layout, hence the two findViewById calls.
		assertEquals("zhangsan", ((EditText) login.findViewById(R.id.Login_User_Name).findViewById(R.id.login_User_Edit_Bar)).getText().toString());
		assertEquals("示例科技", ((EditText) login.findViewById(R.id.Login_User_Company).findViewById(R.id.login_User_Edit_Bar)).getText().toString());
	}
}
