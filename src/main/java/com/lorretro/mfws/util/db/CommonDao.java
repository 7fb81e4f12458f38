/*
 * Runs raw SQL reads and writes against the database from OpenHelperManager.getClaimHelper and
 * turns cursor rows into maps, ContentValues or a single value. Each public method gets the
 * helper, runs its statement, logs it and calls OpenHelperManager.closeClaimHelper in a finally
 * block, so that call runs on success and on failure alike. The read methods return every column
 * as a string. getObjectList and getMap also rename columns to camel case through camelNaming. The
 * write methods log SQL text built by getSql. Any exception is rethrown as a RuntimeException
 * whose message starts with the method's name.
 */
package com.lorretro.mfws.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.lorretro.mfws.util.HashMapUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * @Description: 通用Dao方法
 */
public class CommonDao {

	static final String TAG = "CommonDao";

	// Context
	private Context mContext;

	/**
	 * The context is kept only to pass to OpenHelperManager.getClaimHelper on each call.
	 */
	public CommonDao(Context context) {
		this.mContext = context;
	}

	/**
	 * 用于查询多行多值
	 * 
	 * @param sql
	 *            sql语句
	 * @param params
	 *            sql语句中?对应的参数
	 * @return 查询的对象
	 */
	public List<Map<String, Object>> getObjectList(String sql, String[] params) {
		// Returned empty, not null, when the query gives no rows. Each row becomes one map keyed
		// by camel-cased column name, so REAL_NAME becomes realName.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Cursor c = null;
		try {
			// A null params array becomes an empty one, so rawQuery gets no bind arguments.
			// Otherwise its length must match the number of ? marks in sql.
			if (params == null) {
				params = new String[0];
			}
			SQLiteDatabase db = OpenHelperManager.getClaimHelper(mContext).getReadableDatabase();
			c = db.rawQuery(sql, params);
			Log.i(TAG, "sql = " + sql + "  params:" + Arrays.toString(params));
			if (c != null && c.getCount() > 0) {
				while (c.moveToNext()) {
					Map<String, Object> tb = new HashMap<String, Object>();
					for (int i = 0; i < c.getColumnCount(); i++) {
						// getString turns each column into text, so numbers come back as strings
						// and SQL NULL as null. Two columns whose names camel-case alike overwrite
						// each other in the row map.
						tb.put(camelNaming(c.getColumnName(i)), c.getString(i));
					}
					list.add(tb);
				}
				return list;
			}
		} catch (Exception e) {
			throw new RuntimeException("getObjectList方法出错了！" + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
			OpenHelperManager.closeClaimHelper();
		}
		return list;
	}

	/**
	 * Returns the last column of the last row as a string, because each loop pass overwrites o,
	 * and returns null when there are no rows. For select count(1) the one cell, for example "3",
	 * is returned.
	 */
	public Object getObject(String sql, String[] params) {
		Object o = null;
		Cursor c = null;
		try {
			if (params == null) {
				params = new String[0];
			}
			SQLiteDatabase db = OpenHelperManager.getClaimHelper(mContext).getReadableDatabase();
			c = db.rawQuery(sql, params);
			Log.i(TAG, "sql = " + sql + "  params:" + Arrays.toString(params));
			if (c != null && c.getCount() > 0) {
				o = new Object();
				while (c.moveToNext()) {
					for (int i = 0; i < c.getColumnCount(); i++) {
						o = c.getString(i);
					}
				}
				return o;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("getObject方法出错了！" + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
			OpenHelperManager.closeClaimHelper();
		}
		return o;
	}

	/**
	 * 
	 * @param sql
	 * @param params
	 * @return 获取原始的contentValue对象，带字段名称
	 */
	public ContentValues getOriginalContent(String sql, String[] params) {
		// Keys keep the raw column names. With several rows, later rows overwrite the same keys,
		// so the result holds only the last row's values, and it is empty when no row matches.
		ContentValues values = new ContentValues();
		Cursor cursor = null;
		try {
			if (params == null) {
				params = new String[0];
			}
			SQLiteDatabase db = OpenHelperManager.getClaimHelper(mContext).getReadableDatabase();
			cursor = db.rawQuery(sql, params);
			Log.i(TAG, "sql = " + sql + "  params:" + Arrays.toString(params));
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						values.put(cursor.getColumnName(i), cursor.getString(i));
					}
				}
				Log.i(TAG, values.toString());
				return values;
			}
		} catch (Exception e) {
			throw new RuntimeException("getOriginalContent方法出错了！" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			OpenHelperManager.closeClaimHelper();
		}
		return values;
	}

	/**
	 * 
	 * @param sql
	 * @param params
	 * @return 获取以 字段名和字段值为key，value 的 map对象
	 */
	public HashMapUtil<String, Object> getMap(String sql, String[] params) {
		// Merges rows like getOriginalContent, so only the last row survives, but the keys are
		// camel-cased. insertOrUpdateObject reads its count from the key num.
		HashMapUtil<String, Object> map = new HashMapUtil<String, Object>();
		Cursor cursor = null;
		try {
			if (params == null) {
				params = new String[0];
			}
			SQLiteDatabase db = OpenHelperManager.getClaimHelper(mContext).getReadableDatabase();
			cursor = db.rawQuery(sql, params);
			Log.i(TAG, "sql = " + sql + "  params:" + Arrays.toString(params));
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						map.put(camelNaming(cursor.getColumnName(i)), cursor.getString(i));
					}
				}
				Log.i(TAG, map.toString());
				return map;
			}
		} catch (Exception e) {
			throw new RuntimeException("getMap方法出错了！" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			OpenHelperManager.closeClaimHelper();
		}
		return map;
	}

	/**
	 * 
	 * @param sql
	 * @param params
	 * @description 执行sql
	 */
	public void executeObject(String sql, String[] params) {
		try {
			if (params == null) {
				params = new String[0];
			}
			// execSQL returns no rows, so this runs INSERT, UPDATE, DELETE or DDL statements, with
			// the String array passed as bind arguments.
			SQLiteDatabase db = OpenHelperManager.getClaimHelper(mContext).getWritableDatabase();
			Log.i(TAG, "sql = " + sql + "  params:" + Arrays.toString(params));
			db.execSQL(sql, params);
		} catch (Exception e) {
			throw new RuntimeException("executeObject方法出错了！" + e.getMessage());
		} finally {
			OpenHelperManager.closeClaimHelper();
		}
	}

	/**
	 * 
	 * @param localNames
	 *            数据对象
	 * @param tableName
	 *            表名
	 * @description 插入或者更新表一条数据
	 */
	public void insertOrUpdateObject(ContentValues localNames, String tableName) {
		try {
			SQLiteDatabase db = OpenHelperManager.getClaimHelper(mContext).getWritableDatabase();
			// _id takes precedence over id. A key whose value is null counts as absent, because
			// getAsString returns null.
			String currId = null;
			// flag is true when the key came from _id and false when it came from id. It picks the
			// column name used in both the lookup and the update.
			boolean flag = true;
			// 获取ID
			if (localNames.getAsString("_id") != null) {
				currId = localNames.getAsString("_id");
			} else {
				if (localNames.getAsString("id") != null) {
					currId = localNames.getAsString("id");
					flag = false;
				}
			}
			if (currId != null) {
				String key = flag ? "_id" : "id";
				String selectStr = "select count(1) as num from " + tableName + " where " + key + " = ?";
				// count(1) always gives one row, and camelNaming leaves the alias num unchanged,
				// so the map holds num as a string such as "0" or "1".
				HashMapUtil<String, Object> mapUtil = getMap(selectStr, new String[] { currId });
				// 查询数据库查看是否有改id值的字段
				if (mapUtil.get("num").toString().equals("0")) {
					// 如果没有记录，则插入一条
					db.insert(tableName, null, localNames);
					Log.i(TAG, getSql(localNames, tableName, null));
				} else {
					// 如果有记录则修改该条记录
					db.update(tableName, localNames, key + " = ?", new String[] { currId });
					Log.i(TAG, getSql(localNames, tableName, key + "=" + currId));
				}
			} else {
				// Thrown inside the try, so the catch below wraps it again with the method-name
				// prefix.
				throw new RuntimeException("contentValues中不存在id或者_id 或者值为空");
			}
		} catch (Exception e) {
			throw new RuntimeException("insertOrUpdateObject方法出错了！  " + e.getMessage());
		} finally {
			OpenHelperManager.closeClaimHelper();
		}
	}

	/**
	 * 
	 * @param contentValues
	 *            内容对象
	 * @param tableName
	 *            要插入的表名称
	 * @description 插入一条数据
	 */
	public void insertObject(ContentValues contentValues, String tableName) {
		try {
			SQLiteDatabase db = OpenHelperManager.getClaimHelper(mContext).getWritableDatabase();
			db.insert(tableName, null, contentValues);
			Log.i(TAG, getSql(contentValues, tableName, null));
		} catch (Exception e) {
			throw new RuntimeException("insertObject方法出错了！" + e.getMessage());
		} finally {
			OpenHelperManager.closeClaimHelper();
		}
	}

	/**
	 * 
	 * @param tableName
	 *            要更新的数据表名称
	 * @param contentValues
	 *            数据对象
	 * @param fields
	 *            条件字段名，以 and 连接
	 * @param fieldParms
	 *            条件字段对应的参数
	 * @description 更新表
	 */
	public void updateObject(String tableName, ContentValues contentValues, String[] fields, String[] fieldParms) {
		try {
			// Each field becomes field=? and the fields are joined by and. fieldParms must line up
			// with fields one to one.
			if (fields == null) {
				fields = new String[0];
			}
			if (fieldParms == null) {
				fieldParms = new String[0];
			}
			SQLiteDatabase db = OpenHelperManager.getClaimHelper(mContext).getWritableDatabase();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < fields.length; i++) {
				sb.append(fields[i]);
				sb.append("=?");
				sb.append(" and ");
			}
			String tiaojian = "";
			if (sb.length() != 0) {
				// Dropping the last four characters removes "and " from the final " and ", so
				// fields {A, B} give "A=? and B=? ". With no fields the clause stays empty, and
				// update then applies to every row of the table.
				tiaojian = sb.toString().substring(0, sb.length() - 4);
			}
			db.update(tableName, contentValues, tiaojian, fieldParms);
			String param = Arrays.toString(fieldParms);
			// The parameters are appended only for the log line, after update has already run.
			tiaojian += " param: " + param;
			Log.i(TAG, getSql(contentValues, tableName, tiaojian));
		} catch (Exception e) {
			throw new RuntimeException("updateObject方法出错了！" + e.getMessage());
		} finally {
			OpenHelperManager.closeClaimHelper();
		}
	}

	/**
	 * 
	 * @param contentValues
	 *            对象
	 * @param tableName
	 *            表名
	 * @description 不关心对象中的所有字段，数据对象中只有与数据库字段匹配才进行插入
	 */
	public void insertNoCareContentValues(ContentValues contentValues,
			String tableName) {
		try {
			SQLiteDatabase db = OpenHelperManager.getClaimHelper(mContext)
					.getWritableDatabase();
			List<Map<String, Object>> tableFields = getObjectList(
					" PRAGMA table_info('" + tableName + "')", null);
			if (tableFields == null || tableFields.size() == 0) {
				throw new RuntimeException("数据库中不存在表" + tableName);
			}
			// 创建新的contentValues对象
			ContentValues cv = new ContentValues();
			// 遍历字段
			for (int i = 0; i < tableFields.size(); i++) {
				// Column names are upper-cased and compared with upper-cased ContentValues keys,
				// so matching ignores case. Each match is stored as a string under the upper-cased
				// column name, and a null value makes toString throw.
				String fieldName = tableFields.get(i).get("name").toString()
						.toUpperCase();
				if (contentValues != null && contentValues.size() > 0) {
					// 插入存在字段的值
					Set<Map.Entry<String, Object>> entrySet = contentValues
							.valueSet();
					// 遍历Contentvalues
					for (Iterator<Map.Entry<String, Object>> entriesIter = entrySet
							.iterator(); entriesIter.hasNext();) {
						Map.Entry<String, Object> entry = entriesIter.next();
						// 获取key值的大写字母，用于与数据库中的大写字段对比
						String field = entry.getKey().toUpperCase();
						// When two keys differ only in case, the one the iteration visits last
						// wins.
						if (field.equals(fieldName)) {
							cv.put(fieldName, entry.getValue().toString());
						}
					}
				}
			}
			// Nothing matched, so no insert is attempted.
			if (cv.size() == 0) {
				throw new RuntimeException("传入的contentValues对象字段与数据库字段没有匹配");
			}
			db.insert(tableName, null, cv);
			Log.i(TAG, getSql(cv, tableName, null));
		} catch (Exception e) {
			throw new RuntimeException("insertNoCareContentValues方法出错了！"
					+ e.getMessage());
		} finally {
			OpenHelperManager.closeClaimHelper();
		}
	}

	// 拼接用于日志输出的sql语句，whereClause为null时为插入语句，否则为更新语句
	private String getSql(ContentValues values, String tableName,
			String whereClause) {
		// The text is only logged. UPDATE values carry a trailing space inside the quotes, as in
		// NAME = 'x '.
		StringBuffer sql = new StringBuffer();
		StringBuilder val = new StringBuilder(40);
		if (whereClause != null) {
			sql.append("UPDATE ");
			sql.append(tableName);
			sql.append(" SET ");
			Set<Map.Entry<String, Object>> entrySet = values.valueSet();
			// 遍历Contentvalues
			for (Iterator<Map.Entry<String, Object>> entriesIter = entrySet
					.iterator(); entriesIter.hasNext();) {
				Map.Entry<String, Object> entry = entriesIter.next();
				sql.append(entry.getKey());
				sql.append(" = '");
				sql.append(entry.getValue()).append(" '");
				if (entriesIter.hasNext()) {
					sql.append(", ");
				}
			}
			// An empty but non-null whereClause still yields UPDATE text, only without a WHERE
			// part.
			if (!TextUtils.isEmpty(whereClause)) {
				sql.append(" WHERE ");
				sql.append(whereClause);
			}
		} else {
			sql.append("INSERT");
			sql.append(" INTO ");
			sql.append(tableName);
			// With empty or null values, the INSERT text stops after the table name.
			if (values != null && values.size() > 0) {
				// 遍历Contentvalues
				Set<Map.Entry<String, Object>> entrySet = values.valueSet();
				Iterator<Map.Entry<String, Object>> entriesIter = entrySet
						.iterator();
				sql.append('(');
				// needSeparator puts a comma between entries but not before the first, and it
				// fills the column list and the VALUES list in the same order.
				boolean needSeparator = false;
				for (; entriesIter.hasNext();) {
					if (needSeparator) {
						sql.append(", ");
						val.append(", ");
					}
					needSeparator = true;
					Map.Entry<String, Object> entry = entriesIter.next();
					sql.append(entry.getKey());
					val.append("'" + entry.getValue() + "'");
				}
				sql.append(')');
				sql.append(" VALUES(");
				sql.append(val);
				sql.append(");");
			}
		}
		return sql.toString();
	}

	// 驼峰命名转换
	private String camelNaming(String oldName) {
		// Only the empty string and a single space map to empty. Other blank names pass on to the
		// rules below.
		if (oldName.equals("") || oldName.equals(" ")) {
			return "";
		}
		// Any name that starts with _id, such as _idx, returns _id.
		if (oldName.indexOf("_id") == 0) {
			return "_id";
		}
		String[] temp = (oldName.toLowerCase()).split("_");
		// Names without an underscore are only lower-cased, so ID gives id and NUM gives num.
		if (temp.length == 1) {
			return temp[0];
		}
		StringBuilder result = new StringBuilder();
		// Every segment after the first is capitalized, so USER_ID gives userId and A_B_C gives
		// aBC. An empty segment after the first, as in A__B, makes substring throw.
		for (int i = 0; i < temp.length; i++) {
			if (i > 0) {
				String letter = temp[i].substring(0, 1).toUpperCase();
				temp[i] = letter + temp[i].substring(1, temp[i].length());
			}
			result.append(temp[i]);
		}
		return result.toString();
	}

}
