package com.lorretro.mfws.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

	public static String getDateStr(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static String getSysDateStr(String pattern) {
		return getDateStr(new Date(), pattern);
	}

	public static Date toDate(String date) {
		return toDate(date, "yyyy-MM-dd");
	}

	public static Date toDate(String date, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(date);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * 前一天
	 */
	public static String getPreDay(String date, String pattern) {
		return getNextDay(date, pattern, -1);
	}

	/**
	 * 后一天
	 */
	public static String getNextDay(String date, String pattern) {
		return getNextDay(date, pattern, 1);
	}

	/**
	 * 加减天数，days可为负数
	 */
	public static String getNextDay(String date, String pattern, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(toDate(date, pattern));
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return getDateStr(calendar.getTime(), pattern);
	}
}
