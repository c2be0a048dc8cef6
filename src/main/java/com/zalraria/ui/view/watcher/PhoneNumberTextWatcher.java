/*
 * Groups typed phone numbers by putting spaces before the fourth and eighth digits.
 */
package com.zalraria.ui.view.watcher;

import android.widget.EditText;

/**
 * 手机号按 3-4-4 分组显示，例如 "138 0013 8000"
 */
public class PhoneNumberTextWatcher extends SpaceTextWatcher {

	public PhoneNumberTextWatcher(EditText editText) {
		super(editText);
	}

	@Override
	boolean spaceBefore(int index) {
		return index == 3 || index == 7;
	}
}
