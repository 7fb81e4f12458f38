/*
 * Fetches the option lists used when adding a customer on a background thread and passes them to
 * the calling screen through a Handler. doInBackground posts one request and checks status_code.
 * On "200" it runs five parsers in a fixed order, each appending its result to returnList, which
 * is then sent as the obj of a what 0 message. Area and industry entries form parent/child trees:
 * addIsParent flags entries that any entry names as its parent_id, getPidList collects the
 * distinct parent ids, and chooseData groups the entries by parent into two maps. A spinner dialog
 * is shown in onPreExecute and closed in onPostExecute.
 */
package com.lorretro.mfws.customer.request;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.lorretro.mfws.R;
import com.lorretro.mfws.customer.CustomerAddOption;
import com.lorretro.mfws.http.HttpRequestUtil;
import com.lorretro.mfws.util.StringUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CustomerAddOptionRequest extends AsyncTask<String, Integer, Void>
		implements Serializable {
	private static final String TAG = "CustomerAddOptionRequest";
	private String url;
	private ProgressDialog progressDialog;
	private Context context;
	private Handler handler;
	private Bundle bundle;

	// 区域信息
	private List<Map<String, String>> areaList;
	/**
	 * Distinct parent_id values of the area entries, in first-seen order; filled by getPidList and
	 * used as the keys of the two area maps.
	 */
	private List<String> areaPidList = new ArrayList<String>();
	/**
	 * Per parent_id, only the children that are themselves parents, that is, those whose isParent
	 * is "true".
	 */
	private Map<String, CustomerAddOption> areaLeftMap = new HashMap<String, CustomerAddOption>();
	/**
	 * Per parent_id, every child entry, whatever its isParent flag.
	 */
	private Map<String, CustomerAddOption> areaRightMap = new HashMap<String, CustomerAddOption>();
	/**
	 * After one chooseData call this holds two entries: areaLeftMap at index 0 and areaRightMap at
	 * index 1.
	 */
	private List<Map<String, CustomerAddOption>> areaDataList = new ArrayList<Map<String, CustomerAddOption>>();

	// 行业信息
	private List<Map<String, String>> typeList;
	private List<String> typePidList = new ArrayList<String>();
	private Map<String, CustomerAddOption> typeLeftMap = new HashMap<String, CustomerAddOption>();
	private Map<String, CustomerAddOption> typeRightMap = new HashMap<String, CustomerAddOption>();
	private List<Map<String, CustomerAddOption>> typeDataList = new ArrayList<Map<String, CustomerAddOption>>();

	// 等级信息
	private List<Map<String, String>> gradeList;

	// 状态信息
	private List<Map<String, String>> stateList;

	// 来源信息
	private List<Map<String, String>> sourceList;

	/**
	 * Sent to the handler as msg.obj. When every parser succeeds the order is: area [left, right]
	 * pair, industry [left, right] pair, grade list, state list, source list. A parser that throws
	 * adds nothing, so the lists after it move up one position.
	 */
	private List<Object> returnList = new ArrayList<Object>();

	public CustomerAddOptionRequest(Context context, Handler handler,
			Bundle bundle) {
		this.context = context;
		this.handler = handler;
		this.bundle = bundle;
		// The endpoint is the host string resource joined to the init-request path resource.
		url = this.context.getString(R.string.mfws_host)
				+ this.context.getString(R.string.customer_init_request);
	}

	@Override
	protected Void doInBackground(String... params) {
		// With no connection no request is made, and the handler gets a bare message with what
		// 10000 and no text.
		if (!HttpRequestUtil.isConnected(context)) {
			if (handler != null) {
				Message msg = new Message();
				msg.what = 10000;
				handler.sendMessage(msg);
			}
		} else {
			// Every outcome below fills and sends this one Message. Failures use what 1, or 600,
			// and put their text under the "msg" key of the message's data Bundle.
			Message msg = new Message();
			try {
				// The request body is whatever HttpRequestUtil.getJson builds for the customerInit
				// action; no fields are added to it here.
				JSONObject json = HttpRequestUtil.getJson(context,
						"customerInit");
				String result = HttpRequestUtil.send(url, json);
				Log.d(TAG, "获取数据：" + result);
				if (StringUtil.notEmpty(result)) {
					JSONTokener jsonParser = new JSONTokener(result);
					// The cast assumes the reply is a JSON object. Any other top-level value
					// throws ClassCastException, which reaches the final catch.
					JSONObject responeJson = (JSONObject) jsonParser
							.nextValue();
					String status = responeJson.getString("status_code");
					// Each parser catches its own errors, so one malformed section still lets the
					// what 0 message go out with the lists that did parse.
					if ("200".equals(status)) {
						getAreaData(responeJson);
						getTypeData(responeJson);
						getGradeData(responeJson);
						getStateData(responeJson);
						getSourceData(responeJson);
						msg.what = 0;
						msg.obj = returnList;
						handler.sendMessage(msg);
					} else if ("404".equals(status)) {
						if (handler != null) {
							msg.what = 1;
							msg.getData().putString("msg", "系统维护中......");
							handler.sendMessage(msg);
						}
					} else if ("505".equals(status)) {
						if (handler != null) {
							msg.what = 1;
							msg.getData().putString("msg", "用户不存在");
							handler.sendMessage(msg);
						}
					} else if ("600".equals(status)) {
						if (handler != null) {
							// Status 600 gets its own what code so the handler can tell it apart
							// from the generic what 1 failures.
							msg.what = 600;
							msg.getData().putString("msg", "已在其他设备登录");
							handler.sendMessage(msg);
						}
					} else {
						if (handler != null) {
							msg.what = 1;
							msg.getData().putString("msg", "获取数据异常");
							handler.sendMessage(msg);
						}
					}
				} else {
					if (handler != null) {
						msg.what = 1;
						msg.getData().putString("msg", "获取数据异常");
						handler.sendMessage(msg);
					}
				}
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				if (handler != null) {
					msg.what = 1;
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
				if (handler != null) {
					msg.what = 1;
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				if (handler != null) {
					msg.what = 1;
					msg.getData().putString("msg", "网络不给力！");
					handler.sendMessage(msg);
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (handler != null) {
					msg.what = 1;
					msg.getData().putString("msg", "获取数据异常！");
					handler.sendMessage(msg);
				}
			} catch (ParseException e) {
				e.printStackTrace();
				if (handler != null) {
					msg.what = 1;
					msg.getData().putString("msg", "获取数据异常！");
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (handler != null) {
					msg.what = 1;
					msg.getData().putString("msg", "未知错误，请联系管理员！");
					handler.sendMessage(msg);
				}
			}
		}
		return null;
	}

	// 获取区域信息
	private void getAreaData(JSONObject responeJson) {
		try {
			areaList = new ArrayList<Map<String, String>>();
			// getJSONArray throws if data_district is absent or is not an array; the catch below
			// then drops the whole area result.
			JSONArray areaArray = responeJson.getJSONArray("data_district");
			for (int i = 0; i < areaArray.length(); i++) {
				Map<String, String> map = new HashMap<String, String>();
				JSONObject info = areaArray.getJSONObject(i);
				map.put("id", HttpRequestUtil.parJsstr(info, "id"));
				map.put("parent_id",
						HttpRequestUtil.parJsstr(info, "parent_id"));
				map.put("para_name",
						HttpRequestUtil.parJsstr(info, "para_name"));
				areaList.add(map);
			}
			// The order matters: chooseData reads the isParent flag that addIsParent writes, and
			// it iterates the ids that getPidList collects.
			addIsParent(areaList);
			getPidList(areaList, areaPidList);
			chooseData(areaList, areaLeftMap, areaRightMap, areaDataList,
					areaPidList);
			returnList.add(areaDataList);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "获取客户区域数据出现异常！", Toast.LENGTH_SHORT).show();
		}
	}

	// 获取行业信息
	private void getTypeData(JSONObject responeJson) {
		try {
			typeList = new ArrayList<Map<String, String>>();
			JSONArray typeArray = responeJson.getJSONArray("data_industry");
			for (int i = 0; i < typeArray.length(); i++) {
				Map<String, String> map = new HashMap<String, String>();
				JSONObject info = typeArray.getJSONObject(i);
				map.put("id", HttpRequestUtil.parJsstr(info, "id"));
				map.put("parent_id",
						HttpRequestUtil.parJsstr(info, "parent_id"));
				map.put("para_name",
						HttpRequestUtil.parJsstr(info, "para_name"));
				typeList.add(map);
			}
			addIsParent(typeList);
			getPidList(typeList, typePidList);
			chooseData(typeList, typeLeftMap, typeRightMap, typeDataList,
					typePidList);
			returnList.add(typeDataList);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "获取行业类型数据出现异常", Toast.LENGTH_SHORT).show();
		}
	}

	// 获取等级数据
	private void getGradeData(JSONObject responeJson) {
		try {
			gradeList = new ArrayList<Map<String, String>>();
			JSONArray gradeArray = responeJson.getJSONArray("data_level");
			for (int i = 0; i < gradeArray.length(); i++) {
				Map<String, String> map = new HashMap<String, String>();
				JSONObject info = gradeArray.getJSONObject(i);
				map.put("id", HttpRequestUtil.parJsstr(info, "id"));
				map.put("parent_id",
						HttpRequestUtil.parJsstr(info, "parent_id"));
				map.put("para_name",
						HttpRequestUtil.parJsstr(info, "para_name"));
				gradeList.add(map);
			}
			// Grade, state and source are flat lists of the raw maps, with no isParent flag and no
			// grouping.
			returnList.add(gradeList);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "获取客户等级数据出现异常", Toast.LENGTH_SHORT).show();
		}
	}

	// 获取状态数据
	private void getStateData(JSONObject responeJson) {
		try {
			stateList = new ArrayList<Map<String, String>>();
			JSONArray stateArray = responeJson.getJSONArray("data_state");
			for (int i = 0; i < stateArray.length(); i++) {
				Map<String, String> map = new HashMap<String, String>();
				JSONObject info = stateArray.getJSONObject(i);
				map.put("id", HttpRequestUtil.parJsstr(info, "id"));
				map.put("parent_id",
						HttpRequestUtil.parJsstr(info, "parent_id"));
				map.put("para_name",
						HttpRequestUtil.parJsstr(info, "para_name"));
				stateList.add(map);
			}
			returnList.add(stateList);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "获取客户状态数据出现异常", Toast.LENGTH_SHORT).show();
		}
	}

	// 获取来源数据
	private void getSourceData(JSONObject responeJson) {
		try {
			sourceList = new ArrayList<Map<String, String>>();
			JSONArray sourceArray = responeJson.getJSONArray("data_orgin");
			for (int i = 0; i < sourceArray.length(); i++) {
				Map<String, String> map = new HashMap<String, String>();
				JSONObject info = sourceArray.getJSONObject(i);
				map.put("id", HttpRequestUtil.parJsstr(info, "id"));
				map.put("parent_id",
						HttpRequestUtil.parJsstr(info, "parent_id"));
				map.put("para_name",
						HttpRequestUtil.parJsstr(info, "para_name"));
				sourceList.add(map);
			}
			returnList.add(sourceList);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "获取客户来源数据出现异常", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sets isParent to "true" on each entry whose id appears as the parent_id of any entry in the
	 * list, otherwise "false". Every pair is compared, so n entries cost n*n checks. Example: ids
	 * 1, 2, 3 with parent_ids 0, 1, 1 give the flags true, false, false.
	 */
	private void addIsParent(List<Map<String, String>> list) {
		for (int i = 0; i < list.size(); i++) {
			String id = list.get(i).get("id");
			String isParent = "false";
			for (int j = 0; j < list.size(); j++) {
				String pid = list.get(j).get("parent_id");
				if (id.equals(pid)) {
					isParent = "true";
					break;
				}
			}
			list.get(i).put("isParent", isParent);
		}

	}

	/**
	 * Appends each parent_id not already in pidList and keeps first-seen order. Example:
	 * parent_ids 0, 1, 1 give [0, 1]. Values already in pidList are kept.
	 */
	private void getPidList(List<Map<String, String>> list, List<String> pidList) {
		for (int i = 0; i < list.size(); i++) {
			String pid = list.get(i).get("parent_id");
			if (!hasPid(pid, pidList)) {
				Log.i("vic", "pid is " + pid);
				pidList.add(pid);
			}
		}
	}

	/**
	 * Linear search using String.equals; it returns false for an empty pidList.
	 */
	private boolean hasPid(String pid, List<String> pidList) {
		boolean isTrue = false;
		for (int i = 0; i < pidList.size(); i++) {
			if (pid.equals(pidList.get(i))) {
				isTrue = true;
				break;
			}
		}
		return isTrue;
	}

	/**
	 * For each parent id, builds one CustomerAddOption with all of its children (right) and one
	 * with only the children flagged isParent (left), stores both under that id, then appends the
	 * two maps to dataList. Example: entries 1(parent 0), 2(parent 1), 3(parent 1), 4(parent 2)
	 * are flagged true, true, false, false, and the pids are [0, 1, 2]. Right is 0→[1], 1→[2, 3],
	 * 2→[4], and left is 0→[1], 1→[2], 2→[].
	 */
	private void chooseData(List<Map<String, String>> list,
			Map<String, CustomerAddOption> leftMap,
			Map<String, CustomerAddOption> rightMap,
			List<Map<String, CustomerAddOption>> dataList, List<String> pidList) {
		for (int i = 0; i < pidList.size(); i++) {
			String pid = pidList.get(i);
			CustomerAddOption leftOption = new CustomerAddOption();
			CustomerAddOption rightOption = new CustomerAddOption();
			for (int j = 0; j < list.size(); j++) {
				String jPid = list.get(j).get("parent_id");
				if (pid.equals(jPid)) {
					rightOption.add(list.get(j));
					if ("true".equals(list.get(j).get("isParent"))) {
						leftOption.add(list.get(j));
					}
				}

			}
			leftMap.put(pid, leftOption);
			rightMap.put(pid, rightOption);
		}
		// The pair is stored by position, left before right.
		dataList.add(leftMap);
		dataList.add(rightMap);

	}

	@Override
	protected void onPreExecute() {
		// Created on the UI thread before doInBackground runs. setCancelable(false) stops the back
		// key from dismissing it, so it stays up until onPostExecute.
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("正在获取筛选信息，请稍候... ...");
		progressDialog.show();
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs after doInBackground returns, whatever the outcome, because every failure path is
		// caught inside it.
		progressDialog.cancel();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

}
