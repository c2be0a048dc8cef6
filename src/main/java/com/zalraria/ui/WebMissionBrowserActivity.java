/*
 * Shows a mission page in a WebView for the logged-in merchant. initView checks the login, sets
 * result code 20, builds the detail URL from the missionId and status extras plus the merchant
 * number, and loads it with JavaScript enabled.
 */
package com.zalraria.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.ui.base.BaseActivity;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 任务页面：按任务id与状态（extra "missionId"、"status"）显示任务网页，领取任务或奖励在网页内完成。
 * 返回结果码20，任务列表据此重新加载
 */
public class WebMissionBrowserActivity extends BaseActivity {
	@ViewInject(R.id.web_view)
	WebView webView;

	@Event(R.id.btn_back)
	private void onBackButtonClick(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_mission_browser);
		x.view().inject(this);
		initView();
	}

	@Override
	protected void initView() {
		super.initView();
		// The URL needs the merchant number, so without a logged-in user the screen closes at
		// once.
		if (!isLoginAndLoadConfig()) {
			finish();
			return;
		}
		// Set before anything loads, so the caller receives 20 however this page is left once the
		// login check has passed.
		setResult(20);
		// Values are concatenated as given; for example, missionId 5 and status 1 give
		// ".../mission/detail?missionId=5&status=1&merchantId=" followed by the merchant number.
		String url = App.instance.getRequestUrl().WebUrlNoPosp() + "/mission/detail?missionId="
				+ getIntent().getStringExtra("missionId") + "&status=" + getIntent().getStringExtra("status")
				+ "&merchantId=" + getUserInfo().getMerchantNo();
		webView.getSettings().setJavaScriptEnabled(true);
		// Keeps link navigation inside this WebView.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
	}
}
