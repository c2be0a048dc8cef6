/*
 * Shows the account security menu and sends the user to screens for changing the login password,
 * changing the payment password and setting up the pattern lock. Each of those screens is started
 * with request code 1. Any result that comes back reruns initView, so the lock status label
 * matches whatever was changed there. initView also repeats the login check and closes the screen
 * when that check fails.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.widget.iconfont.IconFontView;

import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class AccountSecurityActivity extends BaseActivity {
	@ViewInject(R.id.layout_update_password) // 登录密码修改
	RelativeLayout layoutUpdatePwd;
	@ViewInject(R.id.layout_update_pay_password) // 支付密码修改
	RelativeLayout layoutUpdatePayPwd;

	@ViewInject(R.id.layout_lock_pattern) // 图形锁设置
	RelativeLayout layoutLockPattern;

	@ViewInject(R.id.icon_login_pwd)
	IconFontView iconLoginPwd;
	@ViewInject(R.id.icon_pattern_lock)
	IconFontView iconPatternLock;

	@ViewInject(R.id.text_lock_pattern_status)
	TextView textLockPatternStatus;// 图形锁状态

	@ViewInject(R.id.view_update_password_line)
	View viewUpdatePasswordLine;

	// 支付密码修改
	@Event(R.id.layout_update_pay_password)
	private void onUpdatePayPwdButtonClick(View view) {
		startActivityForResult(ChangePayPasswordActivity.class, 1);
	}

	// 登录密码修改
	@Event(R.id.layout_update_password)
	private void onUpdatePwdButtonClick(View view) {
		startActivityForResult(ChangePasswordActivity.class, 1);
	}

	// 图形锁
	@Event(R.id.layout_lock_pattern)
	private void onLockPatternButtonClick(View view) {
		// When the lock flag is set, the user goes to the lock settings screen; otherwise
		// LockPatternActivity opens with LOCK_PATTERN_STATUS false so that a new pattern can be
		// set.
		if (getApp().getLockPatternFlag()) {
			// 启动设置
			startActivityForResult(LockPatternSettingsActivity.class, 1);
		} else {
			// 启动图形锁设置
			Intent intent = new Intent(this, LockPatternActivity.class);
			intent.putExtra("LOCK_PATTERN_STATUS", false);
			startActivityForResult(intent, 1);
		}
	}

	// 返回按钮
	@Event(R.id.icon_back)
	private void onBackButtonClick(View view) {
		finish();
	}

	@Override
	protected void initView() {
		super.initView();

		// finish() only schedules closing, so when the login check fails the rest of initView
		// still runs and still sets the status label and icons.
		boolean isLogin=isLoginAndLoadConfig();
		if(!isLogin)
		{
			finish();
		}

		if (getApp().getLockPatternFlag()) {
			textLockPatternStatus.setText("已开启");
			textLockPatternStatus.setTextColor(Color.GREEN);
		} else {
			textLockPatternStatus.setText("未开启");
			textLockPatternStatus.setTextColor(Color.GRAY);
		}

		iconLoginPwd.setIcon(App.instance.getIcon("icon_login_pwd"));
		iconPatternLock.setIcon(App.instance.getIcon("icon_pattern_lock"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// initView runs for every request code and every result, a cancel included, so the status
		// label shows the current lock flag after any child screen returns.
		initView();

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_security);

		// Injection has to follow setContentView, because the annotated views are looked up in
		// that layout, and has to come before initView, which uses them.
		x.view().inject(this);

		initView();
	}

	/**
	 * 回退按钮事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the key-down of the back key is consumed, and it goes through the same finish()
		// path as the back icon; all other keys fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			onBackButtonClick(null);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
