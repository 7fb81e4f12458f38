/*
 * Loads a user's avatar into a CircularImage as soon as the object is constructed. It looks up the
 * AVATAR_PATH stored for the given id in the local FW_USERINFO table and decodes that file. When
 * no path is stored or the file is missing, it shows the launcher icon instead.
 */
package com.lorretro.mfws.work.left;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lorretro.mfws.R;
import com.lorretro.mfws.util.StringUtil;
import com.lorretro.mfws.util.db.CommonDao;
import com.lorretro.mfws.work.left.roundhead.CircularImage;

import java.io.File;

/**
 * 头像路径选择的
 * 
 */
public class ImgHead
{
	private String TAG = "ImgHead";
	private Context mContext;
	private CircularImage ImgView;
	private String User_id;
	private String type;

	public ImgHead(Context mContext, CircularImage ImgView, String User_id, String type)
	{
		super();
		this.mContext = mContext;
		this.ImgView = ImgView;
		this.User_id = User_id;
		this.type = type;
		ViewImgHead();
	}

	public void ViewImgHead()
	{
		// The id goes inside a quoted SQL literal; doubling its quotes turns a'b into 'a''b',
		// which keeps it a single value.
		StringBuffer sb = new StringBuffer();
		sb.append("select AVATAR_PATH from FW_USERINFO where id = '");
		// 转义单引号，防止SQL注入
		sb.append(User_id == null ? null : User_id.replace("'", "''"));
		sb.append("'");
		CommonDao commonDao = new CommonDao(mContext);
		Object obj = commonDao.getObject(sb.toString(), null);
		if (StringUtil.notEmpty(obj))
		{
			String photoPathSql = obj.toString();
			File f = new File(photoPathSql);
			if (f.exists())
			{
				Bitmap bm = BitmapFactory.decodeFile(photoPathSql);
				// type appears only in this log line and does not affect which image is chosen.
				Log.e(TAG, "-------地址------" + type + "---------" + ImgView);
				ImgView.setImageBitmap(bm);
			} else
			{
				ImgView.setImageResource(R.drawable.ic_launcher);
			}
		} else
		{
			ImgView.setImageResource(R.drawable.ic_launcher);
		}
	}
}
