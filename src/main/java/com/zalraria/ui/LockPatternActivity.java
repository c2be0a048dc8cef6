/*
 * Screen that either unlocks with a drawn gesture or creates a new one, chosen by the
 * LOCK_PATTERN_STATUS extra read in initView. In unlock mode each drawn pattern is checked against
 * the stored pattern through LockPatternUtils. A match logs in with the saved credentials and
 * returns RESULT_OK, while wrong draws count inputNum down until the activity returns 1002. In
 * create mode the first draw of at least four cells is kept in userPattern, and a matching second
 * draw saves it to the app config and returns RESULT_OK. The listener and the redraw button share
 * inputNum, userPattern and isFristGestrue.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.receiver.JPushReceiver;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.AuthoSharePreference;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.UserUtils;
import com.zalraria.widget.lockpatternview.LockPatternUtils;
import com.zalraria.widget.lockpatternview.LockPatternView;
import com.zalraria.widget.textdrawable.TextDrawable;

import java.util.List;

import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/***
 * 解锁用户手势密码
 * 
 */
public class LockPatternActivity extends BaseActivity {

	@ViewInject(R.id.img_head)
	private ImageView imgHead;

	@ViewInject(R.id.lpv_lock)
	private LockPatternView lockPatternView;

	@ViewInject(R.id.layout_title)
	private RelativeLayout layoutTitle;

	@ViewInject(R.id.text_tip)
	private TextView textTip;

	@ViewInject(R.id.text_forget)
	private TextView textForget;

	@ViewInject(R.id.text_login_user)
	private TextView textLoginUser;

	@ViewInject(R.id.text_login_other)
	private TextView textLoginOther;

	@ViewInject(R.id.text_redraw)
	private TextView textRedraw;

	private LockPatternUtils lockPatternUtils;

	/**
	 * Retries left. Starting at 4, a wrong unlock shows 4, 3, 2 and 1 remaining, and the fifth
	 * wrong attempt closes with result 1002 (LoginActivity: log in with the account).
	 */
	private int inputNum = 4;
	/**
	 * In unlock mode this holds the stored pattern; in create mode it holds the string form of the
	 * accepted first draw. It is empty until one of these is set.
	 */
	private String userPattern = "";
	/**
	 * True means unlock mode, read from the LOCK_PATTERN_STATUS extra. The screen falls back to
	 * create mode when the extra is missing.
	 */
	boolean isLogin = false;
	/** 是否进行第一次输入 */
	private boolean isFristGestrue = true;

	/**
	 * 点击重新绘制按钮
	 * 
	 * @param view
	 */
	@Event(R.id.text_redraw)
	private void onClearButonClick(View view) {
		// Returns create mode to its first step with a fresh count of 4. The previous userPattern
		// stays until the next accepted first draw replaces it.
		isFristGestrue = true;
		textTip.setText("请绘制您的手势密码");
		lockPatternView.clearPattern();
		inputNum = 4;
	}

	/**
	 * 点击忘记按钮
	 * 
	 * @param view
	 */
	@Event(R.id.text_forget)
	private void onForgetButonClick(View view) {
		// 0x3E9 is 1001, the result the caller receives for the forget button.
		setResult(0x3E9);
		finish();
	}

	@Event(R.id.text_login_other)
	private void onLoginOtherButonClick(View view) {

		// Switching accounts blanks the stored quick-login token, last user name and password, and
		// user info, and sets the first-set-pattern flag, before LoginActivity opens.
		AuthoSharePreference.putbigOut(LockPatternActivity.this, true);
		AuthoSharePreference.putisSms(this, true);

		getApp().setFirstSetLockPattern(true);
		AuthoSharePreference.putisLoginByNumandPsw(LockPatternActivity.this,
				false);
		AuthoSharePreference.putQuickLoginToken(LockPatternActivity.this, "");
		App.instance.setLastLoginUser("");
		App.instance.setLastLoginPassword("");

		getApp().setUserInfo(null);

		Intent intent = new Intent(LockPatternActivity.this,
				LoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 点击返回按钮
	 * 
	 * @param view
	 */
	@Event(R.id.img_back)
	private void onBackButtonClick(View view) {
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result from a child activity is passed straight through as this activity's result,
		// and this activity then closes.
		setResult(resultCode);
		finish();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_pattern);

		getApp().addAllActivity(this);
		// 注入视图
		x.view().inject(LockPatternActivity.this);

		initView();
	}

	/**
	 * 装载数据
	 */
	@Override
	protected void initView() {
		super.initView();
		try {
			// A push message held in JPushReceiver's static fields is shown once and then cleared.
			// Any exception is caught so the view setup below still runs.
			if (JPushReceiver.TAGJPUSH) {
				DialogUtils.alertDialog(JPushReceiver.title,
						JPushReceiver.content, DialogUtils.ICON_INFO,
						LockPatternActivity.this, null);
				JPushReceiver.TAGJPUSH = false;
				JPushReceiver.title = "";
				JPushReceiver.content = "";
			}
		} catch (Exception e) {
		}

		// 获取手机屏幕宽高
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int Diswidth = dm.widthPixels;
		int Disheight = dm.heightPixels;

		lockPatternUtils = new LockPatternUtils(this);
		// The redraw button stays hidden until a first draw is accepted in create mode.
		textRedraw.setVisibility(View.INVISIBLE);
		textLoginUser.setText(getApp().getLastLoginUser());
		isLogin = getIntent().getBooleanExtra("LOCK_PATTERN_STATUS",
				false);

		imgHead.setBackgroundDrawable(getHeadDrawable());
		textTip.setText("请绘制手势密码");
		// Create mode shows the title bar and hides the forget and other-login buttons. Unlock
		// mode loads the stored pattern and does the reverse.
		if (!isLogin) {
			textForget.setVisibility(View.INVISIBLE);
			textLoginOther.setVisibility(View.INVISIBLE);
			layoutTitle.setVisibility(View.VISIBLE);
		} else {
			userPattern = getApp().getLockPattern();
			textForget.setVisibility(View.VISIBLE);
			textLoginOther.setVisibility(View.VISIBLE);
			layoutTitle.setVisibility(View.INVISIBLE);
		}
		lockPatternView.setOnPatternListener(patternListener);
	}

	LockPatternView.OnPatternListener patternListener = new LockPatternView.OnPatternListener() {

		@Override
		public void onPatternStart() {
			textTip.setText("完成后松开手指");
		}

		@Override
		public void onPatternCleared() {
			// nothing to do
		}

		@Override
		public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
			// nothing to do
		}

		@Override
		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			if (isLogin) { // 解锁

				// A return of 0 is handled as a wrong draw and 1 as a match. Any other value
				// leaves the screen unchanged.
				int checkPassword = lockPatternUtils.checkPattern(pattern,
						userPattern);
				if (checkPassword == 0) {
					if (inputNum == 0) {
						// A duration of 1 is the value of Toast.LENGTH_LONG.
						Toast.makeText(LockPatternActivity.this,
								"输入次数已过，请使用账号登录", 1).show();
						setResult(1002);
						finish();
					} else {
						lockPatternView
								.setDisplayMode(LockPatternView.DisplayMode.Wrong);
						textTip.setText("密码输入错误，您还可以输入" + inputNum + "次");
						inputNum--;
						lockPatternView.clearPattern();
					}
				} else if (checkPassword == 1) {
					lockPatternView.clearPattern();

					// The pattern only unlocks. The login itself uses the last stored user name
					// and password, or after an SMS login the quick-login token.
					String username = getApp().getLastLoginUser();
					String password = getApp().getLastLoginPassword();
					if (AuthoSharePreference.getisLoginByNumandPsw(LockPatternActivity.this))
						login(username, password, "0");
					else
						login(username, AuthoSharePreference.getQuickLoginToken(LockPatternActivity.this), "2");

				}

			} else { // 创建手势密码
				if (!isFristGestrue) { // 再次创建

					// The second draw must match the first as strings. On a match, the flag and
					// pattern are stored and the config is saved before RESULT_OK is returned.
					if (userPattern.equals(LockPatternUtils
							.patternToString(pattern))) {
						getApp().setLockPatternFlag(true);
						getApp().setLockPattern(userPattern);
						getApp().saveConfig();

						setResult(Activity.RESULT_OK);
						finish();
					} else {
						// Mismatches count down from 4. After four retry messages, the fifth
						// mismatch stops counting and leaves the drawn pattern in place with the
						// redraw prompt. Later mismatches repeat this branch, while a matching
						// draw still saves.
						if (inputNum == 0) {
							// 底部显示 重新绘制等按钮
							textTip.setText("请点击重新绘制");
							lockPatternView.clearFocus();
							textRedraw.setVisibility(View.VISIBLE);
						} else {
							textTip.setText("两次绘制不一样，请重试或重新绘制");
							inputNum--;
							lockPatternView.clearPattern();
						}
					}

				} else { // 第一次创建
					// A draw of 3 cells is rejected with the four-point hint and stays on the
					// first step. A draw of 4 or more cells is kept and moves to the confirm step.
					if (pattern.size() >= 4) {
						userPattern = LockPatternUtils.patternToString(pattern);
						textTip.setText("请再一次绘制手势密码");
						lockPatternView.clearPattern();
						isFristGestrue = false;
						textRedraw.setVisibility(View.VISIBLE);

					} else {
						lockPatternView.clearPattern();
						textTip.setText("最少连接四个点");
					}

				}
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key-downs are consumed, so the user can only leave through the screen's own
		// buttons.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 获取头像
	 * 
	 * @return
	 */
	private Drawable getHeadDrawable() {
		// Builds a round avatar from the icon font glyph named icon_pattern_lock_person, drawn in
		// the main app color on a white shape.
		Typeface typeface = App.instance.getIconFontTypeFace();
		TextDrawable drawable = TextDrawable
				.builder()
				.beginConfig()
				.useFont(typeface)
				.textColor(
						getResources().getColor(R.color.app_main_color))
				.endConfig()
				.buildRound(
						App.instance.getIconStringValue("icon_pattern_lock_person"),
						Color.WHITE);
		return drawable;
	}

	/**
	 * This logs in with the given type. Success returns -1, which is RESULT_OK, and closes. Failure
	 * only shows a toast and keeps the screen open.
	 */
	public void login(String username, String password, String isSMS) {

		// A failed login leaves inputNum unchanged, so the user can draw again without losing a
		// try.
		UserUtils.login(LockPatternActivity.this, username, password, isSMS,
				true, new UserUtils.LoginListener() {
					@Override
					public void finish(boolean success, final String msg) {
						if (success) {

							LockPatternActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {

									LockPatternActivity.this.setResult(-1);
									LockPatternActivity.this.finish();
								}
							});

						} else {
							LockPatternActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(LockPatternActivity.this, msg,
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				});
	}

}
