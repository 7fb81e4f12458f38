/*
 * Tests the staff track screens, which draw on a Baidu map. reported seeds three position points
 * for id 1002 today, and trackOf opens WorkTrackActivity, picks a person in TrackFrameworkActivity
 * and returns the track screen with the result applied. The tests then check the map overlays, the
 * error text, the history list with its paging, and the department picker's back navigation. As in
 * the other tests, each started activity is built from the captured intent, and its result is
 * passed back with receiveResult.
 */
package com.lorretro.mfws.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.lorretro.mfws.R;
import com.lorretro.mfws.ServerRule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import zrc.widget.ZrcListView;

@RunWith(RobolectricTestRunner.class)
public class TracksTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	/** lisi reported three points, the last one minutesAgo minutes ago. */
	private void reported(int minutesAgo) throws Exception {
		List<JSONObject> day = new ArrayList<>();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		double[][] at = { { 31.2304, 121.4737 }, { 31.2340, 121.4770 }, { 31.2380, 121.4800 } };
		// The points are minutesAgo+2, +1 and +0 minutes old, so reported(1) gives points 3, 2 and
		// 1 minutes ago. The last point is at 31.2380, 121.4800, and all coordinates are stored as
		// strings.
		for (int i = 0; i < 3; i++) {
			day.add(new JSONObject().put("lat", String.valueOf(at[i][0])).put("lon", String.valueOf(at[i][1]))
					.put("place", "南京东路步行街").put("type", "1")
					.put("loc_time", format.format(new Date(System.currentTimeMillis() - (minutesAgo + 2 - i) * 60000L))));
		}
		// Points are keyed by staff id and then today's yyyy-MM-dd date; a later call replaces
		// today's list, which is how the position is made older.
		serverRule.server.staffArea.points.computeIfAbsent("1002", k -> new HashMap<>())
				.put(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), day);
	}

	private static WorkTrackActivity trackOf(int position) {
		WorkTrackActivity track = Robolectric.setupActivity(WorkTrackActivity.class);
		// a finger's tap where the staff icon shows: it reaches the icon only when nothing covers it
		View icon = track.findViewById(R.id.titlebar_right_icon);
		int[] at = new int[2];
		icon.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// A touch sent through the decor view at the icon's centre, rather than performClick,
			// fails when another view lies over the icon.
			track.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + icon.getWidth() / 2f, at[1] + icon.getHeight() / 2f, 0));
		}
		ServerRule.idle(0);
		Intent pick = shadowOf(track).getNextStartedActivityForResult().intent;
		TrackFrameworkActivity picker = Robolectric.buildActivity(TrackFrameworkActivity.class, pick).setup().get();
		ServerRule.idle(1);
		ListView staff = picker.findViewById(R.id.customer_lv_employee);
		// Picks the row at the given position; the picker's result is then delivered to the track
		// screen, which loads that person.
		staff.performItemClick(staff.getChildAt(position), position, position);
		ServerRule.idle(1);
		shadowOf(track).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		ServerRule.idle(1);
		return track;
	}

	private static BaiduMap map(WorkTrackActivity track) {
		return ((MapView) track.findViewById(R.id.map_view)).getMap();
	}

	private static String error(WorkTrackActivity track) {
		TextView error = track.findViewById(R.id.error_text);
		// A hidden error view reads as empty, so tests can tell that no error is shown.
		return error.getVisibility() == View.VISIBLE ? error.getText().toString() : "";
	}

	@Test
	public void theDaysTrailIsDrawnAndTheArrowsMoveByDay() throws Exception {
		reported(1);
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		WorkTrackActivity track = trackOf(1);
		// Three points for today are expected to give two polylines and two markers, with no error
		// shown.
		int lines = 0, markers = 0;
		for (Overlay overlay : map(track).getOverlays()) {
			lines += overlay instanceof Polyline ? 1 : 0;
			markers += overlay instanceof Marker ? 1 : 0;
		}
		assertEquals(2, lines);
		assertEquals(2, markers);
		assertEquals("", error(track));

		// Today is the newest day, so the right arrow stays on 今日. The left arrow moves to
		// yesterday, which has no points, so the map is cleared and 轨迹为空 shows.
		track.findViewById(R.id.date_right).performClick();
		assertEquals("今日", ((TextView) track.findViewById(R.id.date_text)).getText().toString());
		track.findViewById(R.id.date_left).performClick();
		ServerRule.idle(1);
		assertEquals("轨迹为空", error(track));
		assertTrue(map(track).getOverlays().isEmpty());
	}

	@Test
	public void theCurrentPositionShowsItsPlaceUnlessItIsOldOrLocationIsOff() throws Exception {
		reported(1);
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		WorkTrackActivity track = trackOf(1);
		track.findViewById(R.id.toolbar_location).performClick();
		ServerRule.idle(1);
		Marker marker = null;
		for (Overlay overlay : map(track).getOverlays()) {
			marker = overlay instanceof Marker ? (Marker) overlay : marker;
		}
		// The current-position marker sits on the latest point, latitude 31.238.
		assertEquals(31.238, marker.getPosition().latitude, 1e-6);

		// Seeding again with the last point 30 minutes old gives a message in minutes; 30 * 24 *
		// 60 = 43200 minutes is reported as 30 days.
		reported(30);
		track.findViewById(R.id.toolbar_location).performClick();
		ServerRule.idle(1);
		assertTrue(error(track).startsWith("对方已30分钟未提交位置信息"));
		reported(30 * 24 * 60);
		track.findViewById(R.id.toolbar_location).performClick();
		ServerRule.idle(1);
		assertTrue(error(track), error(track).startsWith("对方已30天"));

		// The person at row 0 for wangwu has no location task, and the message stays after the
		// location button is pressed.
		assertEquals(0, ServerRule.login("wangwu", "123456"));
		WorkTrackActivity off = trackOf(0);
		assertEquals("未开启定位任务", error(off));
		off.findViewById(R.id.toolbar_location).performClick();
		ServerRule.idle(1);
		assertEquals("未开启定位任务", error(off));
	}

	@Test
	public void theHistoryPagesBackTwentyDaysAtATimeAndOpensADay() throws Exception {
		reported(1);
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		WorkTrackActivity track = trackOf(1);
		track.findViewById(R.id.toolbar_text).performClick();
		Intent open = shadowOf(track).getNextStartedActivityForResult().intent;
		WorkTrackHistoryActivity history = Robolectric.buildActivity(WorkTrackHistoryActivity.class, open).setup().get();
		ZrcListView days = history.findViewById(R.id.track_lv_history);
		// The first page holds 22 rows; scrolling to row 19 loads the next page for 42 rows, and
		// row 21 is then the date 20 days back.
		ServerRule.await(() -> days.getAdapter().getCount() == 22);
		TextView first = days.getChildAt(1).findViewById(R.id.state);
		assertEquals("轨迹不全", first.getText().toString());
		days.setSelection(19);
		ServerRule.await(() -> days.getAdapter().getCount() == 42);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.add(java.util.Calendar.DATE, -20);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()),
				((java.util.Map<?, ?>) days.getAdapter().getItem(21)).get("loc_date"));

		days.setSelection(0);
		ServerRule.idle(1);
		// Row 1 is today, and clicking it returns that date as loc_date.
		days.performItemClick(days.getChildAt(1), 1, 1);
		assertEquals(today, shadowOf(history).getResultIntent().getStringExtra("loc_date"));
	}

	@Test
	public void thePickerGoesBackToTheDepartmentThatWasOnTheRight() throws Exception {
		// 行政部 and a new 市场部 sit under zhangsan's 销售部; 市场部 has 市场一组, which has 市场一组一班
		serverRule.server.departments.getJSONObject(1).put("parent_id", "d1");
		serverRule.server.departments.put(new JSONObject().put("id", "d3").put("name", "市场部").put("parent_id", "d1"))
				.put(new JSONObject().put("id", "d4").put("name", "市场一组").put("parent_id", "d3"))
				.put(new JSONObject().put("id", "d5").put("name", "市场一组一班").put("parent_id", "d4"));
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		TrackFrameworkActivity picker = Robolectric.buildActivity(TrackFrameworkActivity.class,
				new Intent().putExtra("select", (java.io.Serializable) null)).setup().get();
		ServerRule.idle(1);
		ListView right = picker.findViewById(R.id.customer_lv_employee);
		right.performItemClick(right.getChildAt(2), 2, 2);
		ServerRule.idle(0);
		// in the group list, 市场部 takes 行政部's place; then 市场一组 is opened from the right
		ListView groups = picker.findViewById(R.id.customer_lv_department);
		groups.performItemClick(groups.getChildAt(1), 1, 1);
		ServerRule.idle(0);
		right = picker.findViewById(R.id.customer_lv_employee);
		right.performItemClick(right.getChildAt(0), 0, 0);
		ServerRule.idle(0);
		// Back must restore the list that was on the right before 市场一组 was opened, so its first
		// row is d4.
		picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ServerRule.idle(0);
		right = picker.findViewById(R.id.customer_lv_employee);
		// 市场部's list again: 市场一组, not 行政部's 王五
		assertEquals("d4", ((TrackFrameworkCollectionAdapter.ViewHolder) right.getChildAt(0).getTag()).id);
	}
}
