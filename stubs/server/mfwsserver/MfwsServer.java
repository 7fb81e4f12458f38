// Stand-in for the company server (see README): a small working replacement on the JDK's own HTTP
// server, on loopback only. Requests are POSTs whose form field "params" holds the app's JSON, or
// raw uploads with headers; state lives in memory, loaded from seed.json beside this folder, and
// every answer is computed from that state and the request.
package mfwsserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MfwsServer {

	/** The port that R.string.mfws_host names. */
	public static final int PORT = 18765;

	final JSONObject seed;
	final JSONObject company;
	/** The departments; one with a "parent_id" sits under that department, else under the company. */
	public final JSONArray departments;
	final JSONArray staff;
	/** The device each user last logged in from; another device's request gets 600. */
	final Map<String, String> deviceOf = new HashMap<>();
	public final Staff staffArea;
	public final Leave leaveArea;
	public final Work workArea;
	public final Customers customerArea;
	public final Visits visitArea;
	/** Uploaded files by id. */
	public final Map<String, byte[]> files = new HashMap<>();
	private final HttpServer http;

	public static void main(String[] args) throws Exception {
		MfwsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("company server stand-in on http://127.0.0.1:" + server.http.getAddress().getPort());
	}

	public static MfwsServer start(int port) throws IOException, JSONException {
		return new MfwsServer(port, new JSONObject(new String(
				Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)));
	}

	MfwsServer(int port, JSONObject seed) throws IOException, JSONException {
		this.seed = seed;
		company = seed.getJSONObject("company");
		departments = seed.getJSONArray("departments");
		staff = seed.getJSONArray("staff");
		staffArea = new Staff(this);
		leaveArea = new Leave(this);
		workArea = new Work(this);
		customerArea = new Customers(this);
		visitArea = new Visits(this);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Object reply;
		try {
			String path = exchange.getRequestURI().getPath();
			byte[] body = readAll(exchange.getRequestBody());
			synchronized (this) {
				if ("GET".equals(exchange.getRequestMethod())) {
					reply = page(path);
				} else if (exchange.getRequestHeaders().containsKey("filename") || exchange.getRequestHeaders().containsKey("user_img_name")) {
					reply = upload(path, exchange.getRequestHeaders(), body);
				} else {
					reply = dispatch(path, formParams(body));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = null;
		}
		byte[] out;
		if (reply == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		} else if (reply instanceof String) {
			out = ((String) reply).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
		} else if (reply instanceof byte[]) {
			out = (byte[]) reply;
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		} else {
			out = reply.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		}
		exchange.sendResponseHeaders(200, out.length);
		try (OutputStream stream = exchange.getResponseBody()) {
			stream.write(out);
		}
	}

	/** A page for the app's WebView; null: not found. */
	Object page(String path) {
		if (path.equals("/mfws/about_us.html")) {
			return "<html><head><meta charset=\"UTF-8\"></head><body><h2>" + company.optString("name")
					+ "</h2><p>外勤管理：考勤、请假、轨迹、客户与拜访。</p></body></html>";
		}
		return null;
	}

	/** A raw upload, identified by its headers; null (not 200) refuses it. */
	Object upload(String path, Headers headers, byte[] body) throws Exception {
		String userId = headers.getFirst("user_id");
		if (userId != null && deviceOf.containsKey(userId) && !deviceOf.get(userId).equals(String.valueOf(headers.getFirst("device_id")))) {
			return null;
		}
		switch (path) {
		case "/mfws/user/fileUploadPic":
			return staffArea.uploadAvatar(userId, headers.getFirst("user_img_name"), body);
		case "/mfws/file/upload":
			String fileId = String.valueOf(files.size() + 1);
			boolean attendance = "2".equals(headers.getFirst("type"));
			if (body.length == 0 || !(attendance ? workArea.addPhoto(headers.getFirst("id"), fileId) : visitArea.addFile(headers, fileId))) {
				return null;
			}
			files.put(fileId, body);
			return status("200", "");
		default:
			return null;
		}
	}

	/** The answer: a JSON object, the bytes of a file, or null for a missing file. */
	Object dispatch(String path, JSONObject params) throws Exception {
		String iface = params.optString("interface_name");
		String userId = params.optString("user_id", null);
		if (userId != null && deviceOf.containsKey(userId)
				&& !deviceOf.get(userId).equals(params.optString("device_id"))) {
			return status("600", "已在其他设备登录");
		}
		switch (path + "#" + iface) {
		case "/mfws/login#login":
			return staffArea.login(params);
		case "/mfws/user/updateUserPwd#updateUserPwd":
			return staffArea.updatePassword(params);
		case "/mfws/user/getNewUserInfo#getNewUserInfo":
			return staffArea.changedSince(params.getString("date"));
		case "/mfws/user/downloadUserPic#downloadUserPic":
			return staffArea.avatars.get(params.optString("choose_user"));
		case "/mfws/feedback/add#add":
			return staffArea.feedback(params);
		case "/mfws/version/getLatest#getLatest":
			return staffArea.latestVersion();
		case "/mfws/version/downloadLatest#downloadLatest":
			return Files.readAllBytes(Paths.get("stubs/server/mfws-latest.apk"));
		case "/mfws/location/submit#locationSubmit":
			return staffArea.submitLocation(params);
		case "/mfws/leave/type#leaveType":
			return leaveArea.types(params.optJSONArray("filter"));
		case "/mfws/leave/leaders#leaveLeaderList":
			return leaveArea.leaders();
		case "/mfws/leave/apply#leaveApp":
			return leaveArea.apply(params);
		case "/mfws/leave/list#leaveList":
			return leaveArea.list(params);
		case "/mfws/leave/audit#leaveAudit":
			return leaveArea.audit(params);
		case "/mfws/msg/list#msgList":
			return leaveArea.conversations(params.optString("owner_id"));
		case "/mfws/msg/detail#msgDetail":
			return leaveArea.records(params.getString("unique_code"));
		case "/mfws/msg/update#msgList":
			return leaveArea.markRead(params.getString("id"));
		case "/mfws/attendance/rule#getRule":
			return workArea.rule(params);
		case "/mfws/attendance/checkOn#checkOn":
			return workArea.checkOn(params);
		case "/mfws/attendance/append#checkOnAppend":
			return workArea.append(params);
		case "/mfws/attendance/info#getuserAttendanceList":
			return workArea.month(params);
		case "/mfws/file/get#getFile":
			return files.get(params.getString("id"));
		case "/mfws/org/users#getCustormerUserByCondList":
			return workArea.organisation();
		case "/mfws/track/trail#loadTrail":
			return workArea.trail(params);
		case "/mfws/track/current#getCurrentPosition":
			return workArea.current(params);
		case "/mfws/track/history#getHistoryList":
			return workArea.history(params);
		case "/mfws/customer/init#customerInit":
			return customerArea.init();
		case "/mfws/customer/add#saveCustomer":
			return customerArea.add(params);
		case "/mfws/customer/list#getCustomers":
			return customerArea.list(params);
		case "/mfws/customer/follow#editCustomer":
			return customerArea.editFollow(params);
		case "/mfws/contact/list#list":
			return customerArea.contacts(params);
		case "/mfws/contact/add#add":
		case "/mfws/contact/edit#getCustomers":
			return customerArea.contact(params, false);
		case "/mfws/contact/del#getCustomers":
			return customerArea.contact(params, true);
		case "/mfws/remark/list#list":
			return customerArea.remarks(params);
		case "/mfws/remark/add#add":
		case "/mfws/remark/edit#list":
			return customerArea.remark(params, false);
		case "/mfws/remark/del#del":
			return customerArea.remark(params, true);
		case "/mfws/visit/list#more":
			return visitArea.list(params, false);
		case "/mfws/visit/list#list":
			return visitArea.list(params, true);
		case "/mfws/visit/add#add":
			return visitArea.add(params);
		default:
			return status("404", "没有这个接口");
		}
	}

	JSONObject findStaff(String key, String value) throws JSONException {
		for (int i = 0; i < staff.length(); i++) {
			if (staff.getJSONObject(i).getString(key).equals(value)) {
				return staff.getJSONObject(i);
			}
		}
		return null;
	}

	String departmentName(String id) throws JSONException {
		for (int i = 0; i < departments.length(); i++) {
			if (departments.getJSONObject(i).getString("id").equals(id)) {
				return departments.getJSONObject(i).getString("name");
			}
		}
		return "";
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static JSONObject status(String code, String errorMsg) throws JSONException {
		JSONObject reply = new JSONObject();
		reply.put("status_code", code);
		reply.put("error_msg", errorMsg);
		return reply;
	}

	/** 200 with the rows under "data" and their count under "recordsTotal". */
	static JSONObject list(JSONArray rows) throws JSONException {
		return status("200", "").put("data", rows).put("recordsTotal", rows.length());
	}

	/** Rows start .. start + limit of a list, with the whole list's count. */
	static JSONObject page(List<JSONObject> rows, JSONObject params) throws JSONException {
		int start = Integer.parseInt(params.optString("start", "0"));
		int limit = Integer.parseInt(params.optString("limit", "10"));
		JSONArray data = new JSONArray();
		for (int i = start; i < Math.min(rows.size(), start + limit); i++) {
			data.put(rows.get(i));
		}
		return status("200", "").put("data", data).put("recordsTotal", rows.size());
	}

	static List<JSONObject> objects(JSONArray array) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	private static JSONObject formParams(byte[] body) throws Exception {
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			if (pair.startsWith("params=")) {
				return new JSONObject(URLDecoder.decode(pair.substring(7), "UTF-8"));
			}
		}
		return new JSONObject();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
