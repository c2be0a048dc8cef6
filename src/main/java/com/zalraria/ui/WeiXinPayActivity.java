/*
 * Requests a WeChat or Alipay payment QR code from the server on a background thread, draws it
 * with a centered logo, and shows it on a screen that waits for a payment-result broadcast. Call
 * alipayPay or weixinPay and let it finish before starting the activity, because they store the
 * bitmap and order id in static fields that initView and the receiver read. The static payType is
 * set by each request so getbmpLogo picks the logo, and initView then overwrites it from the
 * launching intent. A receiver registered in initView and unregistered in onDestroy shows the
 * success panel only when a broadcast's order id matches the last one the server returned.
 */
package com.zalraria.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.model.PayType;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.json.JsonUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Payment screen: shows the amount and the QR image built by the last request, then switches to a
 * success panel when a matching result broadcast arrives.
 */
public class WeiXinPayActivity extends BaseActivity {
    @ViewInject(R.id.img_qr_pic)
    private ImageView imgQrPic;
    @ViewInject(R.id.txt_amount)
    private TextView txtAmount;
    @ViewInject(R.id.txt_amount_tip)
    private TextView txtAmountTip;
    @ViewInject(R.id.qrcode_low_tip1)
    private TextView qrcodelowtip1;
    @ViewInject(R.id.qrcode_low_tip2)
    private TextView qrcodelowtip2;
    @ViewInject(R.id.success_bottom_icon)
    private ImageView successbottomicon;
    @ViewInject(R.id.success_bottom_tip)
    private TextView successbottomtip;
    @ViewInject(R.id.layout_success)
    private RelativeLayout layoutSuccess;

    @ViewInject(R.id.txt_product_name)
    private TextView txtProductName;
    @ViewInject(R.id.txt_trans_time)
    private TextView txtTransTime;
    @ViewInject(R.id.txt_pay_type)
    private TextView txtPayType;
    @ViewInject(R.id.txt_order_id)
    private TextView txtOrderId;


    @ViewInject(R.id.text_title)
    private TextView texttitle;

    /**
     * Not final, and it holds the same "payType" key as KEY_WEIXIN_PAY_TYPE, so both name one
     * extra.
     */
    public static String KEY_PAY_TYPE = "payType";
    public static final String KEY_PAY_AMOUNT = "AMOUNT";
    public static final String KEY_WEIXIN_ORDERID = "orderId";
    public static final String KEY_WEIXIN_CH_ORDERID = "chOrderId";
    public static final String KEY_WEIXIN_PRODUCT_NAME = "productName";
    public static final String KEY_WEIXIN_TRANS_TIME = "transTime";
    public static final String KEY_WEIXIN_PAY_TYPE = "payType";

    /**
     * Written by the request thread in alipayPay or weixinPay and compared with the order id of
     * each result broadcast; it holds only the most recent order.
     */
    private static String lastResponseOrderId;
    /**
     * Shared by the request methods, getbmpLogo and initView; any value other than the WEIXIN or
     * ALIPAY int leaves the layout's default texts and gives no logo.
     */
    static int payType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weixin_pay);
        x.view().inject(this);
        // finish only schedules the close, so initView below still runs and registers the
        // receiver, which keeps the unregister call in onDestroy paired.
        if (!isLoginAndLoadConfig()) {
            finish();
        }
        initView();
    }

    @Event(R.id.back_button)
    private void onBackButtonClick(View view) {
        // Tells the caller the user left without confirming.
        this.setResult(RESULT_CANCELED);
        finish();
    }

    @Event(R.id.ok_button)
    private void onOkButtonClick(View view) {
        this.setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerMessageReceiver in initView; both run once per activity instance.
        unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void initView() {
        super.initView();
        registerMessageReceiver();
        // Defaults to 0 when the extra is absent.
        payType = getIntent().getIntExtra(KEY_PAY_TYPE, 0);
        // The amount arrives as a string and is shown with two decimals, so "12.5" is displayed as
        // "￥12.50".
        float amt = NumericUtils.parseFloat(getIntent().getStringExtra(KEY_PAY_AMOUNT));
        txtAmount.setText("￥" + String.format("%.2f", amt));
        txtAmountTip.setText("￥" + String.format("%.2f", amt));
        txtAmountTip.setText("￥" + String.format("%.2f", amt));
        // Uses the static bitmap from the latest completed request; it is null if none finished or
        // encoding failed.
        imgQrPic.setImageBitmap(imgQRimage);
        layoutSuccess.setVisibility(View.INVISIBLE);
        // Picks the title and scan hint by wallet; other values keep the layout's defaults.
        if (payType == PayType.WEIXIN.getIntValue()) {
            texttitle.setText("微信付款");
            qrcodelowtip1.setText("请打开微信“扫一扫”");
        } else if (payType == PayType.ALIPAY.getIntValue()) {
            texttitle.setText("支付宝付款");
            qrcodelowtip1.setText("请打开支付宝“扫一扫”");
        }
    }

    // 合成二维码
    static Bitmap imgQRimage;

    /**
     * Runs the Alipay request on a new thread and reports the outcome through listener from that
     * thread, not the UI thread.
     */
    public static void alipayPay(final BaseActivity activity, final String amount, final WeiXinPayResultListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.showProgressDialog(activity, "正在进行支付宝付款申请，请稍后...");
                payType = PayType.ALIPAY.getIntValue(); // the QR's logo (getbmpLogo) follows it
                Map<String, String> params = new HashMap<>();
                params.put("cmd", "alipayNativePay");
                params.put("merchantId", activity.getApp().getUserInfo().getMerchantNo());
                params.put("amount", amount);
                // Blocking POST; a null or empty reply is treated as a network failure below.
                String response = HttpUtils.httpPost(App.instance.getRequestUrl().alipayUrl(), params);
                DialogUtils.hideProgressDialog(activity);
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject res = new JSONObject(response);
                        // A missing "success" or "data" key throws and ends up in the catch,
                        // reported as a failure.
                        if (res.getBoolean("success")) {
                            JSONObject data = res.getJSONObject("data");
                            String codeUrl = JsonUtil.getJsonValue(data, "codeUrl");
                            lastResponseOrderId = JsonUtil.getJsonValue(data, "orderId");
                            String msg = res.getString("message");
                            // The QR bitmap and the success callback depend on a listener; without
                            // one, imgQRimage keeps the previous image.
                            if (listener != null) {
                                DisplayMetrics dm = new DisplayMetrics();
                                activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                                // Square side is screen width minus 100, so a 1080-pixel-wide
                                // screen gives a 980×980 code.
                                imgQRimage = createQRImage(codeUrl, dm.widthPixels - 100, dm.widthPixels - 100, getbmpLogo(activity));
                                listener.payResult(true, msg);
                            }
                        } else {
                            String msg = res.getString("message");
                            if (listener != null) {
                                listener.payResult(false, msg);
                            }
                        }
                    } catch (Exception e) {
                        if (listener != null) {
                            listener.payResult(false, e.getMessage());
                        }
                    }

                } else {
                    if (listener != null) {
                        listener.payResult(false, "网络异常");
                    }
                }
            }
        }).start();
    }

    /**
     * Same flow as alipayPay, but with the WeChat command, URL, dialog text and payType.
     */
    public static void weixinPay(final BaseActivity activity, final String amount, final WeiXinPayResultListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.showProgressDialog(activity, "正在进行微信付款申请，请稍后...");
                payType = PayType.WEIXIN.getIntValue(); // the QR's logo (getbmpLogo) follows it
                Map<String, String> params = new HashMap<>();
                params.put("cmd", "weixinPay");
                params.put("merchantId", activity.getApp().getUserInfo().getMerchantNo());
                params.put("amount", amount);
                String response = HttpUtils.httpPost(App.instance.getRequestUrl().weixinUrl(), params);
                DialogUtils.hideProgressDialog(activity);
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject res = new JSONObject(response);
                        if (res.getBoolean("success")) {
                            JSONObject data = res.getJSONObject("data");
                            String codeUrl = JsonUtil.getJsonValue(data, "codeUrl");
                            lastResponseOrderId = JsonUtil.getJsonValue(data, "orderId");
                            String msg = res.getString("message");
                            if (listener != null) {
                                DisplayMetrics dm = new DisplayMetrics();
                                activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                                imgQRimage = createQRImage(codeUrl, dm.widthPixels - 100, dm.widthPixels - 100, getbmpLogo(activity));
                                listener.payResult(true, msg);
                            }
                        } else {
                            String msg = res.getString("message");
                            if (listener != null) {
                                listener.payResult(false, msg);
                            }
                        }
                    } catch (Exception e) {
                        if (listener != null) {
                            listener.payResult(false, e.getMessage());
                        }
                    }

                } else {
                    if (listener != null) {
                        listener.payResult(false, "网络异常");
                    }
                }
            }
        }).start();
    }

    /**
     * Chooses the logo from the static payType set just before by the calling request; returns
     * null for other values, so the QR is drawn without a logo.
     */
    public static Bitmap getbmpLogo(BaseActivity activity) {
        Bitmap bmpLogo = null;

        if (payType == PayType.WEIXIN.getIntValue()) {
            bmpLogo = BitmapFactory.decodeResource(activity.getResources(), R.drawable.logo_wechat);
        } else if (payType == PayType.ALIPAY.getIntValue()) {
            bmpLogo = BitmapFactory.decodeResource(activity.getResources(), R.drawable.logo_alipay);
        }
        return bmpLogo;
    }


    /**
     * 生成二维码
     *
     * @param url    链接
     * @param width  二维码宽度
     * @param height 二维码高度
     * @param logo   二维码中间的logo图
     * @return Bitmap
     */
    private static Bitmap createQRImage(String url, final int width,
                                        final int height, Bitmap logo) {
        Bitmap bitmap = null;
        try {
            // 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败
            BitMatrix matrix = new QRCodeWriter().encode(url,
                    BarcodeFormat.QR_CODE, width, height);
            System.out.println("w:" + matrix.getWidth() + "h:" + matrix.getHeight());
            Hashtable<EncodeHintType, Object> hst = new Hashtable<EncodeHintType, Object>();
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");   //设置字符编码

            BitMatrix bitMatrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, width, height, hst);

            // Pixels are stored row by row, index y*width+x, so with width 980 the module at x=3,
            // y=2 is index 1963.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) {
                        // Set modules become opaque black, all others opaque white.
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            if (logo != null) {
                bitmap = addLogo(bitmap, logo);
            }
        } catch (WriterException e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * 在二维码中间添加Logo图案
     */
    private static Bitmap addLogo(Bitmap src, Bitmap logo) {
        if (src == null) {
            return null;
        }

        if (logo == null) {
            return src;
        }

        // 获取图片的宽高
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();

        if (srcWidth == 0 || srcHeight == 0) {
            return null;
        }

        if (logoWidth == 0 || logoHeight == 0) {
            return src;
        }

        // logo大小为二维码整体大小的1/7
        float scaleFactor = srcWidth * 1.0f / 7 / logoWidth;
        Bitmap bitmap = Bitmap.createBitmap(srcWidth, srcHeight,
                Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(src, 0, 0, null);
            // Scaling around the center keeps the logo centered: it is placed centered in unscaled
            // coordinates, and both axes use the width-based factor, so its aspect ratio is kept.
            canvas.scale(scaleFactor, scaleFactor, srcWidth / 2, srcHeight / 2);
            canvas.drawBitmap(logo, (srcWidth - logoWidth) / 2,
                    (srcHeight - logoHeight) / 2, null);

            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
        } catch (Exception e) {
            // On a drawing failure the caller receives null instead of the plain code.
            bitmap = null;
            e.getStackTrace();
        }
        return bitmap;
    }


    /**
     * 付款申请结果回调
     */
    public interface WeiXinPayResultListener {
        /**
         * Called on the request thread; success carries the server message, failure the server
         * message, an exception message or the network-error text.
         */
        void payResult(boolean success, String message);
    }


    // 接收付款结果广播
    private MessageReceiver mMessageReceiver;
    /**
     * Action for WeChat results; the receiver also accepts ZFB_MESSAGE_RECEIVED_ACTION for Alipay.
     */
    public static final String WX_MESSAGE_RECEIVED_ACTION = "COM.ZALRARIA.WEIXIN.MESSAGE_RECEIVED_ACTION";
    public static final String ZFB_MESSAGE_RECEIVED_ACTION = "COM.ZALRARIA.ZHIFUBAO.MESSAGE_RECEIVED_ACTION";

    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        // Priority only changes delivery order for ordered broadcasts.
        filter.setPriority(1000);
        filter.addAction(WX_MESSAGE_RECEIVED_ACTION);
        filter.addAction(ZFB_MESSAGE_RECEIVED_ACTION);
        // From Android 13, the receiver is registered as not exported, so broadcasts from other
        // apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mMessageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mMessageReceiver, filter);
        }
    }

    /**
     * Inner class, so it writes straight into the activity's views; onReceive runs on the main
     * thread.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The success label and icon follow the broadcast action, not the static payType.
            if (WX_MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                successbottomtip.setText("微信支付");
                successbottomicon.setBackgroundResource(R.drawable.icon_weixin_pay_s2);
            } else if (ZFB_MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                successbottomtip.setText("支付宝支付");
                successbottomicon.setBackgroundResource(R.drawable.icon_alipay_s2);
            }
            String orderId = intent.getStringExtra(KEY_WEIXIN_ORDERID);
            String chOrderId = intent.getStringExtra(KEY_WEIXIN_CH_ORDERID);
            String productName = intent.getStringExtra(KEY_WEIXIN_PRODUCT_NAME);
            String transTime = intent.getStringExtra(KEY_WEIXIN_TRANS_TIME);
            String payTypeValue = intent.getStringExtra(KEY_WEIXIN_PAY_TYPE);
            // Broadcasts without an order id, or for another order than the last request's, change
            // nothing beyond the label and icon set above.
            if (orderId != null) {
                try {
                    if (orderId.equals(lastResponseOrderId)) {
                        layoutSuccess.setVisibility(View.VISIBLE);
                        txtProductName.setText(productName);
                        txtTransTime.setText(transTime);
                        txtPayType.setText(payTypeValue);
                        // The order field shows the chOrderId extra rather than orderId.
                        txtOrderId.setText(chOrderId);
                    }
                } catch (Exception e) {

                }
            }
        }
    }

}
