/*
 * Settings screen for the gesture lock with two actions: change opens LockPatternActivity in
 * create mode, and cancel turns the lock off. Both set RESULT_OK, but only cancel finishes at
 * once. After change, the result reaches the caller when this screen later closes.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.widget.iconfont.IconFontView;

import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 用户手势密码设置
 * 
 */
public class LockPatternSettingsActivity extends BaseActivity {

	@ViewInject(R.id.btn_change_pattern)
	Button btnChangePattern;
	@ViewInject(R.id.btn_cancel_pattern)
	Button btnCancelPattern;
	@ViewInject(R.id.icon_status)
	IconFontView iconStatus;

	/**
	 * 点击返回按钮
	 * 
	 * @param view
	 */
	@Event(value = R.id.img_back)
	private void onBackButtonClick(View view) {
		finish();
	}

	/**
	 * 点击修改手势密码按钮
	 * 
	 * @param view
	 */
	@Event(R.id.btn_change_pattern)
	private void onUpdatePwdButtonClick(View view) {

		// Started without a request code, so this screen gets no result back from the gesture
		// screen, which saves the new pattern itself.
		Intent intent = new Intent(LockPatternSettingsActivity.this,
				LockPatternActivity.class);
		intent.putExtra("LOCK_PATTERN_STATUS", false);
		startActivity(intent);
		setResult(Activity.RESULT_OK);
	}

	/**
	 * 点击取消手势密码功能
	 * 
	 * @param view
	 */
	@Event(R.id.btn_cancel_pattern)
	private void onCancelButtonClick(View view) {

		getApp().getUserInfo();
		// Turning the lock off clears the flag and the stored pattern and saves the config before
		// RESULT_OK is returned.
		getApp().setLockPatternFlag(false);
		getApp().setLockPattern("");
		getApp().saveConfig();

		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_lock_pattern_settings);
		// 注入视图
		x.view().inject(LockPatternSettingsActivity.this);

		initView();
	}

	@Override
	protected void initView() {
		super.initView();
		iconStatus.setIcon(App.instance.getIcon("icon_success"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// onBackButtonClick ignores its view, so null is passed. Back finishes with whatever
			// result was set before.
			onBackButtonClick(null);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
