package com.lorretro.mfws.util;

import static org.junit.Assert.assertEquals;

import com.lorretro.mfws.ServerRule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
		app.setLogin("YES");
		app.setUserId("1001");
		Robolectric.buildService(LocationService.class).create().startCommand(0, 1);

		Map<String, Map<String, List<JSONObject>>> points = serverRule.server.staffArea.points;
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		ServerRule.await(() -> points.containsKey("1001") && points.get("1001").containsKey(today));
		JSONObject point = points.get("1001").get(today).get(0);
		assertEquals("31.2304", point.getString("lat"));
		assertEquals("上海市黄浦区人民大道120号", point.getString("place"));
		assertEquals("1", point.getString("type"));
	}
}
