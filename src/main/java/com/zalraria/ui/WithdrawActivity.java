/*
 * Lets a merchant withdraw funds from one of three sources chosen by the "withdrawType" intent
 * extra: 0 is the online wallet, 1 is the POS balance and 2 is the e-wallet bonus. initView
 * settles the type, starts a background balance fetch that fills aBalance, and leaves the withdraw
 * button disabled until that fetch succeeds. A click on the button validates the amount against
 * per-type limits and aBalance, fills the static withdrawInfo and asks for confirmation, then
 * withdraw dispatches to the matching POST task. On success the result screen opens with request
 * 1001, and its return finishes this activity with RESULT_OK; a failed balance fetch offers a
 * retry or cancels.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.model.UserInfo;
import com.zalraria.model.WithdrawInfo;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.watcher.AmountTextWatcher;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.DialogUtils.DialogListener;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.PayUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class WithdrawActivity extends BaseActivity {

	/**
	 * Replaced on each validated withdraw click; the withdraw tasks read its amount and, on
	 * success, set batchNo, isSuccess and tip before starting the result screen.
	 */
	public static WithdrawInfo withdrawInfo = null;

	@ViewInject(R.id.text_title)
	TextView textTitle;
	@ViewInject(R.id.text_balance)
	TextView textBalance;
	@ViewInject(R.id.text_acc_name)
	TextView textAccName;
	@ViewInject(R.id.text_card_no)
	TextView textCardNo;
	@ViewInject(R.id.text_branch)
	TextView textBranch;
	@ViewInject(R.id.edit_withdraw_amt)
	EditText editWithdrawAmt;
	@ViewInject(R.id.btn_withdraw)
	Button btnWithdraw;
	@ViewInject(R.id.layout_tip)
	LinearLayout layoutTip;
	@ViewInject(R.id.text_tip)
	TextView textTip;

	/**
	 * Amount in yuan that the entry may not exceed; stays 0 until a balance fetch succeeds, and is
	 * written from the background thread.
	 */
	float aBalance = 0;
	/**
	 * Selects the limits, balance source, tip and request "type" value: 0 mobile payment, 1 POS, 2
	 * e-wallet, matching the titles set in initView.
	 */
	private int withdrawType = 0;

	/**
	 * Posts queryMerchantAmount to t0Url and, on success, treats the response's "message" string
	 * itself as the balance. A false success shows the server message in a confirm dialog; choice
	 * 1 calls this method again, and any other choice sets RESULT_CANCELED and finishes.
	 */
	private void getPosAmount() {
		DialogUtils.showProgressDialog(this, "正在获取POS支付余额信息...");
		putAsyncTask(new AsyncTask<String, String, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {
				Map<String, String> postParams = new HashMap<String, String>();
				postParams.put("cmd", "queryMerchantAmount");
				postParams.put("merchantId", getApp().getUserInfo().getMerchantNo());

				try {
					String respPost = HttpUtils.httpPost(App.instance.getRequestUrl()
							.t0Url(), postParams);
					// A null or empty body skips parsing and drops to the generic retry dialog
					// after the try.
					if (respPost != null && !respPost.equals("")) {
						JSONObject json = new JSONObject(respPost);
						boolean success = json.getBoolean("success");
						final String message = json.getString("message");

						if (success) {
							// The number comes from the message field, e.g. "123.5" gives aBalance
							// 123.5 and the label "123.5元".
							aBalance = Float.parseFloat(json.getString("message"));
							final String amtBalance = aBalance + "元";

							DialogUtils.hideProgressDialog(WithdrawActivity.this);
							// doInBackground runs off the main thread, so view changes are posted
							// with runOnUiThread.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									textBalance.setText(amtBalance);
									btnWithdraw.setEnabled(true);
								}
							});

							return true;
						} else {
							DialogUtils.hideProgressDialog(WithdrawActivity.this);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									DialogUtils.confirmDialog("错误提示", message, WithdrawActivity.this,
											new DialogListener() {
										public void onClick(int which) {
											if (which == 1) {
												getPosAmount();
											} else {
												WithdrawActivity.this.setResult(RESULT_CANCELED);
												finish();
											}
										};
									});

								}
							});
							return false;
						}
					}
				} catch (Exception e) {
				}

				// Reached only after an empty response or an exception inside the try, which
				// includes JSON or number parse errors; both branches above return first.
				DialogUtils.hideProgressDialog(WithdrawActivity.this);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						DialogUtils.confirmDialog("错误提示", "获取POS支付余额失败，是否重新获取",
								WithdrawActivity.this, new DialogListener() {

							@Override
							public void onClick(int which) {
								if (which == 1) {
									getPosAmount();
								} else {
									WithdrawActivity.this.setResult(RESULT_CANCELED);
									finish();
								}
							}
						});
					}
				});
				return false;
			}
		});
	}

	/**
	 * Posts getWallet to webappUrl and reads the balance figures from the "data" object. For type
	 * 0 aBalance comes from onlineBalance; for type 2 it is overwritten with bonus. Failure and
	 * retry handling mirror getPosAmount, and retries call this method again.
	 */
	private void getWallet() {
		DialogUtils.showProgressDialog(this, "正在获取钱包信息...");
		putAsyncTask(new AsyncTask<String, String, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {
				Map<String, String> postParams = new HashMap<String, String>();
				postParams.put("cmd", "getWallet");
				postParams.put("merchantId", getApp().getUserInfo().getMerchantNo());

				try {
					String respPost = HttpUtils.httpPost(App.instance.getRequestUrl()
							.webappUrl(), postParams);
					if (respPost != null && !respPost.equals("")) {
						JSONObject json = new JSONObject(respPost);
						boolean success = json.getBoolean("success");
						final String message = json.getString("message");

						if (success) {
							JSONObject data = json.getJSONObject("data");
							int balance = NumericUtils.parseInt(data.getString("balance"));
							int onlineBalance = NumericUtils.parseInt(data
									.getString("onlineBalance"));
							String interest = data.getString("interest");
							// Each amount is formatted by PayUtils.formatAmountFTY from the
							// integer field and then parsed back as a float, so aBalance and its
							// label share the same value.
							aBalance = Float.parseFloat(PayUtils.formatAmountFTY(""
									+ onlineBalance));
							final String amtBalance = aBalance + "元";
							final String amtInterest = PayUtils.formatAmountFTY(interest) + "元";

							int bonus = NumericUtils.parseInt(data.getString("bonus"), 0);

							// Type 2 checks against the bonus, so the earlier onlineBalance value
							// is replaced before the UI is updated.
							if (withdrawType == 2) {
								aBalance = Float.parseFloat(PayUtils.formatAmountFTY(""
										+ bonus));
							}

							final String amtBonusAmount = PayUtils.formatAmountFTY("" + bonus)
									+ "元";

							// getInt throws if "integral" is absent or not numeric, which sends
							// the flow to the generic retry dialog even though the balances were
							// already parsed.
							int integral = data.getInt("integral");

							DialogUtils.hideProgressDialog(WithdrawActivity.this);
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// The label follows the same choice as aBalance, so the
									// displayed figure is the one the click handler checks
									// against.
									if (withdrawType == 2) {
										textBalance.setText(amtBonusAmount);
									} else {
										textBalance.setText(amtBalance);
									}
									btnWithdraw.setEnabled(true);
								}
							});

							return true;
						} else {
							DialogUtils.hideProgressDialog(WithdrawActivity.this);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									DialogUtils.confirmDialog("错误提示", message, WithdrawActivity.this,
											new DialogListener() {
										public void onClick(int which) {
											if (which == 1) {
												getWallet();
											} else {
												WithdrawActivity.this.setResult(RESULT_CANCELED);
												finish();
											}
										};
									});

								}
							});
							return false;
						}
					}
				} catch (Exception e) {
				}

				DialogUtils.hideProgressDialog(WithdrawActivity.this);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						DialogUtils.confirmDialog("错误提示", "获取余额信息失败，是否重新获取",
								WithdrawActivity.this, new DialogListener() {

							@Override
							public void onClick(int which) {
								if (which == 1) {
									getWallet();
								} else {
									WithdrawActivity.this.setResult(RESULT_CANCELED);
									finish();
								}
							}
						});
					}
				});
				return false;
			}
		});
	}

	/**
	 * Finishes without setting a result.
	 */
	@Event({ R.id.back_ll })
	private void onBackButtonClick(View view) {
		finish();
	}

	/**
	 * Runs the checks in a fixed order: non-empty, parseable, per-type bounds, then the fetched
	 * balance. Each failure focuses the field, shows a toast and returns, so the later checks
	 * never see a bad value.
	 */
	@Event({ R.id.btn_withdraw })
	private void onWithdrawButtonClick(View view) {
		if (TextUtils.isEmpty(editWithdrawAmt.getText())) {
			editWithdrawAmt.requestFocus();
			Toast.makeText(WithdrawActivity.this, "提现金额不能为空", Toast.LENGTH_SHORT).show();
			return;
		}

		float fAmount = 0;
		try {
			// Text that is not a float, e.g. "12.3.4", throws here and is reported as an invalid
			// amount.
			fAmount = Float.parseFloat("" + editWithdrawAmt.getText());
		} catch (Exception e) {
			editWithdrawAmt.requestFocus();
			Toast.makeText(this, "请输入正确的金额", Toast.LENGTH_SHORT).show();
			return;
		}

		// Online withdrawals are bounded by the app-wide online min and max settings.
		if (withdrawType == 0) {
			if (fAmount < getApp().getOnlinePayWithdrawMinAmount()) {
				editWithdrawAmt.requestFocus();
				Toast.makeText(this,
						"提现金额不能小于" + getApp().getOnlinePayWithdrawMinAmount() + "元",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (fAmount > getApp().getOnlinePayWithdrawMaxAmount()) {
				editWithdrawAmt.requestFocus();
				Toast.makeText(this,
						"提现金额不能大于" + getApp().getOnlinePayWithdrawMaxAmount() + "元",
						Toast.LENGTH_SHORT).show();
				return;
			}
		} else if (withdrawType == 1) {
			if (fAmount < getApp().getOfflinePayWithdrawMinAmount()) {
				editWithdrawAmt.requestFocus();
				Toast.makeText(this,
						"提现金额不能小于" + getApp().getOfflinePayWithdrawMinAmount() + "元",
						Toast.LENGTH_SHORT).show();
				return;
			}

			// The POS upper bound is the user's own withdraw limit, not an app setting; e.g. a
			// limit of "500" rejects 600.
			final float fLimit = NumericUtils.parseFloat(getUserInfo().getWithdrawLimit());
			if (fAmount > fLimit) {
				editWithdrawAmt.requestFocus();
				Toast.makeText(this, "提现金额不能大于" + fLimit + "元", Toast.LENGTH_SHORT).show();
				return;
			}
		} else if (withdrawType == 2) {
			if (fAmount < getApp().getEwalletWcMinAmt()) {
				editWithdrawAmt.requestFocus();
				Toast.makeText(this,
						"提现金额不能小于" + getApp().getEwalletWcMinAmt() + "元", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			// Float remainder check: 300 gives 0 and passes, 250 gives 50 and 300.5 gives 0.5, so
			// both are rejected.
			if (fAmount % 100 != 0) {
				editWithdrawAmt.requestFocus();
				Toast.makeText(this, "提现金额必须为100的整倍数", Toast.LENGTH_SHORT).show();
				return;
			}
			float fOfflinePayWithdrawMaxAmount = getApp().getEwalletWcMaxAmt();
			if (fAmount > fOfflinePayWithdrawMaxAmount) {
				editWithdrawAmt.requestFocus();
				Toast.makeText(this,
						"提现金额不能大于" + fOfflinePayWithdrawMaxAmount + "元", Toast.LENGTH_SHORT)
						.show();
				return;
			}
		}

		// Applies to every type after its own bounds; e.g. with aBalance 123.5 an entry of 200 is
		// rejected even if it is within the type's limits.
		if (fAmount > aBalance) {
			editWithdrawAmt.requestFocus();
			Toast.makeText(this, "提现金额不能大于可提金额", Toast.LENGTH_SHORT).show();
			return;
		}

		// The card number is masked before it is stored. The amount is the float's string form,
		// e.g. an entry of "300" becomes "300.0", and that string is what the task sends.
		withdrawInfo = new WithdrawInfo();
		UserInfo user = getApp().getUserInfo();
		withdrawInfo.accName = user.getSettleAccName();
		withdrawInfo.cardNo = PayUtils.maskCard(user.getSettleCardNo());
		withdrawInfo.branch = user.getSettleBranch();
		withdrawInfo.amount = fAmount + "";

		// Type 1 gets a wording about an added fee; only choice 1 proceeds, and it passes an empty
		// password.
		DialogUtils
				.confirmDialog(
						"确认提现",
						withdrawType == 1 ? "立即提现会增收相应手续费用，是否确认提现？"
								: "您确定现在进行提现？", this, new DialogListener() {

							@Override
							public void onClick(int which) {
								if (which == 1) {
									withdraw("");
								}
							}
						});
	}

	/**
	 * Each tip helper takes its message from the App settings, runs it through
	 * PayUtils.parseString and shows it in textTip; initView calls exactly one of them, matching
	 * the type.
	 */
	private void showEwalletTip() {
		String ewalletWcMessage = App.instance.getEwalletWcMessage();
		ewalletWcMessage = PayUtils.parseString(this, ewalletWcMessage);
		textTip.setText(ewalletWcMessage);
	}

	private void showOnlineTip() {
		String onlinePayWithdrawMessage = App.instance.getOnlinePayWithdrawMessage();
		textTip.setText(PayUtils.parseString(this, onlinePayWithdrawMessage));
	}

	private void showPosTip() {
		String offlinePayWithdrawMessage = App.instance.getOfflinePayWithdrawMessage();
		textTip.setText(PayUtils.parseString(this, offlinePayWithdrawMessage));
	}

	/**
	 * The progress dialog is shown once here; each per-type task hides it on every path it returns
	 * from.
	 */
	private void withdraw(String password) {
		DialogUtils.showProgressDialog(this, "正在提现申请...");
		if (withdrawType == 0) {
			withdrawOnline(password);
		} else if (withdrawType == 1) {
			withdrawPos(password);
		} else if (withdrawType == 2) {
			withdrawE(password);
		}
	}

	/**
	 * Sends type "2" with the merchant id and amount but no phone number. On success the server
	 * message becomes batchNo and the tip says T+1 arrival; a false success shows the message as a
	 * toast.
	 */
	private void withdrawE(final String password) {
		putAsyncTask(new AsyncTask<String, String, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {

				Map<String, String> postParams = new HashMap<String, String>();
				postParams.put("cmd", "withdraw");
				postParams.put("type", "2");
				postParams.put("merchantId", getApp().getUserInfo().getMerchantNo());
				postParams.put("amount", withdrawInfo.amount);

				try {
					String respPost = HttpUtils.httpPost(App.instance.getRequestUrl()
							.t0Url(), postParams);

					if (respPost != null && !respPost.equals("")) {
						JSONObject json = new JSONObject(respPost);
						boolean success = json.getBoolean("success");
						final String message = json.getString("message");

						if (success) {
							DialogUtils.hideProgressDialog(WithdrawActivity.this);
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									withdrawInfo.batchNo = message;
									withdrawInfo.isSuccess = true;
									withdrawInfo.tip = "审核通过将在T+1到账";
									startActivityForResult(WithdrawInfoActivity.class, 1001);
								}
							});

							return true;
						} else {
							DialogUtils.hideProgressDialog(WithdrawActivity.this);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(WithdrawActivity.this, message,
											Toast.LENGTH_SHORT).show();
								}
							});
							return false;
						}
					}
				} catch (Exception e) {

				}

				// Reached only after an empty response or an exception; a server-reported failure
				// has already returned with its own toast.
				DialogUtils.hideProgressDialog(WithdrawActivity.this, "申请提现时出现异常，请检查网络");

				return false;
			}
		});
	}

	/**
	 * Sends type "0" with the account phone number added. On success the message becomes batchNo
	 * and the tip says arrival within two hours.
	 */
	private void withdrawOnline(final String password) {
		putAsyncTask(new AsyncTask<String, String, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {

				UserInfo userInfo = getApp().getUserInfo();
				String settleTel = userInfo.getTel();
				Map<String, String> postParams = new HashMap<String, String>();
				postParams.put("cmd", "withdraw");
				postParams.put("type", "0");
				postParams.put("merchantId", getApp().getUserInfo().getMerchantNo());
				postParams.put("amount", withdrawInfo.amount);
				postParams.put("tel", settleTel);

				try {
					String respPost = HttpUtils.httpPost(App.instance.getRequestUrl()
							.t0Url(), postParams);

					if (respPost != null && !respPost.equals("")) {
						JSONObject json = new JSONObject(respPost);
						boolean success = json.getBoolean("success");
						final String message = json.getString("message");

						if (success) {
							DialogUtils.hideProgressDialog(WithdrawActivity.this);
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									withdrawInfo.batchNo = message;
									withdrawInfo.isSuccess = true;
									withdrawInfo.tip = "审核通过将在2小时内到账";
									startActivityForResult(WithdrawInfoActivity.class, 1001);
								}
							});

							return true;
						} else {
							DialogUtils.hideProgressDialog(WithdrawActivity.this);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(WithdrawActivity.this, message,
											Toast.LENGTH_SHORT).show();
								}
							});
							return false;
						}
					}
				} catch (Exception e) {

				}

				DialogUtils.hideProgressDialog(WithdrawActivity.this, "申请提现时出现异常，请检查网络");

				return false;
			}
		});
	}

	/**
	 * Builds the same parameters as withdrawOnline except type "1", and handles success and
	 * failure the same way.
	 */
	private void withdrawPos(final String password) {
		putAsyncTask(new AsyncTask<String, String, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {

				UserInfo userInfo = getApp().getUserInfo();
				String settleTel = userInfo.getTel();
				Map<String, String> postParams = new HashMap<String, String>();
				postParams.put("cmd", "withdraw");
				postParams.put("type", "1");
				postParams.put("merchantId", getApp().getUserInfo().getMerchantNo());
				postParams.put("amount", withdrawInfo.amount);
				postParams.put("tel", settleTel);

				try {
					String respPost = HttpUtils.httpPost(App.instance.getRequestUrl()
							.t0Url(), postParams);

					if (respPost != null && !respPost.equals("")) {
						JSONObject json = new JSONObject(respPost);
						boolean success = json.getBoolean("success");
						final String message = json.getString("message");

						if (success) {
							DialogUtils.hideProgressDialog(WithdrawActivity.this);
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									withdrawInfo.batchNo = message;
									withdrawInfo.isSuccess = true;
									withdrawInfo.tip = "审核通过将在2小时内到账";
									startActivityForResult(WithdrawInfoActivity.class, 1001);
								}
							});

							return true;
						} else {
							DialogUtils.hideProgressDialog(WithdrawActivity.this);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(WithdrawActivity.this, message,
											Toast.LENGTH_SHORT).show();
								}
							});
							return false;
						}
					}
				} catch (Exception e) {

				}

				DialogUtils.hideProgressDialog(WithdrawActivity.this, "申请提现时出现异常，请检查网络");

				return false;
			}
		});
	}

	/**
	 * Without online pay the requested type is forced to 1, including a requested 2, so a POS
	 * withdrawal is offered instead. The matching fetch is started before the views are filled in;
	 * its results are posted to the main thread and apply only after initView returns.
	 */
	@Override
	protected void initView() {
		super.initView();

		// finish() only schedules closing, so return to skip the setup below.
		if (!isLoginAndLoadConfig()) {
			finish();
			return;
		}

		int intExtra = getIntent().getIntExtra("withdrawType", 0);
		withdrawType = intExtra;
		if (!getApp().isHavOnlinePay()) {
			withdrawType = 1;
		}

		if (withdrawType == 0) {
			getWallet();
			textTitle.setText("手机支付提现");
			showOnlineTip();
		} else if (withdrawType == 1) {
			getPosAmount();
			textTitle.setText("POS支付提现");
			showPosTip();
		} else if (withdrawType == 2) {
			getWallet();
			textTitle.setText("E钱包提现");
			showEwalletTip();
		}

		// This runs on the main thread before the fetch's posted enable, so the button stays off
		// until a balance is known; a failed fetch never enables it.
		btnWithdraw.setEnabled(false);

		UserInfo userInfo = getApp().getUserInfo();
		textAccName.setText(userInfo.getSettleAccName());
		textCardNo.setText(PayUtils.maskCard(userInfo.getSettleCardNo()));
		textBranch.setText(userInfo.getSettleBranch());
		// The watcher is given the same field it listens to.
		editWithdrawAmt.addTextChangedListener(new AmountTextWatcher(editWithdrawAmt));
	}

	/**
	 * Views are injected before initView because the annotated fields stay null until then. Any
	 * exception during setup is printed and closes the activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_withdraw);
			x.view().inject(this);
			initView();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * Request 1001 is the result screen; its return finishes this activity with RESULT_OK whatever
	 * result it reports. A 4353 request passes a cancel on, and other results only reach the
	 * superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1001) {
			this.setResult(RESULT_OK);
			finish();
		} else if (requestCode == 4353
				&& resultCode == RESULT_CANCELED) {
			this.setResult(RESULT_CANCELED);
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
