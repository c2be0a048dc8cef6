/*
 * Fills a read-only rate screen from the cached user info and App-level limits, with no network
 * call. Card icons are resolved by name, and the swipe and quick-pay rates are formatted as
 * percentages with two decimals, adding a fixed fee in yuan when it is not "0". The WeChat and
 * Alipay rows depend on the settle cycle: "0" shows real-time arrival with D0 rates and optional
 * fees, while "1" shows T+1 arrival with plain rates. The withdrawal limit and the per-transaction
 * maximums are cut to whole yuan.
 */
package com.zalraria.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.model.UserInfo;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.NumericUtils;
import com.zalraria.widget.iconfont.IconFontView;

import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 我的费率
 *
 */
public class MyRateActivity extends BaseActivity {
	
	@ViewInject(R.id.icon_card1) IconFontView iconCard1;
	@ViewInject(R.id.icon_card2) IconFontView iconCard2;
	@ViewInject(R.id.icon_card3) IconFontView iconCard3;
	@ViewInject(R.id.icon_card4) IconFontView iconCard4;
	@ViewInject(R.id.icon_card5) IconFontView iconCard5;
	
	@Event(R.id.leftButton)
	private void onBackButtonClick(View v){
		finish();
	}
	
	@ViewInject(R.id.swingDate) TextView swingdate;
	@ViewInject(R.id.swingRate) TextView swingrate;
	
	@ViewInject(R.id.quickDate) TextView quickdate;
	@ViewInject(R.id.quickRate) TextView quickrate;
	@ViewInject(R.id.quickDayLimit) TextView quickDayLimit;
	
	@ViewInject(R.id.wxDate) TextView wxdate;
	@ViewInject(R.id.wxRate) TextView wxrate;
	@ViewInject(R.id.wxDayLimit) TextView wxDayLimit;
	
	@ViewInject(R.id.alipayDate) TextView alipaydate;
	@ViewInject(R.id.alipayRate) TextView alipayrate;
	@ViewInject(R.id.alipayDayLimit) TextView alipayDayLimit;
	
	@ViewInject(R.id.tixianLimit) TextView tixianLimit;
	
	@ViewInject(R.id.swingLimit) TextView swinglimit;
	@ViewInject(R.id.quickLimit) TextView quicklimit;
	@ViewInject(R.id.wxLimit) TextView wxlimit;
	@ViewInject(R.id.alipayLimit) TextView alipaylimit;
	
	@Override
	protected void initView() {
		super.initView();
		UserInfo userInfo = getUserInfo();
		
		// Each icon is looked up on App.instance by a string key.
		iconCard1.setIcon(App.instance.getIcon("icon_t1_orange"));
		iconCard2.setIcon(App.instance.getIcon("icon_miaodao_yellow"));
		iconCard3.setIcon(App.instance.getIcon("icon_wexin"));
		iconCard4.setIcon(App.instance.getIcon("icon_zhifubao"));
		iconCard5.setIcon(App.instance.getIcon("icon_tixian"));
		
		/* 
		 * 传统刷卡费率
		 */
		float rate = NumericUtils.parseFloat(userInfo.getCommission());
		// The value is parsed by NumericUtils and shown with two decimals, for example "0.6"
		// becomes "0.60%".
		swingrate.setText(String.format("%.2f", rate)+ "%");
		
		
		/*
		 * 快捷支付
		 */
		float d0Rate = NumericUtils.parseFloat(userInfo.getCommissionD0());
		// A fee of exactly "0" shows only the percentage; otherwise the fee is appended, for
		// example "0.50%+2元".
		if (userInfo.getCommissionD0Fee().equals("0")) {
			quickrate.setText(String.format("%.2f", d0Rate)+ "%");
		} else {
			quickrate.setText(String.format("%.2f", d0Rate)+ "%" + "+" + 
					userInfo.getCommissionD0Fee() + "元");
		}
		
		/**
		 * 提现限额
		 */
		float withdrawFee = NumericUtils.parseFloat(userInfo.getWithdrawLimit());
		// Casting to int drops the fraction, so a limit of "5000.9" shows as "5000元/日".
		tixianLimit.setText((int)withdrawFee+"元/日");
		
		/**
		 * 微信支付宝
		 */
		String payTypes = userInfo.getSettleCycle();		//获取到账时间
		// Any settle cycle other than "0" or "1" leaves the WeChat and Alipay date and rate views
		// as the layout defines them.
		if(payTypes.equals("0")){
			wxdate.setText("实时到账");				//微信
			alipaydate.setText("实时到账");			//支付宝
			float zhifbrate = NumericUtils.parseFloat(userInfo.getAlipayD0Rate());
			if (userInfo.getAlipayD0Fee().equals("0")) {
				alipayrate.setText(String.format("%.2f", zhifbrate)+ "%");
			} else {
				alipayrate.setText(String.format("%.2f", zhifbrate)+ "%" + "+" + 
						userInfo.getAlipayD0Fee() + "元");
			}

			float weixinrate = NumericUtils.parseFloat(userInfo.getWechatD0Rate());
			if (userInfo.getWechatD0Fee().equals("0")) {
				wxrate.setText(String.format("%.2f", weixinrate)+ "%");
			} else {
				wxrate.setText(String.format("%.2f", weixinrate)+ "%" + "+" + 
						userInfo.getWechatD0Fee() + "元");
			}
		}else if(payTypes.equals("1")){
			wxdate.setText("T+1到账");				//微信
			alipaydate.setText("T+1到账");			//支付宝
			// T+1 rates are shown without a fixed-fee suffix, unlike the D0 branch.
			float zhifbrate = NumericUtils.parseFloat(userInfo.getAlipayRate());
			alipayrate.setText(String.format("%.2f", zhifbrate)+ "%");
			
			float weixinrate = NumericUtils.parseFloat(userInfo.getWechatRate());
			wxrate.setText(String.format("%.2f", weixinrate)+ "%");
		}

		
		// Per-transaction maximums come from App getters and are cut to whole yuan by the int
		// cast.
		swinglimit.setText((int)getApp().getOfflinePayMaxAmount()+"元/笔");
		quicklimit.setText((int)getApp().getQuickPayMaxAmount()+"元/笔");
		wxlimit.setText((int)getApp().getWeixinPayMaxAmount()+"元/笔");
		alipaylimit.setText((int)getApp().getAliPayMaxAmount()+"元/笔");
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myrate);
		// Injection must come before initView, which reads every injected view.
		x.view().inject(this);
		initView();
	}
	
}
