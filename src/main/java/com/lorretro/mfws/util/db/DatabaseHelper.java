/*
 * Defines a local SQLite schema of two tables, FW_USERINFO for users and MSG_LIST for chat
 * entries. It passes the schema to SDCardSQLiteOpenHelper under the name mfws, with the app's
 * versionCode as the version number.
 */
package com.lorretro.mfws.util.db;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseHelper extends SDCardSQLiteOpenHelper {

	// 用户信息表
	private static final String SQL_USERINFO = "create table FW_USERINFO ( "
			+ "ID VARCHAR(32) primary key not null , "
			+ "USER_ID VARCHAR(32)  , "
			+ " REAL_NAME VARCHAR(32) not null , " + "POSITION VARCHAR(32) , "
			+ "OFFICE_PHONE VARCHAR(32) , " + " MOBILE VARCHAR(32) , "
			+ "AVATAR_PATH  VARCHAR(32) , " + "COMPANY_NAME VARCHAR(32) , "
			+ " UPDATE_DATE VARCHAR(32) , "
			+ "  PIN_YIN VARCHAR(32) COLLATE NOCASE, "
			+ "DEL_STATE VARCHAR(32) " + ")";

	/**
	 * RECENT_TIME is declared DATE, which SQLite maps to NUMERIC affinity. The VARCHAR lengths are
	 * not enforced.
	 */
	private static final String SQL_MSG = "create table MSG_LIST ( "
			+ "ID VARCHAR(32) primary key not null , "
			+ "UNIQUE_CODE VARCHAR(32), " + " OWNER_ID VARCHAR(32), "
			+ "OWNER_NAME VARCHAR(100) , " + "GUEST_ID VARCHAR(32) , "
			+ " GUEST_NAME VARCHAR(100) , " + "RECENT_DESC  VARCHAR(200) ,"
			+ " RECENT_TIME DATE, " + " UNREAD_COUNT INTEGER , "
			+ " DEL_STATE VARCHAR(32) " + ")";

	private static final String DATABASE_NAME = "mfws";

	public DatabaseHelper(Context context, SQLiteDatabase.CursorFactory factory)
			throws PackageManager.NameNotFoundException {
		// getPackageInfo throws NameNotFoundException if the package lookup fails, and the
		// constructor passes it on.
		super(context, DATABASE_NAME, factory, context.getPackageManager()
				.getPackageInfo(context.getPackageName(), 0).versionCode);
	}

	/**
	 * Creates both tables. PIN_YIN is declared COLLATE NOCASE, so comparisons and sorting on it
	 * ignore ASCII case.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 用户信息表
		db.execSQL(SQL_USERINFO);
		// 聊天列表
		db.execSQL(SQL_MSG);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 当本地存在的数据库版本(oldVersion)小于传入的版本(newVersion)时，会执行这个方法
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}
}
