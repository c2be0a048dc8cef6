/*
 * Pairs an input box with its rule, so that check validates the box's current text on demand.
 */
package com.zalraria.ui.avalidations;

import android.widget.EditText;

/**
 * 需要校验的输入框及其校验规则
 */
public class EditTextModel {
	EditText editText;
	Validation validation;

	public EditTextModel(EditText editText, Validation validation) {
		this.editText = editText;
		this.validation = validation;
	}

	/**
	 * Reads the text at call time; null means the input is valid.
	 */
	String check() {
		return validation.validate(editText.getText().toString());
	}
}
