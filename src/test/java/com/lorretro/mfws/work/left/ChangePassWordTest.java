/*
 * Tests the change-password screen. change fills the three password rows and presses the button;
 * each row is a layout holding its own EditText. The first test checks the local rules through the
 * toast each bad input produces. The second sends the change to the ServerRule server and then
 * checks the login flag and which password still logs in.
 */
package com.lorretro.mfws.work.left;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import com.lorretro.mfws.R;
import com.lorretro.mfws.ServerRule;
import com.lorretro.mfws.util.MfwsApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangePassWordTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	private static void change(ChangePassWord screen, String oldPw, String newPw, String conPw) {
		// Rows are in the order old, new, confirm; they share one child id, so each EditText has
		// to be looked up inside its own row.
		int[] rows = { R.id.fragment_work_left_ChangePass_OldPw, R.id.fragment_work_left_ChangePass_NewPw,
				R.id.fragment_work_left_ChangePass_ConPw };
		String[] values = { oldPw, newPw, conPw };
		for (int i = 0; i < rows.length; i++) {
			((EditText) screen.findViewById(rows[i]).findViewById(R.id.fragment_work_left_Changepass_et)).setText(values[i]);
		}
		screen.findViewById(R.id.fragment_work_left_Changepass_bt).performClick();
	}

	@Test
	public void theLocalRulesRefuseBadPasswords() {
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		ChangePassWord screen = Robolectric.setupActivity(ChangePassWord.class);
		// Each case is old, new, confirm and the expected toast, and each one breaks a single
		// rule. " 123456 " is refused as equal to the old password, so surrounding spaces do not
		// make it differ. The 31-character value breaks the 30 limit, and Chinese characters break
		// the letters, digits and underscore rule.
		String[][] cases = { { "", "abcdef", "abcdef", "请填写当前密码" }, { "123456", "", "", "请填写新密码" },
				{ "12345", "abcdef", "abcdef", "当前密码不可小于6位" }, { "123456", "abcdef", "abcdeg", "两次输入新密码不一致" },
				{ "123456", "abc", "abc", "新密码不可小于6位" }, { "123456", " 123456 ", " 123456 ", "新旧密码不可相同" },
				{ "123456", "a123456789012345678901234567890", "a123456789012345678901234567890", "新密码不可大于30位" },
				{ "123456", "新密码新密码", "新密码新密码", "新密码必须是字母,数字或下划线组成" } };
		for (String[] c : cases) {
			change(screen, c[0], c[1], c[2]);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void theServerChecksTheOldPasswordAndTheNewOneLogsIn() {
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		ChangePassWord screen = Robolectric.setupActivity(ChangePassWord.class);
		// A wrong old password is rejected by the server, and its message shows in the progress
		// dialog.
		change(screen, "654321", "abc_123", "abc_123");
		ServerRule.await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& "原密码错误".equals(String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage())));

		change(screen, "123456", "abc_123", "abc_123");
		ServerRule.await(() -> "密码更新成功，请重新登录！".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
		// A successful change logs the user out: the login flag is "NO", the old password now
		// returns 1 and the new one returns 0.
		assertEquals("NO", MfwsApplication.getCustomApplication().getLogin());
		assertEquals(1, ServerRule.login("zhangsan", "123456"));
		assertEquals(0, ServerRule.login("zhangsan", "abc_123"));
	}
}
