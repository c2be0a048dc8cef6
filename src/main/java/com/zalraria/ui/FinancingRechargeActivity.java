/*
 * Lets the user top up the financing wallet: the entered amount is checked against app-wide
 * minimum and maximum limits, then handed to the shared TradeProcess, which runs
 * FinancingRechargeTrans. On creation the views are injected, a tip text is shown and a background
 * task fetches the wallet, posting its balance to the UI thread. When the trade ends, the listener
 * attaches a dialog listener to the trade dialog, so the activity closes with RESULT_OK or
 * RESULT_CANCELED only once the user taps that dialog.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.core.util.ISOUtils;
import com.zalraria.model.FinancingWallet;
import com.zalraria.trades.FinancingRechargeTrans;
import com.zalraria.trades.TradeProcess;
import com.zalraria.trades.TransHandlerListener;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.json.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class FinancingRechargeActivity extends BaseActivity {

	@ViewInject(R.id.et_recharge_amount)
	EditText editRechargeAmount;

	@ViewInject(R.id.text_balance)
	TextView textBalance;
	@ViewInject(R.id.text_wallet_tip)
	TextView textWalletTip;

	FinancingWallet wallet;

	private void initViewData(final FinancingWallet wallet) {
		// The raw balance passes through formatAmountFTY and is then formatted to two decimals.
		textBalance.setText(PayUtils.formatAmount(ISOUtils.formatAmountFTY(wallet.getBalance()), 2));
	}

	@Event(R.id.title_back)
	private void onBackButtonClick(final View view) {
		finish();
	}

	@Event(R.id.btn_recharge)
	private void onRechargeButtonClick(final View view) {
		// Spaces are stripped first, so "1 00" is checked as "100".
		String amt = editRechargeAmount.getText().toString().replace(" ", "");

		// A trailing dot is tested before emptiness, so "12." is refused with a toast and the
		// field regains focus.
		if (amt.endsWith(".")) {
			Toast.makeText(this, "请输入正确的交易金额", Toast.LENGTH_SHORT).show();
			editRechargeAmount.requestFocus();
		} else if (TextUtils.isEmpty(amt)) {
			Toast.makeText(this, "请输入交易金额", Toast.LENGTH_SHORT).show();
			editRechargeAmount.requestFocus();
		} else {
			float amtFloat = Float.parseFloat(amt);

			// The limits come from the App instance and are compared in the same unit the user
			// typed.
			if (amtFloat < getApp().getRecharge_min_amt()) {
				DialogUtils.alertDialog("金额提示", "单笔充值交易金额不能小于"+getApp().getRecharge_min_amt()+"元", DialogUtils.ICON_ALARM, this, null);

			} else if (amtFloat > getApp().getRecharge_max_amt()) {
				DialogUtils.alertDialog("金额提示", "单笔充值交易金额不能大于"+getApp().getRecharge_max_amt()+"元", DialogUtils.ICON_ALARM, this, null);
			} else {
				// The trimmed string, not the parsed float, is passed on and goes into the trade
				// bundle unchanged.
				recharge(amt);
			}
		}
	}
	public void getWalletInfo() {
		if (getApp().getUserInfo() != null) {
			putAsyncTask(new AsyncTask<String, String, Boolean>() {

				@Override
				protected Boolean doInBackground(String... params) {

					// The user is checked again on the worker thread because the merchant number
					// is read from it there.
					if (getApp().getUserInfo() == null) {
						return false;
					}

					Map<String, String> para = new HashMap<String, String>();
					para.put("cmd", "getWallet");
					para.put("merchantId", getApp().getUserInfo().getMerchantNo());

					try {

						String response = HttpUtils
								.httpPost(App.instance.getRequestUrl().financingUrl(), para);

						// A null or empty response leaves the wallet field and the balance text as
						// they were, and the task still returns true.
						if (response != null && !response.equals("")) {

							JSONObject res = new JSONObject(response);
							if (res.getBoolean("success")) {

								// The field is set on the worker thread, and the view is only
								// touched through runOnUiThread.
								wallet = JsonUtil.fromJson(res.getJSONObject("data"), FinancingWallet.class);

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										initViewData(wallet);
									}
								});

							}

						}
					} catch (Exception e) {
						// Network and JSON errors are only printed, so the balance text keeps its
						// previous value.
						e.printStackTrace();
					}

					return true;
				}

			});
		}
	}

	@Override
	protected void initView() {
		super.initView();

		String recharge_msg = App.instance.getRecharge_msg();
		textWalletTip.setText(recharge_msg);
		getWalletInfo();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_financing_recharge);
		// Injection must come before initView, which writes to the injected text views.
		x.view().inject(this);
		initView();
	}

	protected static final int REQUEST_CODE_RECHARGE = 2002;

	public void recharge(final String amt) {

		TradeProcess process = TradeProcess.instance;

		// Without a TradeProcess instance the click does nothing and shows no message.
		if (process != null) {
			// Any running trade is stopped before the new one starts.
			process.stop();
			Bundle bundle = new Bundle();
			bundle.putString("amount", amt);
			process.start(FinancingRechargeTrans.class, bundle, true, new TransHandlerListener() {
				@Override
				public void onTransFailed() {
					TradeProcessDialog.getInstance().setDialogListener(new DialogUtils.DialogListener() {
						@Override
						public void onClick(final int index) {
							setResult(Activity.RESULT_CANCELED);
							finish();
						}
					});
				}

				@Override
				public void onTransSucceed() {
					TradeProcessDialog.getInstance().setDialogListener(new DialogUtils.DialogListener() {
						@Override
						public void onClick(final int index) {
							setResult(Activity.RESULT_OK);
							finish();
						}
					});
				}
			});
		}

	}
}
