/*
 * Lets the user enter an amount to charge to the credit card picked on QuickPayCreditListActivity,
 * which it reads from that class's static field, then validates it and opens TradeConfirmActivity.
 * onCreate sets the layout, injects the annotated views and handlers with xUtils, and only then
 * calls initView, which fills the card details or closes the screen when no card is selected. The
 * Next handler checks the amount against the limits in App and against the time since quick pay
 * was opened. A RESULT_OK from the confirm screen closes this screen as well.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.model.AuthCreditCard;
import com.zalraria.model.PayType;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.BankResUtils;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.PayUtils;

import java.util.Calendar;
import java.util.Date;

import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class QuickPayInputAmtActivity extends BaseActivity {
	@ViewInject(R.id.image_bank)
	ImageView imageBank;
	@ViewInject(R.id.edit_amount)
	EditText editAmount;
	@ViewInject(R.id.text_bank_name)
	TextView textBankName;
	@ViewInject(R.id.text_card_no)
	TextView textCardNo;
	@ViewInject(R.id.text_card_type)
	TextView textCardType;
	@ViewInject(R.id.text_tip)
	TextView textTip;

	AuthCreditCard selectAuthCreditCard;

	@Override
	protected void initView() {
		super.initView();
		
		// The card comes from a static field on the list screen, and it is read again when the
		// Intent is built, so that field must still hold the card when Next is pressed.
		selectAuthCreditCard = QuickPayCreditListActivity.selectAuthCreditCard;

		if (selectAuthCreditCard == null) {
			finish();
			return;
		}

		textBankName.setText(selectAuthCreditCard.getBankName());
		String cardNo = selectAuthCreditCard.getAcctNo();
		// Shows only the last four characters of the account number; for example
		// "6222000012345678" becomes "5678". The number must have at least four characters.
		String cardNo_last = cardNo.substring(cardNo.length() - 4);
		textCardNo.setText("尾号" + cardNo_last);
		textCardType.setText(selectAuthCreditCard.getCardType());

		// The image URL is the bank image endpoint plus an img query value that BankResUtils maps
		// from the bank name.
		String imgUrl = App.instance.getRequestUrl().bankImageUrl()
				+ "?img=" + BankResUtils.getBankImgName(selectAuthCreditCard.getBankName());
		x.image().bind(imageBank,imgUrl);

		textTip.setText(PayUtils.parseString(QuickPayInputAmtActivity.this, App.instance.getQuickPayMessage()));
	}

	@Event(R.id.img_back)
	private void onBackButtonClick(View v) {
		// Tells the caller the user backed out instead of completing a payment.
		this.setResult(Activity.RESULT_CANCELED);
		this.finish();
	}

	@Event(R.id.btn_next)
	private void onNextButtonClick(View v) {
		// Spaces are stripped first, so "1 000" is checked and sent as "1000".
		String amountValue = editAmount.getText().toString().replace(" ","");

		// An amount with a trailing dot such as "12." is rejected before parsing. An empty string
		// does not end with ".", so it falls through to the empty check.
		if(amountValue.endsWith(".")) {
			Toast.makeText(this, "请输入正确的交易金额", Toast.LENGTH_SHORT).show();
			editAmount.requestFocus();
		} else if (TextUtils.isEmpty(amountValue)) {
			Toast.makeText(this, "请输入交易金额", Toast.LENGTH_SHORT).show();
			editAmount.requestFocus();
		} else {
			float amount = Float.parseFloat(amountValue);

			// Limits are checked in order: below the minimum, above the maximum, then, when the
			// card holder's name differs from the user's settlement account name, above the
			// separate lower cap. Each failure shows an alert and stays on this screen.
			if (amount < getApp().getQuickPayMinAmount()) {
				DialogUtils.alertDialog("金额提示", "单笔交易金额不能小于" + getApp().getQuickPayMinAmount() + "元", DialogUtils.ICON_ALARM, QuickPayInputAmtActivity.this, null);
			} else if (amount > getApp().getQuickPayMaxAmount()) {
				DialogUtils.alertDialog("金额提示", "单笔交易金额不能大于" + getApp().getQuickPayMaxAmount() + "元", DialogUtils.ICON_ALARM, QuickPayInputAmtActivity.this, null);
			} else if (!selectAuthCreditCard.getAcctName().equals(getApp().getUserInfo().getSettleAccName())
					&& amount > getApp().getQuickPayOtherMaxAmount()) {
				DialogUtils.alertDialog("金额提示", "单笔交易金额不能大于" + getApp().getQuickPayOtherMaxAmount() + "元", DialogUtils.ICON_ALARM, QuickPayInputAmtActivity.this, null);
			} else {
				// 限制使用30分钟内
				Date openDate = getApp().getUserInfo().getOpenQuickPayDate();

				// With no recorded open time the waiting check is skipped and the trade proceeds.
				if (openDate != null) {
					Calendar cal = Calendar.getInstance();
					long current = cal.getTimeInMillis(); // 当前时间的毫秒数

					cal.setTime(openDate);
					long open = cal.getTimeInMillis(); // 开通时间的毫秒数
					long mill = (long) (30 * 60 * 1000); // 30分钟的毫秒数
					// For example, opened 12 minutes ago gives 720000 ms, which is less than
					// 1800000 ms, so a toast is shown and the method returns without navigating.
					if (current - open < mill) {

						Toast.makeText(QuickPayInputAmtActivity.this, "极速收款开通未满30分钟", Toast.LENGTH_LONG).show();
						return;
					}
				}

				try {
					Intent it = new Intent(this, TradeConfirmActivity.class);
					// The amount is passed as the cleaned string, not as the parsed float.
					it.putExtra("payType", PayType.QUICKPAY.getIntValue());
					it.putExtra("amount", amountValue);
					it.putExtra("card_No", QuickPayCreditListActivity.selectAuthCreditCard.getAcctNo());
					// Request code 4098 must match the check in onActivityResult.
					this.startActivityForResult(it, 4098);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful confirm closes this screen. Any other result leaves the user here to
		// change the amount.
		if(requestCode == 4098 && resultCode == Activity.RESULT_OK) {
			this.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_pay_input_amt);
		x.view().inject(this);
		// initView runs after injection because it writes to the injected views.
		initView();
	}
}
