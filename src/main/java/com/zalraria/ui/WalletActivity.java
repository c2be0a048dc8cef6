/*
 * Shows the merchant's wallet balances, refreshes them by pull-down, pull-up, or return from a
 * withdrawal, and opens the withdraw, detail and phone screens. onCreate injects views, then
 * initView checks login, picks whether the e-wallet section is visible, renders the tip text,
 * wires pull-to-refresh and makes the first getWalletInfo call. getWalletInfo runs its two posts
 * on a background task and pushes every label and refresh-state change back through runOnUiThread.
 * Both withdraw buttons start WithdrawActivity under WITHDRAW_REQUEST_CODE, so finishing that
 * screen always ends in a fresh balance request.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.Constants;
import com.zalraria.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.UserUtils;
import com.zalraria.widget.pullview.PullToRefreshLayout;
import com.zalraria.widget.pullview.PullableScrollView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class WalletActivity extends BaseActivity {

	/**
	 * Shared by both withdraw launches; onActivityResult matches only this code and ignores
	 * resultCode, so even a cancelled withdrawal reloads the balances.
	 */
	public static final int WITHDRAW_REQUEST_CODE = 1001;

	@ViewInject(R.id.pullable_scrollview)
	PullableScrollView pullableScrollView;
	@ViewInject(R.id.refresh_layout)
	PullToRefreshLayout pullToRefreshLayout;

	@ViewInject(R.id.e_wallet_layout)
	LinearLayout ewalletlayout;
	@ViewInject(R.id.pos_wallet_layout)
	LinearLayout poswalletlayout;
	@ViewInject(R.id.layout_more)
	RelativeLayout layoutLoadmoreView;
	@ViewInject(R.id.text_online_balance)
	TextView textOnlineBalance;
	@ViewInject(R.id.text_bonus)
	TextView textBonus;

	@ViewInject(R.id.text_wallet_tip)
	TextView textWalletTip;

	@ViewInject(R.id.layout_pos_withdraw)
	Button layoutPosWithdraw;
	@ViewInject(R.id.wallet_detail)
	Button wallet_detail;
	@ViewInject(R.id.wallet_getamount1)
	Button walletgetamount1;

	@Event(value = R.id.wallet_detail)
	private void onIntegralButtonClick(View view) {
		startActivity(BonusDetailActivity.class);
	}

	@Event(value = R.id.wallet_getamount1)
	private void walletgetamount1(View view) {
		Intent intent = new Intent(WalletActivity.this, WithdrawActivity.class);
		// The online withdraw button sends withdrawType 2 and the offline one sends 1, both under
		// the same extra key.
		intent.putExtra("withdrawType", 2);
		startActivityForResult(intent, WITHDRAW_REQUEST_CODE);
	}

	@Event(value = R.id.activity_back_button)
	private void onBackButtonClick(View view) {
		finish();
	}

	@Event(value = R.id.layout_offline_withdraw)
	private void onOfflineWithdrawButtonClick(View view) {
		// Offline withdrawal depends on the OFFLINE_WITHDRAW control bit checked by UserUtils;
		// without it a long toast appears and no screen opens.
		if (UserUtils.checkControlFlag(WalletActivity.this,
				Constants.ControlBitmap.OFFLINE_WITHDRAW)) {
			Intent intent = new Intent(WalletActivity.this,
					WithdrawActivity.class);
			intent.putExtra("withdrawType", 1);
			startActivityForResult(intent, WITHDRAW_REQUEST_CODE);
		} else {
			Toast.makeText(WalletActivity.this, "系统业务调整，暂不提供该服务",
					Toast.LENGTH_LONG).show();
		}
	}

	@Event(value = R.id.text_wallet_tip)
	private void onWalletTipClick(View view) {
		// Dashes are removed so the tel: URI holds only the digits, e.g. "12-34" becomes
		// "tel:1234"; ACTION_VIEW on a tel: URI opens the dialer rather than placing the call.
		String tel = getApp().getTel().replace("-", "");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + tel));
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case WITHDRAW_REQUEST_CODE:
			// 刷新钱包信息
			getWalletInfo();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallet);

		// 注入视图和事件
		x.view().inject(this);

		initView();
	}

	/**
	 * Runs two posts in sequence on one background task: getWallet fills the labels, then
	 * queryMerchantAmount decides the refresh status. The progress dialog is hidden once getWallet
	 * has answered, whether it succeeded or not.
	 */
	public void getWalletInfo() {

		DialogUtils.showProgressDialog(this, "正在获取钱包信息...");

		AsyncTask<String, String, Boolean> task = new AsyncTask<String, String, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {
				// 请求钱包信息
				Map<String, String> param = new HashMap<String, String>();
				param.put("cmd", "getWallet");
				// initView has already passed isLoginAndLoadConfig before the first call, so the
				// user info is expected to be loaded here.
				param.put("merchantId", getApp().getUserInfo().getMerchantNo());

				try {
					final String res = HttpUtils.httpPost(App.instance
							.getRequestUrl().webappUrl(), param);
					System.out.println("respond：" + res);
					// A null or empty reply skips the label update, but control still falls
					// through to hide the dialog and make the second request.
					if (res != null && !res.equals("")) {

						JSONObject json = new JSONObject(res);
						boolean success = json.getBoolean("success");

						if (success) {
							JSONObject data = json.getJSONObject("data");

							// Each field is read as a string and parsed with 0 as the fallback, so
							// a missing-digit value like "abc" shows as the formatted zero amount.
							int balance = NumericUtils.parseInt(
									data.getString("balance"), 0);
							int onlineBalance = NumericUtils.parseInt(
									data.getString("onlineBalance"), 0);
							int integral = NumericUtils.parseInt(
									data.getString("integral"), 0);
							int bonus = NumericUtils.parseInt(
									data.getString("bonus"), 0);

							final String amtBalance = PayUtils
									.formatAmountFTY("" + balance)
									+ "元";
							final String amtOnlineBalance = PayUtils
									.formatAmountFTY("" + onlineBalance)
									+ "元";
							final String amtBonusAmount = PayUtils
									.formatAmountFTY("" + bonus)
									+ "元";
							final String amtIntegral = PayUtils
									.formatAmountFTY("" + integral)
									+ "元";

							// doInBackground runs off the UI thread, so the labels and the refresh
							// state change only inside this posted runnable.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									textOnlineBalance.setText(amtOnlineBalance);
									textBonus.setText(amtBonusAmount);
									pullToRefreshLayout.refreshFinish(0);
								}
							});
						}
					}
				} catch (Exception ex) {
				}
				// Reached after success, failure or a caught exception in the first request, so
				// the progress dialog closes in every case.
				DialogUtils.hideProgressDialog(WalletActivity.this);

				Map<String, String> param2 = new HashMap<String, String>();
				param2.put("cmd", "queryMerchantAmount");
				param2.put("merchantId", getApp().getUserInfo().getMerchantNo());
				try {
					// The second post goes to the t0Url endpoint; an empty reply, success=false,
					// or any exception ends the refresh with status 1, and only success ends it
					// with 0.
					String res = HttpUtils.httpPost(App.instance
							.getRequestUrl().t0Url(), param2);
					if (res == null || res.equals("")) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								pullToRefreshLayout.refreshFinish(1);
							}
						});
						return true;
					}

					JSONObject json = new JSONObject(res);
					boolean success = json.getBoolean("success");
					if (success) {
						// A non-numeric message throws here and lands in the catch below with
						// status 1; a value such as 12.5 formats to "12.50".
						float balance = Float.parseFloat(json
								.getString("message"));
						final String str = String.format("%.2f", balance);
						final String text = str + "元";
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								pullToRefreshLayout.refreshFinish(0);
							}
						});
					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								pullToRefreshLayout.refreshFinish(1);
							}
						});
					}

				} catch (Exception ex) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							pullToRefreshLayout.refreshFinish(1);
						}
					});
				}

				return true;
			}
		};

		putAsyncTask(task);
	}

	protected void initView() {
		super.initView();

		// When the login or config check fails, the activity closes before any view setup or
		// network request.
		if (!isLoginAndLoadConfig()) {
			finish();
			return;
		}

		try {
			if (getApp().isMasterApp()) {
			}

			// The e-wallet section is visible only when isFinancing or isZhiXinZhiFuApp is true;
			// every other case hides it.
			if (getApp().isFinancing()) {
				ewalletlayout.setVisibility(View.VISIBLE);
			} else if (getApp().isZhiXinZhiFuApp()) { // 直信支付独有钱包
				ewalletlayout.setVisibility(View.VISIBLE);
			} else {
				ewalletlayout.setVisibility(View.GONE);
			}

			// The "[tel]" placeholder becomes an anchor around the phone number; the actual dial
			// happens in onWalletTipClick when the whole tip view is tapped.
			Spanned span = Html.fromHtml(App.instance.getWalletMessage()
					.replace("[tel]",
							"<a href=\"#\">" + getApp().getTel() + "</a>"));
			textWalletTip.setText(span);
			textWalletTip.setAutoLinkMask(Linkify.ALL);

			// The load-more footer is hidden, and both pull directions call getWalletInfo because
			// there is nothing to page.
			this.layoutLoadmoreView.setVisibility(View.INVISIBLE);
			this.pullToRefreshLayout
					.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

						@Override
						public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
							getWalletInfo();
						}

						@Override
						public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
							getWalletInfo();
						}
					});

		// The first load runs inside the same try, so an exception anywhere in setup is caught
		// silently and leaves the screen as far as it got.
		getWalletInfo();
		} catch (Exception ex) {

		}
	}
}
