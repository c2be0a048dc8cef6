/*
 * Purchase form for the project that FinancingProjectInfoActivity last stored in its static field.
 * initView shows that project's name, allowed range and step, then loads the wallet balance on a
 * background task. On a click, the entered yuan amount is checked against limits kept in
 * hundredths and then posted as a purchase. After a successful purchase and the user's tap on the
 * confirmation, the form returns RESULT_OK and closes. Any result coming back from another screen,
 * such as recharge, reloads the wallet.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.core.util.ISOUtils;
import com.zalraria.model.FinancingProject;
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

public class FinancingPurchaseActivity extends BaseActivity {

	@ViewInject(R.id.text_name)
	TextView textName;
	@ViewInject(R.id.et_purchase_amount)
	EditText editPurchaseAmount;
	@ViewInject(R.id.et_purchase_amount_range)
	EditText editPurchaseAmountRange;
	@ViewInject(R.id.et_increasing_amount)
	EditText editIncreasingAmount;
	@ViewInject(R.id.et_balance)
	EditText editBalance;
	@ViewInject(R.id.wallet_recharge)
	Button walletrecharge;

	/**
	 * Stays null until getWalletInfo succeeds, and purchases are refused while it is null.
	 */
	FinancingWallet wallet;

	/**
	 * Request code for the recharge screen; onActivityResult reloads the wallet for any code.
	 */
	protected static final int REQUEST_CODE_RECHARGE = 2002;
	/**
	 * Taken in initView from FinancingProjectInfoActivity, which opens this screen, not from the
	 * intent.
	 */
	public static FinancingProject selectFinancingProject;

	@Event(R.id.back_button)
	private void onBackButtonClick(View v) {
		finish();
	}

	@Event(R.id.button_purchase)
	private void onPurchaseClick(View v) {
		// Blocks a purchase until both the wallet and the project have been loaded.
		if (wallet == null || selectFinancingProject == null) {
			Toast.makeText(this, "请检测网络！", Toast.LENGTH_LONG).show();
			return;
		}
		long minLimitAmount = NumericUtils.parseLong(selectFinancingProject.getMinPurchaseAmount());//分
		long maxLimitAmount = NumericUtils.parseLong(selectFinancingProject.getMaxPurchaseAmount());//分
		long increasingAmount = NumericUtils.parseLong(selectFinancingProject.getIncreasingAmount());//分
		long  purchaseAmount = NumericUtils.parseLong((editPurchaseAmount.getText().toString()));//元
		// The input is in yuan and the limits are in hundredths. For example, with a minimum of
		// 100000, a maximum of 5000000 and a step of 100000, an input of 2500 passes the range
		// check, but 250000 % 100000 is not 0, so the toast reports a step of 1000 yuan. An input
		// of 3000 passes every check.
		if (purchaseAmount < minLimitAmount / 100) {
			Toast.makeText(this, "认购的金额低于最低认购金额", Toast.LENGTH_LONG).show();
			return;
		} else if(purchaseAmount > maxLimitAmount / 100){
			Toast.makeText(this, "认购的金额高于认购上限金额", Toast.LENGTH_LONG).show();
			return;
		}
		else if ((purchaseAmount * 100) % increasingAmount != 0) {
			Toast.makeText(this, "递增金额为" + increasingAmount / 100 + "元", Toast.LENGTH_LONG).show();
			return;
		}
  
		DialogUtils.showProgressDialog(this, "正在认购理财产品...");
		// The amount is sent back in hundredths, so 3000 yuan is posted as "300000".
		purchase(selectFinancingProject.getId(), "" + purchaseAmount * 100L);

	}

	/** 提交认购请求 */
	private void purchase(final String projectId, final String amount) {
		// Runs the request off the UI thread. Each exit path hides the progress dialog, and only a
		// success posts the alert whose tap sets RESULT_OK.
		putAsyncTask(new AsyncTask<String, String, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {
				Map<String, String> requestValue = new HashMap<String, String>();
				requestValue.put("cmd", "purchase");
				requestValue.put("merchantId", getApp().getUserInfo().getMerchantNo());
				requestValue.put("projectId", projectId);
				requestValue.put("amount", amount);

				String result = null;
				try {
					result = HttpUtils.httpPost(App.instance.getRequestUrl().financingUrl(), requestValue);
				} catch (Exception e) {
				}

				// A failed request and an empty reply both end in the same network error text.
				if (result == null || result.equals("")) {
					DialogUtils.hideProgressDialog(FinancingPurchaseActivity.this, "认购理财产品时出现异常，请检查网络");
					return false;
				}
				JSONObject jsonOData;
				try {
					jsonOData = new JSONObject(result);
					boolean success = jsonOData.getBoolean("success");
					// getString throws when "message" is absent, so such a reply falls to the
					// generic error below even when success is true.
					String message = jsonOData.getString("message");

					if (success) {
						DialogUtils.hideProgressDialog(FinancingPurchaseActivity.this);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								DialogUtils.alertDialog("提示信息", "认购成功", DialogUtils.ICON_SUCCESS, FinancingPurchaseActivity.this, new DialogUtils.DialogListener() {

									@Override
									public void onClick(int witch) {
										FinancingPurchaseActivity.this.setResult(RESULT_OK);
										FinancingPurchaseActivity.this.finish();
									}
								});
							}
						});
						return true;
					} else {
						DialogUtils.hideProgressDialog(FinancingPurchaseActivity.this, message);
						return false;
					}
				} catch (Exception e) {
				}

				DialogUtils.hideProgressDialog(FinancingPurchaseActivity.this, "认购理财产品时出现异常，请检查网络");
				return false;
			}
		});
	}

	public void getWalletInfo() {
		// User info is checked both before scheduling and again on the worker thread, and the task
		// stops if it is absent.
		if (getApp().getUserInfo() == null)
			return;
		putAsyncTask(new AsyncTask<String, String, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {
				if (getApp().getUserInfo() == null)
					return false;

				Map<String, String> requestValue = new HashMap<String, String>();
				requestValue.put("cmd", "getWallet");
				requestValue.put("merchantId", getApp().getUserInfo().getMerchantNo());

				String result = null;
				try {
					result = HttpUtils.httpPost(App.instance.getRequestUrl().financingUrl(), requestValue);

					// An empty or unsuccessful reply returns without changing the wallet, so the
					// previous value, or null on first load, is kept.
					if (result == null || result.equals(""))
						return true;
					JSONObject jsonOData = new JSONObject(result);
					boolean success = jsonOData.getBoolean("success");
					if (!success)
						return true;

					// Assigned on the worker thread; the balance text is then set on the UI
					// thread.
					wallet = JsonUtil.fromJson(jsonOData.getJSONObject("data"), FinancingWallet.class);

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The balance is converted from hundredths to yuan and shown without
							// decimals.
							editBalance.setText(PayUtils.formatAmount(ISOUtils.formatAmountFTY(wallet.getBalance()),0));

						}
					});
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				return true;
			}
		});
	}

	@Event(R.id.wallet_recharge)
	private void onRechargeClick(View v) {
		// Returning from recharge triggers onActivityResult, which refreshes the balance.
		startActivityForResult(FinancingRechargeActivity.class, REQUEST_CODE_RECHARGE);

	}

	@Override
	protected void initView() {
		super.initView();
		// Copies the project the info screen stored; if none was stored, the form closes.
		selectFinancingProject = FinancingProjectInfoActivity.selectFinancingProject ;
		if (selectFinancingProject == null) {
			finish();
			return;
		}

		textName.setText(selectFinancingProject.getName());
		String minPurchaseAmount = PayUtils.formatAmount(ISOUtils.formatAmountFTY(selectFinancingProject.getMinPurchaseAmount()),0);
		String maxPurchaseAmount = PayUtils.formatAmount(ISOUtils.formatAmountFTY(selectFinancingProject.getMaxPurchaseAmount()),0);
		editPurchaseAmountRange.setText(minPurchaseAmount+ " - " +maxPurchaseAmount );
		editIncreasingAmount.setText(PayUtils.formatAmount(ISOUtils.formatAmountFTY(selectFinancingProject.getIncreasingAmount()),0));

		// Started after the labels are filled; the purchase button stays blocked until this load
		// succeeds.
		getWalletInfo();

	}

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads the balance whatever the request or result code, including a cancelled recharge.
		getWalletInfo();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_financing_purchase);
		// Views must be injected before initView sets their text.
		x.view().inject(this);
		initView();
	}

}
