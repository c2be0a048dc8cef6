/*
 * Launch screen that fades its layout in over two seconds, then checks for an app upgrade and
 * sends the user on. When the fade ends, appVersionCheck runs the UpgradeManager. Results 1 or 2,
 * or an ignored update, lead to goLoginActivity, which either logs in with the stored phone number
 * and quick-login token or opens LoginActivity. If the network or server cannot be reached, the
 * alert's button sets listenerNetReceiver, and the registered connectivity receiver repeats the
 * check once a network appears. initView also sets up JPush, disconnects any connected card-reader
 * controller, clears WebView cookies and may open the user guide on first run.
 */
package com.zalraria.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.zalraria.R;
import com.zalraria.trades.TradeProcess;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.AppUtils;
import com.zalraria.utils.AuthoSharePreference;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.DialogUtils.DialogListener;
import com.zalraria.utils.UserUtils;
import com.zalraria.widget.upgrade.UpgradeInfo;
import com.zalraria.widget.upgrade.UpgradeListener;
import com.zalraria.widget.upgrade.UpgradeManager;

import org.xutils.x;
import org.xutils.view.annotation.ViewInject;

public class LoadingActivity extends BaseActivity  {

	boolean isOnPause = false;

	@ViewInject(R.id.layout_loading)
	RelativeLayout layoutLogo;

	@ViewInject(R.id.text_company_copyright)
	TextView textCompanyCopyRight;

	/**
	 * Time of the last back press that showed the exit toast. Starting at 0 means the first press
	 * always shows the toast, because the current time is far more than 2000 ms past zero.
	 */
	long exitTime = 0;
	/**
	 * Request code for the storage permission request, matched again in doNext when the permission
	 * callback arrives.
	 */
	public final static int WRITE_EXTERNAL_STORAGE = 1001;

	// 监听网络广播
	private boolean listenerNetReceiver = false;

	private ConnectivityManager mConnectivityManager;
	private NetworkInfo netInfo;

	/**
	 * Acts on connectivity broadcasts only while listenerNetReceiver is true, which is set once
	 * the user dismisses one of the network-error alerts. When an available Wi-Fi, Ethernet or
	 * mobile network is reported, it reruns appVersionCheck and clears the flag so later
	 * broadcasts are ignored. With no usable network it keeps the flag set and waits for the next
	 * broadcast.
	 */
	private BroadcastReceiver myNetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!listenerNetReceiver) {
				return;
			}
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				netInfo = mConnectivityManager.getActiveNetworkInfo();
				if (netInfo != null && netInfo.isAvailable()) {
					String name = netInfo.getTypeName();
					if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						appVersionCheck();
					} else if (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
						appVersionCheck();
					} else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
						appVersionCheck();
					}
					listenerNetReceiver = false;
				} else {
					listenerNetReceiver = true;
				}

			}
		}
	};

	/**
	 * Runs the upgrade check, or shows an alert if the device is offline. The alert does not retry
	 * by itself: its button only arms the connectivity receiver, so the retry happens on the next
	 * connectivity broadcast.
	 */
	private void appVersionCheck() {
		if (!AppUtils.isNetworkAvailable(LoadingActivity.this)) {

			DialogUtils.alertDialog("网络异常", "网络连接异常，请打开网络。",
					DialogUtils.ICON_ERROR, LoadingActivity.this,
					new DialogListener() {

						@Override
						public void onClick(int which) {

							listenerNetReceiver = true;

						}
					});

			return;
		}
		// Result codes 1 and 2 and ignoreUpdate all go on to login. Code 3 shows a server alert
		// that arms the receiver, as in the offline case. Any other code leaves the screen as it
		// is.
		UpgradeManager mUpgradeManager = new UpgradeManager(
				LoadingActivity.this, false, new UpgradeListener() {

					@Override
					public void checkResult(int upgradeResult,
							UpgradeInfo mUpgradeInfo) {

						if (upgradeResult == 1 || upgradeResult == 2) {
							goLoginActivity();
						} else if (upgradeResult == 3) {
							DialogUtils.alertDialog("网络异常", "服务端连接异常，请检测网络。",
									DialogUtils.ICON_ERROR,
									LoadingActivity.this, new DialogListener() {

										@Override
										public void onClick(int which) {
											listenerNetReceiver = true;
										}
									});
						}
					}

					@Override
					public void ignoreUpdate() {
						goLoginActivity();
					}

				});
		mUpgradeManager.check();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		/**
		 * 加载界面
		 */
		LayoutInflater inflater = getLayoutInflater();
		View anim = inflater.inflate(R.layout.activity_loading, null);
		// Fades from 30% to full opacity over 2000 ms. onAnimationEnd is where the upgrade check
		// first runs, so routing starts only after the fade.
		AlphaAnimation alpha = new AlphaAnimation(0.3f, 1);
		alpha.setDuration(2000);
		alpha.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				appVersionCheck();
			}
		});
		setContentView(anim);
		anim.startAnimation(alpha);
		// 注入视图
		x.view().inject(LoadingActivity.this);
		initView();
		// Activity.checkSelfPermission and requestPermissions exist from API 23, one above
		// LOLLIPOP_MR1, so older devices skip the storage request.
		if (canMakeSmores()) {
			CheckPermission();
		}
	}

	private boolean canMakeSmores() {
		return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
	}

	protected void findViewById() {
	}

	@Override
	protected void initView() {
		super.initView();
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
		// 清理寻卡服务连接
		if (TradeProcess.instance.getController() != null
				&& TradeProcess.instance.getController().isConnected()) {
			// A controller still connected from an earlier session is disconnected before the
			// login flow starts.
			TradeProcess.instance.getController().disConnect(true);
		}

		IntentFilter mNetIntent = new IntentFilter();
		mNetIntent.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered here and unregistered in onDestroy. Broadcasts that arrive before an alert
		// arms listenerNetReceiver are dropped inside the receiver.
		registerReceiver(myNetReceiver, mNetIntent);

		// The sync manager is created before CookieManager is used. All cookies are then removed,
		// so each launch starts without stored web sessions.
		CookieSyncManager.createInstance(getApplicationContext());

		CookieManager.getInstance().removeAllCookie();

		textCompanyCopyRight.setText(getApp().getCompanyCopyRight());

		// The guide opens only when the app config enables it and isFirstRun reports true. Because
		// isFirstRun is called only inside this check, its saved flag is cleared only when the
		// guide is enabled.
		if (getApp().isShowIntroduce()) {
			if (isFirstRun()) { // 第一次运行
				startActivity(UserGuideActivity.class);
			}
		}
	}

	public boolean isFirstRun() {

		// Returns the stored flag and saves false the first time it is true. For example, on the
		// first launch it reads true and saves false, and on the next launch it reads false.
		boolean isFirstRun = getApp().isFirstRun();
		if (isFirstRun) {
			// 第一次运行后就保存初始化完成的标志
			getApp().setFirstRun(false);
			getApp().saveConfig();
		}
		return isFirstRun;
	}

	public void CheckPermission() {
		// Asks only when the permission is not yet granted. The answer reaches
		// onRequestPermissionsResult with request code 1001.
		if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
					WRITE_EXTERNAL_STORAGE);
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		doNext(requestCode, grantResults);
	}

	private void doNext(int requestCode, int[] grantResults) {
		// 请求被中断时 grantResults 为空
		if (requestCode == WRITE_EXTERNAL_STORAGE && grantResults.length > 0) {
			int result = grantResults[0];
		}
	}

	/**
	 * Login runs without user input only when the SMS flag is set and a non-empty quick-login
	 * token is stored; the stored phone number is used as the user name. Otherwise LoginActivity
	 * opens with a fade, and this screen finishes so back does not return to it.
	 */
	private void goLoginActivity() {

		final boolean isSms = AuthoSharePreference.getisSms(this);
		if (isSms) {
			final String password = AuthoSharePreference
					.getQuickLoginToken(this);
			if (password == null || password.equals("")) {
				Intent intent0 = new Intent(LoadingActivity.this,
						LoginActivity.class);
				startActivity(intent0);
				overridePendingTransition(R.anim.layout_alpha_in,
						R.anim.layout_alpha_out);
				finish();
			} else {
				String tel = AuthoSharePreference.getTel(LoadingActivity.this);
				login(tel, password);
			}
		} else {
			Intent intent0 = new Intent(LoadingActivity.this, LoginActivity.class);
			startActivity(intent0);
			overridePendingTransition(R.anim.layout_alpha_in, R.anim.layout_alpha_out);
			finish();
		}
	}

	/**
	 * This logs in with type "2". The listener may run off the UI thread, so both outcomes post to
	 * it. Success sets isSms and opens MainActivity. Failure shows a toast and opens LoginActivity.
	 */
	public void login(String username, String password) {

		UserUtils.login(LoadingActivity.this, username, password, "2",
				true, new UserUtils.LoginListener() {
					@Override
					public void finish(boolean success, final String msg) {
						if (success) {

							LoadingActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AuthoSharePreference
											.putisSms(LoadingActivity.this, true);
									Intent intent = new Intent(
											LoadingActivity.this, MainActivity.class);
									startActivity(intent);
									overridePendingTransition(
											R.anim.layout_alpha_in,
											R.anim.layout_alpha_out);
									LoadingActivity.this.finish();
								}
							});

						} else {
							LoadingActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(LoadingActivity.this, msg,
											Toast.LENGTH_SHORT).show();
									startActivity(new Intent(LoadingActivity.this, LoginActivity.class));
									LoadingActivity.this.finish();
								}
							});
						}
					}
				});
	}

	@Override
	protected void onDestroy() {

		if (myNetReceiver != null) {
			unregisterReceiver(myNetReceiver);
		}

		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Two presses within 2000 ms exit. A press at time t shows the toast and stores t. A
			// second press at t+1500 gives 1500, which is not above 2000, so the activity finishes
			// and System.exit(0) ends the process.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(LoadingActivity.this, "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			// Back is consumed in both cases, so the default back handling never runs.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Pause and resume are passed to JPush before the framework callbacks run.
		JPushInterface.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		JPushInterface.onResume(this);
		super.onResume();
	}
}
