/*
 * Second step of an online card payment. It shows the amount, masked card number and masked phone
 * from the app's stored online-pay card, requests a verification code, and then submits the
 * payment with the code the user typed. Both network calls run on worker threads, post to the same
 * online URL with different cmd values, and send their UI changes back through runOnUiThread. A
 * countdown thread shares the timeout field with the get-code button and shows the remaining
 * seconds as its label. On a successful payment a TradeInfo is stored in the app, and the user may
 * be offered to save the card. For non-mall orders the screen then opens the electronic signature
 * screen, and in every case it finishes with RESULT_OK.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.model.CardInfo;
import com.zalraria.model.TradeInfo;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.PayUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 联机交易,第二步:获取并输入验证码
 */
public class OnlinePayStep2Activity extends BaseActivity {
	@ViewInject(R.id.text_amount)
	private TextView textAmount;
	@ViewInject(R.id.text_card_no)
	private TextView textCardNo;
	@ViewInject(R.id.text_phone)
	private TextView textPhone;
	@ViewInject(R.id.edit_captcha)
	private EditText editCaptcha;
	@ViewInject(R.id.btn_get_captcha)
	private Button btnGetCaptcha;
	@ViewInject(R.id.btn_next)
	private Button btnNext;

	/**
	 * Seconds left in the captcha countdown. Each countdown thread reads and decrements it, and
	 * resets it to 120 when its loop ends.
	 */
	int timeout = 120;

	@Event(R.id.btn_back)
	private void onBackButtonClick(View view) {
		finish();
	}

	@Event(R.id.btn_get_captcha)
	private void onGetVerifyCodeButtonClick(View view) {
		// The request runs off the main thread. The catch re-enables the button because
		// sendVerifyCode disables it before doing anything else.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					sendVerifyCode();
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btnGetCaptcha.setEnabled(true);
							DialogUtils.alertDialog("错误提示",
									"获取验证码时报错!", DialogUtils.ICON_ERROR,
									OnlinePayStep2Activity.this,null);
						}
					});
				}
			}
		}).start();
	}

	@Event(R.id.btn_next)
	private void onNextButtonClick(View view) {
		toNext();
	}

	/**
	 * Runs on the worker thread started by toNext and sends an authPay request. Next stays
	 * disabled until one of the result branches re-enables it or the screen finishes.
	 */
	private void onlinePay(String verifyCode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btnNext.setEnabled(false);
			}
		});

		final CardInfo onlinePayInfo = getApp().getOnlinePayInfo();

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("cmd", "authPay");
		parameters.put("type", getApp().getUserInfo().getOlPayType());
		parameters.put("orderId", onlinePayInfo.getOrderId());
		parameters.put("payerMobNo", onlinePayInfo.getTel());
		parameters.put("verifyCode", verifyCode);
		parameters.put("orderType", onlinePayInfo.getOrderType());
		// Order type "1" is the mall-payment case, and only that case also sends shopOrderId.
		if(onlinePayInfo.getOrderType().equals("1")){//商城支付
			parameters.put("shopOrderId", onlinePayInfo.getShopOrderId());
		}
		
		String responseText = HttpUtils.httpPost(App.instance.getRequestUrl()
				.onlineUrl(), parameters);

		// A null response is treated as a network failure. This branch also hides the progress
		// dialog that toNext showed.
		if (responseText == null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					btnNext.setEnabled(true);
					DialogUtils.hideProgressDialog(OnlinePayStep2Activity.this);
					DialogUtils.alertDialog("错误提示", "获取验证码，请检测网络状态!",
							DialogUtils.ICON_ERROR, OnlinePayStep2Activity.this,null);
				}
			});
			return;
		}

		try {
			JSONObject json = new JSONObject(responseText);
			// getBoolean and getString throw if a key is missing or has the wrong type, so a
			// malformed reply ends in the generic catch below.
			final boolean isSuccess = json.getBoolean("success");
			final String message = json.getString("message");

			if (isSuccess) {

				// Builds the receipt from the order. The flow number and reference number both
				// take the order id, and the date is the device's current time.
				TradeInfo tradeInfo = new TradeInfo();
				tradeInfo.amount = onlinePayInfo.getAmount();
				tradeInfo.merchantName = getApp().getUserInfo()
						.getMerchantName();
				tradeInfo.dateTime = PayUtils.formatDate(new Date(),
						"yyyy-MM-dd HH:mm:ss");
				tradeInfo.appFlowNo = onlinePayInfo.getOrderId();
				tradeInfo.refNo = onlinePayInfo.getOrderId();
				tradeInfo.cardNo = PayUtils.formatMaskCardNo(onlinePayInfo
						.getCardNo());
				tradeInfo.statusText = "受理中";
				tradeInfo.canWithdraw = true;
				tradeInfo.chType = "1";

				getApp().setTradeInfo(tradeInfo);

				// A one-element holder for the card, read later by the UI-thread callbacks.
				final CardInfo[] infos = new CardInfo[1];
				infos[0] = onlinePayInfo;
				runOnUiThread(new Runnable() {
					public void run() {
						CardInfo info = CardInfo.findByCardNo(infos[0]
								.getCardNo());
						// A card not yet in the saved list triggers a confirm dialog, and option 1
						// saves it. After the dialog, both branches run the same finishing steps.
						if (info == null) {
							DialogUtils.confirmDialog("提示信息",
									"是否将此卡加入常用列表",
									OnlinePayStep2Activity.this,
									new DialogUtils.DialogListener() {
										@Override
										public void onClick(int option) {
											if (option == 1) {
												CardInfo.save(infos[0]);
											}
											// Mall orders skip the success sound and the signature
											// screen, and only close this screen with RESULT_OK.
											if(!onlinePayInfo.getOrderType().equals("1")){
												getApp().getSoundUtils()
														.successSound();
												Intent intent = new Intent(
														OnlinePayStep2Activity.this,
														ElectronicSignatureActivity.class);
												startActivity(intent);
											}
											DialogUtils.hideProgressDialog(OnlinePayStep2Activity.this);
											setResult(OnlinePayStep2Activity.RESULT_OK);
											finish();
										}
									});
						} else {
							if(!onlinePayInfo.getOrderType().equals("1")){
								getApp().getSoundUtils().successSound();
								Intent intent = new Intent(
										OnlinePayStep2Activity.this,
										ElectronicSignatureActivity.class);
								startActivity(intent);
							}
							DialogUtils.hideProgressDialog(OnlinePayStep2Activity.this);
							setResult(OnlinePayStep2Activity.RESULT_OK);
							finish();
						}

					}
				});

			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						btnNext.setEnabled(true);
						DialogUtils.hideProgressDialog(OnlinePayStep2Activity.this);
						DialogUtils.alertDialog("错误提示", message, DialogUtils.ICON_ERROR,
								OnlinePayStep2Activity.this,null);
					}
				});
			}
		} catch (Exception ex) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					btnNext.setEnabled(true);
					DialogUtils.hideProgressDialog(OnlinePayStep2Activity.this);
					DialogUtils.alertDialog("错误提示", "交易异常，请重新支付",
							DialogUtils.ICON_ERROR, OnlinePayStep2Activity.this,null);
				}
			});
		}

	}

	/**
	 * Called on a worker thread. It disables the button on the UI thread, then posts getCaptcha
	 * with the pay type, order id and payer phone. On success a new countdown keeps the button
	 * disabled.
	 */
	private void sendVerifyCode() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btnGetCaptcha.setEnabled(false);
			}
		});

		final CardInfo onlinePayInfo = getApp().getOnlinePayInfo();

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("cmd", "getCaptcha");
		parameters.put("type", getApp().getUserInfo().getOlPayType());
		parameters.put("orderId", onlinePayInfo.getOrderId());
		parameters.put("payerMobNo", onlinePayInfo.getTel());
		String responseText = HttpUtils.httpPost(App.instance.getRequestUrl()
				.onlineUrl(), parameters);

		// Each failure path re-enables the button so the user can request the code again.
		if (responseText == null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					btnGetCaptcha.setEnabled(true);
					DialogUtils.alertDialog("错误提示", "获取验证码，请检测网络状态!",
							DialogUtils.ICON_ERROR, OnlinePayStep2Activity.this,null);
				}
			});
			return;
		}

		try {
			JSONObject json = new JSONObject(responseText);
			final boolean isSuccess = json.getBoolean("success");
			final String message = json.getString("message");

			if (isSuccess) {
				countDown();
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						btnGetCaptcha.setEnabled(true);
						DialogUtils.alertDialog("错误提示", message,
								DialogUtils.ICON_ERROR, OnlinePayStep2Activity.this,null);
					}
				});
			}
		} catch (Exception ex) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					btnGetCaptcha.setEnabled(true);
					DialogUtils.alertDialog("错误提示", "获取验证码,出现异常",
							DialogUtils.ICON_ERROR, OnlinePayStep2Activity.this,null);
				}
			});
		}

	}

	/**
	 * Accepts only a non-empty trimmed code. The progress dialog shown here is hidden by whichever
	 * result branch onlinePay reaches.
	 */
	private void toNext() {
		final String verifyCode = editCaptcha.getText().toString().trim();

		if (TextUtils.isEmpty(verifyCode)) {
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
			editCaptcha.requestFocus();
			return;
		}

		DialogUtils.showProgressDialog(this, "正在验证请求，请稍后...");

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// If onlinePay throws outside its own try, this catch hides the dialog with a
					// failure message and re-enables Next.
					onlinePay(verifyCode);
				} catch (Exception e) {
					DialogUtils.hideProgressDialog(OnlinePayStep2Activity.this,
							"交易失败，未知异常!");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btnNext.setEnabled(true);
						}
					});
				}
			}
		}).start();

	}

	/**
	 * Each pass shows the current seconds and then sleeps one second. From 120 the label reads
	 * 120, 119, … 1, after which the button is re-enabled. The loop also stops early once the
	 * activity is destroyed.
	 */
	public void countDown() {
		new Thread(new Runnable() {
			public void run() {
				while (timeout > 0 && !isDestroyed()) {
					// The value is copied because the posted Runnable runs later, after timeout
					// has already been decremented.
					final int seconds = timeout;
					runOnUiThread(new Runnable() {
						public void run() {
							btnGetCaptcha.setEnabled(false);
							btnGetCaptcha.setText(seconds + "");
						}
					});
					timeout = timeout - 1;

					try {
						Thread.sleep(1000);
					} catch (Exception ex) {

					}
				}

				// Resetting lets the next countdown start again from 120.
				timeout = 120;

				runOnUiThread(new Runnable() {
					public void run() {
						btnGetCaptcha.setEnabled(true);
						btnGetCaptcha.setText("重新发送");
					}
				});
			}

		}).start();

	}

	@Override
	protected void initView() {
		super.initView();

		// finish() does not return from this method, so the field setup below still runs.
		if (!isLoginAndLoadConfig()) {
			finish();
		}

		CardInfo onlinePayInfo = getApp().getOnlinePayInfo();
		textAmount.setText(onlinePayInfo.getAmount() + "元");
		textCardNo.setText(PayUtils.formatMaskCardNo(onlinePayInfo.getCardNo()));
		textPhone.setText(PayUtils.formatMaskPhoneNumber(onlinePayInfo
				.getTel()));

		// The countdown starts as soon as the screen opens, so the get-code button begins
		// disabled.
		countDown();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online_pay_step2);
		// Injection must come before initView, because initView uses the injected views.
		x.view().inject(this);
		initView();
	}

}
