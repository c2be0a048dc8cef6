/*
 * Offers two ways to collect a payment. Both go through one click handler that checks the user's
 * control flags. When a method is allowed, the handler opens AmountInputActivity with a title, a
 * button label, minimum and maximum amounts from App, and an integer pay type, then closes this
 * screen. When it is not allowed, it shows a toast and the screen stays open.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.Constants;
import com.zalraria.R;
import com.zalraria.model.PayType;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.UserUtils;
import com.zalraria.widget.iconfont.IconFontView;

import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class SwingCardActivity extends BaseActivity {
    @ViewInject(R.id.icon_card1)
    IconFontView iconCard1;

    @ViewInject(R.id.icon_card2)
    IconFontView iconCard2;

    @ViewInject(R.id.layout_pos_pay)
    LinearLayout layoutpospay;

    @ViewInject(R.id.layout_quick_pay)
    LinearLayout layoutquickpay;

    /**
     * These hold the settings of the last chosen method. The defaults match POS, and each allowed
     * click overwrites all of them before they are put into the intent.
     */
    String title = "POS收款";
    PayType payType = PayType.POS;
    float minAmount=0;
    float maxAmount=0;
    int payTypeIntValue = 0;

    @Event(R.id.btn_back)
    private void onBackButtonClick(View view) {
        this.finish();
    }

    /**
     * A single handler serves both layouts and branches on the clicked view's id.
     */
    @Event({R.id.layout_pos_pay, R.id.layout_quick_pay})
    private void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.layout_pos_pay:
                // POS goes ahead if any one of the POS_PAY, ONLINE_PAY or WEIXIN_PAY flags passes,
                // and the toast shows only when all three fail. For example, a user with only
                // WEIXIN_PAY enabled still reaches the amount screen.
                if (UserUtils.checkControlFlag(this, Constants.ControlBitmap.POS_PAY) == false && UserUtils.checkControlFlag(this, Constants.ControlBitmap.ONLINE_PAY) == false && UserUtils.checkControlFlag(this, Constants.ControlBitmap.WEIXIN_PAY) == false) {
                    Toast.makeText(this, "系统业务调整，暂不提供该服务", Toast.LENGTH_LONG).show();
                    break;
                } else {
                    title = "POS收款";
                    payType = PayType.POS;
                    // The POS branch uses the offline pay limits from App.
                    minAmount =getApp().getOfflinePayMinAmount();
                    maxAmount =getApp().getOfflinePayMaxAmount();
                    payTypeIntValue = payType.getIntValue();
                    Intent intent = new Intent(this, AmountInputActivity.class);
                    intent.putExtra("title", "请输入金额");
                    intent.putExtra("payButtonText", title);
                    intent.putExtra("minAmount", minAmount);
                    intent.putExtra("maxAmount", maxAmount);
                    intent.putExtra("payTypeIntValue", payTypeIntValue);
                    // Started without a result and followed by finish, so leaving the amount
                    // screen does not come back here.
                    startActivity(intent);
                    finish();
                    break;

                }

            case R.id.layout_quick_pay:
                // Quick pay needs both the QUICK_PAY flag and the user's isOpenQuickPay. If either
                // is missing, the same toast is shown and the screen stays open.
                if (UserUtils.checkControlFlag(this, Constants.ControlBitmap.QUICK_PAY)==false){
                    Toast.makeText(this,"系统业务调整，暂不提供该服务",Toast.LENGTH_LONG).show();
                    break;
                }
                if (this.getApp().getUserInfo().isOpenQuickPay() == true) {
                    title = "极速收款";
                    payType = PayType.QUICKPAY;
                    // The quick pay branch uses its own limits from App.
                    minAmount =getApp().getQuickPayMinAmount();
                    maxAmount =getApp().getQuickPayMaxAmount();
                    payTypeIntValue = payType.getIntValue();
                    Intent intent = new Intent(this, AmountInputActivity.class);
                    intent.putExtra("title", "请输入金额");
                    intent.putExtra("payButtonText", title);
                    intent.putExtra("minAmount", minAmount);
                    intent.putExtra("maxAmount", maxAmount);
                    intent.putExtra("payTypeIntValue", payTypeIntValue);
                    startActivity(intent);
                    finish();
                    break;
                } else {
                    Toast.makeText(this,"系统业务调整，暂不提供该服务",Toast.LENGTH_LONG).show();
                    break;
                }
            default:

                break;
        }

    }

    @Override
    protected void initView() {
        super.initView();
        // Both icons are looked up by name through App.getIcon.
        this.iconCard1.setIcon(App.instance.getIcon("icon_t1"));
        this.iconCard2.setIcon(App.instance.getIcon("icon_miaodao"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_swingcard);
        // Injection must come before initView, because initView sets the icons on the injected
        // views.
        x.view().inject(this);
        this.initView();
    }
}
