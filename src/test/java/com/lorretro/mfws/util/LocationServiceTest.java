/*
 * Checks that LocationService sends location fixes to the ServerRule server. The server files them
 * in staffArea.points, first by user id and then by day in yyyy-MM-dd form. The first test marks
 * user 1001 as logged in directly on MfwsApplication and starts the service by hand. The second
 * lets the main screen start the service and opens the clock-in screen until it shows the located
 * address. It then idles past a minute to see further reports arrive.
 */
package com.lorretro.mfws.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.lorretro.mfws.MainActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.ServerRule;
import com.lorretro.mfws.work.WorkAttenActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	@Test
	public void aFixIsReportedForTheUserAndDay() throws Exception {
		MfwsApplication app = MfwsApplication.getCustomApplication();
		// Only the login flag and user id are set, with no LoginRequest; the report is expected
		// under that id.
		app.setLogin("YES");
		app.setUserId("1001");
		Robolectric.buildService(LocationService.class).create().startCommand(0, 1);

		Map<String, Map<String, List<JSONObject>>> points = serverRule.server.staffArea.points;
		// The server's day keys use this format, so today's list can be found with it.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		ServerRule.await(() -> points.containsKey("1001") && points.get("1001").containsKey(today));
		JSONObject point = points.get("1001").get(today).get(0);
		// The fix carries the fixed latitude and place the test environment supplies, with type 1.
		assertEquals("31.2304", point.getString("lat"));
		assertEquals("上海市黄浦区人民大道120号", point.getString("place"));
		assertEquals("1", point.getString("type"));
	}

	@Test
	public void theClockInScreenLocatesAtOnceAndReportsGoOnAfterIt() throws Exception {
		MainActivity main = ServerRule.mainAs("zhangsan");
		// The service is built from the Intent the main screen started, so it runs with that
		// screen's extras.
		Robolectric.buildService(LocationService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
		ActivityController<WorkAttenActivity> clock = Robolectric.buildActivity(WorkAttenActivity.class).setup();
		ServerRule.await(() -> ((TextView) clock.get().findViewById(R.id.tv_location)).getText().toString().contains("上海"));
		// The clock-in screen is torn down first, so reports counted afterwards cannot come from
		// that screen.
		clock.pause().stop().destroy();

		List<JSONObject> points = serverRule.server.staffArea.points.get("1001").get(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		int before = points.size();
		// 61 passes the minute named in the assertion message, so at least one further report
		// should have arrived.
		ServerRule.idle(61);
		assertTrue("a report a minute after the clock-in screen", points.size() > before);
	}
}
