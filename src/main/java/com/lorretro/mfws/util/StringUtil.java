package com.lorretro.mfws.util;

/**
 * 字符串判空：null 和空白串都算空
 */
public class StringUtil {

	public static boolean empty(Object obj) {
		return obj == null || obj.toString().trim().length() == 0;
	}

	public static boolean notEmpty(Object obj) {
		return !empty(obj);
	}

	/**
	 * null 转为空串
	 */
	public static String doEmpty(String str) {
		return str == null ? "" : str;
	}
}
