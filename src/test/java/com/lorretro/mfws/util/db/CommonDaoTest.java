/*
 * Shows how CommonDao writes and reads FW_USERINFO. insertOrUpdateObject inserts a row or updates
 * the one that already exists. getObjectList returns rows as maps keyed by the camel-case form of
 * each column name. The test inserts a row, updates it with the same id and a new name, then reads
 * back a single row with that name.
 */
package com.lorretro.mfws.util.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CommonDaoTest {

	@Test
	public void insertOrUpdateThenReadBack() {
		CommonDao dao = new CommonDao(RuntimeEnvironment.getApplication());
		ContentValues values = new ContentValues();
		values.put("id", "1001");
		values.put("user_id", "1001");
		values.put("real_name", "张三");
		values.put("pin_yin", "zhangsan");
		values.put("del_state", "0");
		dao.insertOrUpdateObject(values, "FW_USERINFO");
		// the second call finds the row through a nested query, then updates it
		values.put("real_name", "张三丰");
		// Same values with only real_name changed; finding one row below shows that no second row
		// was added.
		dao.insertOrUpdateObject(values, "FW_USERINFO");

		List<Map<String, Object>> rows = dao.getObjectList(
				"select USER_ID, REAL_NAME from FW_USERINFO where PIN_YIN = ?", new String[] { "ZHANGSAN" });
		assertEquals(1, rows.size());
		// USER_ID comes back as userId and REAL_NAME as realName.
		assertEquals("1001", rows.get(0).get("userId"));
		assertEquals("张三丰", rows.get(0).get("realName"));
		// a name of three parts keeps each part after the first capitalised
		assertEquals("1001", dao.getObjectList("select USER_ID as OWNER_USER_ID from FW_USERINFO", null).get(0).get("ownerUserId"));
	}
}
