// Stand-in for the company server (see README): leave applications and their approval, and the
// conversations between applicant and approver that they make, with unread counts per receiver.
package mfwsserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Leave {

	private final MfwsServer server;
	/** Applications, newest first. */
	public final List<JSONObject> leaves = new ArrayList<>();
	/** Messages in order: unique_code, sender_id, receiver_id, leave_id, msg_type, time. */
	public final List<JSONObject> messages = new ArrayList<>();
	/** How many messages of a conversation its owner has read: row id → count. */
	private final Map<String, Integer> read = new HashMap<>();

	Leave(MfwsServer server) {
		this.server = server;
	}

	public JSONObject leaders() throws JSONException {
		JSONArray rows = new JSONArray();
		JSONArray ids = server.seed.getJSONArray("leave_leaders");
		for (int i = 0; i < ids.length(); i++) {
			JSONObject user = server.findStaff("user_id", ids.getString(i));
			rows.put(new JSONObject().put("user_id", user.getString("user_id"))
					.put("real_name", user.getString("real_name")).put("role_name", user.getString("position")));
		}
		return MfwsServer.list(rows);
	}

	/** The leave types that pass every {key, mode "=", value} filter of the request. */
	public JSONObject types(JSONArray filter) throws JSONException {
		JSONArray rows = new JSONArray();
		for (JSONObject type : MfwsServer.objects(server.seed.getJSONArray("leave_types"))) {
			boolean pass = true;
			for (int i = 0; filter != null && i < filter.length(); i++) {
				JSONObject f = filter.getJSONObject(i);
				pass &= "=".equals(f.getString("mode")) && String.valueOf(f.get("value")).equals(String.valueOf(type.opt(f.getString("key"))));
			}
			if (pass) {
				rows.put(type);
			}
		}
		return MfwsServer.list(rows);
	}

	public JSONObject apply(JSONObject params) throws JSONException {
		for (String key : new String[] { "type_id", "start_time", "end_time", "checking_id" }) {
			if (params.optString(key).isEmpty()) {
				return MfwsServer.status("505", "请假信息不完整");
			}
		}
		JSONObject leave = new JSONObject();
		for (String key : new String[] { "user_id", "user_name", "type_id", "type_name", "description", "checking_id",
				"checking_name" }) {
			leave.put(key, params.optString(key));
		}
		leave.put("id", String.valueOf(leaves.size() + 1));
		leave.put("start_time", seconds(params.getString("start_time")));
		leave.put("end_time", seconds(params.getString("end_time")));
		leave.put("create_date", MfwsServer.now());
		leave.put("check_state", "0");
		leave.put("check_time", "");
		leave.put("check_desc", "");
		leaves.add(0, leave);
		message(leave, leave.getString("user_id"), leave.getString("checking_id"), "1");
		return MfwsServer.status("200", "");
	}

	/** "yyyy-MM-dd HH:mm" as the app sends it, with seconds. */
	private static String seconds(String time) {
		return time.length() == 16 ? time + ":00" : time;
	}

	/** How many approved applications of a user start in the month asked for. */
	public int approvedDays(String userId, JSONObject params) throws JSONException {
		String month = String.format("%s-%02d", params.getString("year"), Integer.parseInt(params.getString("month")));
		int count = 0;
		for (JSONObject leave : leaves) {
			if (leave.getString("user_id").equals(userId) && "1".equals(leave.getString("check_state"))
					&& leave.getString("start_time").startsWith(month)) {
				count++;
			}
		}
		return count;
	}

	public JSONObject list(JSONObject params) throws JSONException {
		List<JSONObject> own = new ArrayList<>();
		for (JSONObject leave : leaves) {
			if (leave.getString("user_id").equals(params.optString("query_user_id"))) {
				own.add(leave);
			}
		}
		return MfwsServer.page(own, params);
	}

	public JSONObject audit(JSONObject params) throws JSONException {
		JSONObject leave = find(params.optString("id"));
		if (leave == null || !leave.getString("checking_id").equals(params.optString("user_id"))) {
			return MfwsServer.status("505", "没有审批权限");
		}
		if (!"0".equals(leave.getString("check_state"))) {
			return MfwsServer.status("505", "该申请已审批");
		}
		leave.put("check_state", "1".equals(params.optString("type")) ? "1" : "2");
		leave.put("check_time", MfwsServer.now());
		leave.put("check_desc", params.optString("context"));
		message(leave, leave.getString("checking_id"), leave.getString("user_id"), "2");
		return MfwsServer.status("200", "");
	}

	private JSONObject find(String id) throws JSONException {
		for (JSONObject leave : leaves) {
			if (leave.getString("id").equals(id)) {
				return leave;
			}
		}
		return null;
	}

	private void message(JSONObject leave, String from, String to, String type) throws JSONException {
		messages.add(new JSONObject().put("unique_code", code(from, to)).put("sender_id", from).put("receiver_id", to)
				.put("leave_id", leave.getString("id")).put("msg_type", type).put("time", MfwsServer.now()));
	}

	private static String code(String a, String b) {
		return a.compareTo(b) < 0 ? a + "_" + b : b + "_" + a;
	}

	private List<JSONObject> conversation(String uniqueCode) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject m : messages) {
			if (m.getString("unique_code").equals(uniqueCode)) {
				list.add(m);
			}
		}
		return list;
	}

	/** The owner's conversations, each with the newest message and the unread count. */
	public JSONObject conversations(String ownerId) throws JSONException {
		Map<String, JSONObject> rows = new HashMap<>();
		JSONObject owner = server.findStaff("user_id", ownerId);
		for (JSONObject m : messages) {
			String code = m.getString("unique_code");
			if (!code.equals(code(ownerId, m.getString("sender_id"))) && !code.equals(code(ownerId, m.getString("receiver_id")))
					|| rows.containsKey(code)) {
				continue;
			}
			String guestId = m.getString("sender_id").equals(ownerId) ? m.getString("receiver_id") : m.getString("sender_id");
			List<JSONObject> all = conversation(code);
			JSONObject last = all.get(all.size() - 1);
			String rowId = code + "_" + ownerId;
			int unread = 0;
			for (int i = read.getOrDefault(rowId, 0); i < all.size(); i++) {
				if (all.get(i).getString("receiver_id").equals(ownerId)) {
					unread++;
				}
			}
			rows.put(code, new JSONObject().put("id", rowId).put("unique_code", code).put("owner_id", ownerId)
					.put("owner_name", owner.getString("real_name")).put("guest_id", guestId)
					.put("guest_name", server.findStaff("user_id", guestId).getString("real_name"))
					.put("recent_desc", describe(last)).put("recent_time", last.getString("time"))
					.put("unread_count", String.valueOf(unread)).put("del_state", "0"));
		}
		return MfwsServer.list(new JSONArray(rows.values()));
	}

	private String describe(JSONObject m) throws JSONException {
		JSONObject leave = find(m.getString("leave_id"));
		if ("1".equals(m.getString("msg_type"))) {
			return leave.getString("user_name") + "的" + leave.getString("type_name") + "申请";
		}
		return "1".equals(leave.getString("check_state")) ? "您的请假已通过" : "您的请假未通过";
	}

	public JSONObject records(String uniqueCode) throws JSONException {
		JSONArray rows = new JSONArray();
		for (JSONObject m : conversation(uniqueCode)) {
			JSONObject leave = find(m.getString("leave_id"));
			rows.put(new JSONObject().put("lr_id", leave.getString("id")).put("lr_checking_id", leave.getString("checking_id"))
					.put("lr_start_time", leave.getString("start_time")).put("lr_end_time", leave.getString("end_time"))
					.put("lr_create_date", leave.getString("create_date")).put("lr_description", leave.getString("description"))
					.put("lr_user_name", leave.getString("user_name")).put("lr_checking_name", leave.getString("checking_name"))
					.put("lr_type_name", leave.getString("type_name")).put("lr_check_state", leave.getString("check_state"))
					.put("receiver_id", m.getString("receiver_id")).put("lc_check_time", leave.getString("check_time"))
					.put("lc_check_desc", leave.getString("check_desc")).put("msg_type", m.getString("msg_type")));
		}
		return MfwsServer.list(rows);
	}

	public JSONObject markRead(String rowId) throws JSONException {
		read.put(rowId, conversation(rowId.substring(0, rowId.lastIndexOf('_'))).size());
		return MfwsServer.status("200", "");
	}
}
