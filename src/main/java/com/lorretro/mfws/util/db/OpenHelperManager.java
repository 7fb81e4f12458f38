package com.lorretro.mfws.util.db;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 数据库帮助类的引用计数：最后一个使用者释放时才关闭数据库
 */
public class OpenHelperManager {

	private static DatabaseHelper helper;
	private static int claimCount = 0;

	public static synchronized DatabaseHelper getClaimHelper(Context context) {
		if (helper == null) {
			try {
				helper = new DatabaseHelper(context.getApplicationContext(), null);
			} catch (PackageManager.NameNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		claimCount++;
		return helper;
	}

	public static synchronized void closeClaimHelper() {
		claimCount--;
		if (claimCount <= 0 && helper != null) {
			helper.close();
			helper = null;
			claimCount = 0;
		}
	}
}
