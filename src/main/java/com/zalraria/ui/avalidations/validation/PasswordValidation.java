/*
 * Requires a non-empty password; when built with another box, it also requires an exact match with
 * that box's current text.
 */
package com.zalraria.ui.avalidations.validation;

import android.widget.EditText;

import com.zalraria.ui.avalidations.Validation;

/**
 * 密码不能为空；给出另一个密码输入框时（确认密码），须与其内容一致
 */
public class PasswordValidation implements Validation {
	private EditText passwordEditText;

	public PasswordValidation() {
	}

	public PasswordValidation(EditText passwordEditText) {
		this.passwordEditText = passwordEditText;
	}

	@Override
	public String validate(String text) {
		if (text.length() == 0) {
			return "请输入密码";
		}
		// Exact, case-sensitive comparison with the other box as it is at check time.
		if (passwordEditText != null && !text.equals(passwordEditText.getText().toString())) {
			return "两次输入的密码不一致";
		}
		return null;
	}
}
