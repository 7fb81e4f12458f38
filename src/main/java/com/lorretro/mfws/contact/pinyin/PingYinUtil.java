/*
 * Converts Chinese text to pinyin with pinyin4j, set up once for lowercase output without tones
 * and with ü written as v. Both public methods trim the input and map each character through
 * toPinyin. Characters with no reading are kept as they are.
 */
package com.lorretro.mfws.contact.pinyin;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音
 */
public class PingYinUtil {

	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * 全拼（小写），非汉字原样保留
	 */
	public static String getPingYin(String inputString) {
		StringBuilder output = new StringBuilder();
		for (char c : inputString.trim().toCharArray()) {
			String[] pinyin = toPinyin(c);
			// A character with several readings takes the first one pinyin4j lists.
			output.append(pinyin == null ? String.valueOf(c) : pinyin[0]);
		}
		return output.toString();
	}

	/**
	 * 每个字拼音的首字母（大写），非汉字原样保留
	 */
	public static String converterToFirstSpell(String chines) {
		StringBuilder output = new StringBuilder();
		for (char c : chines.trim().toCharArray()) {
			String[] pinyin = toPinyin(c);
			// Each Chinese character adds one uppercase letter, so "张三" gives "ZS" while "Li张"
			// gives "LiZ".
			output.append(pinyin == null ? String.valueOf(c) : pinyin[0].substring(0, 1).toUpperCase());
		}
		return output.toString();
	}

	private static String[] toPinyin(char c) {
		try {
			String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			// null stands for no reading and covers both a null result and an empty one.
			return pinyin == null || pinyin.length == 0 ? null : pinyin;
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			return null;
		}
	}
}
