/*
 * Collects card and payer details for an online card payment, checks them, stores them as the
 * app's current online-pay record, and sends a pay-apply request on a background thread. Order
 * data comes from intent extras read in initView. The user either types the card fields or picks a
 * saved card, which fills masked values and locks the fields until cleared. toNext builds or
 * updates the CardInfo held by the app, and onlinePay reads it back, signs the request with an MD5
 * digest and posts it. On success the second payment step starts for a result, which is passed
 * back to this screen's caller.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.core.util.MD5Utils;
import com.zalraria.model.CardInfo;
import com.zalraria.ui.adapter.CardInfoListAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.dialog.DatePickerDialog;
import com.zalraria.ui.view.watcher.CardNoTextWatcher;
import com.zalraria.ui.view.watcher.PhoneNumberTextWatcher;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.widget.iconfont.IconFontView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class OnlinePayStep1Activity extends BaseActivity {

	/**
	 * Intent extra keys read in initView; the amount is shown and sent as given, while the order
	 * id and order type get defaults when absent.
	 */
	public final static String KEY_PAY_AMOUNT = "AMOUNT";
	public final static String KEY_ORDER_ID = "ORDERID";
	public final static String KEY_GOODS_NAME = "GOODSNAME";
	public final static String KEY_ORDER_TYPE = "ORDERTYPE";

	/**
	 * Request code used to start OnlinePayStep2Activity; onActivityResult matches it to forward
	 * that step's outcome.
	 */
	private static final int REQUEST_PHONE_VERIFY = 100;

	private static final int REQUEST_SHOW_ORDER_INFO = 200;

	// 在线购买秘钥
	public final static String ONLINE_BUYER_KEY = "11111111111111111111111111111111";

	@ViewInject(R.id.tv_order_id)
	private TextView mOrderIdTextView;

	@ViewInject(R.id.tv_amount)
	private TextView mAmountTextView;

	@ViewInject(R.id.et_card_no)
	private EditText mCardNoEditText;

	@ViewInject(R.id.et_expire_month)
	private TextView mExpireMonthEditText;

	@ViewInject(R.id.et_expire_year)
	private TextView mExpireYearEditText;

	@ViewInject(R.id.et_cvn2)
	private EditText mCvn2EditText;

	@ViewInject(R.id.et_acc_name)
	private EditText mAccNameEditText;

	@ViewInject(R.id.et_identity_no)
	private EditText mIdentityNoEditText;

	@ViewInject(R.id.et_tel)
	private EditText mTelEditText;

	@ViewInject(R.id.text_goods_name)
	private TextView textGoodsName;

	@ViewInject(R.id.layout_goods_info)
	private LinearLayout layoutGoodsInfo;

	/**
	 * Rebuilt each time the card list dialog opens; itemClickListener reads the chosen card from
	 * it by position.
	 */
	CardInfoListAdapter adapter;

	private String amount;
	private String orderId;
	private String orderType;
	private String goodsName;

	/**
	 * Non-null once a saved card is picked; toNext then skips all field checks and reuses this
	 * object, and clearing the card info sets it back to null.
	 */
	CardInfo selectCardInfo = null;

	DatePickerDialog datePickerDialog;

	/**
	 * Last date chosen in the picker, -1 until one is picked; typed or saved-card values do not
	 * change these.
	 */
	int expireYear = -1;
	int expireMonth = -1;

	@ViewInject(R.id.icon_card_list)
	private IconFontView imgGetCardList;

	@ViewInject(R.id.icon_clear_card_info)
	private IconFontView iconClearCardInfo;

	@Event(R.id.tv_back_button)
	private void onBackButtonClick(View view) {
		this.finish();
	}

	@Event(R.id.icon_clear_card_info)
	private void onClearCardInfoButtonClick(View view) {
		// With the selection reset, toNext again checks the fields and builds a new CardInfo from
		// them.
		selectCardInfo = null;
		mCardNoEditText.setText("");
		mCardNoEditText.setEnabled(true);

		mExpireMonthEditText.setText("");
		mExpireMonthEditText.setEnabled(true);

		mExpireYearEditText.setText("");
		mExpireYearEditText.setEnabled(true);

		mCvn2EditText.setText("");
		mCvn2EditText.setEnabled(true);

		mAccNameEditText.setText("");
		mAccNameEditText.setEnabled(true);

		mIdentityNoEditText.setText("");
		mIdentityNoEditText.setEnabled(true);

		mTelEditText.setText("");
		mTelEditText.setEnabled(true);

		// Swaps the icons back so a saved card can be picked again.
		iconClearCardInfo.setVisibility(View.GONE);
		imgGetCardList.setVisibility(View.VISIBLE);

	}

	@Event({ R.id.et_expire_month, R.id.et_expire_year, R.id.tv_expire_time })
	private void onExpireButtonClick(View view) {
		// Only when both parts were picked before is the dialog preset to them; otherwise it opens
		// on its own default date.
		if (expireYear != -1 && expireMonth != -1)
			datePickerDialog.setDate(expireYear, expireMonth);

		datePickerDialog.show();
	}

	@Event(R.id.icon_card_list)
	private void onGetCardListButtonClick(View view) {
		// The list is read again on each click, so the dialog reflects the current saved cards.
		List<CardInfo> listCard = CardInfo.getCardInfoList();

		adapter = new CardInfoListAdapter(this, listCard);

		DialogUtils.showItemSelectDialog(this, "请选择银行卡", adapter, itemClickListener);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectCardInfo = (CardInfo) adapter.getItem(position);
			if (selectCardInfo != null) {
				mCardNoEditText.setText(PayUtils.formatMaskCardNo(selectCardInfo.getCardNo()));
				mExpireMonthEditText.setText(selectCardInfo.getExpireMonth());
				mExpireYearEditText.setText(selectCardInfo.getExpireYear());
				// The CVN2 is masked with the same formatter used for the account name.
				mCvn2EditText.setText(PayUtils.formatMaskName(selectCardInfo.getCvn2()));

				mAccNameEditText.setText(PayUtils.formatMaskName(selectCardInfo.getAccName()));
				mIdentityNoEditText.setText(PayUtils.formatMaskIdentityNo(selectCardInfo.getIdentityNo()));
				mTelEditText.setText(PayUtils.formatMaskPhoneNumber(selectCardInfo.getTel()));

				iconClearCardInfo.setVisibility(View.VISIBLE);
				imgGetCardList.setVisibility(View.GONE);

				// The fields are locked because they hold masked text; toNext sends the raw values
				// from selectCardInfo, not the field text.
				mCardNoEditText.setEnabled(false);

				mExpireMonthEditText.setEnabled(false);

				mExpireYearEditText.setEnabled(false);

				mCvn2EditText.setEnabled(false);

				mAccNameEditText.setEnabled(false);

				mIdentityNoEditText.setEnabled(false);

				mTelEditText.setEnabled(false);

			}
		}

	};

	@Event(R.id.btn_next)
	private void onNextButtonClick(View view) {

		toNext();

	}

	private void toNext() {

		// Manual entry path: fields are checked in screen order, and the first failure shows a
		// toast, focuses that field and returns without any request.
		if (selectCardInfo == null) {

			// 银行卡卡号
			String cardNo = mCardNoEditText.getText().toString().trim().replace(" ", "");
			String expireMonth = mExpireMonthEditText.getText().toString().trim();
			// 银行卡有限期年
			String expireYear = mExpireYearEditText.getText().toString().trim();
			// 三位验证码
			String cvn2 = mCvn2EditText.getText().toString().trim();
			// 账号名称
			String accName = mAccNameEditText.getText().toString().trim();
			// 身份证号码
			String identityNo = mIdentityNoEditText.getText().toString().trim();
			// 手机号码
			String tel = mTelEditText.getText().toString().trim().replace(" ", "");

			if (TextUtils.isEmpty(cardNo)) {
				Toast.makeText(this, "请输入银行卡号", Toast.LENGTH_SHORT).show();
				mCardNoEditText.requestFocus();
				return;
			}

			// The month must be exactly two characters, such as "07"; the picker writes it with
			// %02d, so a picked month always passes.
			if (TextUtils.isEmpty(expireMonth) || expireMonth.length() != 2) {
				Toast.makeText(this, "请输入两位卡有效期月份", Toast.LENGTH_SHORT).show();
				mExpireMonthEditText.requestFocus();
				return;
			}

			// The year must be exactly four characters; the picker writes it with %04d, e.g. 2030
			// becomes "2030".
			if (TextUtils.isEmpty(expireYear) || expireYear.length() != 4) {
				Toast.makeText(this, "请输入卡有效期年份", Toast.LENGTH_SHORT).show();
				mExpireYearEditText.requestFocus();
				return;
			}

			// Only the length is checked here, three characters, not whether they are digits.
			if (TextUtils.isEmpty(cvn2) || cvn2.length() != 3) {
				Toast.makeText(this, "请输入三位卡验证码", Toast.LENGTH_SHORT).show();
				mCvn2EditText.requestFocus();
				return;
			}

			if (TextUtils.isEmpty(accName)) {
				Toast.makeText(this, "请输入账号名称", Toast.LENGTH_SHORT).show();
				mAccNameEditText.requestFocus();
				return;
			}

			if (TextUtils.isEmpty(identityNo)) {
				Toast.makeText(this, "请输入正确的身份证号", Toast.LENGTH_SHORT).show();
				mIdentityNoEditText.requestFocus();
				return;
			}

			// After the empty check, the number must match the 15-digit or 18-character form
			// tested by idCardNumber.
			if (!idCardNumber(identityNo)) {
				Toast.makeText(this, "请输入正确的身份证号", Toast.LENGTH_SHORT).show();
				mIdentityNoEditText.requestFocus();
				return;
			}

			// The phone is only checked for being non-empty; spaces were stripped when it was
			// read.
			if (TextUtils.isEmpty(tel)) {
				Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
				mTelEditText.requestFocus();
				return;
			}

			// 保存数据到bean
			CardInfo cardInfo = new CardInfo();

			// The card number is stored with all spaces removed.
			cardInfo.setCardNo(cardNo);
			cardInfo.setAmount(this.amount);
			cardInfo.setExpireMonth(expireMonth);
			// 客户自定义年份全部以4位展示 (例如：2016) 程序自行转换为两位 (例：16)
			cardInfo.setExpireYear(expireYear);
			cardInfo.setCvn2(cvn2);
			cardInfo.setAccName(accName);
			cardInfo.setIdentityNo(identityNo);
			cardInfo.setTel(tel);

			cardInfo.setOrderId(orderId);
			// The same id is stored as order id and shop order id; on success the order id is
			// later replaced by the server message.
			cardInfo.setShopOrderId(orderId);
			cardInfo.setOrderType(orderType);
			cardInfo.setLoginUser(getApp().getUserInfo().getTel());

			// onlinePay reads the card data back from the app object, so this must happen before
			// the worker thread starts.
			getApp().setOnlinePayInfo(cardInfo);
		} else {
			// Saved-card path: the stored card fields are kept and only the order fields are
			// replaced by this screen's values.
			selectCardInfo.setAmount(amount);
			selectCardInfo.setOrderId(orderId);
			selectCardInfo.setShopOrderId(orderId);
			selectCardInfo.setOrderType(orderType);
			getApp().setOnlinePayInfo(selectCardInfo);
		}

		// The progress dialog is hidden in onlinePay once the HTTP call returns, or in the catch
		// below.
		DialogUtils.showProgressDialog(this, "正在交易请求，请稍后...");

		// The network call runs off the main thread; the dialogs onlinePay shows are posted
		// through runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {

				try {

					onlinePay();
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DialogUtils.hideProgressDialog(OnlinePayStep1Activity.this);
							DialogUtils.alertDialog("错误提示", "交易失败，出现异常", DialogUtils.ICON_ERROR, OnlinePayStep1Activity.this, null);
						}
					});
				}

			}
		}).start();

	}

	/**
	 * 验证身份证号码
	 * 
	 * @param number
	 */
	private boolean idCardNumber(String number) {
		// Accepts 15 digits, or 17 digits followed by a digit, X or x; matches() needs the whole
		// string to fit, so a 16-digit value fails.
		String reg = "^\\d{15}|^\\d{17}([0-9]|X|x)$";
		return isCorrect(reg, number);
	}

	public static boolean isCorrect(String reg, String str) {
		// The pattern is compiled on each call and must cover the entire input.
		return Pattern.compile(reg).matcher(str).matches();
	}

	/** 生成订单号：年月日时分秒毫秒+3位随机数 */
	private String createOrderId() {

		// Gives 17 timestamp digits; three zero-padded random digits follow, e.g. a draw of 7 adds
		// "007", for 20 characters in all.
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String data = sdfDate.format(new Date());
		String date = new StringBuilder(data).append(String.format("%03d", new Random().nextInt(1000))).toString();
		return date;
	}

	@Override
	protected void initView() {
		super.initView();

		boolean isUserLogined = this.isLoginAndLoadConfig();

		if (!isUserLogined) {
			finish();
		}

		amount = getIntent().getStringExtra(KEY_PAY_AMOUNT);
		orderId = getIntent().getStringExtra(KEY_ORDER_ID);
		goodsName = getIntent().getStringExtra(KEY_GOODS_NAME);
		orderType = getIntent().getStringExtra(KEY_ORDER_TYPE);

		// Without an order id from the intent, the generated one is shown and sent.
		if (orderId == null || orderId.equals("")) {
			orderId = this.createOrderId();
		}
		// Order type defaults to "0"; only "1" shows the goods info here and adds shopOrderId in
		// onlinePay.
		if (orderType == null || orderType.equals("")) {
			orderType = "0";
		}

		if (orderType.equals("1")) {
			layoutGoodsInfo.setVisibility(View.VISIBLE);
			textGoodsName.setText(goodsName);
		}

		mOrderIdTextView.setText(orderId);
		// String.valueOf turns a missing amount extra into the text "null" before the currency
		// suffix.
		mAmountTextView.setText(new StringBuilder(String.valueOf(amount)).append("元").toString());

		// 格式化检测手机号码输入框
		mTelEditText.addTextChangedListener(new PhoneNumberTextWatcher(mTelEditText));
		mCardNoEditText.addTextChangedListener(new CardNoTextWatcher(mCardNoEditText));

		// Payer fields are prefilled from the logged-in user's profile and stay editable.
		mTelEditText.setText(getUserInfo().getTel());
		mIdentityNoEditText.setText(getUserInfo().getIdentityNo());
		mAccNameEditText.setText(getUserInfo().getSettleAccName());
		
		List<CardInfo> listCard = CardInfo.getCardInfoList();

		// The wallet icon is hidden when no cards are saved, so the list dialog cannot open empty.
		if (listCard == null || listCard.size() == 0) {
			imgGetCardList.setVisibility(View.GONE);
		}

		datePickerDialog = new DatePickerDialog(this, "请选择有效期");
		datePickerDialog.setDatePickerListener(new DatePickerDialog.DatePickerListener() {

			@Override
			public void onResult(int year, int month, int day) {

				// Picked values are kept so reopening the dialog shows the last choice; the day is
				// not used.
				expireYear = year;

				expireMonth = month;

				mExpireYearEditText.setText(String.format("%04d", year));
				mExpireMonthEditText.setText(String.format("%02d", month));

			}
		});
		
		iconClearCardInfo.setIcon(App.instance.getIconValue("icon_clear"));
		imgGetCardList.setIcon(App.instance.getIconValue("icon_user_wallet"));

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Step-two result: success passes RESULT_OK up and closes this screen; any other result
		// sets -2 but leaves the screen open for another try.
		if (requestCode == REQUEST_PHONE_VERIFY) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			} else {
				setResult(-2);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before xUtils injection binds the @ViewInject fields and @Event
		// handlers, and initView needs those views.
		setContentView(R.layout.activity_online_pay_step1);
		// 注入xutils视图
		x.view().inject(this);
		initView();

	}

	public void onlinePay() {
		CardInfo cardInfo = getApp().getOnlinePayInfo();
		Map<String, String> params = new HashMap<String, String>();
		// The merchant number is sent as the buyer or merchant id and also starts the signature
		// string.
		String buyer = getApp().getUserInfo().getMerchantNo();

		params.put("cmd", "payApply");

		// Pay type "0" uses one set of parameter names; any other value uses the alternate names
		// below and a two-digit year.
		if (getApp().getUserInfo().getOlPayType().equals("0")) {
			params.put("buyer", buyer);
			params.put("bankCardNo", cardInfo.getCardNo());
			params.put("amount", cardInfo.getAmount());
			params.put("expireMonth", cardInfo.getExpireMonth());
			params.put("expireYear", cardInfo.getExpireYear());
			params.put("cvn2", cardInfo.getCvn2());
			params.put("payerName", cardInfo.getAccName());
			params.put("certNo", cardInfo.getIdentityNo());
			params.put("payerMobNo", cardInfo.getTel());
		} else {
			params.put("merchantId", buyer);
			params.put("cardNo", cardInfo.getCardNo());
			params.put("amount", cardInfo.getAmount());
			params.put("expireMonth", cardInfo.getExpireMonth());

			String expireyear = cardInfo.getExpireYear();
			// Only a four-character year is sent, cut to its last two digits, e.g. "2030" becomes
			// "30".
			if (expireyear.length() == 4) {
				expireyear = expireyear.substring(2);
				params.put("expireYear", expireyear);
			}

			params.put("cvv2", cardInfo.getCvn2());
			params.put("owner", cardInfo.getAccName());
			params.put("certNo", cardInfo.getIdentityNo());
			params.put("phone", cardInfo.getTel());
		}
		// The pay type is sent in both cases along with the key and order type.
		params.put("type", getApp().getUserInfo().getOlPayType());
		params.put("buyerKey", ONLINE_BUYER_KEY);
		params.put("orderType", orderType);

		if (orderType.equals("1")) {
			params.put("shopOrderId", orderId);
		}
		// 参数缺一不可
		StringBuilder signData = new StringBuilder();
		// The signature input is a plain concatenation with no separators: buyer, amount, card
		// number, identity number, phone, then the key constant; the order is part of the signed
		// value.
		signData.append(buyer);
		signData.append(cardInfo.getAmount());
		signData.append(cardInfo.getCardNo());
		signData.append(cardInfo.getIdentityNo());
		signData.append(cardInfo.getTel());
		signData.append(ONLINE_BUYER_KEY);

		// The MD5Utils digest of that string is sent as buyerSign.
		String sign = MD5Utils.encrypt(signData.toString());
		System.out.println("sign=" + sign);
		params.put("buyerSign", sign);

		// Blocking POST on the worker thread; a null response is treated below as a network
		// failure.
		String response = HttpUtils.httpPost(App.instance.getRequestUrl().onlineUrl(), params);
		DialogUtils.hideProgressDialog(this);
		if (response != null) {
			try {
				JSONObject jsonobject = new JSONObject(response);
				// getBoolean and getString throw when a key is missing or has the wrong type,
				// which leads to the generic failure alert in the catch below.
				Boolean success = jsonobject.getBoolean("success");
				String message = jsonobject.getString("message");
				if (success) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							try {
								// On success the server message replaces the current pay record's
								// order id before step two starts.
								getApp().getOnlinePayInfo().setOrderId(message);
								Intent intent = new Intent(OnlinePayStep1Activity.this, OnlinePayStep2Activity.class);
								startActivityForResult(intent, REQUEST_PHONE_VERIFY);
							} catch (Exception e) {

							}
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// On failure the server message is shown as it is.
							DialogUtils.alertDialog("错误提示", message, DialogUtils.ICON_ERROR, OnlinePayStep1Activity.this, null);
						}
					});
				}
			} catch (Exception e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DialogUtils.alertDialog("错误提示", "交易失败,出现异常", DialogUtils.ICON_ERROR, OnlinePayStep1Activity.this, null);
					}
				});
			}
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A null response is reported as a network problem.
					DialogUtils.alertDialog("错误提示", "交易失败，请检测网络状态!", DialogUtils.ICON_ERROR, OnlinePayStep1Activity.this, null);
				}
			});
		}
	}

}
