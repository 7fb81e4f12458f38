/*
 * Robolectric tests of the login screen and the main screen against MfwsServer, which ServerRule
 * restarts for each test. They drive views by id, advance the main looper with ServerRule.idle or
 * poll with ServerRule.await while background requests run, and check toasts, dialogs, started
 * activities and the shared login flag. Started intents are read with getNextStartedActivity,
 * which consumes them, so each check sees only what the last action started.
 */
package com.lorretro.mfws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lorretro.mfws.customer.CustomerManageActivity;
import com.lorretro.mfws.leave.LeaveActivity;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.visit.VisitCustomerActivity;
import com.lorretro.mfws.work.WorkAttenActivity;
import com.lorretro.mfws.work.WorkTrackActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * A fresh server per test, so one test's logins and data changes do not reach the next.
	 */
	@Rule
	public ServerRule serverRule = new ServerRule();

	/**
	 * Each login row holds an edit box with the same id, so the row is found first and the box is
	 * searched within it.
	 */
	private static void fill(Login login, int row, String text) {
		((EditText) login.findViewById(row).findViewById(R.id.login_User_Edit_Bar)).setText(text);
	}

	@Test
	public void loginChecksItsFieldsAndOpensTheMainScreen() {
		Login login = Robolectric.setupActivity(Login.class);
		View ok = login.findViewById(R.id.login_RelativeLayout_ok);
		ok.performClick();
		// Fields are checked in order: company, then user name, then password, one toast per
		// click.
		assertEquals("公司名不能为空！", ShadowToast.getTextOfLatestToast());
		fill(login, R.id.Login_User_Company, "示例科技");
		ok.performClick();
		assertEquals("用户名不能为空！", ShadowToast.getTextOfLatestToast());
		fill(login, R.id.Login_User_Name, "zhangsan");
		ok.performClick();
		assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());

		fill(login, R.id.Login_User_Password, "654321");
		ok.performClick();
		// The wrong password's reply arrives on a background thread, so the dialog's message is
		// polled rather than read once.
		ShadowProgressDialog progress = shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog());
		ServerRule.await(() -> "账号密码错误请重试！".contentEquals(progress.getMessage()));
		// Two more seconds of looper time show that no screen opens later either.
		ServerRule.idle(2);
		assertEquals(null, shadowOf(login).getNextStartedActivity());

		// With no active network the click toasts before any request; the old network is kept to
		// restore for the next step.
		NetworkInfo network = ServerRule.network(login, null);
		ok.performClick();
		assertEquals("网络不给力", ShadowToast.getTextOfLatestToast());
		ServerRule.network(login, network);

		fill(login, R.id.Login_User_Password, "123456");
		ok.performClick();
		ServerRule.await(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// A successful login sets the application's login flag to "YES".
		assertEquals("YES", MfwsApplication.getCustomApplication().getLogin());
	}

	@Test
	public void tabsSwitchAndTheMenuOpensAndCloses() {
		MainActivity main = ServerRule.mainAs("zhangsan");
		main.findViewById(R.id.view_message).performClick();
		ServerRule.idle(1);
		assertTrue(main.findViewById(R.id.message_list).isShown());
		assertEquals("消息中心", ((TextView) main.findViewById(R.id.main_Text_Title)).getText().toString());
		assertEquals(main.getResources().getColor(R.color.mfws_2485F1),
				((TextView) main.findViewById(R.id.view_message).findViewById(R.id.textview)).getCurrentTextColor());
		main.findViewById(R.id.view_setting).performClick();
		ServerRule.idle(1);
		assertTrue(main.findViewById(R.id.Setting_logOut_Rl).isShown());
		assertFalse(main.findViewById(R.id.message_list).isShown());

		// One second of looper time covers the 250 ms animation, so the fraction reaches exactly
		// 1, which isMenuShowing requires.
		main.findViewById(R.id.titlebar_left).performClick();
		ServerRule.idle(1);
		assertTrue(main.getSlidingMenu().isMenuShowing());
		main.showContent();
		ServerRule.idle(1);
		assertFalse(main.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void theWorkTilesOpenTheirScreensAndTracksAreHiddenForRole4() {
		MainActivity main = ServerRule.mainAs("zhangsan");
		GridView grid = main.findViewById(R.id.work_grid);
		Class<?>[] screens = { WorkAttenActivity.class, LeaveActivity.class, WorkTrackActivity.class,
				CustomerManageActivity.class, VisitCustomerActivity.class };
		assertEquals(screens.length, grid.getAdapter().getCount());
		for (int i = 0; i < screens.length; i++) {
			// Tiles map to screens by position; each click's intent is consumed before the next
			// click.
			grid.performItemClick(grid.getChildAt(i), i, i);
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		MainActivity lisi = ServerRule.mainAs("lisi");
		// Logged in as lisi, the same grid has four tiles instead of five.
		assertEquals(4, ((GridView) lisi.findViewById(R.id.work_grid)).getAdapter().getCount());
	}

	@Test
	public void theMenuShowsTheProfile() {
		MainActivity main = ServerRule.mainAs("lisi");
		// The profile menu is the first child of the main_left_fragment container.
		View menu = ((ViewGroup) main.findViewById(R.id.main_left_fragment)).getChildAt(0);
		String[][] rows = { { "Scroll_View_sex", "女" }, { "Scroll_View_post", "销售部" }, { "Scroll_View_moble", "13800000002" },
				{ "Scroll_View_line", "021-60000002" }, { "Scroll_View_zhanghao", "lisi" } };
		assertEquals("李四", ((TextView) menu.findViewById(R.id.Scroll_myName)).getText().toString());
		assertEquals("销售代表", ((TextView) menu.findViewById(R.id.Scroll_myPost)).getText().toString());
		for (String[] row : rows) {
			// The table holds id names, so each row's id is looked up by name before its second
			// text is read.
			int id = main.getResources().getIdentifier(row[0], "id", main.getPackageName());
			assertEquals(row[1], ((TextView) menu.findViewById(id).findViewById(R.id.Scroll_View_text2)).getText().toString());
		}
	}

	@Test
	public void backAsksBeforeLeaving() {
		MainActivity main = ServerRule.mainAs("zhangsan");
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确定退出程序？", shadowOf(dialog).getMessage().toString());
		// Showing the dialog alone does not finish the activity; only the positive button below
		// does.
		assertFalse(main.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ServerRule.idle(1);
		assertFalse(dialog.isShowing());
		assertFalse(main.isFinishing());
		// Only the down event is sent this time; the latest dialog's positive button then finishes
		// the activity.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServerRule.idle(1);
		assertTrue(main.isFinishing());
	}

	@Test
	public void aLoginOnAnotherDeviceEndsThisOne() throws Exception {
		TelephonyManager tm = (TelephonyManager) MfwsApplication.getCustomApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// This phone logs in as phone-a; loginElsewhere then logs in the same user as phone-b.
		shadowOf(tm).setDeviceId("phone-a");
		MainActivity main = ServerRule.mainAs("zhangsan");
		ServerRule.loginElsewhere("zhangsan");

		main.findViewById(R.id.view_setting).performClick();
		ServerRule.idle(1);
		// This click sends a request, whose reply brings the other-device dialog; the condition
		// waits for that exact message.
		main.findViewById(R.id.setting_banben).performClick();
		ServerRule.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& "已在其他设备登录，请重新登录！".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
		// The session ends at once: the login flag is "NO" before the dialog is answered.
		assertEquals("NO", MfwsApplication.getCustomApplication().getLogin());
		ServerRule.backKeepsThe600Dialog();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServerRule.idle(1);
		// The positive button opens Login and finishes the main screen.
		assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
