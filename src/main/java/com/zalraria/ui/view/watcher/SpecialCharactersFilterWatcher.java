/*
 * Deletes every character matched by the SPECIAL class from the given EditText after each edit,
 * then moves the cursor to the end.
 */
package com.zalraria.ui.view.watcher;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * 过滤特殊字符（地址等文本输入），保留文字、数字、空格及 - # ( ) , . 等地址中常用的符号
 */
public class SpecialCharactersFilterWatcher implements TextWatcher {

	private static final Pattern SPECIAL = Pattern.compile("[`~!@$%^&*+=|{}\\[\\]<>/?\\\\'\":;！￥…【】‘’“”；：、？《》]");

	private final EditText editText;

	public SpecialCharactersFilterWatcher(EditText editText) {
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
		String filtered = SPECIAL.matcher(text).replaceAll("");
		// Writing back only on change ends the recursion, since replace triggers afterTextChanged
		// again with already filtered text.
		if (!filtered.equals(text)) {
			s.replace(0, s.length(), filtered);
			editText.setSelection(editText.length());
		}
	}
}
