/*
 * Shows a merchant's income summary and sends taps on its rows to related screens. onCreate
 * inflates the layout, injects the annotated views with xUtils, then runs initView, which sets the
 * icons and calls getMyIncomeInfo. That method posts the "myIncome" command with the merchant
 * number from a background task. When the response reports success, it writes five formatted
 * values into the labels on the UI thread. onButtonClick picks an action from the tapped view's
 * id: it opens another activity, shows a toast, or opens the recommend web page when the app mode
 * and a control flag allow it.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.Constants;
import com.zalraria.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.UserUtils;
import com.zalraria.widget.iconfont.IconFontView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class MyIncomeActivity extends BaseActivity {
	/**
	 * The three icon views get their glyphs from App.instance in initView, so they must be
	 * injected before initView runs.
	 */
	@ViewInject(R.id.icon_wdtx)
	IconFontView iconwdtx;
	@ViewInject(R.id.icon_ttyj)
	IconFontView iconttyj;
	@ViewInject(R.id.icon_txjl)
	IconFontView icontxjl;

	/**
	 * These labels stay as laid out until getMyIncomeInfo gets a successful response, and they are
	 * not changed on failure.
	 */
	@ViewInject(R.id.totalIncome)
	TextView totalincome;
	@ViewInject(R.id.monthIncome)
	TextView monthincome;
	@ViewInject(R.id.monthPopularity)
	TextView monthpopularity;
	@ViewInject(R.id.taskIncome)
	TextView taskincome;
	@ViewInject(R.id.loanLimit)
	TextView loanlimit;

	@ViewInject(R.id.layout_tixian)
	RelativeLayout layouttixian;
	@ViewInject(R.id.layout_tuijianyouli)
	RelativeLayout layouttuijianyouli;

	@ViewInject(R.id.layout_tixianjilu)
	RelativeLayout layouttixianjilu;

	/**
	 * xUtils binds this method to clicks on the six listed ids, and each id leads to exactly one
	 * branch below.
	 */
	@Event({ R.id.layout_wdsy, R.id.cast_task, R.id.layout_frdk,
			R.id.layout_tixian, R.id.layout_tixianjilu,
			R.id.layout_tuijianyouli })
	private void onButtonClick(View view) {
		int btnID = view.getId();
		if (btnID == R.id.layout_wdsy) {
			Intent mIntent = new Intent(this, MyIncome_PerformanceActivity.class);
			startActivity(mIntent);
		} else if (btnID == R.id.cast_task) {
			startActivity(new Intent(this, CastTaskActivity.class));
		} else if (btnID == R.id.layout_frdk) {
			// 融资功能
			Toast.makeText(MyIncomeActivity.this, "系统业务调整，暂不提供该服务",
						 Toast.LENGTH_LONG).show();
		} else if (btnID == R.id.layout_tixian) {
			Intent mIntent = new Intent(this, WithdrawActivity.class);
			// WithdrawActivity reads the "withdrawType" extra; this screen always passes 2.
			mIntent.putExtra("withdrawType", 2);
			startActivity(mIntent);
		} else if (btnID == R.id.layout_tixianjilu) {
			startActivity(BonusDetailActivity.class);
		} else if (btnID == R.id.layout_tuijianyouli) {
			// The recommend page opens only when the app is in one of the two modes and the
			// RECOMMEND control flag passes. Both modes build the same URL, inviteUrl plus
			// "?merchantId=" and the merchant number. Every other combination shows the same
			// unavailable-service toast.
			if (getApp().isFinancing()) {
				if (UserUtils.checkControlFlag(MyIncomeActivity.this, Constants.ControlBitmap.RECOMMEND)) {
					WebBrowserActivity.showRecommendWebActivity(this,"推荐有礼",App.instance.getRequestUrl().inviteUrl()+"?merchantId="+getApp().getUserInfo().getMerchantNo()); 
				} else {
					Toast.makeText(MyIncomeActivity.this, "系统业务调整，暂不提供该服务", Toast.LENGTH_LONG).show();
				}
			}else if(getApp().isZhiXinZhiFuApp()){	
				if (UserUtils.checkControlFlag(MyIncomeActivity.this, Constants.ControlBitmap.RECOMMEND)) {
					WebBrowserActivity.showRecommendWebActivity(this,"推荐有礼",App.instance.getRequestUrl().inviteUrl()+"?merchantId="+getApp().getUserInfo().getMerchantNo()); 
				} else {
					Toast.makeText(MyIncomeActivity.this, "系统业务调整，暂不提供该服务", Toast.LENGTH_LONG).show();
				}
			}else {
				Toast.makeText(MyIncomeActivity.this, "系统业务调整，暂不提供该服务", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * 返回按钮事件
	 * 
	 * @param view
	 */
	@Event(R.id.back)
	private void onBackButtonClick(View view) {
		finish();
	}

	/**
	 * Shows a progress dialog, then does the request in a task handed to putAsyncTask. Each path
	 * closes the dialog: the success path on the UI thread before it fills the labels, and the
	 * failure paths with a message. doInBackground returns true on every path, so its result
	 * carries no outcome.
	 */
	public void getMyIncomeInfo() {
		DialogUtils.showProgressDialog(this, "正在获取信息...");
		putAsyncTask(new AsyncTask<String, String, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {
				Map<String, String> parm = new HashMap<String, String>();
				parm.put("cmd", "myIncome");
				parm.put("merchantId", getApp().getUserInfo().getMerchantNo());
				try {
					String result = HttpUtils.httpPost(App.instance.getRequestUrl().webinviteUrl(),parm);
					System.out.println("我的收益:"+ result);
					// A null or empty body counts as failure, as does success false. Bad JSON or a
					// missing key throws into the catch below, which shows the same failure
					// message.
					if (result != null && !result.equals("")) {
						JSONObject jobj = new JSONObject(result);
						// 判断结果是否请求成功
						boolean success = jobj.getBoolean("success");

						if (success) {
							JSONObject json = jobj.getJSONObject("data");
							// Each value is read as a string and wrapped with its label and unit,
							// so a totalIncome of "100" shows as "100元".
							final String totalIncome = json.getString("totalIncome")+"元";
							final String monthIncome ="本月收益："+json.getString("monthIncome")+"元";
							final String monthPopularity ="本月人气："+json.getString("monthPopularity")+"人";
							final String  taskIncome = "您已领取"+json.getString("taskIncome")+"元";
							final String  loanLimit = json.getString("loanLimit")+"元";
							
							// Views may only be changed on the main thread, so the strings are
							// built here as finals and captured by the runnable.
							runOnUiThread(new Runnable() {
								public void run() {
									DialogUtils.hideProgressDialog(MyIncomeActivity.this);
									totalincome.setText(totalIncome);
									monthincome.setText(monthIncome);
									monthpopularity.setText(monthPopularity);
									taskincome.setText(taskIncome);
									loanlimit.setText(loanLimit);
								}
							});
						} else {
							DialogUtils.hideProgressDialog(MyIncomeActivity.this, "获取信息失败");
						}
					} else {
						DialogUtils.hideProgressDialog(MyIncomeActivity.this, "获取信息失败");
					}
				} catch (Exception e) {
					DialogUtils.hideProgressDialog(MyIncomeActivity.this, "获取信息失败");
				}
				return true;
			}
		});
	}

	/**
	 * Runs from onCreate after injection, so the icon fields are set here, and it starts the
	 * income request last.
	 */
	protected void initView() {
		super.initView();
		iconwdtx.setIcon(App.instance.getIcon("icon_wdtx"));
		icontxjl.setIcon(App.instance.getIcon("icon_txjl"));
		iconttyj.setIcon(App.instance.getIcon("icon_wdsy_tjyl"));
		getMyIncomeInfo();
		
	}

	/**
	 * Order matters here. setContentView must come before inject so xUtils can find the ids, and
	 * inject must come before initView because initView uses the fields.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myincome);
		x.view().inject(this);
		initView();
	}
}
