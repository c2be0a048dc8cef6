/*
 * Accepts exactly the configured number of digits after trimming outer whitespace.
 */
package com.zalraria.ui.avalidations.validation;

import com.zalraria.ui.avalidations.Validation;

/**
 * 验证码：指定位数的数字
 */
public class VerifyCodeValidation implements Validation {
	private int length;

	public VerifyCodeValidation(int length) {
		this.length = length;
	}

	@Override
	public String validate(String text) {
		// With length 6 the pattern is \d{6}, so "123456" passes and "12345" or "1234567" fail.
		if (text.trim().matches("\\d{" + length + "}")) {
			return null;
		}
		return "请输入" + length + "位验证码";
	}
}
