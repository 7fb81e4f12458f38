/*
 * Robolectric tests of the leave screens. The list pages applications ten at a time and shows its
 * empty and offline messages in its header row. The application form opens screens for approver,
 * type and description, takes start and end times from a dialog, checks them, and submits. apply
 * seeds the server's leave area directly. answer here only builds the screen the form started for
 * a result; the test passes that screen's result back with receiveResult itself. Outcomes are
 * checked on serverRule.server.leaveArea and on a newly opened list.
 */
package com.lorretro.mfws.leave;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorretro.mfws.R;
import com.lorretro.mfws.ServerRule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zrc.widget.ZrcListView;

@RunWith(RobolectricTestRunner.class)
public class LeaveTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	/** Answers the screen's request with what the started screen returns. */
	private static <T extends Activity> T answer(Activity from, Class<T> screen) {
		// Unlike CustomersTest.open, no idle step runs after setup.
		Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	/**
	 * Clicking the row opens the time dialog. The date is set with month index 11, since
	 * DatePicker counts months from zero, then the given day and hour and minute 30; OK is
	 * pressed. Day 17 at hour 12 reads back as 17 12:30 on the form.
	 */
	private static void pickTime(LeaveApplicationActivity form, int row, int day, int hour) {
		form.findViewById(row).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.datepicker)).updateDate(2026, 11, day);
		((TimePicker) dialog.findViewById(R.id.timepicker)).setCurrentHour(hour);
		((TimePicker) dialog.findViewById(R.id.timepicker)).setCurrentMinute(30);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServerRule.idle(0);
	}

	private static String text(Activity a, int row) {
		return ((TextView) a.findViewById(row).findViewById(R.id.content)).getText().toString();
	}

	/** An application from lisi to zhangsan, as the apply screen sends it. */
	public static void apply(ServerRule serverRule, String type) throws Exception {
		serverRule.server.leaveArea.apply(new JSONObject().put("user_id", "1002").put("user_name", "李四").put("type_id", "1")
				.put("type_name", type).put("start_time", "2026-12-20 09:00").put("end_time", "2026-12-20 18:00")
				.put("description", "家中有事").put("checking_id", "1001").put("checking_name", "张三"));
	}

	/** The text of the list's header row. */
	public static String headerText(ZrcListView list) {
		// Builds adapter view 0 without a parent view and reads its first child's text; the list
		// shows its empty or offline status there.
		return ((TextView) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0)).getText().toString();
	}

	@Test
	public void theListShowsTenAtATimeAndSaysWhenEmptyOrOffline() throws Exception {
		assertEquals(0, ServerRule.login("lisi", "123456"));
		LeaveActivity empty = Robolectric.setupActivity(LeaveActivity.class);
		ZrcListView emptyRows = empty.findViewById(R.id.message_list);
		// With no applications, the header shows the empty message.
		ServerRule.await(() -> "暂无请假信息".equals(headerText(emptyRows)));

		for (int i = 0; i < 12; i++) {
			apply(serverRule, "事假" + i);
		}
		LeaveActivity list = Robolectric.setupActivity(LeaveActivity.class);
		ZrcListView rows = list.findViewById(R.id.message_list);
		// Ten applications plus two rows gives 12; index 1 holds the newest, 事假11, and selecting
		// row 9 loads the other two, giving 14.
		ServerRule.await(() -> rows.getAdapter().getCount() == 12);
		assertEquals("事假11", ((java.util.Map<?, ?>) rows.getAdapter().getItem(1)).get("type_name"));
		rows.setSelection(9);
		ServerRule.await(() -> rows.getAdapter().getCount() == 14);

		// Removing the network before a refresh must put the offline message in the header.
		ServerRule.network(list, null);
		rows.refresh();
		ServerRule.await(() -> "网络不给力".equals(headerText(rows)));
	}

	@Test
	public void anApplicationIsCheckedSentAndListed() throws Exception {
		assertEquals(0, ServerRule.login("lisi", "123456"));
		LeaveApplicationActivity form = Robolectric.setupActivity(LeaveApplicationActivity.class);
		// Submitting with no approver chosen must be refused.
		form.findViewById(R.id.tvSubmit).performClick();
		assertEquals("请选择审批人", ShadowToast.getTextOfLatestToast());

		form.findViewById(R.id.addPerson).performClick();
		LeaveAddPersonActivity people = answer(form, LeaveAddPersonActivity.class);
		ZrcListView leaders = people.findViewById(R.id.message_list);
		ServerRule.await(() -> leaders.getAdapter().getCount() > 3);
		// network returns the NetworkInfo it replaced, which is restored after the offline search.
		// That search must toast and leave the list's count equal to its adapter's.
		android.net.NetworkInfo network = ServerRule.network(people, null);
		people.findViewById(R.id.leader_btn_search).performClick();
		ServerRule.idle(0);
		assertEquals("网络不给力", ShadowToast.getTextOfLatestToast());
		assertEquals(leaders.getAdapter().getCount(), leaders.getCount());
		ServerRule.network(people, network);
		((EditText) people.findViewById(R.id.filter_edit)).setText("张");
		people.findViewById(R.id.leader_btn_search).performClick();
		// Searching 张 leaves three rows; the approver picked at row 1 is stored as checking_name.
		ServerRule.await(() -> leaders.getAdapter().getCount() == 3);
		leaders.performItemClick(leaders.getChildAt(1), 1, 1);
		shadowOf(form).receiveResult(new Intent(form, LeaveAddPersonActivity.class), shadowOf(people).getResultCode(),
				shadowOf(people).getResultIntent());

		form.findViewById(R.id.leave_Type).performClick();
		LeaveTypeSelectActivity types = answer(form, LeaveTypeSelectActivity.class);
		ListView typeList = types.findViewById(R.id.customer_lv_option);
		// Three leave types; row 1 is 病假.
		ServerRule.await(() -> typeList.getAdapter() != null && typeList.getAdapter().getCount() == 3);
		typeList.performItemClick(typeList.getChildAt(1), 1, 1);
		shadowOf(form).receiveResult(new Intent(form, LeaveTypeSelectActivity.class), shadowOf(types).getResultCode(),
				shadowOf(types).getResultIntent());
		assertEquals("病假", text(form, R.id.leave_Type));

		form.findViewById(R.id.leave_des).performClick();
		LeaveDesActivity des = answer(form, LeaveDesActivity.class);
		((EditText) des.findViewById(R.id.et_content)).setText("感冒发烧");
		des.findViewById(R.id.titlebar_right).performClick();
		shadowOf(form).receiveResult(new Intent(form, LeaveDesActivity.class), shadowOf(des).getResultCode(),
				shadowOf(des).getResultIntent());

		pickTime(form, R.id.leave_dateStart, 17, 12);
		// An end before the start on the same day is refused on submit; the end is then moved to
		// the next day at 09:30, which is stored with seconds appended.
		pickTime(form, R.id.leave_dateEnd, 17, 11);
		assertEquals("2026-12-17 12:30", text(form, R.id.leave_dateStart));
		form.findViewById(R.id.tvSubmit).performClick();
		assertEquals("结束时间应该大于开始时间", ShadowToast.getTextOfLatestToast());
		pickTime(form, R.id.leave_dateEnd, 18, 9);
		// With empty answers the submit fails with a toast; after restart, the same form submits
		// and finishes.
		serverRule.answerAll("");
		form.findViewById(R.id.tvSubmit).performClick();
		ServerRule.await(() -> "提交失败：获取数据异常".equals(ShadowToast.getTextOfLatestToast()));
		serverRule.restart();
		form.findViewById(R.id.tvSubmit).performClick();
		ServerRule.await(form::isFinishing);

		JSONObject leave = serverRule.server.leaveArea.leaves.get(0);
		assertEquals("张三", leave.optString("checking_name"));
		assertEquals("2026-12-18 09:30:00", leave.optString("end_time"));
		LeaveActivity list = Robolectric.setupActivity(LeaveActivity.class);
		ZrcListView rows = list.findViewById(R.id.message_list);
		// The new list holds one application plus two rows; child 1 shows its type and pending
		// state.
		ServerRule.await(() -> rows.getAdapter().getCount() == 3);
		assertEquals("病假", ((TextView) rows.getChildAt(1).findViewById(R.id.leave_Type)).getText().toString());
		assertEquals("待审批", ((TextView) rows.getChildAt(1).findViewById(R.id.state)).getText().toString());
	}
}
