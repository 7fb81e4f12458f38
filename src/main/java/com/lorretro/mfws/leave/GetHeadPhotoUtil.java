/*
 * Looks up a user's stored avatar path in the FW_USERINFO table, and decodes the image at such a
 * path into a downsampled Bitmap.
 */
package com.lorretro.mfws.leave;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lorretro.mfws.util.StringUtil;
import com.lorretro.mfws.util.db.CommonDao;

import java.io.File;
import java.util.List;
import java.util.Map;

public class GetHeadPhotoUtil {
	
	private String getHeadIconPaht(Context con, String user_id) {
		/**查询数据库中头像*/
		String sqlString = "select * from FW_USERINFO where user_id = ?";
		List<Map<String,Object>> mList = (new CommonDao(con)).getObjectList(sqlString, new String[] { user_id });
		String iconPath = null;
		// Only the first matching row is used; with no row the path stays null.
		if (null != mList && mList.size() > 0) {
			iconPath = (String) mList.get(0).get("avatarPath");
		}
		Log.d("vic", "跟进人头像查询结果： " + mList);
		Log.d("vic", "跟进人头像路径： " + iconPath);
		return iconPath;
	}
	
	/**头像bitmap获取*/
	private Bitmap getBitmapByPath(String avatarPath) {
		Bitmap map = null;
		if (!StringUtil.empty(avatarPath)) {
			File file = new File(avatarPath);
			if (file.exists()) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// An inSampleSize of 2 decodes at half width and height, so a 400x400 avatar
					// becomes 200x200 and takes about a quarter of the memory; a missing file
					// leaves the result null.
					options.inSampleSize = 2;
					map = BitmapFactory.decodeFile(avatarPath, options);
				}
		}
		return map;
	}


}
