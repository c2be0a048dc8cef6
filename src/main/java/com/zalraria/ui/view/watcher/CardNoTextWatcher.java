/*
 * Groups typed card numbers into blocks of four by putting a space before every fourth digit.
 */
package com.zalraria.ui.view.watcher;

import android.widget.EditText;

/**
 * 银行卡号每 4 位一组显示，例如 "6222 0202 0000 1234"
 */
public class CardNoTextWatcher extends SpaceTextWatcher {

	public CardNoTextWatcher(EditText editText) {
		super(editText);
	}

	@Override
	boolean spaceBefore(int index) {
		return index % 4 == 0;
	}
}
