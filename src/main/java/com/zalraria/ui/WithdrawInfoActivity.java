/*
 * Shows the outcome of one withdrawal, using the WithdrawInfo object that WithdrawActivity leaves
 * in its static withdrawInfo field. onCreate checks that field and copies the reference. It then
 * sets the layout, has xUtils inject the annotated views and handlers, and calls initView.
 * initView fills each text field and picks the success or failure text, icon glyph and colour. The
 * back button returns RESULT_OK to the caller and closes the screen.
 */
package com.zalraria.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.model.WithdrawInfo;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.PayUtils;
import com.zalraria.widget.iconfont.IconFontView;

import java.util.Date;

import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class WithdrawInfoActivity extends BaseActivity {

    @ViewInject(R.id.text_total_price)
    TextView           textTotalPrice        = null;
    @ViewInject(R.id.text_trans_result)
    TextView           textTransResult       = null;
    @ViewInject(R.id.img_trans_status)
    IconFontView       imgTransStatus        = null;
    @ViewInject(R.id.text_batch_no)
    TextView           textBatchNo           = null;
    @ViewInject(R.id.text_acc_name)
    TextView           textAccName           = null;
    @ViewInject(R.id.text_card_no)
    TextView           textCardNo            = null;
    @ViewInject(R.id.text_branch)
    TextView           textBranch            = null;
    @ViewInject(R.id.text_withdraw_date)
    TextView           textWithdrawDate      = null;
    @ViewInject(R.id.text_tip)
    TextView           textTip               = null;
    /**
     * Reference copied from WithdrawActivity.withdrawInfo in onCreate. initView reads it, so it
     * must be set before initView runs.
     */
    WithdrawInfo withdrawInfo = null;



    /**
     *返回按钮
     */
    @Event(R.id.button_back)
    private void onBackButtonClick(View view) {
       // Back reports RESULT_OK here, unlike the withdraw option screen, whose back button reports
       // RESULT_CANCELED.
       setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void initView() {
        super.initView();
        if(!isLoginAndLoadConfig()){
            finish();
        }
        // The amount is shown as-is with a leading minus sign, e.g. an amount of 100 displays as
        // "-100"; no number formatting is applied.
        textTotalPrice.setText("-" + withdrawInfo.amount);
        textBatchNo.setText(withdrawInfo.batchNo);
        textAccName.setText(withdrawInfo.accName);
        textCardNo.setText(withdrawInfo.cardNo);
        textBranch.setText(withdrawInfo.branch);
        // The time shown is the device clock when the screen is built, formatted as yyyy-MM-dd
        // HH:mm:ss, not a value read from withdrawInfo.
        textWithdrawDate.setText(PayUtils.formatDate(new Date(),"yyyy-MM-dd HH:mm:ss"));
        textTip.setText(withdrawInfo.tip);
        // isSuccess alone decides the status text, the IconFontView glyph and its colour: green
        // for success, red for failure.
        if (withdrawInfo.isSuccess) {
            textTransResult.setText("提现成功");
            imgTransStatus.setIcon(59065);
            imgTransStatus.setTextColor(Color.GREEN);
        } else {
            textTransResult.setText("提现失败");
            imgTransStatus.setIcon(59064);
            imgTransStatus.setTextColor(Color.RED);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no shared WithdrawInfo, the screen finishes as canceled before any layout is set,
        // so initView is never reached with empty views.
        if(WithdrawActivity.withdrawInfo == null){
            setResult(RESULT_CANCELED);
            finish();
        }else{
            withdrawInfo = WithdrawActivity.withdrawInfo;
            setContentView(R.layout.activity_withdraw_info);
            // Injection must follow setContentView so that the @ViewInject fields and the @Event
            // handler find their views in the inflated layout.
            x.view().inject(this);
            initView();
        }
    }
}
