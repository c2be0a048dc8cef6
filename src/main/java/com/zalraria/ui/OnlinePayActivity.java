/*
 * Collects bank card details for an online payment, either typed in or picked from a cached card
 * list, validates them, stores the resulting CardInfo on the App singleton and posts a signed
 * payApply request on a background thread. initData reads amount, order id, order type and goods
 * name from the launching Intent, generating an order id and defaulting the type to "0" when they
 * are absent. Picking a cached card fills and locks every input until the clear button unlocks
 * them, and submitPayment then skips field validation. On a successful reply the returned message
 * becomes the cached card's order id, a phone verification screen is started, and its result is
 * passed back to this activity's caller.
 */
package com.zalraria.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.R;
import com.zalraria.config.ApiConfig;
import com.zalraria.core.security.SignatureManager;
import com.zalraria.model.CardInfo;
import com.zalraria.ui.adapter.CardInfoAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.dialog.ExpireDatePicker;
import com.zalraria.ui.view.watcher.CardNoTextWatcher;
import com.zalraria.ui.view.watcher.TelTextWatcher;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.FormatUtils;
import com.zalraria.utils.HttpUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 在线支付：填写银行卡信息并提交支付申请
 */
public class OnlinePayActivity extends BaseActivity {
    /** 请求码： 手机二次验证 */
    private static final int REQUEST_CODE_VERIFY = 100;

    private static final int REQUEST_CODE_SECOND = 200;

    /** intent 传参 */
    public static final String EXTRA_AMOUNT = "AMOUNT";
    /**
     * Keys the caller puts in the Intent; initData reads all four as strings and replaces a
     * missing order id or order type.
     */
    public static final String EXTRA_ORDER_ID = "ORDERID";
    public static final String EXTRA_ORDER_TYPE = "ORDERTYPE";
    public static final String EXTRA_GOODS_NAME = "GOODSNAME";


    /** 订单编号 */
    @ViewInject(R.id.tv_order_id)
    private TextView orderIdView;
    /** 交易金额 */
    @ViewInject(R.id.tv_amount)
    private TextView amountView;
    /** 银行卡卡号 */
    @ViewInject(R.id.et_card_no)
    private EditText cardNoInput;
    /** 有效期 月 */
    @ViewInject(R.id.et_expire_month)
    private TextView expireMonthView;
    /** 有效期 年 */
    @ViewInject(R.id.et_expire_year)
    private TextView expireYearView;
    /** 卡验证码 */
    @ViewInject(R.id.et_cvn2)
    private EditText cvn2Input;
    /** 账号名称 */
    @ViewInject(R.id.et_acc_name)
    private EditText accNameInput;
    /** 身份证号 */
    @ViewInject(R.id.et_identity_no)
    private EditText identityNoInput;
    /** 手机号码 */
    @ViewInject(R.id.et_tel)
    private EditText telInput;

    /** 清除银行卡信息 */
    @ViewInject(R.id.img_clear_card_info)
    private ImageView clearCardButton;
    /** 获取银行卡列表 */
    @ViewInject(R.id.img_get_card_list)
    private ImageView cardListButton;
    
    /** 订单类型为1时显示商品名称 */
    @ViewInject(R.id.layout_goods_info)
    private LinearLayout goodsInfoLayout;
    /**
     * Filled from EXTRA_GOODS_NAME and shown, with goodsInfoLayout, only when the order type is
     * "1".
     */
    @ViewInject(R.id.text_goods_name)
    private TextView goodsNameView;

    /** 交易金额：订单参数 */
    private String amount;
    /** 订单号：订单参数 */
    private String orderId;
    /** 订单类型 */
    private String orderType;
    /** 商品名称 */
    private String goodsName;

    /** 银行卡信息 */
    CardInfo selectedCard = null;

    /** dialog */
    ProgressDialog progressDialog;
    /** 时间选择 */
    ExpireDatePicker expireDatePicker;

    /** 适配器：银行卡信息 */
    CardInfoAdapter cardInfoAdapter;

    /** 点击事件： 银行卡信息 */
    private AdapterView.OnItemClickListener cardItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes the adapter built in onGetCardListButtonClick, so the list dialog
            // opened there is what triggers this; the cast relies on that adapter holding CardInfo
            // items.
            selectedCard = (CardInfo) cardInfoAdapter.getItem(position);

            if (selectedCard != null) {
                cardNoInput.setText(FormatUtils.formatCardNo(selectedCard.getCardNo()));
                expireMonthView.setText(selectedCard.getExpireMonth());
                expireYearView.setText(selectedCard.getExpireYear());
                cvn2Input.setText(FormatUtils.formatText(selectedCard.getCvn2()));
                accNameInput.setText(FormatUtils.formatText(selectedCard.getAccName()));
                identityNoInput.setText(FormatUtils.formatIdentityNo(selectedCard.getIdentityNo()));
                telInput.setText(FormatUtils.formatTel(selectedCard.getTel()));

                clearCardButton.setVisibility(View.VISIBLE);
                cardListButton.setVisibility(View.GONE);

                // Locking the inputs keeps the shown values matching selectedCard, because
                // submitPayment sends selectedCard as is and never reads these fields while it is
                // set.
                cardNoInput.setEnabled(false);
                expireMonthView.setEnabled(false);
                expireYearView.setEnabled(false);
                cvn2Input.setEnabled(false);
                accNameInput.setEnabled(false);
                identityNoInput.setEnabled(false);
                telInput.setEnabled(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_online_pay);
        // Injection must run after setContentView and before initData so the @ViewInject fields
        // are bound and the @OnClick handlers are registered.
        ViewUtils.inject(this);
        
        initData();
    }

    @Override
    protected void initData() {
        super.initData();

        // finish() only schedules closing; the method does not return here, so the rest of
        // initData still runs.
        if (!isLoggedIn()) {
            // 未登录
            finish();
        }

        // 交易金额参数
        amount = getIntent().getStringExtra(EXTRA_AMOUNT);
        orderId = getIntent().getStringExtra(EXTRA_ORDER_ID);
        goodsName = getIntent().getStringExtra(EXTRA_GOODS_NAME);
        orderType = getIntent().getStringExtra(EXTRA_ORDER_TYPE);

        // A missing or empty order id is replaced by a locally generated one from generateOrderId.
        if (orderId == null || orderId.equals("")) {
            orderId = generateOrderId();
        }

        if (orderType == null || orderType.equals("")) {
            orderType = "0";
        }
        
        // Only type "1" shows the goods block; any other value leaves the layout's own default
        // visibility.
        if (orderType.equals("1")) {
        	goodsInfoLayout.setVisibility(View.VISIBLE);
        	goodsNameView.setText(goodsName);
        } 
        

        orderIdView.setText(orderId);
        amountView.setText(amount + "元");
        
        // The watchers are attached before the default phone number is set below, so that setText
        // also passes through TelTextWatcher.
        telInput.addTextChangedListener(new TelTextWatcher(telInput));
        cardNoInput.addTextChangedListener(new CardNoTextWatcher(cardNoInput));

        // 设置默认参数
        telInput.setText(getUserInfo().getTel());
        identityNoInput.setText(getUserInfo().getIdentityNo());
        accNameInput.setText(getUserInfo().getSettleAccName());

        // 是否有缓存的银行卡
        List<CardInfo> cardInfoList = CardInfo.getCardInfoList();
        // With no cached cards the list button is hidden, so the card list dialog cannot be opened
        // empty from here.
        if (cardInfoList == null || cardInfoList.size() == 0) {
            cardListButton.setVisibility(View.GONE);
        }

        /** 时间选择器初始化 */
        expireDatePicker = new ExpireDatePicker(this, "请选择有效期");
        expireDatePicker.setOnDateSelectedListener(new ExpireDatePicker.OnDateSelectedListener() {
            @Override
            public void onDateSelected(int yearSel, int monthSel) {
                // The picked values are kept so the next opening of the picker starts at them;
                // padding gives, for year 2027 and month 3, the texts "2027" and "03", which meet
                // the exact length checks in submitPayment.
                yearValue = yearSel;
                monthValue = monthSel;

                expireYearView.setText(String.format("%04d", yearSel));
                expireMonthView.setText(String.format("%02d", monthSel));
            }
        });
    }

    /**
     * 返回按钮点击事件
     * @param v
     */
    @OnClick(com.zalraria.R.id.btn_back)
    public void onBackButtonClick(View v) {
        finish();
    }

    /**
     * 下一步
     * @param v
     */
    @OnClick(R.id.btn_next)
    public void onNextButtonClick(View v) {
        submitPayment();
    }

    /** 时间选择 */
    int yearValue = -1;
    int monthValue = -1;

    /**
     * 时间选择
     * @param v
     */
    @OnClick({R.id.btn_expire_date, R.id.et_expire_month, R.id.et_expire_year})
    public void onExpireButtonClick(View v) {
        // -1 means nothing has been picked yet, in which case the picker keeps its own starting
        // date.
        if (yearValue != -1 && monthValue != -1) {
            expireDatePicker.setSelectedDate(yearValue, monthValue);
        }

        expireDatePicker.show();
    }

    /**
     *
     * 清除银行卡信息
     * @param v
     */
    @OnClick(R.id.img_clear_card_info)
    public void onClearCardInfoButtonClick(View v) {
        // With selectedCard back to null, submitPayment reads and validates the fields again;
        // yearValue and monthValue are not reset, so the picker still reopens at the last picked
        // date.
        selectedCard = null;

        cardNoInput.setText("");
        cardNoInput.setEnabled(true);
        expireMonthView.setText("");
        expireMonthView.setEnabled(true);
        expireYearView.setText("");
        expireYearView.setEnabled(true);
        cvn2Input.setText("");
        cvn2Input.setEnabled(true);
        accNameInput.setText("");
        accNameInput.setEnabled(true);
        identityNoInput.setText("");
        identityNoInput.setEnabled(true);
        telInput.setText("");
        telInput.setEnabled(true);

        clearCardButton.setVisibility(View.GONE);
        cardListButton.setVisibility(View.VISIBLE);

    }

    /**
     * 获取银行卡列表
     * @param v
     */
    @OnClick(R.id.img_get_card_list)
    public void onGetCardListButtonClick(View v) {
        List<CardInfo> cardInfoList = CardInfo.getCardInfoList();

        // A new adapter is built from the current cache each time, and cardItemClickListener reads
        // its items through this field.
        cardInfoAdapter = new CardInfoAdapter(this, cardInfoList);
        DialogUtils.showListDialog(this, "请选择银行卡", cardInfoAdapter, cardItemClickListener);
    }

    /** 二次验证 返回 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the verification request is handled here: RESULT_OK is passed on to this activity's
        // caller and closes it, while any other result sets -2 and keeps the form open for another
        // try.
        if (requestCode == REQUEST_CODE_VERIFY) {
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

    /**
     * 验证身份证合法性
     * @param identityNo
     * @return false or true
     */
    private boolean isValidIdentityNo(String identityNo) {
        // Since matches() must consume the whole input, this accepts exactly 15 digits, or 17
        // digits followed by a digit, X or x; for example 18 digits ending in X passes and 16
        // digits fails.
        String pattern = "^\\d{15}|^\\d{17}([0-9]|X|x)$";
        return matchesPattern(pattern, identityNo);
    }

    /** 字符串匹配 */
    public static boolean matchesPattern(String pattern, String input) {
        // The pattern is compiled on every call, and matches() requires the entire input to match,
        // not just a part of it.
        return Pattern.compile(pattern).matcher(input).matches();
    }

    /** 生成订单号  */
    private String generateOrderId() {
        // The id is the 17-character timestamp down to milliseconds followed by a zero-padded
        // random number from 0 to 999, for example 7 becomes "007", giving 20 characters in all.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String date = simpleDateFormat.format(new Date());

        int suffix = new Random().nextInt(1000);
        String suffixStr = String.format("%03d", suffix);

        return date + suffixStr;
    }

    /**
     * 提交支付
     */
    private void submitPayment() {
        // Field checks apply only to manual entry; each failed check shows a toast, focuses the
        // offending field and stops before anything is stored or sent.
        if (selectedCard == null) {
        	
            // Spaces are removed from the card number and phone so any grouping in the displayed
            // text is not sent.
            String cardNo = cardNoInput.getText().toString().trim().replace(" ", "");
            String expireMonth = expireMonthView.getText().toString().trim();
            String expireYear = expireYearView.getText().toString().trim();
            String cvn2 = cvn2Input.getText().toString().trim();
            String accName = accNameInput.getText().toString().trim();
            String identityNo = identityNoInput.getText().toString().trim();
            String tel = telInput.getText().toString().trim().replace(" ", "");

            if (TextUtils.isEmpty(cardNo)) {
                Toast.makeText(this, "请输入银行卡号", Toast.LENGTH_SHORT).show();
                cardNoInput.requestFocus();
                return;
            }

            // Only lengths are checked: month must be 2 characters, year 4 and cvn2 3, and the
            // characters themselves are not tested to be digits.
            if (TextUtils.isEmpty(expireMonth)|| expireMonth.length() != 2) {
                Toast.makeText(this, "请输入两位卡有效期月份", Toast.LENGTH_SHORT).show();
                expireMonthView.requestFocus();
                return;
            }

            if (TextUtils.isEmpty(expireYear) || expireYear.length() != 4) {
                Toast.makeText(this, "请输入卡有效期年份", Toast.LENGTH_SHORT).show();
                expireYearView.requestFocus();
                return;
            }

            if (TextUtils.isEmpty(cvn2) || cvn2.length() != 3) {
                Toast.makeText(this, "请输入三位卡验证码", Toast.LENGTH_SHORT).show();
                cvn2Input.requestFocus();
                return;
            }

            if (TextUtils.isEmpty(accName)) {
                Toast.makeText(this, "请输入账号名称", Toast.LENGTH_SHORT).show();
                accNameInput.requestFocus();
                return;
            }

            if (TextUtils.isEmpty(identityNo)) {
                Toast.makeText(this, "请输入正确的身份证号", Toast.LENGTH_SHORT).show();
                identityNoInput.requestFocus();
                return;
            }

            // An empty value and a value rejected by isValidIdentityNo show the same message.
            if (!isValidIdentityNo(identityNo)) {
                Toast.makeText(this, "请输入正确的身份证号", Toast.LENGTH_SHORT).show();
                identityNoInput.requestFocus();
                return;
            }

            if (TextUtils.isEmpty(tel)) {
                Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
                telInput.requestFocus();
                return;
            }

            // A new CardInfo uses orderId for both the order id and the shop order id, and records
            // the current user's phone as the login user.
            CardInfo cardInfo = new CardInfo();

            cardInfo.setCardNo(cardNo);
            cardInfo.setAmount(amount);
            cardInfo.setExpireMonth(expireMonth);
            cardInfo.setExpireYear(expireYear);
            cardInfo.setCvn2(cvn2);

            cardInfo.setAccName(accName);
            cardInfo.setIdentityNo(identityNo);
            cardInfo.setTel(tel);
            cardInfo.setOrderId(orderId);
            cardInfo.setShopOrderId(orderId);
            cardInfo.setOrderType(orderType);

            cardInfo.setLoginUser(App.getInstance().getCurrentUser().getTel());


            // The card is stored on the App singleton because sendPayApply and the verification
            // screen read it from there rather than taking it as a parameter.
            App.getInstance().setCardInfo(cardInfo);
        } else {

            // A cached card is reused with only the amount and both order ids overwritten; its
            // other fields keep their cached values.
            selectedCard.setAmount(amount);
            selectedCard.setOrderId(orderId);
            selectedCard.setShopOrderId(orderId);
            // 缓存选择的银行卡
            App.getInstance().setCardInfo(selectedCard);
        }

        // Failures while showing the dialog are swallowed, leaving progressDialog possibly null,
        // which is why every dismiss below checks it.
        try {
            progressDialog = ProgressDialog.show(this, "", "正在交易请求，请稍后...");
        } catch (Exception e) {

        }

        // The request runs off the main thread; only exceptions that escape sendPayApply reach
        // this catch, since errors in parsing the reply are handled inside it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendPayApply();
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (progressDialog != null)
                                    progressDialog.dismiss();
                            } catch (Exception e) {

                            }
                            DialogUtils.showMessageDialog("错误提示", "交易失败，出现异常",  R.drawable.icon_error, OnlinePayActivity.this, null);
                        }
                    });
                }
            }

        }).start();
    }

    
    /**
     * Runs on the worker thread started by submitPayment and touches the UI only through
     * runOnUiThread. It builds the request from the cached CardInfo, using one set of parameter
     * names when the user's online pay type is "0" and another set for any other type.
     */
    public void sendPayApply() {
        CardInfo cardInfo = App.getInstance().getCardInfo();
        
        // 申请
        Map<String, String> param = new HashMap<String, String>();
        
        // 商户编号
        String shopId = App.getInstance().getCurrentUser().getMerchantNo();

        param.put("cmd", "payApply");

        if (App.getInstance().getCurrentUser().getOlPayType().equals("0")) {
	        param.put("buyer", shopId);
	        param.put("bankCardNo", cardInfo.getCardNo());
        	param.put("amount", cardInfo.getAmount());
	        param.put("expireMonth", cardInfo.getExpireMonth());
	        param.put("expireYear", cardInfo.getExpireYear());
	        param.put("cvn2", cardInfo.getCvn2());
	        param.put("payerName", cardInfo.getAccName());
	        param.put("certNo", cardInfo.getIdentityNo());
	        param.put("payerMobNo", cardInfo.getTel());
		} else {
	        param.put("merchantId", shopId);
	        param.put("cardNo", cardInfo.getCardNo());
	        param.put("amount", cardInfo.getAmount());
	        param.put("expireMonth", cardInfo.getExpireMonth());
	        String expireYear = cardInfo.getExpireYear();
        	// The second set sends a two-digit year, so "2027" becomes "27"; a year of any other
        	// length leaves expireYear out of the map entirely.
        	if (expireYear.length() ==  4) {
        		param.put("expireYear", expireYear.substring(2));
        	}
	        param.put("cvv2", cardInfo.getCvn2());
	        param.put("owner", cardInfo.getAccName());
	        param.put("certNo", cardInfo.getIdentityNo());
	        param.put("phone", cardInfo.getTel());
		} 
        
        // 支付类型
        param.put("type", App.getInstance().getCurrentUser().getOlPayType());

        // 密钥
        String buyerKey = "11111111111111111111111111111111";
        // The same key is both sent as a parameter and appended to the text that is signed below.
        param.put("buyerKey", buyerKey);
        
        // 订单类型
        param.put("orderType", orderType);
        // shopOrderId is sent only for type "1" orders, matching when initData shows the goods
        // name.
        if (orderType.equals("1")) {
            param.put("shopOrderId", orderId);
        } 

        // 签名
        String signatureStr = shopId + cardInfo.getAmount() + cardInfo.getCardNo() + cardInfo.getIdentityNo() + cardInfo.getTel() + buyerKey;
        // The signed text is the merchant number, amount, card number, identity number, phone and
        // key joined with no separators, so changing their order or contents changes the
        // signature.
        String sign = SignatureManager.getInstance().sign(signatureStr);
        
        System.out.println("sign=" + sign);
        param.put("buyerSign", sign);

        // 发送请求
        String data = HttpUtils.request(ApiConfig.SERVER_URL, param);

        // The progress dialog is dismissed once the request returns, before the reply is parsed,
        // whatever the outcome.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
        });

        // A null reply from HttpUtils.request is treated as a network failure.
        if(data != null){
            try {
                JSONObject jsonObject = new JSONObject(data);
                // The reply must carry a boolean "success" and a string "message"; a missing key
                // or invalid JSON throws and lands in the catch below.
                boolean success = jsonObject.getBoolean("success");
                final String message = jsonObject.getString("message");

                if (success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // On success the message holds the new order id, which replaces
                                // the cached card's orderId for the verification screen while
                                // shopOrderId keeps the local id.
                                App.getInstance().getCardInfo().setOrderId(message);
                                Intent intent = new Intent(OnlinePayActivity.this, OnlinePayPhoneVerifyActivity.class);

                                // REQUEST_CODE_VERIFY routes the result to onActivityResult, which
                                // decides whether this screen closes.
                                startActivityForResult(intent, REQUEST_CODE_VERIFY);
                            } catch (Exception e) {

                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the server's message text is shown to the user unchanged.
                            DialogUtils.showMessageDialog("错误提示", message,  R.drawable.icon_error, OnlinePayActivity.this, null);
                        }
                    });
                }
            } catch(Exception e){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.showMessageDialog("错误提示", "交易失败,出现异常",  R.drawable.icon_error, OnlinePayActivity.this, null);
                    }
                });
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogUtils.showMessageDialog("错误提示", "交易失败，请检测网络状态!",  R.drawable.icon_error, OnlinePayActivity.this, null);
                }
            });
        }
    }


}
