/*
 * Collects a credit card number, holder name, identity number and bank-registered phone, and
 * validates them locally. It then posts them with the merchant number as an "addCreditCard"
 * command to the quick-pay URL. Validation stops at the first failing field with a toast and moves
 * focus to that field. The request runs in an AsyncTask handed to putAsyncTask. A JSON reply with
 * success true sets RESULT_OK and closes the screen; otherwise the server message is shown as a
 * toast. initView attaches text watchers to the phone and card fields and can prefill the card
 * from the "cardNo" extra.
 */
package com.zalraria.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.watcher.CardNoTextWatcher;
import com.zalraria.ui.view.watcher.PhoneNumberTextWatcher;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class QuickPayAddCreditActivity extends BaseActivity {

	@ViewInject(R.id.btn_next)
	Button btnNext;
	@ViewInject(R.id.edit_card_no)
	EditText editCardNo;
	@ViewInject(R.id.edit_tel)
	EditText editTel;
	@ViewInject(R.id.edit_acct_name)
	EditText editAcctName;
	@ViewInject(R.id.edit_identity_id)
	EditText editIdentityId;

	public static String cardNo = "";

	@Event(R.id.btn_back)
	private void onBackButtonClick(View v) {
		finish();
	}

	@Event(R.id.btn_next)
	private void onNextButtonClick(View v) {
		// Spaces are removed from the card number and phone before checking and sending, e.g.
		// "1234 5678" becomes "12345678"; name and identity number are taken as typed.
		final String acctNo = editCardNo.getText().toString().replace(" ","");
		final String tel = editTel.getText().toString().replace(" ","");
		final String acctName = editAcctName.getText().toString();
		final String identityId = editIdentityId.getText().toString();

		// Checks run in this order: card, name, name length, identity, phone; a 9-character name
		// fails the length check, while 8 passes.
		if(TextUtils.isEmpty(acctNo)){
			Toast.makeText(this,
					"请输入信用卡号", Toast.LENGTH_SHORT)
					.show();
			editCardNo.requestFocus();
			return;
		}
		if(TextUtils.isEmpty(acctName)){
			Toast.makeText(this, "请输入持卡人姓名",
					Toast.LENGTH_SHORT).show();
			editAcctName.requestFocus();
			return;
		}
		if(acctName.length() > 8) {
			Toast.makeText(this, "持卡人姓名不能超过8位",
					Toast.LENGTH_SHORT).show();
			editAcctName.requestFocus();
			return;
		}
		if(TextUtils.isEmpty(identityId)){
			Toast.makeText(this, "请输入身份证号",
					Toast.LENGTH_SHORT).show();
			editIdentityId.requestFocus();
			return;
		}
		if(TextUtils.isEmpty(tel)){
			Toast.makeText(this, "请输入银行预留手机号",
					Toast.LENGTH_SHORT).show();
			editTel.requestFocus();
			return;
		}

		// The progress dialog is hidden from the background task, either once the POST returns or
		// in the catch block.
		DialogUtils.showProgressDialog(this, "正在认证信用卡信息...");

		final Map<String,String> postParams = new HashMap<String, String>();
		postParams.put("cmd", "addCreditCard");
		postParams.put("merchantId", getApp().getUserInfo().getMerchantNo());
		postParams.put("acctNo", acctNo);
		postParams.put("tel", tel);
		postParams.put("acctName", acctName);
		postParams.put("identityId", identityId);

		AsyncTask<String, String, Boolean> asyn = new AsyncTask<String, String, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				try{
					// Blocking POST on the task's background thread; a null or empty reply hides
					// the dialog and returns false with no message shown.
					String s = HttpUtils.httpPost(App.instance.getRequestUrl().quickpayUrl(), postParams);
					// 取消进度提示
					DialogUtils.hideProgressDialog(QuickPayAddCreditActivity.this);
					if (s == null || s.equals("")) {
						return false;
					}
					JSONObject jo = new JSONObject(s);
					// The reply must be JSON with a boolean "success" and a string "message"; a
					// missing key or an unparsable body throws and lands in the catch, which hides
					// the dialog with a network-failure text.
					boolean success = jo.getBoolean("success");
					final String message = jo.getString("message");
					if(success){
						// UI work is posted to the main thread because doInBackground runs off it;
						// RESULT_OK is set before finish so the caller receives it.
						QuickPayAddCreditActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setResult(RESULT_OK);
								Toast.makeText(QuickPayAddCreditActivity.this,message,Toast.LENGTH_SHORT).show();
								QuickPayAddCreditActivity.this.finish();
							}
						});
						return true;
					}else{
						QuickPayAddCreditActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(QuickPayAddCreditActivity.this, message, Toast.LENGTH_SHORT).show();
							}
						});
						return false;
					}
				}catch (Exception e){
					DialogUtils.hideProgressDialog(QuickPayAddCreditActivity.this,"添加失败，请检查网络");
				}
				return false;
			}
		};
		// The task is given to BaseActivity's putAsyncTask rather than executed here; no
		// onPostExecute is overridden, so the Boolean result is not used on the UI thread.
		putAsyncTask(asyn);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_pay_add_credit);

		x.view().inject(this);

		initView();
	}

	@Override
	protected void initView() {
		super.initView();

        // finish() does not return from initView, so the watchers and prefill below are still set
        // up.
        if(!this.isLoginAndLoadConfig()){
            this.finish();
        }

		editTel.addTextChangedListener(new PhoneNumberTextWatcher(editTel));

		editCardNo.addTextChangedListener(new CardNoTextWatcher(editCardNo));
		// This local shadows the static cardNo field; only a non-empty extra prefills the card
		// field.
		String cardNo = getIntent().getStringExtra("cardNo");
		if(cardNo != null && !cardNo.equals("")){
			editCardNo.setText(cardNo);
		}

	}
}
