/*
 * Collects a credit card number and its reserved phone number for a merchant whose account name
 * and ID number come from the app-wide MerchantInfo, verifies the card with the quickpay service,
 * and on success registers the merchant through the web app service. toNext validates the input
 * and writes it back into MerchantInfo; verifyCreditCard posts it on a background task; regMerc
 * then runs on its own thread and sends every MerchantInfo field. The manual audit link opens
 * another screen, and if that screen returns RESULT_OK this one passes the same result back.
 * onCreate must load merchantInfo before initView, because initView reads it.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.model.MerchantInfo;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.watcher.CardNoTextWatcher;
import com.zalraria.ui.view.watcher.PhoneNumberTextWatcher;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.UserUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class BindMerchantInfoStep3Activity extends BaseActivity {

    @ViewInject(R.id.et_credit_card_no)
    private EditText editCreditCardNo;

    @ViewInject(R.id.et_tel)
    private EditText editTel;

    @ViewInject(R.id.et_account_name)
    private EditText editAccountName;

    @ViewInject(R.id.et_id_no)
    private EditText etidno;

    @ViewInject(R.id.text_manual_audit)
    private TextView textManualAudit;

    private MerchantInfo merchantInfo;

    private static final int REQUEST_BANK_BARNCH = 102;
    /**
     * Request code for the manual audit screen; onActivityResult handles results for this code
     * only.
     */
    private static final int REQUEST_PHONE_SELECT = 103;

    private DialogUtils.DialogListener dialogListener = new DialogUtils.DialogListener() {

        @Override
        public void onClick(int which) {

        }
    };

    /**
     * xUtils binds these three view ids to this handler when x.view().inject runs in onCreate.
     */
    @Event({R.id.btn_next, R.id.text_manual_audit, R.id.icon_back})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.icon_back:
                finish();
                break;
            case R.id.btn_next:// 下一步
                toNext();
                break;
            case R.id.text_manual_audit:// 无法通过认证
                // The result is handled in onActivityResult, where RESULT_OK also closes this
                // screen.
                startActivityForResult(BindMerchantInfoStep3ManualAuditActivity.class, REQUEST_PHONE_SELECT);
                break;
        }
    }

    private void toNext() {
        // Spaces are stripped before the length checks, so grouped input such as "6225 8812 3456
        // 7890" counts as 16 characters and passes the 15-character minimum.
        String creditCardNo = editCreditCardNo.getText().toString().replace(" ", "").trim();
        String tel = editTel.getText().toString().replace(" ", "").trim();
        if (TextUtils.isEmpty(creditCardNo) || creditCardNo.length() < 15) {
            Toast.makeText(this, "请输入正确的信用卡号", Toast.LENGTH_SHORT).show();
            editCreditCardNo.requestFocus();
            return;
        }
        // A phone number needs at least 11 characters once spaces are removed; a 10-digit entry is
        // rejected and the phone field takes focus.
        if (TextUtils.isEmpty(tel) || tel.length() < 11) {
            Toast.makeText(this, "请输入正确的预留手机号码", Toast.LENGTH_SHORT).show();
            editTel.requestFocus();
            return;
        }
        // Saved into the shared MerchantInfo before the request, so regMerc reads these values and
        // initView refills them if this screen is opened again.
        merchantInfo.creditCardNo = creditCardNo;
        merchantInfo.creditCardReservedTel = tel;
        verifyCreditCard(merchantInfo.accName, merchantInfo.IdNo, merchantInfo.creditCardNo, merchantInfo.creditCardReservedTel);
    }

    // 认证信用卡信息，成功后上传商户信息
    private void verifyCreditCard(final String account, final String no, final String creditCardNo, final String tel) {
        // A failure to show the progress dialog is ignored so that verification still runs.
        try {
            DialogUtils.showProgressDialog(this,"正在认证信用卡信息...");
        } catch (Exception e) {
        }
        // The task's Boolean result is not read here; all feedback to the user goes through
        // runOnUiThread inside doInBackground.
        putAsyncTask(new AsyncTask<String, String, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                Map<String, String> mapData = new HashMap<String, String>();
                mapData.put("cmd", "verifyCreditCard");
                mapData.put("acctNo", creditCardNo);
                mapData.put("acctName", account);
                mapData.put("identityId", no);
                mapData.put("tel", tel);

                try {
                    String strResult = HttpUtils.httpPost(App.instance.getRequestUrl().quickpayUrl(), mapData);
                    // The dialog is hidden as soon as the response arrives, before parsing; the
                    // catch block hides it on the exception path.
                    DialogUtils.hideProgressDialog(BindMerchantInfoStep3Activity.this);
                    // A null or empty response skips parsing and falls through to return false
                    // without a toast.
                    if (strResult != null && !strResult.equals("")) {
                        JSONObject object = new JSONObject(strResult);
                        // getBoolean and getString throw if a key is missing, which sends control
                        // to the catch block and its generic failure toast.
                        boolean success = object.getBoolean("success");
                        final String msg = object.getString("message");
                        if (success) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        // regMerc makes a blocking HTTP call, so it is started on
                                        // a new thread instead of the UI thread this Runnable runs
                                        // on.
                                        new Thread(new Runnable() {

                                            @Override
                                            public void run() {

                                                regMerc();
                                            }
                                        }).start();


                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {

                                                DialogUtils.alertDialog("错误提示", "商户开通时报错!", DialogUtils.ICON_ERROR, BindMerchantInfoStep3Activity.this, dialogListener);
                                            }
                                        });
                                    }
                                }
                            });
                            return true;
                        } else {
                            BindMerchantInfoStep3Activity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    // The server's message is appended to the failure text, and
                                    // focus goes back to the card field for correction.
                                    Toast.makeText(BindMerchantInfoStep3Activity.this, "认证失败，" + msg, Toast.LENGTH_SHORT).show();
                                    editCreditCardNo.requestFocus();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Reached on network errors and on malformed or incomplete JSON; the user sees
                    // one generic card-verification failure.
                    DialogUtils.hideProgressDialog(BindMerchantInfoStep3Activity.this);
                    BindMerchantInfoStep3Activity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            Toast.makeText(BindMerchantInfoStep3Activity.this, "信用卡认证失败", Toast.LENGTH_SHORT).show();
                            editCreditCardNo.requestFocus();
                        }
                    });
                }
                return false;
            }
        });
    }

    @Override
    protected void initView() {

        super.initView();
        if (!isLoginAndLoadConfig()) {
            finish();
        }
        // The watchers are attached before the fields are prefilled, so the setText calls below
        // also pass through them.
        editCreditCardNo.addTextChangedListener(new CardNoTextWatcher(editCreditCardNo));
        editTel.addTextChangedListener(new PhoneNumberTextWatcher(editTel));
        // Account name and ID number come from earlier steps and are shown read-only here.
        editAccountName.setText(merchantInfo.accName);
        editAccountName.setEnabled(false);
        etidno.setText(merchantInfo.IdNo);
        etidno.setEnabled(false);
        editCreditCardNo.setText(merchantInfo.creditCardNo);
        editTel.setText(merchantInfo.creditCardReservedTel);
        SpannableStringBuilder style = new SpannableStringBuilder(textManualAudit.getText().toString());
        // Colours the characters at indexes 7 to 10 of the label blue; a label shorter than 11
        // characters would make setSpan throw.
        style.setSpan(new ForegroundColorSpan(Color.BLUE), 7, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textManualAudit.setText(style);
    }

    @Override
    protected void onActivityResult(int requestCode, int resuleCode, Intent data) {

        // RESULT_OK from the manual audit screen is passed on to this screen's caller; any other
        // request code goes to the base class.
        if (requestCode == REQUEST_PHONE_SELECT) {
            if (resuleCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resuleCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before x.view().inject so the @ViewInject fields and @Event
        // handlers can find their views.
        setContentView(R.layout.activity_bind_merchant_info_step3);
        App.instance.addBindmerchantActivity(BindMerchantInfoStep3Activity.this);
        x.view().inject(this);
        // Without MerchantInfo there is nothing to show or send, so the screen closes before
        // initView would read the null object.
        merchantInfo = getApp().getMerchantInfo();
        if (merchantInfo == null) {
            finish();
        } else {
            initView();
        }
    }

    //上传商户信息
    public void regMerc() {
        // Called from the worker thread started in verifyCreditCard; it reads the MerchantInfo
        // that toNext has already filled, including the credit card fields.
        String url = App.instance.getRequestUrl().webappUrl();
        DialogUtils.showProgressDialog(BindMerchantInfoStep3Activity.this,"正在上传商户信息，请稍后...");
        String merchantName = merchantInfo.merchantName;
        String organId = merchantInfo.organId;
        String username = merchantInfo.userName;
        String IdNo = merchantInfo.IdNo;
        String bankName = merchantInfo.bankName;
        // Appending "" converts the value to text; a null reference becomes the text "null".
        String bankCode = merchantInfo.bankCode + "";
        String accNo = merchantInfo.accNo;
        String accName = merchantInfo.accName;
        String addr = merchantInfo.address;
        String cityCode = merchantInfo.cityCode + "";
        // The terminal phone number comes from the logged-in user's info, not from this form.
        String terminalTel = getApp().getUserInfo().getTel();
        String bankBranchCode = merchantInfo.bankBranchCode;
        String bankBranchName = merchantInfo.bankBranch;
        String bankCityCode = merchantInfo.bankCityCode + "";
        String creditCardNo = merchantInfo.creditCardNo;
        String creditCardReservedTel = merchantInfo.creditCardReservedTel + "";

        // No files are added on this path; the map stays empty.
        HashMap<String, File> files = new HashMap<String, File>();
        Map<String, String> mapData = new HashMap<String, String>();

        mapData.put("cmd", "regMerchant");
        mapData.put("userName", username);
        mapData.put("merchantName", merchantName);
        mapData.put("organId", organId);
        mapData.put("identityNo", IdNo);
        mapData.put("bankName", bankName);
        mapData.put("bankCode", bankCode);
        mapData.put("branchCode", bankBranchCode);
        mapData.put("branchName", bankBranchName);
        mapData.put("accName", accName);
        mapData.put("accNo", accNo);
        mapData.put("addr", addr);
        mapData.put("cityCode", cityCode);
        mapData.put("bankCityCode", bankCityCode);
        mapData.put("tel", terminalTel);
        mapData.put("creditCardNo", creditCardNo);
        mapData.put("creditCardReservedTel", creditCardReservedTel);
        // Always sent as "0" here, whatever merchantInfo.isManualAudit holds; the manual audit
        // screen sets that field to "1" on its own path.
        mapData.put("isManualAudit", "0");

        String result = HttpUtils.post(url, mapData, files);
        DialogUtils.hideProgressDialog(BindMerchantInfoStep3Activity.this);
        if (result != null) {
            try {
                JSONObject json = new JSONObject(result);
                boolean success = json.getBoolean("success");
                final String message = json.getString("message");
                if (success) {
                    // The result is set before finish so the caller receives RESULT_OK when this
                    // screen closes.
                    setResult(RESULT_OK);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            Toast.makeText(BindMerchantInfoStep3Activity.this, message, Toast.LENGTH_SHORT).show();
                            // Runs on the UI thread together with the server's success message,
                            // refreshing the user's status through the main activity.
                            UserUtils.refreshUserStatus(getApp().getMainActivity(), null);
                        }
                    });
                    finish();
                    App.instance.removeBindmerchantActivity();
                } else {
                    // On a server-side refusal the server's own message is shown in an error
                    // dialog, and the screen stays open.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            DialogUtils.alertDialog("错误提示", message, DialogUtils.ICON_ERROR, BindMerchantInfoStep3Activity.this, dialogListener);
                        }
                    });
                }
            } catch (Exception e) {
                // Reached when the response is not valid JSON or lacks "success" or "message".
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        DialogUtils.alertDialog("错误提示", "商户绑定失败，请重新调用\"重置终端信息\"!", DialogUtils.ICON_ERROR, BindMerchantInfoStep3Activity.this, dialogListener);
                    }
                });
            }
        } else {
            // A null result from HttpUtils.post is reported as a network problem.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    DialogUtils.alertDialog("错误提示", "商户绑定失败，请检测网络状态!", DialogUtils.ICON_ERROR, BindMerchantInfoStep3Activity.this, dialogListener);
                }
            });
        }
    }
}
