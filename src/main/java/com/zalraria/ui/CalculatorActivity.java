/*
 * Keypad screen where a merchant types a sale amount and then starts either a phone payment or a
 * POS card transaction. Digit taps go through DigitListener, which edits the shared amount string
 * under input rules; each accepted edit calls refreshDisplay, which calls disableConfirm to hide
 * the pay prompt and set the countdown to 2. A background thread lowers that countdown every 500
 * ms and, when it reaches zero, posts enableConfirm to the UI thread, so the prompt returns
 * between half a second and a second after typing stops. Tapping the amount area runs
 * amountClickListener, which checks the configured limits for the current PayType and either opens
 * OnlinePayActivity or closes this screen and hands the amount to the transaction process.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.config.AppConfig;
import com.zalraria.core.PayType;
import com.zalraria.pospay.ConsumeTrans;
import com.zalraria.pospay.TransResultListener;
import com.zalraria.pospay.TransactionProcess;
import com.zalraria.ui.popup.PayChoicePopup;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.FormatUtils;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * 主计算器界面
 * 
 * 支持POS、手机支付
 * 
 */
public class CalculatorActivity extends BaseActivity implements
		PayChoicePopup.PayChoiceListener {

	/**
	 * Each tap deletes one character; a long press clears the whole entry through reset().
	 */
	ImageButton backButton;

	/** 当前累积数 */
	private double accumulator;
	/** 当前输入数字（被一个操作符与累积数作用） */
	String amount = "";
	/** 当前操作符 */
	private String operator;
	/** 操作表达式 */
	String expression = "";
	/**
	 * When true, the next digit starts a fresh entry: a leading point is ignored, "00" is cut to
	 * "0" and a "0.00" placeholder is discarded.
	 */
	private boolean resetPending;

	// 运算操作符
	private Button[] operatorButtons = new Button[5];
	// 数字，小数点
	private Button[] numberButtons = new Button[12];
	private TextView resultText = null;
	/**
	 * At least one integer digit and exactly two decimals, so 3.5 formats as "3.50" and 0 as
	 * "0.00".
	 */
	DecimalFormat decimalFormat = new DecimalFormat("######0.00");
	// 当前支付方式
	PayType payType = PayType.ONLINEPAY;
	/**
	 * Opens the pay-type popup when online pay is enabled; otherwise it behaves like tapping the
	 * amount area.
	 */
	LinearLayout payButton;
	// 显示界面当前支付方式提示
	TextView tipText;
	// 显示支付按钮提示
	TextView payButtonText;
	// 显示前置提示文本框
	TextView confirmTipText;
	// 前置提示图标
	ImageView confirmImage;
	ImageView tipImage, tipButtonImage;

	/**
	 * Tappable amount area; its background turns blue while a payment can be started.
	 */
	LinearLayout amountLayout;
	// 显示日期
	TextView dateText;
	// 在点击支付前等待最终的数据输入
	int countdown = 3;
	// 计时线程是否继续运行
	volatile boolean running = true;
	// 是否可以支付
	boolean amountReady = false;
	PayChoicePopup payChoicePopup;

	/**
	 * 重置
	 */
	private void reset() {
		// Returns to a zero display; operator "=" means the next operator press simply loads the
		// typed number.
		this.amount = "";
		this.expression = "";
		this.accumulator = 0;
		this.resetPending = true;
		this.operator = "=";
		resultText.setText("￥0.00");
		disableConfirm();
	}

	/**
	 * 刷新输入数字显示
	 */
	private void refreshDisplay() {
		if (this.expression == null)
			this.expression = "";
		// Each edit also withdraws the pay prompt and restarts the countdown, so the prompt only
		// comes back once input pauses.
		resultText.setText("￥" + this.amount);
		disableConfirm();
	}

	/**
	 * 可进行支付操作
	 */
	private void enableConfirm() {
		try {
			// Empty input throws NumberFormatException and the catch calls disableConfirm,
			// restarting the countdown; an amount such as "0" or "12." leaves the prompt off and
			// the countdown unchanged.
			if (Float.parseFloat(amount) > 0 && !amount.endsWith(".")) {
				if (payType == PayType.POSPAY) {
					this.confirmTipText.setText("点击POS刷卡");
				} else {
					this.confirmTipText.setText("点击手机支付");
				}
				confirmImage.setVisibility(View.VISIBLE);
				amountLayout.setBackgroundResource(R.drawable.income_input_blue);
				resultText.setTextColor(Color.WHITE);
				// amountReady gates amountClickListener; the next edit clears it again through
				// disableConfirm.
				amountReady = true;
			}
		} catch (Exception e) {
			disableConfirm();
		}
	}

	/**
	 * 不能进行支付操作
	 */
	private void disableConfirm() {
		confirmImage.setVisibility(View.INVISIBLE);
		amountLayout.setBackgroundResource(R.drawable.income_input);
		resultText.setTextColor(getResources().getColor(R.color.calc_amount_color));
		confirmTipText.setText("");
		// The timer thread reads and decrements countdown under the same monitor, so this reset
		// cannot be lost between its read and its write.
		synchronized (this) {
			countdown = 2;
		}
		amountReady = false;
	}

	@Override
	protected void initViews() {
		super.initViews();

		// 未就绪时直接退出
		if (!isReady()) {
			finish();
		}

		payButton = (LinearLayout) findViewById(R.id.btn_pay);
		payButton.setClickable(true);
		payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With online pay enabled the popup lets the user pick the pay type; otherwise
				// startup selected POS and the tap goes straight to the amount handler.
				if (AppConfig.getInstance().isOnlinePayEnabled()) {
					payChoicePopup.showAtLocation(payButton,
							Gravity.BOTTOM | Gravity.RIGHT, 130, 30);
				} else {
					amountClickListener.onClick(view);
				}
			}
		});
		dateText = (TextView) findViewById(R.id.tv_date);
		dateText.setText(FormatUtils.formatDate(new Date(), "日期:yyyy-MM-dd"));
		tipText = (TextView) findViewById(R.id.tv_tip);
		payButtonText = (TextView) findViewById(R.id.tv_btn_pay_text);
		confirmTipText = (TextView) findViewById(R.id.tv_confirm_tip);
		tipImage = (ImageView) findViewById(R.id.image_tip);
		tipButtonImage = (ImageView) findViewById(R.id.btn_image_tip);
		confirmImage = (ImageView) findViewById(R.id.img_confirm);		
		amountLayout = (LinearLayout) findViewById(R.id.ll_amount_ctl);
		amountLayout.setClickable(true);
		amountLayout.setOnClickListener(amountClickListener);
	
		numberButtons[0] = (Button) this.findViewById(R.id.num0);
		numberButtons[1] = (Button) this.findViewById(R.id.num00);
		numberButtons[2] = (Button) this.findViewById(R.id.num1);
		numberButtons[3] = (Button) this.findViewById(R.id.num2);
		numberButtons[4] = (Button) this.findViewById(R.id.num3);
		numberButtons[5] = (Button) this.findViewById(R.id.num4);
		numberButtons[6] = (Button) this.findViewById(R.id.num5);
		numberButtons[7] = (Button) this.findViewById(R.id.num6);
		numberButtons[8] = (Button) this.findViewById(R.id.num7);
		numberButtons[9] = (Button) this.findViewById(R.id.num8);
		numberButtons[10] = (Button) this.findViewById(R.id.num9);
		numberButtons[11] = (Button) this.findViewById(R.id.point);

		// 查找控件
		resultText = (TextView) findViewById(R.id.result);
		// 为各按钮设置监听器，为了实现方便，采用两个监听器实例表示所有按钮的监听器
		this.reset();
		DigitListener dl = new DigitListener();
		OperatorListener ol = new OperatorListener();
		for (Button button : operatorButtons) {
			if (button != null)
				button.setOnClickListener(ol);
		}
		for (Button button : numberButtons) {
			button.setOnClickListener(dl);
		}

		// 启动信息显示线程
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Ends once onDestroy clears running; the flag is volatile so this thread sees the
				// change.
				while (running) {
					int current;
					synchronized (CalculatorActivity.this) {
						current = --countdown;
					}
					// Only the exact value 0 fires: after an edit sets 2, the ticks give 1 and
					// then 0. The value then keeps falling below zero, so enableConfirm is not
					// requested again until the next edit resets it.
					if (current == 0) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								enableConfirm();
							}
						});
						// Skips the sleep; the next pass drops to -1 and then sleeps as usual.
						continue;
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
			}
		}).start();
		
		backButton = (ImageButton) findViewById(R.id.back);
		backButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				reset();
				return true;
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String oldText = amount;
				// The "0.00" placeholder is never trimmed; otherwise the last character goes, e.g.
				// "12.5" becomes "12.". Removing the final character leaves "", which becomes
				// "0.00" with resetPending set so the next digit replaces it.
				if (oldText.length() > 0 && !oldText.equals("0.00")) {
					oldText = oldText.substring(0, oldText.length() - 1);
					amount = oldText;
					refreshDisplay();
				}
				if (amount.equals("")) {
					amount = "0.00";
					resetPending = true;
					refreshDisplay();
				}
			}
		});

		// 128 dp converted to pixels for the popup height.
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 128, getResources().getDisplayMetrics());
		payChoicePopup = new PayChoicePopup(this, ViewGroup.LayoutParams.WRAP_CONTENT, height);
		payChoicePopup.setListener(this);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Online pay starts selected only when it is both enabled and configured as the default;
		// in every other case POS is used.
		if (AppConfig.getInstance().isOnlinePayEnabled() && AppConfig.getInstance().isOnlinePayDefault()) {
			switchToOnlinePay();
		} else {
			switchToPos();
		}
		if (!AppConfig.getInstance().isOnlinePayEnabled()) {
			// With no choice to offer, this label overrides the one switchToPos just set.
			payButtonText.setText("确认收款");
		}

	}

	@Override
	public void switchToPos() {
		// Called from startup and from the pay-choice popup; the closing disableConfirm clears the
		// prompt and restarts the countdown, so enableConfirm later writes the wording for the new
		// type.
		payType = PayType.POSPAY;
		tipText.setText("当前使用POS支付");
		confirmTipText.setHint("请输入金额");
		payButtonText.setText("POS支付");
		if (amountReady) {
			confirmTipText.setText("点击POS刷卡");
		}
		tipImage.setImageDrawable(getResources().getDrawable(R.drawable.keyboard_card_bt));
		tipButtonImage.setImageDrawable(getResources().getDrawable(R.drawable.keyboard_card_bt));
		disableConfirm();
	}

	@Override
	public void switchToOnlinePay() {
		// Same steps as switchToPos, for phone payment.
		payType = PayType.ONLINEPAY;
		tipText.setText("当前使用手机支付");
		confirmTipText.setHint("请输入金额");
		payButtonText.setText("手机支付");
		if (amountReady) {
			confirmTipText.setText("点击手机支付");
		}
		tipImage.setImageDrawable(getResources().getDrawable(R.drawable.onlinepay));
		tipButtonImage.setImageDrawable(getResources().getDrawable(R.drawable.onlinepay));
		disableConfirm();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is set, so this call comes
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calculator);
		this.initViews();
	}

	@Override
	protected void onDestroy() {
		// Lets the countdown thread's loop finish.
		running = false;
		super.onDestroy();
	}

	/**
	 * 内部类，负责监听数字以及小数点的输入事件，事件的实质是将引起当前按钮上标示的数字或小数点追加到当前显示的数字中去
	 */
	private class DigitListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			String oldText = amount;
			// The button's label is the text appended, so the "00" key adds two zeros at once.
			String ch = ((Button) v).getText().toString();
			// 如果刚刚按下一个运算符按钮
			if (resetPending) {
				// 如果第一次按下的时小数点
				if (ch.equals(".")) {
					// A point cannot open an entry.
					return;
				}
				else if((oldText.equals("0") || oldText.equals("0.") || oldText.equals("0.0"))&&ch.equals("00")){
					return;
				}
				else if (ch.equals("00")) {
					// At the start of an entry "00" adds a single zero.
					ch = "0";
				}
				// Drop the "0.00" placeholder left by the back button.
				if (oldText.equals("0.00")) {
					oldText = "";
				}
				resetPending = false;
			} else {
				// 已经输入了小数点，再次输入小数点是无效的
				if (oldText.indexOf(".") != -1 && ch.equals(".")) {
					// The first branch to match decides; a key that reaches none of the returns is
					// appended below.
					return;
				}
				else if (oldText.equals("-") && ch.equals(".")) {
					return;
				}
				else if (oldText.equals("0")&&ch.equals("00")) {
					return;
				}
				// A lone leading zero is replaced by the next digit, e.g. "0" then "7" gives "7",
				// but kept before a point to give "0.".
				if (oldText.equals("0") && !ch.equals(".")) {
					oldText = "";
				}
				if (oldText.equals("0.0") && ch.equals("0")) {
					return;
				}
				else if((oldText.equals("0") || oldText.equals("0.") || oldText.equals("0.0"))&&ch.equals("00")){
					return;
				}
				else if (oldText.length() > 6 && !ch.equals(".") && oldText.indexOf(".")==-1) {
					// Once text without a point is longer than six characters, only a point is
					// still accepted.
					return;
				}
				else{
					// The candidate is dropped if it has more than two decimals or over 12
					// characters: "12.3" plus "4" gives "12.34" and is kept, while one more digit
					// would make three decimals.
					String temp  =oldText + ch;
					if (temp.indexOf(".") != -1 && temp.substring(temp.indexOf(".")+1).length()>2) {
						return;
					}
					if(temp.length() > 12){
						return;
					}
				}
			}
			// Every accepted key ends here, and refreshDisplay restarts the pay-prompt countdown.
			oldText += ch;
			amount = oldText;
			refreshDisplay();
		}
	}

	/**
	 * 内部类，负责监听运算操作符的事件
	 */
	private class OperatorListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			String newOperator = (String) ((Button) v).getText();
			// 获取当前的参数值和运算符
			double oldNumber = 0;
			try {
				oldNumber = Double.parseDouble(amount);
			} catch (Exception e) {
			}
			// 如果不是小数点结束
			if (!amount.endsWith(".")) {
				// 如果上一次操作符为+
				if (operator.equals("+"))
					accumulator = oldNumber + accumulator;
				// 如果上一次操作符为-
				else if (operator.equals("-"))
					accumulator = accumulator - oldNumber;
				// 如果上一次操作符为*
				else if (operator.equals("*"))
					accumulator = oldNumber * accumulator;
				// 如果上一次操作符为/
				else if (operator.equals("/"))
					accumulator = accumulator / oldNumber;
				// 如果上一次操作符是等号
				else if (operator.equals("="))
					accumulator = oldNumber;
				// 如果当前操作不是等号
				if (!newOperator.equals("=")) {
					// 设置表达式
					expression = amount + newOperator;
					amount = "";
				} else {
					expression = "";
					amount = "" + decimalFormat.format(accumulator);
				}
				disableConfirm();
				refreshDisplay();
				// 重置运算符为当前运算符
				operator = newOperator;
			}
		}
	}

	OnClickListener amountClickListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// A tap before the countdown ends checks the amount at once instead of waiting.
			if (!amountReady) {
				enableConfirm();
			}
			if (amountReady) {
				if (payType == PayType.ONLINEPAY) {
					// amountReady is only set after this string parsed as a positive number, and
					// each later edit clears it.
					float amountMoney = Float.parseFloat(amount);
					// Limits come from AppConfig; an amount outside them shows a dialog and starts
					// nothing.
					if(amountMoney < AppConfig.getInstance().getOnlinePayMinAmount()){
						DialogUtils.showDialog("金额提示","单笔交易金额不能小于"+AppConfig.getInstance().getOnlinePayMinAmount()+"元",R.drawable.icon_alarm,CalculatorActivity.this,null);
						return ;
					}
					if(amountMoney > AppConfig.getInstance().getOnlinePayMaxAmount()){
						DialogUtils.showDialog("金额提示","单笔交易金额不能大于"+AppConfig.getInstance().getOnlinePayMaxAmount()+"元",R.drawable.icon_alarm,CalculatorActivity.this,null);
						return ;
					}
					// The amount goes on exactly as typed, e.g. "12.5", under the key "AMOUNT".
					Intent intent = new Intent(CalculatorActivity.this, OnlinePayActivity.class);
					intent.putExtra("AMOUNT", amount);
					startActivity(intent);
				} else {
					float amountMoney = Float.parseFloat(amount);
					if(amountMoney < AppConfig.getInstance().getPosMinAmount()){
						DialogUtils.showDialog("金额提示","单笔交易金额不能小于"+AppConfig.getInstance().getPosMinAmount()+"元",R.drawable.icon_alarm,CalculatorActivity.this,null);
						return ;
					}
					if(amountMoney > AppConfig.getInstance().getPosMaxAmount()){
						DialogUtils.showDialog("金额提示","单笔交易金额不能大于"+AppConfig.getInstance().getPosMaxAmount()+"元",R.drawable.icon_alarm,CalculatorActivity.this,null);
						return ;
					}
					try{
						// This screen closes first, then the consume transaction starts with the
						// amount under "amount"; with no transaction process available nothing is
						// started.
						finish();
						Bundle bundle = new Bundle();
						bundle.putString("amount", amount );
						final TransactionProcess pos = App.getInstance().getTransactionProcess();
						if(pos!=null){
							pos.startTrans(ConsumeTrans.class, bundle, true,true, new TransResultListener() {
								@Override
								public void onSuccess() {
									
								}
								@Override
								public void onFailure() {
								}
							});
						}
					}catch(Exception ee){
						ee.printStackTrace();
					}
				}
			} 
		}
	};
}
