/*
 * Lets the merchant ask the server to enable quick pay. Clicking the button shows a progress
 * dialog, then posts cmd=applyQuickPay with the merchant number to the quick pay URL in an
 * AsyncTask handed to putAsyncTask. On success it marks the shared UserInfo as opened, with the
 * current time, shows the server message and hides the button. On failure it toasts the message.
 * initView closes the screen when isLoginAndLoadConfig returns false.
 */
package com.zalraria.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class QuickPayOpenActivity extends BaseActivity {

	@ViewInject(R.id.image_tip)
	ImageView imageTip;
	@ViewInject(R.id.text_show_tip)
	TextView textShowTip;
	@ViewInject(R.id.btn_open)
	Button btnOpen;

	@Override
	protected void initView() {
		super.initView();

		boolean loginLoadConfig = isLoginAndLoadConfig();

		// No return follows finish, and nothing else runs after it in initView.
		if (!loginLoadConfig) {
			finish();
		}
	}

	@Event(R.id.btn_open)
	private void onOpenButtonClick(View v) {
		DialogUtils.showProgressDialog(QuickPayOpenActivity.this, "正在开通极速收款...");

		// Declared final so the anonymous task can read it on its worker thread.
		final Map<String, String> params = new HashMap<String, String>();
		params.put("cmd", "applyQuickPay");
		params.put("merchantId", getApp().getUserInfo().getMerchantNo());

		putAsyncTask(new AsyncTask<String, String, Boolean>() {

			@Override
			protected Boolean doInBackground(String... args) {
				String responseStr = null;
				try {
					String url = App.instance.getRequestUrl().quickpayUrl();
					responseStr = HttpUtils.httpPost(url, params);

					// The dialog is hidden right after the POST returns, before parsing, so it
					// closes for both outcomes. The catch block hides it with a network error
					// message instead.
					DialogUtils.hideProgressDialog(QuickPayOpenActivity.this);

					// A null or empty response skips both branches and returns false without any
					// message to the user.
					if (responseStr != null && !responseStr.equals("")) {
						JSONObject jo = new JSONObject(responseStr);
						// Missing success or message keys make JSONObject throw, which lands in
						// the catch block.
						boolean success = jo.getBoolean("success");
						final String message = jo.getString("message");

						if (success) {
							// doInBackground runs off the main thread, so view and state updates
							// are posted with runOnUiThread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									getApp().getUserInfo().setOpenQuickPay(true);
									// This timestamp is what QuickPayInputAmtActivity compares
									// against the current time before it allows a trade.
									getApp().getUserInfo().setOpenQuickPayDate(new Date());

									textShowTip.setText(message + "\n请10分钟后再进行极速收款交易");

									btnOpen.setVisibility(View.GONE);
								}
							});

							return true;
						} else {

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(QuickPayOpenActivity.this, message, Toast.LENGTH_SHORT).show();
								}
							});

							return false;
						}
					}

				} catch (Exception e) {
					DialogUtils.hideProgressDialog(QuickPayOpenActivity.this, "开通失败，请检查网络");
				}

				return false;
			}
		});
	}

	@Event(R.id.img_back)
	private void onBackButtonClick(View v) {
		// Closes the screen. Any request still running is not cancelled here.
		this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_pay_open);
		x.view().inject(this);
		initView();

	}
}
