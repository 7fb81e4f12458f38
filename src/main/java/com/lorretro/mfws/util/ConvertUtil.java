package com.lorretro.mfws.util;

import android.content.Context;

/**
 * 单位与时长转换
 */
public class ConvertUtil {

	public static int dip2px(Context context, float dpValue) {
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 秒数转为“x天x小时x分钟”形式
	 */
	public static String timeFormatter(int seconds) {
		int days = seconds / 86400;
		int hours = seconds % 86400 / 3600;
		int minutes = seconds % 3600 / 60;
		StringBuilder sb = new StringBuilder();
		if (days > 0) {
			sb.append(days).append("天");
		}
		if (hours > 0) {
			sb.append(hours).append("小时");
		}
		sb.append(minutes).append("分钟");
		return sb.toString();
	}
}
