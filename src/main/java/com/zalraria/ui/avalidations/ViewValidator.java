/*
 * Validates a set of input boxes. execute attaches one shared watcher so that each edit recomputes
 * whether the button is enabled, and validate marks the first failing box. The order of add calls
 * decides which error shows first.
 */
package com.zalraria.ui.avalidations;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

/**
 * 表单校验：execute后提交按钮只在全部输入有效时可用；validate在第一个无效的输入框上显示错误并返回false
 */
public class ViewValidator {
	private Button button;
	/**
	 * Checked in insertion order by both updateButton and validate.
	 */
	private List<EditTextModel> models = new ArrayList<EditTextModel>();

	public ViewValidator(Activity activity) {
	}

	public ViewValidator setButton(Button button) {
		this.button = button;
		return this;
	}

	public ViewValidator add(EditTextModel model) {
		models.add(model);
		return this;
	}

	/**
	 * 监听各输入框，输入变化时按校验结果启用或禁用按钮
	 */
	public ViewValidator execute() {
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateButton();
			}
		};
		// Only models added before execute get the watcher; later additions are never watched.
		for (EditTextModel model : models) {
			model.editText.addTextChangedListener(watcher);
		}
		// Sets the initial button state without waiting for the first edit.
		updateButton();
		return this;
	}

	private void updateButton() {
		// Without a button, text changes have no visible effect.
		if (button == null) {
			return;
		}
		boolean valid = true;
		for (EditTextModel model : models) {
			if (model.check() != null) {
				valid = false;
				// Stops at the first failure, since one invalid input already disables the button.
				break;
			}
		}
		button.setEnabled(valid);
	}

	/**
	 * Leaves the button untouched, and returns true when no models were added.
	 */
	public boolean validate() {
		for (EditTextModel model : models) {
			String error = model.check();
			if (error != null) {
				model.editText.setError(error);
				model.editText.requestFocus();
				return false;
			}
		}
		return true;
	}
}
