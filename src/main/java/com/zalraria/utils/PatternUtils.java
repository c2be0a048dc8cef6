/*
 * Validates a password and a bank card number against fixed patterns; null input is rejected
 * without matching.
 */
package com.zalraria.utils;

import java.util.regex.Pattern;

/**
 * 格式校验工具类
 */
public class PatternUtils {
	// 密码：只由字母和数字组成，且两者都有
	private static final Pattern PASSWORD = Pattern.compile("^(?=.*[0-9])(?=.*[a-zA-Z])[0-9a-zA-Z]+$");
	// 银行卡号：15到19位数字
	private static final Pattern CARD_NO = Pattern.compile("^[0-9]{15,19}$");

	/**
	 * 校验密码格式
	 */
	public static boolean Matcher(String password) {
		// The lookaheads need at least one digit and one letter, so "abc123" passes but "abcdef"
		// fails.
		return password != null && PASSWORD.matcher(password).matches();
	}

	/**
	 * 校验银行卡号格式
	 */
	public static boolean CardNoMatcher(String cardNo) {
		return cardNo != null && CARD_NO.matcher(cardNo).matches();
	}
}
