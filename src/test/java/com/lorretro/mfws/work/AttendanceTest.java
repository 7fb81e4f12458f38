/*
 * Drives the clock screen WorkAttenActivity against the ServerRule server. at pins the server
 * clock, openClock waits until the clock and a located address are shown, and statusLine reads the
 * status the dialog computes. The mfws.location system property moves the reported position for
 * the wrong-place cases, and backHome clears it so that other tests get the default position.
 */
package com.lorretro.mfws.work;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.lorretro.mfws.R;
import com.lorretro.mfws.ServerRule;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	@After
	public void backHome() {
		System.clearProperty("mfws.location");
	}

	/** The server's clock at the given time today. */
	private long at(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		// Seconds are zeroed, so at(9, 30) gives 9:30:00 today; milliseconds keep their current
		// value.
		c.set(Calendar.SECOND, 0);
		serverRule.server.workArea.fixedNow = c.getTimeInMillis();
		return c.getTimeInMillis();
	}

	private static WorkAttenActivity openClock() {
		WorkAttenActivity clock = Robolectric.setupActivity(WorkAttenActivity.class);
		// The screen is only usable once the clock view is visible and the address contains 上海,
		// which requires the location callback to have arrived.
		ServerRule.await(() -> clock.findViewById(R.id.clock).getVisibility() == View.VISIBLE
				&& ((TextView) clock.findViewById(R.id.tv_location)).getText().toString().contains("上海"));
		return clock;
	}

	private static String statusLine(Activity clock) {
		// Idles first so that the dialog's status text reflects the click that just happened.
		ServerRule.idle(1);
		return ((TextView) clock.findViewById(R.id.tv_title_dialog_clock_show2)).getText().toString();
	}

	@Test
	public void aLateClockInWithAPhotoIsSentAndOpensTheExceptionPrompt() throws Exception {
		at(9, 30);
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		WorkAttenActivity clock = openClock();
		clock.findViewById(R.id.rl_clock_in).performClick();
		assertEquals("迟到", statusLine(clock));

		clock.findViewById(R.id.visit_iv_photo1_dialog_clock).performClick();
		Intent camera = shadowOf(clock).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera's result is produced by writing a JPEG to the EXTRA_OUTPUT path the screen
		// asked for. RESULT_OK with no data then makes the screen use that file, and the photo
		// view is tagged "2".
		Bitmap photo = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFF884422);
		try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(clock).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals("2", clock.findViewById(R.id.visit_iv_photo1_dialog_clock).getTag());

		// Confirming sends the clock-in; a late one opens ExceptionActivity with status "100", and
		// the server holds one record with one photo.
		clock.findViewById(R.id.btn_sure).performClick();
		ServerRule.await(() -> shadowOf(clock).peekNextStartedActivity() != null);
		Intent prompt = shadowOf(clock).getNextStartedActivity();
		assertEquals(ExceptionActivity.class.getName(), prompt.getComponent().getClassName());
		assertEquals("100", prompt.getStringExtra("status"));
		JSONObject record = serverRule.server.workArea.records.get(0);
		assertEquals("100", record.getString("status"));
		assertEquals(1, record.getJSONArray("photos").length());

		ServerRule.idle(1);
		// A second clock-in on the same shift is refused with a toast and sends nothing.
		clock.findViewById(R.id.rl_clock_in).performClick();
		assertEquals("此班次已经打过卡了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lateEarlyAndWrongPlaceFollowTheRule() throws Exception {
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		// A clock-out at 18:30 from the default position is rated normal and sent.
		at(18, 30);
		WorkAttenActivity clock = openClock();
		clock.findViewById(R.id.rl_clock_out).performClick();
		assertEquals("正常", statusLine(clock));
		clock.findViewById(R.id.btn_sure).performClick();
		ServerRule.await(() -> "打卡成功哟".equals(ShadowToast.getTextOfLatestToast()));

		// With this position an 8:50 clock-in is rated only on place; the 17:00 clock-out below is
		// both early and off-place.
		System.setProperty("mfws.location", "31.2380,121.4800");
		at(8, 50);
		WorkAttenActivity away = openClock();
		away.findViewById(R.id.rl_clock_in).performClick();
		assertEquals("地点异常", statusLine(away));

		at(17, 0);
		// Removes the 18:30 clock-out record so that the shift is not refused as already clocked.
		serverRule.server.workArea.records.clear();
		WorkAttenActivity early = openClock();
		early.findViewById(R.id.rl_clock_out).performClick();
		assertEquals("早退，地点异常", statusLine(early));
		// the location SDK may hand on no fix at all
		early.new MyLocationListener().onReceiveLocation(null);

		// the clock-out after a login on another phone ends this phone's session
		ServerRule.loginElsewhere("zhangsan");
		early.findViewById(R.id.btn_sure).performClick();
		ServerRule.idle(1);
		ServerRule.backKeepsThe600Dialog();
	}
}
