/*
 * Normalises an amount typed into the given EditText after each edit, rewriting the text and
 * moving the cursor to the end only when something changed.
 */
package com.zalraria.ui.view.watcher;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 金额输入：最多两位小数，以 "." 开头时补 "0"，去掉整数部分多余的前导 0
 */
public class AmountTextWatcher implements TextWatcher {

	private final EditText editText;

	public AmountTextWatcher(EditText editText) {
		this.editText = editText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString();
		String amount = text.startsWith(".") ? "0" + text : text;
		int dot = amount.indexOf('.');
		// More than two digits after the dot are cut: "12.345" has dot 2 and length 6, so it
		// becomes "12.34".
		if (dot >= 0 && amount.length() - dot > 3) {
			amount = amount.substring(0, dot + 3);
		}
		// Drops leading zeros unless a dot follows, so "007.5" becomes "7.5" while "0.5" and "0"
		// stay.
		while (amount.length() > 1 && amount.charAt(0) == '0' && amount.charAt(1) != '.') {
			amount = amount.substring(1);
		}
		if (!amount.equals(text)) {
			s.replace(0, s.length(), amount);
			editText.setSelection(editText.length());
		}
	}
}
