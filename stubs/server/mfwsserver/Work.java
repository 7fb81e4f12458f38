// Stand-in for the company server (see README): attendance rules, check-ins with their photos and
// remarks, the monthly record, the organisation, and the tracks computed from reported positions.
package mfwsserver;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Work {

	private static final String[] SHIFTS = { "am_on", "am_off", "pm_on", "pm_off" };
	/** A gap between two reported points longer than this breaks the track. */
	private static final long BREAK_MS = 10 * 60 * 1000;

	private final MfwsServer server;
	/** Check-ins: id, user_id, day, duty_type, status, place, lon, lat, record_time, description, photo ids. */
	public final List<JSONObject> records = new ArrayList<>();
	/** The server's clock; null: the real time. */
	public Long fixedNow;

	Work(MfwsServer server) {
		this.server = server;
	}

	public long now() {
		return fixedNow != null ? fixedNow : System.currentTimeMillis();
	}

	private static String day(long time) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
	}

	/** The rule of a user, from the seed. */
	private JSONObject rule(String userId) throws JSONException {
		for (JSONObject rule : MfwsServer.objects(server.seed.getJSONArray("attendance_rules"))) {
			JSONArray users = rule.getJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				if (users.getString(i).equals(userId)) {
					return rule;
				}
			}
		}
		return null;
	}

	private JSONObject record(String userId, String day, int dutyType) throws JSONException {
		for (JSONObject r : records) {
			if (r.getString("user_id").equals(userId) && r.getString("day").equals(day) && r.getInt("duty_type") == dutyType) {
				return r;
			}
		}
		return null;
	}

	/** The shifts a rule has: 1 and 4 with two check-ins a day, 1 to 4 with four. */
	private static int[] duties(JSONObject rule) throws JSONException {
		return rule.getInt("count") == 2 ? new int[] { 1, 4 } : new int[] { 1, 2, 3, 4 };
	}

	public JSONObject rule(JSONObject params) throws JSONException {
		String userId = params.getString("id");
		JSONObject rule = rule(userId);
		JSONObject reply = MfwsServer.status("200", "").put("nowTime", now()).put("isAttendance", rule == null ? "1" : "0");
		String today = day(now());
		for (int duty = 1; duty <= 4; duty++) {
			boolean due = rule != null && record(userId, today, duty) == null;
			reply.put(SHIFTS[duty - 1] + "_flag", due ? "1" : "0");
		}
		if (rule != null) {
			reply.put("id", rule.getInt("id")).put("count", rule.getInt("count"));
			for (int i = 0; i < 4; i++) {
				reply.put(SHIFTS[i], rule.getString(SHIFTS[i]));
				reply.put(SHIFTS[i] + "_located", rule.getJSONArray("located").getString(i));
			}
			reply.put("data_place", rule.getJSONArray("places"));
		}
		return reply;
	}

	public JSONObject checkOn(JSONObject params) throws JSONException {
		String userId = params.getString("id");
		int duty = params.getInt("duty_type");
		String today = day(now());
		if (rule(userId) == null || record(userId, today, duty) != null) {
			return MfwsServer.status("505", "此班次已经打过卡了").put("id", "");
		}
		JSONObject r = new JSONObject().put("id", String.valueOf(records.size() + 1)).put("user_id", userId).put("day", today)
				.put("duty_type", duty).put("status", params.getString("status")).put("place", params.optString("place"))
				.put("lon", params.optDouble("lon")).put("lat", params.optDouble("lat"))
				.put("record_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now())))
				.put("description", "").put("photos", new JSONArray());
		records.add(r);
		return MfwsServer.status("200", "").put("id", r.getString("id"));
	}

	/** A check-in photo, uploaded after the check-in under its id. */
	public boolean addPhoto(String recordId, String fileId) throws JSONException {
		for (JSONObject r : records) {
			if (r.getString("id").equals(recordId)) {
				r.getJSONArray("photos").put(fileId);
				return true;
			}
		}
		return false;
	}

	public JSONObject append(JSONObject params) throws JSONException {
		String userId = params.getString("id");
		int duty = params.getInt("duty_type");
		JSONObject r = record(userId, params.getString("day"), duty);
		if (r == null) {
			// a shift that was never clocked gets its remark all the same
			r = new JSONObject().put("id", String.valueOf(records.size() + 1)).put("user_id", userId)
					.put("day", params.getString("day")).put("duty_type", duty).put("status", "000").put("unchecked", true)
					.put("place", "").put("record_time", params.getString("day") + " 00:00:00").put("description", "")
					.put("photos", new JSONArray());
			records.add(r);
		}
		if (!r.getString("description").isEmpty()) {
			return MfwsServer.status("505", "考勤异常说明只能提交一次");
		}
		r.put("description", params.optString("description"));
		return MfwsServer.status("200", "");
	}

	/** The month's days up to today, each with its shifts, checked or not, and the counts. */
	public JSONObject month(JSONObject params) throws JSONException, ParseException {
		String userId = params.getString("id");
		JSONObject rule = rule(userId);
		JSONArray data = new JSONArray();
		int late = 0, early = 0, wrongPlace = 0, none = 0;
		String today = day(now());
		Calendar c = Calendar.getInstance();
		c.setTime(new SimpleDateFormat("yyyy-M-d").parse(params.getString("year") + "-" + params.getString("month") + "-1"));
		int month = c.get(Calendar.MONTH);
		for (; rule != null && c.get(Calendar.MONTH) == month && day(c.getTimeInMillis()).compareTo(today) <= 0; c.add(Calendar.DATE, 1)) {
			String day = day(c.getTimeInMillis());
			for (int duty : duties(rule)) {
				JSONObject r = record(userId, day, duty);
				boolean checked = r != null && !r.optBoolean("unchecked");
				String status = checked ? r.getString("status") : "000";
				JSONArray photos = r == null ? new JSONArray() : r.getJSONArray("photos");
				StringBuilder ids = new StringBuilder();
				for (int i = 0; i < photos.length(); i++) {
					ids.append(i > 0 ? "," : "").append(photos.getString(i));
				}
				data.put(new JSONObject().put("id", r == null ? "" : r.getString("id")).put("flag_day", day)
						.put("record_time", checked ? r.getString("record_time") : day + " 00:00:00")
						.put("place", checked ? r.getString("place") : "").put("duty_type", String.valueOf(duty))
						.put("description", r == null ? "" : r.getString("description")).put("ids", ids.toString())
						.put("is_late", status.substring(0, 1)).put("is_early", status.substring(1, 2))
						.put("is_wrong_place", status.substring(2, 3)).put("is_checked", checked ? "1" : "0"));
				late += status.charAt(0) - '0';
				early += status.charAt(1) - '0';
				wrongPlace += status.charAt(2) - '0';
				none += !checked && !day.equals(today) ? 1 : 0;
			}
		}
		JSONObject user = server.findStaff("user_id", userId);
		return MfwsServer.status("200", "").put("data", data).put("late_count", late).put("early_count", early)
				.put("wrong_place_count", wrongPlace).put("none_count", none).put("leave_count", server.leaveArea.approvedDays(userId, params))
				.put("duty_count", data.length()).put("real_name", user == null ? "" : user.getString("real_name")).put("nowTime", today);
	}

	/** The organisation: the company, its departments, and their staff. */
	public JSONObject organisation() throws JSONException {
		JSONArray list = new JSONArray();
		list.put(new JSONObject().put("id", server.company.getString("id")).put("pId", "-0")
				.put("name", server.company.getString("name")).put("isParent", "true"));
		for (JSONObject d : MfwsServer.objects(server.departments)) {
			list.put(new JSONObject().put("id", d.getString("id")).put("pId", d.optString("parent_id", server.company.getString("id")))
					.put("name", d.getString("name")).put("isParent", "true"));
		}
		for (JSONObject u : MfwsServer.objects(server.staff)) {
			list.put(new JSONObject().put("id", u.getString("user_id")).put("pId", u.getString("department_id"))
					.put("name", u.getString("real_name")).put("position", u.getString("position")));
		}
		return MfwsServer.status("200", "").put("data_list", list);
	}

	private List<JSONObject> points(String userId, String day) {
		Map<String, List<JSONObject>> days = server.staffArea.points.get(userId);
		return days == null || !days.containsKey(day) ? new ArrayList<>() : days.get(day);
	}

	private boolean located(String userId) throws JSONException {
		JSONObject user = server.findStaff("user_id", userId);
		return user != null && "1".equals(user.getString("is_located"));
	}

	public JSONObject trail(JSONObject params) throws JSONException {
		String userId = params.getString("choose_user");
		JSONArray list = new JSONArray();
		if (!located(userId)) {
			list.put(new JSONObject().put("type", "3"));
		}
		for (JSONObject p : points(userId, params.getString("loc_date"))) {
			list.put(new JSONObject().put("lat", p.getString("lat")).put("lon", p.getString("lon")).put("type", p.getString("type")));
		}
		return MfwsServer.status("200", "").put("data_list", list);
	}

	public JSONObject current(JSONObject params) throws JSONException {
		String userId = params.getString("choose_user");
		if (!located(userId)) {
			return MfwsServer.status("200", "").put("type", "3");
		}
		JSONObject last = null;
		Map<String, List<JSONObject>> days = server.staffArea.points.get(userId);
		for (List<JSONObject> day : days == null ? new ArrayList<List<JSONObject>>() : days.values()) {
			for (JSONObject p : day) {
				if (last == null || p.getString("loc_time").compareTo(last.getString("loc_time")) > 0) {
					last = p;
				}
			}
		}
		return last == null ? MfwsServer.status("505", "没有位置信息") : new JSONObject(last.toString()).put("status_code", "200").put("error_msg", "");
	}

	/** One row a day, newest first, for the days after loc_time_start up to loc_time_end. */
	public JSONObject history(JSONObject params) throws JSONException, ParseException {
		String userId = params.getString("choose_user");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		JSONArray list = new JSONArray();
		Calendar c = Calendar.getInstance();
		c.setTime(format.parse(params.getString("loc_time_end")));
		for (String start = params.getString("loc_time_start"); format.format(c.getTime()).compareTo(start) > 0; c.add(Calendar.DATE, -1)) {
			String day = format.format(c.getTime());
			List<JSONObject> points = points(userId, day);
			double distance = 0;
			int breaks = 0;
			for (int i = 1; i < points.size(); i++) {
				JSONObject a = points.get(i - 1), b = points.get(i);
				distance += DistanceUtil.getDistance(new LatLng(a.getDouble("lat"), a.getDouble("lon")), new LatLng(b.getDouble("lat"), b.getDouble("lon")));
				breaks += time(b) - time(a) > BREAK_MS ? 1 : 0;
			}
			list.put(new JSONObject().put("loc_date", day).put("distance_sum", String.valueOf((long) distance))
					.put("is_located", located(userId) ? "0" : "1").put("normal_sum", String.valueOf(points.size()))
					.put("break_sum", String.valueOf(breaks)));
		}
		return MfwsServer.status("200", "").put("data_list", list);
	}

	private static long time(JSONObject point) throws JSONException {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(point.getString("loc_time")).getTime();
		} catch (ParseException e) {
			throw new JSONException(e.getMessage());
		}
	}
}
