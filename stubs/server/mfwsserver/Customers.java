// Stand-in for the company server (see README): customers with their option values, follow-up
// staff and positions, searched, filtered and paged; their contacts and remarks.
package mfwsserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Customers {

	private final MfwsServer server;
	/** Customers, newest first, as their list rows. */
	public final List<JSONObject> customers = new ArrayList<>();
	public final List<JSONObject> contacts = new ArrayList<>();
	public final List<JSONObject> remarks = new ArrayList<>();
	private int nextId = 1;

	Customers(MfwsServer server) {
		this.server = server;
	}

	private JSONArray options(String list) throws JSONException {
		return server.seed.getJSONObject("customer_options").getJSONArray(list);
	}

	public JSONObject init() throws JSONException {
		JSONObject reply = MfwsServer.status("200", "");
		for (String list : new String[] { "data_district", "data_industry", "data_level", "data_state", "data_orgin" }) {
			reply.put(list, options(list));
		}
		return reply;
	}

	/** The ids of a JSON array, joined with commas, and their names likewise. */
	private static String[] joined(JSONObject params, String ids, String names) throws JSONException {
		JSONArray a = params.optJSONArray(ids), b = params.optJSONArray(names);
		StringBuilder i = new StringBuilder(), n = new StringBuilder();
		for (int k = 0; a != null && k < a.length(); k++) {
			i.append(k > 0 ? "," : "").append(a.getString(k));
			n.append(k > 0 ? "," : "").append(b == null ? "" : b.getString(k));
		}
		return new String[] { i.toString(), n.toString() };
	}

	/** The staff of the given ids: their ids and names, joined with commas. */
	private String[] staff(JSONArray ids) throws JSONException {
		StringBuilder i = new StringBuilder(), n = new StringBuilder();
		for (int k = 0; ids != null && k < ids.length(); k++) {
			JSONObject user = server.findStaff("user_id", ids.getString(k));
			if (user != null) {
				i.append(i.length() > 0 ? "," : "").append(user.getString("user_id"));
				n.append(n.length() > 0 ? "," : "").append(user.getString("real_name"));
			}
		}
		return new String[] { i.toString(), n.toString() };
	}

	public JSONObject add(JSONObject params) throws JSONException {
		if (params.optString("customer_name").trim().isEmpty() || params.optString("customer_phone").trim().isEmpty()) {
			return MfwsServer.status("505", "客户名称和电话不能为空");
		}
		JSONObject manager = server.findStaff("user_id", params.optString("user_id"));
		String[] area = joined(params, "area", "area_name"), business = joined(params, "business", "business_name");
		String[] follow = staff(params.optJSONArray("data_ids"));
		JSONObject c = new JSONObject().put("id", String.valueOf(nextId++)).put("customer_name", params.getString("customer_name"))
				.put("customer_phone", params.getString("customer_phone"))
				.put("place_union", (params.optString("customer_place") + " " + params.optString("customer_detail_place")).trim())
				.put("customer_lon", params.optString("customer_lon")).put("customer_lat", params.optString("customer_lat"))
				.put("district", area[0]).put("district_value", area[1]).put("industry", business[0]).put("industry_value", business[1])
				.put("level", params.optString("rating")).put("level_value", params.optString("rating_name"))
				.put("state", params.optString("status")).put("state_value", params.optString("status_name"))
				.put("orgin", params.optString("source")).put("orgin_value", params.optString("source_name"))
				.put("followings_id", follow[0]).put("followings", follow[1]).put("count", "0")
				.put("manager", manager == null ? "" : manager.getString("real_name")).put("manger_id", params.optString("user_id"))
				.put("position", params.optString("customer_place"));
		customers.add(0, c);
		return MfwsServer.status("200", "");
	}

	public JSONObject find(String id) throws JSONException {
		for (JSONObject c : customers) {
			if (c.getString("id").equals(id)) {
				return c;
			}
		}
		return null;
	}

	private static boolean anyOf(String values, String wanted) {
		if (wanted.isEmpty()) {
			return true;
		}
		List<String> have = Arrays.asList(values.split(","));
		for (String w : wanted.split(",")) {
			if (have.contains(w)) {
				return true;
			}
		}
		return false;
	}

	/** The customers that match the filter (name contains, grade, state and source equal, any of the
	 * follow-up staff, areas and industries), paged. */
	public JSONObject list(JSONObject params) throws JSONException {
		List<JSONObject> found = new ArrayList<>();
		JSONArray filter = params.optJSONArray("filter");
		for (JSONObject c : customers) {
			boolean match = anyOf(c.getString("followings_id"), params.optString("followings"))
					&& anyOf(c.getString("district"), params.optString("districts"))
					&& anyOf(c.getString("industry"), params.optString("industrys"));
			for (int i = 0; filter != null && i < filter.length(); i++) {
				JSONObject f = filter.getJSONObject(i);
				String value = c.optString(f.getString("key").toLowerCase());
				match &= "%".equals(f.getString("mode")) ? value.contains(f.getString("value")) : value.equals(f.getString("value"));
			}
			if (match) {
				found.add(c);
			}
		}
		return MfwsServer.page(found, params);
	}

	public JSONObject editFollow(JSONObject params) throws JSONException {
		JSONObject c = find(params.optString("id"));
		if (c == null) {
			return MfwsServer.status("400", "参数错误");
		}
		String[] follow = staff(params.optJSONArray("data_ids"));
		c.put("followings_id", follow[0]).put("followings", follow[1]);
		return MfwsServer.status("200", "");
	}

	private static List<JSONObject> of(List<JSONObject> rows, String infoId) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject row : rows) {
			if (row.getString("info_id").equals(infoId)) {
				list.add(row);
			}
		}
		return list;
	}

	private static final String[] CONTACT = { "contact_name", "contact_position", "contact_mobile", "contact_phone",
			"contact_qq", "contact_mail", "contact_wechat" };

	public JSONObject contacts(JSONObject params) throws JSONException {
		return MfwsServer.page(of(contacts, params.getString("info_id")), params);
	}

	/** A new contact (no id given), an edit, or with remove a delete. */
	public JSONObject contact(JSONObject params, boolean remove) throws JSONException {
		JSONObject row = null;
		for (JSONObject c : contacts) {
			row = c.getString("id").equals(params.optString("id")) ? c : row;
		}
		if (remove) {
			return MfwsServer.status(row != null && contacts.remove(row) ? "200" : "505", "联系人不存在");
		}
		if (params.optString("contact_name").trim().isEmpty() || params.optString("contact_mobile").trim().isEmpty()) {
			return MfwsServer.status("505", "姓名和手机不能为空");
		}
		if (row == null) {
			row = new JSONObject().put("id", String.valueOf(nextId++)).put("info_id", params.getString("info_id"));
			contacts.add(0, row);
		}
		for (String key : CONTACT) {
			row.put(key, params.optString(key));
		}
		return MfwsServer.status("200", "");
	}

	public JSONObject remarks(JSONObject params) throws JSONException {
		return MfwsServer.page(of(remarks, params.getString("info_id")), params);
	}

	/** A new remark (no id given), an edit, or with remove a delete. */
	public JSONObject remark(JSONObject params, boolean remove) throws JSONException {
		JSONObject row = null;
		for (JSONObject r : remarks) {
			row = r.getString("id").equals(params.optString("id")) ? r : row;
		}
		if (remove) {
			return MfwsServer.status(row != null && remarks.remove(row) ? "200" : "505", "备注不存在");
		}
		if (params.optString("remark").trim().isEmpty()) {
			return MfwsServer.status("505", "备注不能为空");
		}
		if (row == null) {
			JSONObject user = server.findStaff("user_id", params.optString("user_id"));
			row = new JSONObject().put("id", String.valueOf(nextId++)).put("info_id", params.getString("info_id"))
					.put("create_user", params.optString("user_id")).put("real_name", user == null ? "" : user.getString("real_name"))
					.put("create_date", MfwsServer.now());
			remarks.add(0, row);
		}
		row.put("remark", params.getString("remark"));
		return MfwsServer.status("200", "");
	}
}
