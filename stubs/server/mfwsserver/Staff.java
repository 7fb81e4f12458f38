// Stand-in for the company server (see README): staff, their login, passwords, avatars and
// positions, feedback and the app's latest version.
package mfwsserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Staff {

	private final MfwsServer server;
	/** The latest version: version_code, version_name, is_force, size. */
	public final JSONObject version;
	/** Uploaded avatars by user id. */
	public final Map<String, byte[]> avatars = new HashMap<>();
	/** Feedback as sent. */
	public final List<JSONObject> feedback = new ArrayList<>();
	/** Reported positions: user id, then day (yyyy-MM-dd), then the points in order. */
	public final Map<String, Map<String, List<JSONObject>>> points = new HashMap<>();

	Staff(MfwsServer server) throws JSONException {
		this.server = server;
		version = server.seed.getJSONObject("version");
	}

	public JSONObject login(JSONObject params) throws JSONException {
		if (!server.company.getString("name").equals(params.optString("company_name"))) {
			return MfwsServer.status("505", "公司不存在");
		}
		JSONObject user = server.findStaff("user_name", params.optString("user_name"));
		if (user == null || !user.getString("password").equals(params.optString("password"))) {
			return MfwsServer.status("400", "用户名或密码错误");
		}
		server.deviceOf.put(user.getString("user_id"), params.optString("device_id"));
		JSONObject reply = MfwsServer.status("200", "");
		for (String key : new String[] { "user_id", "user_name", "real_name", "position", "office_phone", "gender",
				"mobile", "role_code", "is_located" }) {
			reply.put(key, user.getString(key));
		}
		reply.put("department_name", server.departmentName(user.getString("department_id")));
		reply.put("company_name", server.company.getString("name"));
		reply.put("company_id", server.company.getString("id"));
		reply.put("version_id", version.getString("version_name"));
		return reply;
	}

	public JSONObject updatePassword(JSONObject params) throws JSONException {
		JSONObject user = server.findStaff("user_id", params.optString("update_user"));
		if (user == null || !server.company.getString("id").equals(params.optString("company_id"))) {
			return MfwsServer.status("505", "用户不存在");
		}
		if (!user.getString("password").equals(params.optString("old_password"))) {
			return MfwsServer.status("505", "原密码错误");
		}
		user.put("password", params.getString("new_password"));
		return MfwsServer.status("200", "");
	}

	/** The staff changed after the given time, as the contact list stores them. */
	public JSONObject changedSince(String date) throws JSONException {
		JSONArray rows = new JSONArray();
		for (JSONObject user : MfwsServer.objects(server.staff)) {
			if (user.getString("update_date").compareTo(date) > 0) {
				JSONObject row = new JSONObject();
				for (String key : new String[] { "user_id", "real_name", "position", "office_phone", "mobile", "update_date" }) {
					row.put(key, user.getString(key));
				}
				row.put("s_update_date", user.getString("update_date"));
				row.put("department_name", server.departmentName(user.getString("department_id")));
				row.put("company_name", server.company.getString("name"));
				row.put("del_state", "0");
				row.put("avatar_path", user.optString("avatar_path"));
				rows.put(row);
			}
		}
		return MfwsServer.status("200", "").put("data_list", rows);
	}

	/** An office's change of a name, which the contact lists sync. */
	public void rename(String userId, String realName) throws JSONException {
		server.findStaff("user_id", userId).put("real_name", realName).put("update_date", MfwsServer.now());
	}

	public JSONObject uploadAvatar(String userId, String name, byte[] body) throws JSONException {
		JSONObject user = server.findStaff("user_id", userId);
		if (user == null || body.length == 0) {
			return null;
		}
		avatars.put(userId, body);
		user.put("avatar_path", "/avatar/" + name);
		user.put("update_date", MfwsServer.now());
		return MfwsServer.status("200", "");
	}

	public JSONObject feedback(JSONObject params) throws JSONException {
		if (params.optString("opinion").trim().isEmpty()) {
			return MfwsServer.status("505", "意见不能为空");
		}
		feedback.add(params);
		return MfwsServer.status("200", "");
	}

	public JSONObject latestVersion() throws JSONException {
		JSONObject reply = MfwsServer.status("200", "");
		for (String key : new String[] { "version_code", "version_name", "is_force", "size" }) {
			reply.put(key, version.get(key));
		}
		reply.put("path", "/mfws/version/downloadLatest");
		return reply;
	}

	public JSONObject submitLocation(JSONObject params) throws JSONException {
		JSONObject point = new JSONObject();
		for (String key : new String[] { "lat", "lon", "place", "loc_time", "type" }) {
			point.put(key, params.getString(key));
		}
		points.computeIfAbsent(params.getString("user_id"), k -> new HashMap<>())
				.computeIfAbsent(point.getString("loc_time").substring(0, 10), k -> new ArrayList<>()).add(point);
		return MfwsServer.status("200", "");
	}
}
