/*
 * Shows a full-screen password prompt and reports the outcome to a single listener, either OK with
 * the typed text or CANCEL with a null password. initViews looks up the views and wires the
 * forget-password link, which opens ChangePayPasswordActivity through the stored context and
 * leaves the popup open. initEvents then wires the root layout, submit and cancel, and each of
 * them dismisses the popup before reporting. initEvents dereferences fields assigned only in
 * initViews, so initViews has to run first.
 */
package com.zalraria.ui.popup;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.ui.ChangePayPasswordActivity;
import com.zalraria.ui.base.BasePopupWindow;

public class TransPwdPopupWindow extends BasePopupWindow {

	public enum InputResult {
		OK, CANCEL
	}

	public interface OnPasswordInputResult {
		void onResult(InputResult inputResult, String password);
	}

	private LinearLayout mLayoutRoot;
	private EditText editPassword;
	private TextView textForgetPassword;
	private Button mBtnSubmit;
	private Button mBtnCancel;
	private OnPasswordInputResult onInputResult;
	/**
	 * Kept from the constructor only so the forget-password link can start the change-password
	 * activity.
	 */
	Context context;

	public OnPasswordInputResult getOnInputResult() {
		return onInputResult;
	}

	public TransPwdPopupWindow(Context context) {
		super(LayoutInflater.from(context).inflate(R.layout.include_dialog_trans_pwd_filter, null),

		ViewGroup.LayoutParams.MATCH_PARENT,

		ViewGroup.LayoutParams.MATCH_PARENT);
		this.context = context;
		setAnimationStyle(R.style.Popup_Animation_PushDownUp);
	}

	@Override
	public void init() {
	}

	@Override
	public void initEvents() {
		// A tap on the root layout counts as a cancel, so the listener hears CANCEL here as well.
		mLayoutRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (onInputResult != null) {
					onInputResult.onResult(InputResult.CANCEL, null);
				}
			}
		});
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (onInputResult != null) {
					// Appending "" turns the Editable into a String; an empty field gives ""
					// rather than null, which lets callers tell an empty OK apart from a cancel.
					onInputResult.onResult(InputResult.OK, editPassword.getText() + "");
				}
			}
		});
		mBtnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (onInputResult != null) {
					onInputResult.onResult(InputResult.CANCEL, null);
				}
			}
		});
	}

	@Override
	public void initViews() {
		mLayoutRoot = (LinearLayout) this.findViewById(R.id.dialog_nearby_layout_root);
		editPassword = (EditText) this.findViewById(R.id.edit_password);
		textForgetPassword = (TextView) this.findViewById(R.id.text_forget_pwd);
		textForgetPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context, ChangePayPasswordActivity.class));
			}
		});
		mBtnSubmit = (Button) this.findViewById(R.id.btn_submit);
		mBtnCancel = (Button) this.findViewById(R.id.btn_cancel);
	}

	/**
	 * Replaces any earlier listener; with null, every button only dismisses the popup.
	 */
	public void setOnInputResult(OnPasswordInputResult onInputResult) {
		this.onInputResult = onInputResult;
	}
}
