// Stand-in for the company server (see README): a small working replacement on the JDK's own HTTP
// server, on loopback only. Requests are POSTs whose form field "params" holds the app's JSON;
// state lives in memory, loaded from seed.json beside this folder, and every answer is computed
// from that state and the request.
package mfwsserver;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MfwsServer {

	/** The port that R.string.mfws_host names. */
	public static final int PORT = 18765;

	final JSONObject company;
	final JSONArray departments;
	final JSONArray staff;
	/** The latest version: version_code, version_name, is_force, size. */
	public final JSONObject version;
	/** Reported positions: user id, then day (yyyy-MM-dd), then the points in order. */
	public final Map<String, Map<String, List<JSONObject>>> points = new HashMap<>();
	/** The device each user last logged in from; another device's request gets 600. */
	final Map<String, String> deviceOf = new HashMap<>();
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
		company = seed.getJSONObject("company");
		departments = seed.getJSONArray("departments");
		staff = seed.getJSONArray("staff");
		version = seed.getJSONObject("version");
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
			JSONObject params = formParams(readAll(exchange.getRequestBody()));
			synchronized (this) {
				reply = dispatch(path, params);
			}
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
			return;
		}
		byte[] body;
		if (reply instanceof byte[]) {
			body = (byte[]) reply;
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		} else {
			body = reply.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The answer: a JSON object, or the bytes of a file. */
	Object dispatch(String path, JSONObject params) throws Exception {
		String iface = params.optString("interface_name");
		String userId = params.optString("user_id", null);
		if (userId != null && deviceOf.containsKey(userId)
				&& !deviceOf.get(userId).equals(params.optString("device_id"))) {
			return status("600", "已在其他设备登录");
		}
		switch (path + "#" + iface) {
		case "/mfws/login#login":
			return login(params);
		case "/mfws/version/getLatest#getLatest":
			return latestVersion();
		case "/mfws/version/downloadLatest#downloadLatest":
			return Files.readAllBytes(Paths.get("stubs/server/mfws-latest.apk"));
		case "/mfws/location/submit#locationSubmit":
			return submitLocation(params);
		default:
			return status("404", "没有这个接口");
		}
	}

	JSONObject login(JSONObject params) throws JSONException {
		if (!company.getString("name").equals(params.optString("company_name"))) {
			return status("505", "公司不存在");
		}
		JSONObject user = findStaff("user_name", params.optString("user_name"));
		if (user == null || !user.getString("password").equals(params.optString("password"))) {
			return status("400", "用户名或密码错误");
		}
		deviceOf.put(user.getString("user_id"), params.optString("device_id"));
		JSONObject reply = status("200", "");
		for (String key : new String[] { "user_id", "user_name", "real_name", "position", "office_phone", "gender",
				"mobile", "role_code", "is_located" }) {
			reply.put(key, user.getString(key));
		}
		reply.put("department_name", departmentName(user.getString("department_id")));
		reply.put("company_name", company.getString("name"));
		reply.put("company_id", company.getString("id"));
		reply.put("version_id", "1.0");
		return reply;
	}

	JSONObject latestVersion() throws JSONException {
		JSONObject reply = status("200", "");
		for (String key : new String[] { "version_code", "version_name", "is_force", "size" }) {
			reply.put(key, version.get(key));
		}
		reply.put("path", "/mfws/version/downloadLatest");
		return reply;
	}

	JSONObject submitLocation(JSONObject params) throws JSONException {
		JSONObject point = new JSONObject();
		for (String key : new String[] { "lat", "lon", "place", "loc_time", "type" }) {
			point.put(key, params.getString(key));
		}
		points.computeIfAbsent(params.getString("user_id"), k -> new HashMap<>())
				.computeIfAbsent(point.getString("loc_time").substring(0, 10), k -> new ArrayList<>()).add(point);
		return status("200", "");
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

	static JSONObject status(String code, String errorMsg) throws JSONException {
		JSONObject reply = new JSONObject();
		reply.put("status_code", code);
		reply.put("error_msg", errorMsg);
		return reply;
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
