/*
 * Each parser trims the text first; null input fails on trim and, like bad formats, is caught and
 * turned into the default.
 */
package com.zalraria.utils;

/**
 * 数值转换工具类：文本为空或格式有误时返回默认值
 */
public class NumericUtils {

	public static float parseFloat(String value) {
		try {
			return Float.parseFloat(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static int parseInt(String value) {
		return parseInt(value, 0);
	}

	/**
	 * defValue is returned for null, blank or out-of-range text.
	 */
	public static int parseInt(String value, int defValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return defValue;
		}
	}

	public static long parseLong(String value) {
		try {
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
