/*
 * Confirms an online card payment with an SMS code for the card that App currently holds as
 * selected. When the screen opens it shows the amount, the masked card number and the masked phone
 * number, then starts the 120-second resend countdown. The resend and next buttons each start a
 * worker thread. That thread posts form parameters to ApiConfig.onlinePayUrl and reads a JSON
 * reply that has a success flag and a message, and every UI change is sent back through
 * runOnUiThread. A successful payment records a trade, may offer to save the card as a common
 * card, opens the signature screen for order types other than "1", and finishes with RESULT_OK.
 */
package com.zalraria.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.R;
import com.zalraria.config.ApiConfig;
import com.zalraria.model.CardInfo;
import com.zalraria.model.TradeInfo;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.ActivityUtils;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.FormatUtils;
import com.zalraria.utils.HttpUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 在线支付手机验证码验证界面
 * 
 */
public class OnlinePayPhoneVerifyActivity extends BaseActivity {
	
	@ViewInject(R.id.text_amount)
	private TextView amountText;  // 锁定的交易金额文本

	@ViewInject(R.id.text_card_no)
	private TextView cardNoText; // 银行卡号码文本
	
	@ViewInject(R.id.text_phone)
	private TextView phoneText; // 银行预留手机号码文本
	
	@ViewInject(R.id.edit_captcha)
	private EditText captchaInput; // 验证码输入框
	
	@ViewInject(R.id.btn_get_captcha)
	private Button getCaptchaButton; // 获取验证码按钮
	
	@ViewInject(R.id.btn_next)
	private Button nextButton; // 下一步按钮

	/**
	 * The countdown thread lowers this by one each second and sets it back to 120 when it reaches
	 * zero, so the next countdown starts from the full value.
	 */
	int countdownSeconds = 120; // 重发验证码倒计时

	/**
	 * verifyAndPay shows this dialog and each result branch of payWithVerifyCode dismisses it; it
	 * stays null until the first submit, which is why every dismiss checks for null.
	 */
	ProgressDialog progressDialog;
	
	/**
	 * 支付接口提交
	 * @param code 短信验证码 
	 */
	private void payWithVerifyCode(final String code) {
		
		// This method runs on the worker thread started by verifyAndPay, so the button is disabled
		// by posting to the UI thread; each failure branch below enables it again.
		runOnUiThread(new Runnable() {  // 在非UI线程中禁用按钮相关状态
			public void run() {
				nextButton.setEnabled(false);
			}
		});
		
		CardInfo cardInfo = App.getInstance().getCardInfo(); // 获取已选择的银行卡信息
		
		// 设置支付接口参数
		Map<String, String> params = new HashMap<String, String>();
		params.put("cmd", "authPay");
		params.put("type", App.getInstance().getUserInfo().getOlPayType());
		params.put("orderId", cardInfo.getOrderId());
		params.put("payerMobNo", cardInfo.getTel());
		params.put("verifyCode", code);
		params.put("orderType", cardInfo.getOrderType());
		// Only order type "1" sends a shop order id, and the same type skips the signature screen
		// after success.
		if(cardInfo.getOrderType().equals("1"))
			params.put("shopOrderId", cardInfo.getShopOrderId());
		
		// 调用支付接口地址
		String json = HttpUtils.post(ApiConfig.onlinePayUrl, params);
		
		// A null reply from HttpUtils.post is treated as a network failure and handled in the last
		// else branch.
		if(json != null) {
			try {
				JSONObject object = new JSONObject(json);
				// getBoolean and getString throw if either key is missing; that lands in the catch
				// below, which shows a generic error.
				final boolean success = object.getBoolean("success");
				final String message = object.getString("message");
				if(success) {
					// 如果交易成功则在交易数据库中插入新的交易数据
					TradeInfo tradeInfo = new TradeInfo();
					tradeInfo.amount = cardInfo.getAmount();
					tradeInfo.merchantName = App.getInstance().getUserInfo().getMerchantName();
					tradeInfo.dateTime = FormatUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
					tradeInfo.appFlowNo = cardInfo.getOrderId();
					tradeInfo.cardNo = cardInfo.getCardNo();
					// The local record always starts with this fixed status and channel type "1";
					// neither value is taken from the server reply.
					tradeInfo.statusText = "受理中";
					tradeInfo.chType = "1";
					App.getInstance().addTradeInfo(tradeInfo);

					// The card is wrapped in a one-element array so the nested UI runnable and the
					// dialog callback can reach it.
					final CardInfo[] cardInfos = {cardInfo};
					
					// 保存常用卡
					CardInfo.createTableIfNotExist();
					runOnUiThread(new Runnable() {  // 在非UI线程中用于常用卡的对话框逻辑
						public void run() {
							// A card that is already saved skips the prompt and goes straight on
							// to the same finishing steps as the dialog path.
							if(CardInfo.findByCardNo(cardInfos[0].getCardNo()) == null) {
								// 如果没有保存过的话则显示对话窗体
								DialogUtils.showConfirmDialog("提示信息", "是否将此卡加入常用列表", OnlinePayPhoneVerifyActivity.this, new DialogUtils.DialogCallback() {
									public void onClick(int index) {
										// Only index 1 saves the card; any other choice still
										// continues to the signature screen and finish.
										if(index == 1)
											CardInfo.save(cardInfos[0]);

										// 订单类型为1时不进入电子签名页面
										if(!cardInfo.getOrderType().equals("1")) {
											ActivityUtils.onPaymentAccepted();
											Intent intent1 = new Intent(OnlinePayPhoneVerifyActivity.this, ElectronicSignatureActivity.class);
											startActivity(intent1);
										}										

										try {
											if(progressDialog != null) {
												progressDialog.dismiss();
											}											
										} catch (Exception e) { }										
										
										// In both branches the activity returns RESULT_OK and
										// closes, whatever the user chose about saving the card.
										setResult(RESULT_OK);
										finish();
									}
								});
							} else {
								// 订单类型为1时不进入电子签名页面
								if(!cardInfo.getOrderType().equals("1")) {
									ActivityUtils.onPaymentAccepted();
									// 直接进入电子签名页面
									Intent intent2 = new Intent(OnlinePayPhoneVerifyActivity.this, ElectronicSignatureActivity.class);
									startActivity(intent2);
								}										

								try {
									if(progressDialog != null) {
										progressDialog.dismiss();
									}								
								} catch (Exception e) { }									
				
								setResult(RESULT_OK);
								finish();
							}
						}
					});							
				} else {
					// 支付接口返回了错误信息
					runOnUiThread(new Runnable() {  // 在非UI线程中用于错误提示
						public void run() {
							nextButton.setEnabled(true);
							
							try {
								if(progressDialog != null) {
									progressDialog.dismiss();
								}								
							} catch (Exception e) { }								

							// The server's own message is shown to the user as it arrived.
							DialogUtils.showDialog("错误提示", message, R.drawable.icon_error, OnlinePayPhoneVerifyActivity.this, null);
						}
					});					
				}
			} catch (Exception e) {
				// 解析JSON遇到异常
				runOnUiThread(new Runnable() {  // 在非UI线程中用于错误提示
					public void run() {
						nextButton.setEnabled(true);
						
						try {
							if(progressDialog != null) {
								progressDialog.dismiss();
							}							
						} catch (Exception ex) { }							

						DialogUtils.showDialog("错误提示", "交易异常，请重新支付", R.drawable.icon_error, OnlinePayPhoneVerifyActivity.this, null);
					}
				});				
			}
		} else {
			// 接口无返回信息
			runOnUiThread(new Runnable() {  // 在非UI线程中用于错误提示
				public void run() {
					nextButton.setEnabled(true);
					
					try {
						if(progressDialog != null) {
							progressDialog.dismiss();
						}						
					} catch (Exception e) { }						

					DialogUtils.showDialog("错误提示", "获取验证码，请检测网络状态!", R.drawable.icon_error, OnlinePayPhoneVerifyActivity.this, null);
				}
			});						
		}
	}
	
	/**
	 * 采集验证码，提交到服务器
	 */
	private void verifyAndPay() {
		// The input is trimmed, so a code made only of spaces counts as empty and is rejected.
		final String captcha = captchaInput.getText().toString().trim();
		if(TextUtils.isEmpty(captcha)) {
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
			captchaInput.requestFocus();
			return;
		}

		// The progress dialog is shown on the UI thread before the worker starts; each outcome of
		// payWithVerifyCode dismisses it.
		progressDialog = ProgressDialog.show(this, "", "正在验证请求，请稍后...");
		
		new Thread(
			new Runnable() {
				public void run() {
					try {
						// Exceptions that payWithVerifyCode does not catch itself, for example
						// from a null card or user object, end here and enable the next button
						// again.
						payWithVerifyCode(captcha);
					} catch (Exception e) {
						runOnUiThread(new Runnable() {  // 在非UI线程中用于错误提示
							public void run() {
								nextButton.setEnabled(true);
								
								try {
									if(progressDialog != null) {
										progressDialog.dismiss();
									}									
								} catch (Exception ex) { }									

								DialogUtils.showDialog("错误提示", "交易失败，未知异常!", R.drawable.icon_error, OnlinePayPhoneVerifyActivity.this, null);
							}
						});						
					}					
				}
			}
		).start();
	}
	
	/**
	 * 调用获取银行验证码接口
	 */
	private void requestVerifyCode() {
		// The button stays disabled while the request is in flight; on success the countdown keeps
		// it disabled, and each failure enables it again.
		runOnUiThread(new Runnable() {  // 在非UI线程中禁用按钮相关状态
			public void run() {
				getCaptchaButton.setEnabled(false);
			}
		});			
		
		CardInfo cardInfo = App.getInstance().getCardInfo(); // 获取已选择的银行卡信息
		
		// 设置获取验证码接口参数
		Map<String, String> params = new HashMap<String, String>();
		params.put("cmd", "getCaptcha");
		params.put("type", App.getInstance().getUserInfo().getOlPayType());
		params.put("orderId", cardInfo.getOrderId());
		params.put("payerMobNo", cardInfo.getTel());
		
		// The same endpoint as payment is used, and the cmd value getCaptcha selects the
		// operation.
		String json = HttpUtils.post(ApiConfig.onlinePayUrl, params);
		
		if(json != null) {
			try {
				JSONObject object = new JSONObject(json);
				final boolean success = object.getBoolean("success");
				final String message = object.getString("message");
				
				if(success) {
					// 启动倒计时
					startCountdown();
				} else {
					// 接口返回了错误信息
					runOnUiThread(new Runnable() {  // 在非UI线程中用于错误提示
						public void run() {
							getCaptchaButton.setEnabled(true);
							DialogUtils.showDialog("错误提示", message, R.drawable.icon_error, OnlinePayPhoneVerifyActivity.this, null);
						}
					});					
				}
			} catch (Exception ex) {
				// 解析JSON遇到异常
				runOnUiThread(new Runnable() {  // 在非UI线程中用于错误提示
					public void run() {
						getCaptchaButton.setEnabled(true);
						DialogUtils.showDialog("错误提示", "获取验证码,出现异常", R.drawable.icon_error, OnlinePayPhoneVerifyActivity.this, null);
					}
				});				
			}
		} else {
			// 接口无返回信息
			runOnUiThread(new Runnable() {  // 在非UI线程中用于错误提示
				public void run() {
					getCaptchaButton.setEnabled(true);
					DialogUtils.showDialog("错误提示", "获取验证码，请检测网络状态!", R.drawable.icon_error, OnlinePayPhoneVerifyActivity.this, null);
				}
			});						
		}		
	}
		
	/**
	 * 实现数据在UI界面显示的方法，此方法仅供界面调用
	 */
	@Override
	protected void initView() {
		super.initView();
		
		// finish() only schedules the close and does not return, so the lines below still run and
		// need the selected card.
		if(!isLoggedIn()) {
			finish();
		}
		
		CardInfo cardInfo = App.getInstance().getCardInfo(); // 获取已选择的银行卡信息

		amountText.setText(cardInfo.getAmount() + "元"); // 显示锁定的交易金额
		cardNoText.setText(FormatUtils.maskCardNo(cardInfo.getCardNo())); // 显示银行卡脱敏后的卡号
		phoneText.setText(FormatUtils.maskPhone(cardInfo.getTel())); // 显示银行预留手机号码
		// The resend button is locked for the first 120 seconds after the screen opens, even
		// before this screen has asked for a code.
		startCountdown();
	}

	/**
	 * 点击返回按钮
	 * 
	 * @param view
	 */
	@OnClick(R.id.btn_back)
	public void onBackButtonClick(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online_pay_phone_verify);
		// inject must run after setContentView so the @ViewInject fields and @OnClick handlers
		// bind to the inflated views, and before initView, which uses them.
		ViewUtils.inject(this);
		
		initView();
	}
	
	/**
	 * 点击获取验证码按钮
	 * 
	 * @param view
	 */
	@OnClick(R.id.btn_get_captcha)
	public void onGetVerifyCodeButtonClick(View view) {
		// 由于存在网络操作，需要在线程中执行
		new Thread(
			new Runnable() {
				public void run() {
					try {
						// The network call runs on this background thread, and its unexpected
						// errors are reported below.
						requestVerifyCode();
					} catch (Exception e) {
						runOnUiThread(new Runnable() { // 在非UI线程中用于错误提示
							public void run() {
								getCaptchaButton.setEnabled(true);
								DialogUtils.showDialog("错误提示", "获取验证码时报错!", R.drawable.icon_error, OnlinePayPhoneVerifyActivity.this, null);
							}
						});						
					}
				}
			}
		).start();
	}
	
	/**
	 * 点击下一步按钮
	 * 
	 * @param view
	 */
	@OnClick(R.id.btn_next)
	public void onNextButtonClick(View view) {
		verifyAndPay();
	}
	
	/**
	 * 启动验证码倒计时
	 */
	public void startCountdown() {
		new Thread(
			new Runnable() {
				public void run() {
					// Starting from 120, the button shows 120, 119 and so on down to 1, about one
					// second apart, then the loop ends after 120 passes.
					while(countdownSeconds > 0) {
						// The current value is copied into a final local because the field is
						// lowered before the posted runnable runs.
						final int seconds = countdownSeconds;
						runOnUiThread(new Runnable() { // 在UI线程中更新按钮
							public void run() {
								getCaptchaButton.setEnabled(false);
								getCaptchaButton.setText("" + seconds);								
							}
						});
						countdownSeconds--;
						
						try {
							Thread.sleep(1000);
						} catch (Exception e) { }
					}
					// The counter is reset before the button is enabled again, so a later
					// countdown starts from 120.
					countdownSeconds = 120;
					runOnUiThread(new Runnable() { // 在UI线程中更新按钮
						public void run() {
							getCaptchaButton.setEnabled(true);
							getCaptchaButton.setText("重新发送");								
						}
					});
				}
			}
		).start();				
	}
}
