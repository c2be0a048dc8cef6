/*
 * Lets the user choose between online-payment withdrawal and POS withdrawal, and shows the balance
 * for each. Callers open it through showWithdrawOption, which stores their listener in a static
 * field and starts the screen for a result. Tapping a row passes option 0 (online) or 1 (POS) to
 * that listener, returns RESULT_OK and finishes. initView wires pull-to-refresh to getAmount and
 * runs it once. getAmount sends two HTTP queries inside one background task and posts every view
 * change back to the UI thread.
 */
package com.zalraria.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.widget.pullview.PullToRefreshLayout;
import com.zalraria.widget.pullview.PullableScrollView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class WithdrawOptionActivity extends BaseActivity {
    /**
     * Request code used when showWithdrawOption starts this screen for a result.
     */
    public static final int REQUEST_WITHDRAW_OPTION = 0x1101;
    @ViewInject(R.id.layout_more)
    RelativeLayout                 layoutLoadmoreView             = null;
    @ViewInject(R.id.refresh_layout)
    PullToRefreshLayout    pullToRefreshLayout            = null;
    @ViewInject(R.id.pullable_scrollview)
    PullableScrollView pullableScrollView             = null;
    @ViewInject(R.id.layout_pos_withdraw)
    RelativeLayout                 layoutPosWithdraw              = null;
    @ViewInject(R.id.layout_online_pay_withdraw)
    RelativeLayout                 layoutOnlinePayWithdraw        = null;
    @ViewInject(R.id.progress_pos)
    ProgressBar                    progressPos                    = null;
    @ViewInject(R.id.text_balance)
    TextView           textBalance                    = null;
    @ViewInject(R.id.progress_online)
    ProgressBar                    progressOnline                 = null;
    @ViewInject(R.id.text_online_balance)
    TextView           textOnlineBalance              = null;

    /**
     * Static, so it outlives any one instance: showWithdrawOption sets it, the row click handlers
     * read it, and it stays set after the screen finishes.
     */
    static OnWithdrawOptionChangeListener listener;

    /**
     * Receives the chosen option: 0 for online-payment withdrawal, 1 for POS withdrawal.
     */
    public static interface OnWithdrawOptionChangeListener {
        void changeOption(int option);
    }

    /**
     * 返回按钮
     */
    @Event(R.id.button_back)
    private void onBackButtonClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * 线上提现
     */
    @Event(R.id.layout_online_pay_withdraw)
    private void onOnlinePayWithdrawClick(View view) {
        // The listener hears option 0 before the screen returns. A null listener is skipped, and
        // RESULT_OK is still set and the screen still finishes.
        if (listener != null)
            listener.changeOption(0);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * POS内提现
     */
    @Event(R.id.layout_pos_withdraw)
    private void onPosWithdrawClick(View view) {
        // Same flow as the online row, but reports option 1.
        if (listener != null)
            listener.changeOption(1);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The listener must be stored before the start call, because the new instance's click handlers
     * read it from the static field.
     */
    public static void showWithdrawOption(BaseActivity activity, OnWithdrawOptionChangeListener ls) {
        listener = ls;
        activity.startActivityForResult(WithdrawOptionActivity.class, REQUEST_WITHDRAW_OPTION);
    }

    @Override
    protected void initView() {
        super.initView();
        if(!isLoginAndLoadConfig()){
            finish();
        }

        // The load-more footer is hidden because onLoadMore below does nothing; only pull-down
        // refresh is used.
        layoutLoadmoreView.setVisibility(View.INVISIBLE);
        pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                getAmount();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            }
        });
        // First load on entry. The same getAmount call also serves each later pull-down refresh.
        getAmount();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_option);
        x.view().inject(this);
        initView();
    }

    /**
     * Runs two POSTs one after the other in a single task. getWallet goes to webappUrl for the
     * online balance, then queryMerchantAmount goes to t0Url for the POS balance. Any failure in
     * the first request is swallowed and does not stop the second. Only the second request ends
     * the refresh animation.
     */
    private void getAmount() {
        this.putAsyncTask(new AsyncTask<String, String, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                Map<String, String> onlineParam = new HashMap<String, String>();
                onlineParam.put("cmd", "getWallet");
                onlineParam.put("merchantId", getApp().getUserInfo().getMerchantNo());
                try {
                    String resultData = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(), onlineParam);
                    // A null or empty response skips both the success and the failure branch, so
                    // the online spinner stays visible.
                    if (resultData != null && !resultData.equals("")) {
                        JSONObject json = new JSONObject(resultData);
                        if (json.getBoolean("success")) {
                            JSONObject data = json.getJSONObject("data");
                            // onlineBalance is parsed as an integer, formatted by
                            // PayUtils.formatAmountFTY and parsed back to a float. Float-to-string
                            // concatenation keeps a trailing ".0" for whole amounts, e.g. 12.0元.
                            float _onlineBalance = Float.parseFloat(PayUtils.formatAmountFTY("" + NumericUtils.parseInt(data.getString("onlineBalance"))));
                            final String onlineBalance = _onlineBalance + "元";
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    textOnlineBalance.setText(onlineBalance);
                                    textOnlineBalance.setVisibility(View.VISIBLE);
                                    progressOnline.setVisibility(View.GONE);
                                }
                            });
                        } else {
                            // When success is false, only the spinner is hidden; the online
                            // balance text is left as it was.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressOnline.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                } catch (Exception e) {

                }
                Map<String, String> param = new HashMap<String, String>();
                param.put("cmd", "queryMerchantAmount");
                param.put("merchantId", getApp().getUserInfo().getMerchantNo());

                try {
                    String resultData = HttpUtils.httpPost(App.instance.getRequestUrl().t0Url(), param);
                    if (resultData != null && !resultData.equals("")) {
                        JSONObject json = new JSONObject(resultData);
                        if (json.getBoolean("success")) {
                            // The POS balance is read from the message string rather than from a
                            // data object, e.g. a message of "35.5" displays as "35.5元".
                            float _balance  = Float.parseFloat(json.getString("message"));
                            final String balance  = _balance + "元";
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    textBalance.setText(balance);
                                    textBalance.setVisibility(View.VISIBLE);
                                    progressPos.setVisibility(View.GONE);
                                    // The success branch passes 0 to refreshFinish; the failure
                                    // and exception paths pass 1.
                                    pullToRefreshLayout.refreshFinish(0);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressPos.setVisibility(View.GONE);
                                    pullToRefreshLayout.refreshFinish(1);
                                }
                            });
                        }
                    }
                } catch (Exception e) {

                    // On an exception in the second request, only the refresh is ended; the POS
                    // spinner and balance text are not changed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pullToRefreshLayout.refreshFinish(1);
                        }
                    });
                }
                // Always returns true. Results reach the screen only through the runOnUiThread
                // updates above.
                return true;
            }
        });

    }

}
