/*
 * Shows the details of one shop order and lets the user pay for it again or cancel it. The order
 * comes from the static ShopMainActivity.selectShopGoods, not from the intent. Two boolean intent
 * extras decide two things: the success or failure header, and whether the repay and cancel
 * controls are shown. onCreate checks the order, injects the views and reads the flags, and
 * initView then fills every field. Repay opens OnlinePayStep1Activity for a result, and
 * onActivityResult updates the flags and runs initView again. Cancel posts a cancelOrder command
 * on a background task and reports the outcome through dialogs and toasts on the UI thread.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.model.ShopGoods;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.widget.iconfont.IconFontView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class ShopOrderInfoActivity extends BaseActivity {
    /**
     * Extra keys that ShopOrderListActivity sets when it opens this screen. onCreate reads them
     * with string literals of the same value, so changing a value here also means changing those
     * literals.
     */
    public static final String KEY_IS_PAY_SUCCESS = "isPaySuccess";
    public static final String KEY_CAN_REPAY_AND_CANCEL = "canRepayAndCancel";
    /**
     * The only request code onActivityResult reacts to; results for any other code are passed
     * straight to super.
     */
    static final int APPLY_PAY_REQUEST_CODE = 0x1002;

    //商品信息
    ShopGoods shopGoodsInfo;

    //交易是否成功
    boolean isPaySucces;

    //是否可以继续付款或取消
    boolean canRepayAndCancel;

    @ViewInject(R.id.img_trans_status)
    IconFontView imgTransStatus;

    @ViewInject(R.id.text_trans_result)
    TextView textTransResult;

    @ViewInject(R.id.text_goods_name)
    TextView textGoodsName;

    @ViewInject(R.id.text_total_price)
    TextView textTotalPrice;

    @ViewInject(R.id.text_pay_type)
    TextView textPayType;

    @ViewInject(R.id.text_user_name)
    TextView textUserName;

    @ViewInject(R.id.text_tel)
    TextView textTel;

    @ViewInject(R.id.text_address)
    TextView textAddress;

    @ViewInject(R.id.text_postcode)
    TextView textPostcode;

    @ViewInject(R.id.layout_control)
    LinearLayout layoutControl;

    @ViewInject(R.id.btn_repay)
    Button btnRepay;

    @ViewInject(R.id.btn_cancel)
    Button btnCancel;

    @ViewInject(R.id.text_integral)
    TextView textIntegral;

    @ViewInject(R.id.text_also_need_amount)
    TextView textAlsoNeedAmount;

    @ViewInject(R.id.text_order_no)
    TextView textOrderNo;

    @ViewInject(R.id.text_create_date)
    TextView textCreateDate;

    @ViewInject(R.id.text_pay_date)
    TextView textPayDate;

    @Event(R.id.btn_back)
    private void onBackButtonClick(View v) {
        // Returns RESULT_OK to the caller. ShopOrderListActivity reloads its list on any result,
        // whatever the code.
        this.setResult(RESULT_OK);
        this.finish();
    }

    @Event(R.id.btn_repay)
    private void onRepayButtonClick(View v) {
        // The amount and order id are taken from shopGoodsInfo as stored, and the order type is
        // the fixed string "1". The goods name is sent along for the payment screens.
        Intent intent = new Intent(ShopOrderInfoActivity.this, OnlinePayStep1Activity.class);

        intent.putExtra("AMOUNT", shopGoodsInfo.getTotalPrice());
        intent.putExtra("ORDERID", shopGoodsInfo.getOrderId());
        intent.putExtra("ORDERTYPE", "1");
        intent.putExtra("GOODSNAME", shopGoodsInfo.getName());

        // The outcome comes back through onActivityResult under APPLY_PAY_REQUEST_CODE.
        startActivityForResult(intent, APPLY_PAY_REQUEST_CODE);

    }

    @Event(R.id.btn_cancel)
    private void onCancelButtonClick(View v) {
        // Shown on the UI thread before the task exists. The task hides it once httpPost returns,
        // before the response is looked at.
        DialogUtils.showProgressDialog(this, "正在取消订单，请稍后...");

        // All of the work and every UI update happens inside doInBackground, and each UI update is
        // posted with runOnUiThread. The Boolean result is always true and carries no outcome.
        AsyncTask<String, String, Boolean> task = new AsyncTask<String, String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... strings) {
                try {
                    Map<String, String> param = new HashMap<String, String>();

                    // The request body has only the command name and the order id, posted to the
                    // shop URL that App provides.
                    param.put("cmd", "cancelOrder");
                    param.put("orderId", shopGoodsInfo.getOrderId());

                    String r = HttpUtils.httpPost(App.instance.getRequestUrl().shopUrl(), param);

                    DialogUtils.hideProgressDialog(ShopOrderInfoActivity.this);

                    // A null or empty reply counts as a network failure. Any other reply is parsed
                    // as a JSON object with a boolean "success" and, when that is false, a
                    // "message" string.
                    if (r != null && r.equals("") == false) {
                        try {
                            JSONObject jObject = new JSONObject(r);

                            if (jObject.getBoolean("success")) {
                                // On success the screen stays open until the user clicks the
                                // dialog. The listener ignores which button was pressed and
                                // finishes in every case.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogUtils.alertDialog("提示信息", "订单取消成功", DialogUtils.ICON_SUCCESS, ShopOrderInfoActivity.this, new DialogUtils.DialogListener() {
                                            @Override
                                            public void onClick(int which) {
                                                ShopOrderInfoActivity.this.finish();
                                            }
                                        });
                                    }
                                });
                            } else {
                                // Read on the background thread and made final so the UI runnable
                                // can capture it.
                                final String msg = jObject.getString("message");

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ShopOrderInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            // Reached when the reply is not valid JSON or lacks "success" or
                            // "message".
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ShopOrderInfoActivity.this, "订单取消失败，返回的信息有误!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ShopOrderInfoActivity.this, "订单取消失败，请检测网络状态!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception ex) {
                    // Catches anything thrown earlier in the request path, such as from building
                    // the request or from httpPost itself.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ShopOrderInfoActivity.this, "创建订单失败，返回的信息有误!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                return true;
            }
        };

        // The task is not started here; it is handed to putAsyncTask from BaseActivity.
        this.putAsyncTask(task);
    }


    @Override
    protected void initView() {
        // Runs once from onCreate and again after each repay result, so every field is written
        // afresh each time.
        super.initView();

        if (this.isLoginAndLoadConfig() == false)
            this.finish();

        this.textGoodsName.setText(shopGoodsInfo.getName());
        // The total is shown with a leading minus sign, so a stored total of "12.00" is displayed
        // as "-12.00".
        this.textTotalPrice.setText("-" + shopGoodsInfo.getTotalPrice());
        this.textPayType.setText("包邮");

        if (this.canRepayAndCancel == false)
            this.layoutControl.setVisibility(View.GONE);

        // Each of these two fields has its own try, so a failure leaves only that one view
        // unchanged while the rest still fill. The unit "元" is appended to each.
        try {
            this.textIntegral.setText(shopGoodsInfo.getIntegral() + "元");
        } catch (Exception ex) {
        }

        try {
            this.textAlsoNeedAmount.setText(shopGoodsInfo.getAlsoNeedAmount() + "元");
        } catch (Exception ex) {
        }

        try {
            // Both dates use the same pattern. If formatting throws, the field shows "-" instead.
            this.textCreateDate.setText(PayUtils.formatDate(shopGoodsInfo.getCreateDate(), "yyyy-MM-dd HH:mm:ss"));
        } catch (Exception ex) {
            this.textCreateDate.setText("-");
        }

        try {
            this.textPayDate.setText(PayUtils.formatDate(shopGoodsInfo.getPayDate(), "yyyy-MM-dd HH:mm:ss"));
        } catch (Exception ex) {
            this.textPayDate.setText("-");
        }


        this.textOrderNo.setText(shopGoodsInfo.getOrderId());

        // A successful order can be upgraded to "已发货", but only when payType is 1, orderInfo
        // exists and its sendStatus equals "1". With payType 2, for example, the header stays
        // "下单成功".
        if (isPaySucces) {
            this.textTransResult.setText("下单成功");

            if (shopGoodsInfo.getPayType() == 1 && shopGoodsInfo.getOrderInfo() != null && shopGoodsInfo.getOrderInfo().getSendStatus().equals("1"))
                this.textTransResult.setText("已发货");

            // Success and failure each use their own icon glyph, shown in green for success and
            // red for failure.
            this.imgTransStatus.setIcon(0xe6b9);
            this.imgTransStatus.setTextColor(Color.GREEN);
        } else {
            this.textTransResult.setText("下单失败");
            this.imgTransStatus.setIcon(0xe6b8);
            this.imgTransStatus.setTextColor(Color.RED);
        }

        this.textUserName.setText(shopGoodsInfo.getUserName());
        this.textTel.setText(shopGoodsInfo.getTel());
        this.textPostcode.setText(shopGoodsInfo.getPostcode());
        this.textAddress.setText(shopGoodsInfo.getAddress());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK marks the order paid and turns off repay and cancel. Any other result only
        // marks it unpaid and leaves the controls as they were. For example, backing out of the
        // payment shows the failure header with the buttons still there. initView then redraws
        // everything.
        if (requestCode == APPLY_PAY_REQUEST_CODE) {
            Intent backIntent = new Intent(this, ShopOrderInfoActivity.class);

            if (resultCode == RESULT_OK) {
                this.isPaySucces = true;
                this.canRepayAndCancel = false;
            } else
                this.isPaySucces = false;

            initView();
        }

        // Passed on for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The static field is the handoff from ShopOrderListActivity, which sets it just before
        // launching this screen. If it is null, the screen finishes with RESULT_CANCELED before
        // any layout or injection takes place.
        if (ShopMainActivity.selectShopGoods == null) {
            this.setResult(RESULT_CANCELED);
            finish();
            return;
        } else {
            this.shopGoodsInfo = ShopMainActivity.selectShopGoods;
        }

        this.setContentView(R.layout.activity_shop_order_info);
        // Must come before initView, because every view field is filled only by this injection.
        x.view().inject(this);

        // Both flags default to false, so a launch without extras shows the failure header and
        // hides the controls.
        this.isPaySucces = this.getIntent().getBooleanExtra("isPaySuccess", false);
        this.canRepayAndCancel = this.getIntent().getBooleanExtra("canRepayAndCancel", false);

        initView();
    }
}
