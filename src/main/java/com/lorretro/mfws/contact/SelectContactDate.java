/*
 * Returns the newest UPDATE_DATE stored in FW_USERINFO, or a fixed early timestamp when that query
 * yields nothing.
 */
package com.lorretro.mfws.contact;

import android.content.Context;

import com.lorretro.mfws.util.StringUtil;
import com.lorretro.mfws.util.db.CommonDao;

public class SelectContactDate {
	
	public String SelectDate(Context mContext) {
		StringBuffer sb = new StringBuffer();
		sb.append("select max(UPDATE_DATE) date from FW_USERINFO");
		String date = (String) new CommonDao(mContext).getObject(sb.toString(), null);
		
		if (StringUtil.empty(date) ) {
			// Used when the table has no rows or the maximum is blank.
			date = "2015-01-01 00:00:01";
		}
		System.out.println("更新时间 = " + date);
		return date;
	}
	
}
