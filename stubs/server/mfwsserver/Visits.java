// Stand-in for the company server (see README): customer visits with their photos and recording,
// numbered per customer, listed per user and per customer.
package mfwsserver;

import com.sun.net.httpserver.Headers;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Visits {

	private final MfwsServer server;
	/** Visits, newest first, as their list rows. */
	public final List<JSONObject> visits = new ArrayList<>();

	Visits(MfwsServer server) {
		this.server = server;
	}

	public JSONObject add(JSONObject params) throws JSONException {
		JSONObject customer = server.customerArea.find(params.optString("info_id"));
		JSONObject user = server.findStaff("user_id", params.optString("user_id"));
		if (customer == null || user == null) {
			return MfwsServer.status("505", "客户不存在");
		}
		int count = Integer.parseInt(customer.getString("count")) + 1;
		customer.put("count", String.valueOf(count));
		JSONObject visit = new JSONObject().put("id", String.valueOf(visits.size() + 1)).put("info_id", customer.getString("id"))
				.put("user_id", user.getString("user_id")).put("customer_name", customer.getString("customer_name"))
				.put("real_name", user.getString("real_name")).put("count", String.valueOf(count)).put("create_date", MfwsServer.now())
				.put("report", params.optString("report")).put("lon", params.optString("lon")).put("lat", params.optString("lat"))
				.put("customer_lon", customer.getString("customer_lon")).put("customer_lat", customer.getString("customer_lat"))
				.put("place", params.optString("place")).put("customer_place", customer.getString("place_union"))
				.put("distance", params.optString("distance")).put("p_ids", "").put("a_ids", "").put("audio_time", "").put("size", "");
		visits.add(0, visit);
		return MfwsServer.status("200", "").put("id", visit.getString("id"));
	}

	/** A photo (type "0") or the recording (type "1", with its size and length) of a visit. */
	public boolean addFile(Headers headers, String fileId) throws JSONException {
		for (JSONObject visit : visits) {
			if (visit.getString("id").equals(headers.getFirst("id"))) {
				if ("1".equals(headers.getFirst("type"))) {
					visit.put("a_ids", fileId).put("size", headers.getFirst("size")).put("audio_time", headers.getFirst("audio_time"));
				} else {
					String ids = visit.getString("p_ids");
					visit.put("p_ids", ids.isEmpty() ? fileId : ids + "," + fileId);
				}
				return true;
			}
		}
		return false;
	}

	/** The user's visits ("more"), or one customer's ("list"), paged. */
	public JSONObject list(JSONObject params, boolean ofCustomer) throws JSONException {
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject visit : visits) {
			String key = ofCustomer ? "info_id" : "user_id";
			if (visit.getString(key).equals(params.optString(key))) {
				rows.add(visit);
			}
		}
		return MfwsServer.page(rows, params);
	}
}
