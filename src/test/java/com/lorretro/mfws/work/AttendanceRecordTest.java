/*
 * Exercises the attendance record screens against the in-memory server of ServerRule.
 * lateThisMorning seeds one late clock-in with a photo, and each test then logs in as zhangsan and
 * moves on to the month list, the exception prompt or the staff picker. Robolectric does not start
 * the next activity by itself, so each test builds it from the intent the previous screen started.
 * Results are handed back by hand with receiveResult.
 */
package com.lorretro.mfws.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AttendanceRecordTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	/** zhangsan clocked in late this morning, with one photo. */
	private JSONObject lateThisMorning() throws Exception {
		// Only hour and minute are set, so the record falls at 9:30 today with the current
		// seconds; fixedNow pins the server clock to that moment for checkOn.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 9);
		c.set(Calendar.MINUTE, 30);
		serverRule.server.workArea.fixedNow = c.getTimeInMillis();
		// Status "100" is the value the prompt later shows as the late reason, and duty_type 1 is
		// the same value the remark append uses further down.
		serverRule.server.workArea.checkOn(new JSONObject().put("id", "1001").put("status", "100").put("duty_type", 1)
				.put("place", "上海市黄浦区人民大道120号").put("lon", 121.4737).put("lat", 31.2304));
		// A blank 40x30 JPEG is stored as file "1" and attached to the record; the month test
		// checks that the photo is shown 40 pixels wide.
		android.graphics.Bitmap face = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		face.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
		serverRule.server.files.put("1", jpeg.toByteArray());
		serverRule.server.workArea.addPhoto("1", "1");
		// Returned so that tests can read the record's server-made day and, later, the description
		// written into it.
		return serverRule.server.workArea.records.get(0);
	}

	@Test
	public void thePromptLeadsToTheExceptionWhoseRemarkIsSentOnce() throws Exception {
		JSONObject record = lateThisMorning();
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		// These extras imitate the clock screen's hand-off; time carries a weekday and seconds,
		// and only "09:30" is expected to be passed on.
		Intent fromClock = new Intent().putExtra("location", "上海市黄浦区人民大道120号").putExtra("clock", "上班打卡")
				.putExtra("status", "100").putExtra("day", record.getString("day")).putExtra("time", "Wed 09:30:00");
		ExceptionActivity prompt = Robolectric.buildActivity(ExceptionActivity.class, fromClock).setup().get();
		prompt.findViewById(R.id.rl_now_exception_dialog).performClick();
		Intent open = shadowOf(prompt).getNextStartedActivity();
		assertEquals("09:30", open.getStringExtra("time"));
		// without a day the screen is today's
		Intent undated = new Intent(open);
		undated.removeExtra("day");
		AttendanceRecordExceptionActivity today = Robolectric.buildActivity(AttendanceRecordExceptionActivity.class, undated).setup().get();
		assertEquals(new java.text.SimpleDateFormat("yyyy年MM月dd日").format(new java.util.Date()),
				((TextView) today.findViewById(R.id.tv_date_attendance_exception)).getText().toString());

		AttendanceRecordExceptionActivity exception = Robolectric.buildActivity(AttendanceRecordExceptionActivity.class, open).setup().get();
		assertEquals("迟到", ((TextView) exception.findViewById(R.id.tv_attendance_exception_reason)).getText().toString());
		exception.findViewById(R.id.rl_attend_exc).performClick();
		// The remark editor is started for a result, so its intent comes from the for-result
		// queue, and its result is fed back after save.
		Intent edit = shadowOf(exception).getNextStartedActivityForResult().intent;
		ExceRecordRemarkActivity remark = Robolectric.buildActivity(ExceRecordRemarkActivity.class, edit).setup().get();
		((EditText) remark.findViewById(R.id.edt_remark)).setText("路上堵车");
		remark.findViewById(R.id.btn_save).performClick();
		shadowOf(exception).receiveResult(edit, shadowOf(remark).getResultCode(), shadowOf(remark).getResultIntent());
		assertEquals("路上堵车", ((TextView) exception.findViewById(R.id.tv_remark_exception)).getText().toString());

		// Submitting asks for confirmation first; the positive button sends the remark, and await
		// polls until the asynchronous request shows the success toast.
		exception.findViewById(R.id.btn_submit_exce_record).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServerRule.await(() -> "提交成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(exception.isFinishing());
		assertEquals("路上堵车", record.getString("description"));
		// A second append for the same id, duty type and day gets status code "505", so a remark
		// is accepted only once.
		assertEquals("505", serverRule.server.workArea.append(new JSONObject().put("id", "1001").put("duty_type", 1)
				.put("day", record.getString("day")).put("description", "再说一次")).getString("status_code"));
	}

	@Test
	public void theMonthListsItsDaysAndOpensAShiftWithItsPhotos() throws Exception {
		lateThisMorning();
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		AttendanceRecordActivity month = Robolectric.setupActivity(AttendanceRecordActivity.class);
		ListView days = month.findViewById(R.id.list_attendance_record);
		// The list holds one row per day up to today, for example 14 rows on the 14th. Today's
		// record counts once as late, and each earlier day adds two missed clocks: 13 days give
		// 26.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		ServerRule.await(() -> days.getAdapter() != null && days.getAdapter().getCount() == today);
		assertEquals("1", ((TextView) month.findViewById(R.id.tv_late)).getText().toString());
		assertEquals(String.valueOf((today - 1) * 2), ((TextView) month.findViewById(R.id.tv_unclock)).getText().toString());

		// Scrolling to the end makes today the last child row; its morning clock-in cell opens the
		// detail with the photo ids "1" in pids.
		days.setSelection(today - 1);
		ServerRule.idle(1);
		android.view.View row = days.getChildAt(days.getChildCount() - 1);
		row.findViewById(R.id.ly_am_on).performClick();
		Intent detail = shadowOf(month).getNextStartedActivityForResult().intent;
		assertEquals("1", detail.getStringExtra("pids"));
		AttendanceRecordExceptionActivity exception = Robolectric.buildActivity(AttendanceRecordExceptionActivity.class, detail).setup().get();
		ImageView photo = exception.findViewById(R.id.visit_iv_photo1_excep_record);
		// The photo loads asynchronously, and a width of 40 matches the seeded bitmap.
		ServerRule.await(() -> ServerRule.shownWidth(photo) == 40);

		// Choosing the 1st of last month reloads the list. A whole past month has one row and two
		// missed clocks per day, for example 30 rows and 60 for a 30-day month.
		month.findViewById(R.id.iv_spinner).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar last = Calendar.getInstance();
		last.add(Calendar.MONTH, -1);
		picker.updateDate(last.get(Calendar.YEAR), last.get(Calendar.MONTH), 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		int daysThen = last.getActualMaximum(Calendar.DAY_OF_MONTH);
		ServerRule.await(() -> days.getAdapter().getCount() == daysThen);
		assertEquals(String.valueOf(daysThen * 2), ((TextView) month.findViewById(R.id.tv_unclock)).getText().toString());
	}

	@Test
	public void anotherPersonIsPickedFromTheOrganisation() throws Exception {
		lateThisMorning();
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		AttendanceRecordActivity month = Robolectric.setupActivity(AttendanceRecordActivity.class);
		// The all-staff icon opens TrackFrameworkActivity for a result; the test waits for two
		// employees and picks the one at position 1.
		month.findViewById(R.id.iv_all_attendance_record).performClick();
		Intent pick = shadowOf(month).getNextStartedActivityForResult().intent;
		TrackFrameworkActivity picker = Robolectric.buildActivity(TrackFrameworkActivity.class, pick).setup().get();
		ServerRule.idle(1);
		ListView staff = picker.findViewById(R.id.customer_lv_employee);
		ServerRule.await(() -> staff.getAdapter() != null && staff.getAdapter().getCount() == 2);
		staff.performItemClick(staff.getChildAt(1), 1, 1);
		ServerRule.idle(1);
		shadowOf(month).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// After the result comes back the name changes, and the late count reloads to "0" because
		// the seeded record belongs to id 1001.
		assertEquals("李四", ((TextView) month.findViewById(R.id.tv_face_name)).getText().toString());
		ServerRule.await(() -> "0".equals(((TextView) month.findViewById(R.id.tv_late)).getText().toString()));
	}
}
