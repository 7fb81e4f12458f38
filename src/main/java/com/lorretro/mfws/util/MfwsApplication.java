package com.lorretro.mfws.util;

import android.app.Application;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用全局：登录会话保存在SharedPreferences中，并持有页面共用的百度定位客户端（单次定位）
 */
public class MfwsApplication extends Application {

	private static final String PREFS = "mfws";
	// clearPrefs 保留的字段：登录页预填的用户名、公司名，欢迎页读取的版本号、首次登录标志，以及异地登录标志
	private static final String[] KEPT = { "user_name", "company_name", "version_id", "first_login", "offline" };

	private static MfwsApplication instance;

	public LocationClient mLocationClient;

	private final Map<String, String> values = new HashMap<String, String>();

	public static MfwsApplication getCustomApplication() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		for (Map.Entry<String, ?> entry : getSharedPreferences(PREFS, MODE_PRIVATE).getAll().entrySet()) {
			values.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
		mLocationClient = new LocationClient(this);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		mLocationClient.setLocOption(option);
	}

	/**
	 * 保存到SharedPreferences
	 */
	public void savePrefs() {
		SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		editor.commit();
	}

	/**
	 * 置空并且更新：结束登录，保留用户名、公司名、版本号和首次登录标志
	 */
	public void clearPrefs(boolean save) {
		Map<String, String> kept = new HashMap<String, String>();
		for (String key : KEPT) {
			if (values.containsKey(key)) {
				kept.put(key, values.get(key));
			}
		}
		values.clear();
		values.putAll(kept);
		values.put("login", "NO");
		if (save) {
			savePrefs();
		}
	}

	private String get(String key) {
		return values.get(key);
	}

	private void set(String key, String value) {
		values.put(key, value);
	}

	/**
	 * 设备号，与请求参数中的device_id一致
	 */
	public String getDeviceId_2() {
		return ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
	}

	public String getUserId_2() { return get("user_id"); }
	public void setUserId(String userId) { set("user_id", userId); }
	public String getUserName() { return get("user_name"); }
	public void setUserName(String userName) { set("user_name", userName); }
	public String getPassword() { return get("password"); }
	public void setPassword(String password) { set("password", password); }
	public String getCompany_name() { return get("company_name"); }
	public void setCompany_name(String companyName) { set("company_name", companyName); }
	public String getCompany_id() { return get("company_id"); }
	public void setCompany_id(String companyId) { set("company_id", companyId); }
	public String getRealName() { return get("real_name"); }
	public void setRealName(String realName) { set("real_name", realName); }
	public String getPosition() { return get("position"); }
	public void setPosition(String position) { set("position", position); }
	public String getDepartment_name() { return get("department_name"); }
	public void setDepartment_name(String departmentName) { set("department_name", departmentName); }
	public String getOffice_phone() { return get("office_phone"); }
	public void setOffice_phone(String officePhone) { set("office_phone", officePhone); }
	public String getGender() { return get("gender"); }
	public void setGender(String gender) { set("gender", gender); }
	public String getMobile() { return get("mobile"); }
	public void setMobile(String mobile) { set("mobile", mobile); }
	public String getRole_code() { return get("role_code"); }
	public void setRole_code(String roleCode) { set("role_code", roleCode); }
	public String getIs_located() { return get("is_located"); }
	public void setIs_located(String isLocated) { set("is_located", isLocated); }
	public String getLogin() { return get("login"); }
	public void setLogin(String login) { set("login", login); }
	public String getOffline() { return get("offline"); }
	public void setOffline(String offline) { set("offline", offline); }
	public String getVersion_id() { return get("version_id"); }
	public void setVersion_id(String versionId) { set("version_id", versionId); }
	public String getFirstLogin() { return get("first_login"); }
	public void setFirstLogin(String firstLogin) { set("first_login", firstLogin); }
}
