/*
 * Base for digit-grouping watchers: after each edit it removes all spaces, rebuilds the text with
 * a space wherever spaceBefore allows, and writes it back with the cursor at the end.
 */
package com.zalraria.ui.view.watcher;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 输入时把数字分组，组间插入空格；取值时调用方去掉空格
 */
abstract class SpaceTextWatcher implements TextWatcher {

	private final EditText editText;

	SpaceTextWatcher(EditText editText) {
		this.editText = editText;
	}

	/** 第 index 个字符（从 0 起，不计空格）之前是否插入空格 */
	abstract boolean spaceBefore(int index);

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString().replace(" ", "");
		StringBuilder formatted = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			// Index 0 never gets a space; phone input "13800138000" gets spaces before indexes 3
			// and 7.
			if (i > 0 && spaceBefore(i)) {
				formatted.append(' ');
			}
			formatted.append(text.charAt(i));
		}
		// 替换后会再次回调，此时格式已一致，不再改动
		if (!formatted.toString().equals(s.toString())) {
			s.replace(0, s.length(), formatted);
			editText.setSelection(editText.length());
		}
	}
}
