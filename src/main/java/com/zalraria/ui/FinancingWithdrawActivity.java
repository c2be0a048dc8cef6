/*
 * Shows the wallet's balance, frozen amount and withdrawable amount, and lets the user withdraw
 * after checks and a confirmation. On creation a background task posts a getWallet command to the
 * financing URL and fills the wallet field. The button handler reads that field, so a click before
 * the fetch completes is refused. A confirmed withdrawal posts a withdraw command with the amount
 * in fen on a worker thread. On success, tapping the alert closes the activity with RESULT_OK.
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
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.json.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class FinancingWithdrawActivity extends BaseActivity {

	@ViewInject(R.id.et_withdraw_amount)
	EditText editWithdrawAmount;

	@ViewInject(R.id.text_balance)
	TextView textBalance;
	@ViewInject(R.id.text_can_withdraw_amount)
	TextView textCanWithdrawAmount;

	@ViewInject(R.id.text_freeze_amount)
	TextView textFreezeAmount;

	@ViewInject(R.id.text_wallet_tip)
	TextView textWalletTip;

	FinancingWallet wallet;

	/**
	 * All three wallet amounts go through the same two formatters as in the recharge screen, and
	 * each is rewritten on every successful fetch.
	 */
	private void initViewData(final FinancingWallet wallet) {
		textBalance.setText(PayUtils.formatAmount(ISOUtils.formatAmountFTY(wallet.getBalance()), 2));
		textFreezeAmount.setText(PayUtils.formatAmount(ISOUtils.formatAmountFTY(wallet.getFrozenAmount()), 2));
		textCanWithdrawAmount.setText(PayUtils.formatAmount(ISOUtils.formatAmountFTY(wallet.getWithdrawAmount()), 2));

	}

	@Event(R.id.title_back)
	private void onBackButtonClick(final View view) {
		finish();
	}

	@Event(R.id.btn_recharge)
	private void onRechargeButtonClick(final View view) {
		// Spaces are stripped, and a trailing dot or an empty field is refused with a toast before
		// any parsing.
		String amt = editWithdrawAmount.getText().toString().replace(" ", "");

		if (amt.endsWith(".")) {
			Toast.makeText(this, "请输入正确的交易金额", Toast.LENGTH_SHORT).show();
			editWithdrawAmount.requestFocus();
		} else if (TextUtils.isEmpty(amt)) {
			Toast.makeText(this, "请输入交易金额", Toast.LENGTH_SHORT).show();
			editWithdrawAmount.requestFocus();
		} else {
			// The amount is parsed in yuan. After the checks it is sent in fen, rounded, so 19.99 is
			// sent as "1999".
			float amtFloat = NumericUtils.parseFloat(amt);
			// The maximum check runs before the balance check, so an amount over getWc_max_amt
			// gets the limit message even when the balance is also too low.
			if (amtFloat > getApp().getWc_max_amt()) {
				DialogUtils.alertDialog("金额提示", "提现金额不能大于" + getApp().getWc_max_amt(), DialogUtils.ICON_ALARM, this,
						null);
			} else {
				// Uses the withdrawable amount from the last wallet fetch, which the background
				// task in getWalletInfo sets. Without a fetched wallet it counts as zero.
				final FinancingWallet current = wallet;
				// The withdrawable amount is divided by 100 to compare it with the typed amount,
				// so "5000" gives 50.0: an amount of 50 passes and 50.01 is refused.
				float canWithdrawBalance = current == null ? 0 : NumericUtils.parseFloat(current.getWithdrawAmount()) / 100;

				// With a withdrawable amount of 0, every amount is refused, including 0.
				if (amtFloat > canWithdrawBalance || canWithdrawBalance == 0) {
					DialogUtils.alertDialog("金额提示", "当前可提现余额不足", DialogUtils.ICON_ALARM, this, null);
				} else {
					// amount is sent in cents
					withdraw(PayUtils.formatAmountYTF(amt));
				}
			}
		}
	}

	public void getWalletInfo() {
		if (getApp().getUserInfo() != null) {
			putAsyncTask(new AsyncTask<String, String, Boolean>() {

				@Override
				protected Boolean doInBackground(String... params) {

					if (getApp().getUserInfo() == null) {
						return false;
					}

					Map<String, String> para = new HashMap<String, String>();
					para.put("cmd", "getWallet");
					para.put("merchantId", getApp().getUserInfo().getMerchantNo());

					try {
						String response = HttpUtils.httpPost(App.instance.getRequestUrl().financingUrl(), para);

						if (response != null && !response.equals("")) {

							JSONObject res = new JSONObject(response);
							if (res.getBoolean("success")) {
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

		String wc_msg = App.instance.getWc_msg();
		textWalletTip.setText(wc_msg);
		getWalletInfo();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_financing_withdraw);
		x.view().inject(this);
		initView();
	}

	public void withdraw(final String amount) {
		// Only index 1 starts the request. Any other choice closes the confirmation and nothing is
		// sent.
		DialogUtils.confirmDialog("提示信息", "您确定现在提现吗？", this, new DialogUtils.DialogListener() {
			@Override
			public void onClick(final int index) {
				if (index == 1) {
					// The progress dialog is shown before the task, and each path through the task
					// hides it again.
					DialogUtils.showProgressDialog(FinancingWithdrawActivity.this, "正在提现请求，请稍后...");
					putAsyncTask(new AsyncTask<String, String, Boolean>() {
						@Override
						protected Boolean doInBackground(final String... arg0) {
							Map<String,String> para = new HashMap<String, String>();
							para.put("cmd", "withdraw");
							// The merchant number is read on the worker thread without checking
							// the user first.
							para.put("merchantId", getApp().getUserInfo().getMerchantNo());
							para.put("amount", amount);

							try {
								String response = HttpUtils.httpPost(
										App.instance.getRequestUrl().financingUrl(), para);
								if (response != null && !response.equals("")) {

									JSONObject res = new JSONObject(response);
									boolean success = res.getBoolean("success");
									// The message is read before success is checked, so a response
									// without a message key goes to the catch path and shows the
									// generic error.
									String msg = res.getString("message");

									if (success) {
										runOnUiThread(new Runnable(){
											@Override
											public void run() {
												DialogUtils.hideProgressDialog(FinancingWithdrawActivity.this);
												DialogUtils.alertDialog("提示信息","提现成功",DialogUtils.ICON_SUCCESS, FinancingWithdrawActivity.this, new DialogUtils.DialogListener() {
													@Override
													public void onClick(final int index) {
														setResult(Activity.RESULT_OK);
														finish();
													}
												});
											}
										});
									} else {
										// On refusal the server's message is passed to
										// hideProgressDialog, and the activity stays open.
										DialogUtils.hideProgressDialog(FinancingWithdrawActivity.this, msg);
										return false;
									}

									return true;
								}
							} catch (Exception e) {
								// fall through to the error message below
							}
							// Reached for an empty or null response and for any exception during
							// the request or the parsing.
							DialogUtils.hideProgressDialog(FinancingWithdrawActivity.this, "提现时出现异常，请检查网络");
							return false;
						}
					});
				}
			}});
	}

}
