/*
 * Accepts mobile numbers typed with spaces; for example, "138 1234 5678" becomes "13812345678" and
 * passes.
 */
package com.zalraria.ui.avalidations.validation;

import com.zalraria.ui.avalidations.Validation;

/**
 * 手机号码：去掉分隔空格后为1开头的11位数字
 */
public class MobileValidation implements Validation {
	@Override
	public String validate(String text) {
		if (text.replace(" ", "").matches("1\\d{10}")) {
			return null;
		}
		return "请输入正确的手机号码";
	}
}
