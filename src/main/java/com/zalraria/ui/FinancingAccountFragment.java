/*
 * Shows the user's financing wallet as four running-text amounts and a two-slice pie chart of
 * balance against total purchase amount. getWalletInfo runs a background task that posts a
 * getWallet command with the merchant number. On success it stores the parsed FinancingWallet in
 * wallet, passes it to initViewData on the UI thread and ends pull-to-refresh with 0; every
 * failure ends it with 1. The fetch runs when the view is created, on each pull or load-more
 * gesture, and through handler on a reload request or a RESULT_OK from the recharge, withdrawal or
 * project screens.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.core.util.ISOUtils;
import com.zalraria.model.FinancingWallet;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.base.BaseFragment;
import com.zalraria.ui.view.RunningTextView;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.MathExtend;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.json.JsonUtil;
import com.zalraria.widget.charts.model.ArcValue;
import com.zalraria.widget.charts.model.PieChartData;
import com.zalraria.widget.charts.view.PieChartView;
import com.zalraria.widget.pullview.PullToRefreshLayout;
import com.zalraria.widget.pullview.PullableScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class FinancingAccountFragment extends BaseFragment implements FragmentHandlerListener {
	
	/**
	 * handler checks returned results against all three codes to decide whether the wallet must be
	 * reloaded.
	 */
	protected static final int REQUEST_CODE_PROJECT_INFO = 2001;
	protected static final int REQUEST_CODE_RECHARGE = 2002;
	protected static final int REQUEST_CODE_WITHDRAW = 2003;
	
	@ViewInject(R.id.text_balance)
	RunningTextView textBalance;
	
	@ViewInject(R.id.text_total_purchase_amount)
	RunningTextView textTotalPurchaseAmount;
	
	@ViewInject(R.id.text_total_amount)
	RunningTextView textTotalAmount;
	
	@ViewInject(R.id.text_profit_amount)
	RunningTextView textProfitAmount;
	
	@ViewInject(R.id.layout_recharge)
	RelativeLayout layoutRecharge;
	
	@ViewInject(R.id.layout_withdraw)
	RelativeLayout layoutWithdraw;
	
	@ViewInject(R.id.layout_my_project)
	RelativeLayout layoutMyProject;
	
	@ViewInject(R.id.layout_detail)
	RelativeLayout layoutDetail;
	
	@ViewInject(R.id.refresh_layout)
	PullToRefreshLayout pullToRefreshLayout;

	@ViewInject(R.id.pullable_scrollview)
	PullableScrollView pullableScrollView;
	

	@ViewInject(R.id.chart)
	PieChartView chart;
	
	@ViewInject(R.id.layout_more) 
	RelativeLayout layoutLoadmoreView;
	
	FragmentHandlerListener fragmentlistener;

	FinancingWallet wallet;
	
	public FinancingAccountFragment() {
		super();
	}
	
	public FinancingAccountFragment(FragmentHandlerListener fragmentlistener) {
		super();
		this.fragmentlistener = fragmentlistener;
	}
	
	/**
	 * Touches views, so it is called only on the UI thread, after a successful fetch.
	 */
	private void initViewData(FinancingWallet wallet){
		
		textBalance.setText(PayUtils.formatAmount(ISOUtils.formatAmountFTY(wallet.getBalance()), 2));
		textTotalPurchaseAmount.setText(PayUtils.formatAmount(ISOUtils.formatAmountFTY(wallet.getTotalPurchaseAmount()), 2));
		textTotalAmount.setText(PayUtils.formatAmount(ISOUtils.formatAmountFTY(wallet.getTotalAmount()), 2));
		textProfitAmount.setText(PayUtils.formatAmount(ISOUtils.formatAmountFTY(wallet.getProfit()), 2));
		
		
		// Each slice label is its share of this sum. For example, balance 300 and purchases 100
		// give a sum of 400 and shares 0.75 and 0.25, labelled as 75 and 25 percent.
		float sum = NumericUtils.parseFloat(wallet.getBalance()) +NumericUtils.parseFloat(wallet.getTotalPurchaseAmount());
		
		
		float balance = NumericUtils.parseFloat(wallet.getBalance())/ sum;
		float totalPurchaseAmount = NumericUtils.parseFloat(wallet.getTotalPurchaseAmount()) / sum;
		
		float tBalance = NumericUtils.parseFloat(wallet.getBalance());
		float tPurchaseAmount =  NumericUtils.parseFloat(wallet.getTotalPurchaseAmount());
		
		List<ArcValue> accounts = new ArrayList<ArcValue>();
		
		// zero amounts are drawn with weight 1 so both arcs stay visible
		if (tBalance == 0){
			tBalance = 1;
		}
		if (tPurchaseAmount == 0){
			tPurchaseAmount = 1;
		}
		// With both amounts zero the divisions above are 0/0 and yield NaN, so both shares are
		// forced to 0. Both arcs still get weight 1 and draw as equal halves.
		if (sum == 0){
			balance = 0;
			totalPurchaseAmount = 0;
		}
		
		ArcValue a = new ArcValue(tBalance, Color.rgb(77, 226, 122));
		a.setArcSpacing(0);
		// Arc weights come from the raw amounts and labels from the shares. With balance 0 and
		// purchases 100, the balance arc has weight 1 of 101 yet is labelled 0%.
		a.setLabel((MathExtend.round(balance*100, 2)+"%").toCharArray());
		accounts.add(a);
		
		a = new ArcValue(tPurchaseAmount, Color.rgb(77, 182, 122));
		a.setArcSpacing(0);
		a.setLabel((MathExtend.round(totalPurchaseAmount*100, 2)+"%").toCharArray());
		accounts.add(a);
		
		PieChartData data = new PieChartData(accounts);
		data.setHasLabelsOutside(false);
		data.setValueLabelTextSize(10);
		data.setHasCenterCircle(false);
		data.setHasLabels(true);
		data.setValueLabelBackgroundEnabled(false);
		
		chart.setPieChartData(data);
        
		chart.setClickable(false);
        
        chart.startDataAnimation();        
        

	}
    
    /**
     * Recharge, withdrawal and project list start for a result, so a successful return reaches
     * handler and reloads the wallet.
     */
    @Event(R.id.layout_recharge)
	private void onRechargeClick(View v){
    	((BaseActivity) getActivity()).startActivityForResult(FinancingRechargeActivity.class, REQUEST_CODE_RECHARGE);
	}
    
    @Event(R.id.layout_withdraw)
   	private void onWithdrawClick(View v){
       	((BaseActivity) getActivity()).startActivityForResult(FinancingWithdrawActivity.class, REQUEST_CODE_WITHDRAW);
   	}
    
    @Event(R.id.layout_my_project)
	private void onMyProjectClick(View v){
    	((BaseActivity) getActivity()).startActivityForResult(FinancingMyProjectListActivity.class, REQUEST_CODE_PROJECT_INFO);
	}
    
    /**
     * Started without a request code, so returning from the detail screen never refreshes the
     * wallet.
     */
    @Event(R.id.layout_detail)
	private void onDetailClick(View v){
    	((BaseActivity) getActivity()).startActivity(FinancingDetailActivity.class);
	}
   
	/**
	 * With no user, or a null or empty merchant number, no request is sent and the refresh closes
	 * with code 1 at once, so the indicator does not keep spinning.
	 */
	public void getWalletInfo(){
		if (getApp().getUserInfo() == null || getApp().getUserInfo().getMerchantNo() ==null || getApp().getUserInfo().getMerchantNo().equals("")) {
			pullToRefreshLayout.refreshFinish(1);
			return ;
		}
		((BaseActivity)getActivity()).putAsyncTask(new AsyncTask<String, String, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {
				// Checked again because the user can change before the task runs; returning false
				// here leaves the refresh indicator open.
				if (getApp().getUserInfo() == null)
					return false;
				Map<String, String> reqData = new HashMap<String, String>();
				reqData.put("cmd", "getWallet");
				reqData.put("merchantId", getApp().getUserInfo().getMerchantNo());
				try {
					String respData = HttpUtils.httpPost(App.instance.getRequestUrl().financingUrl(), reqData);
					System.out.println(respData);
					// Views may not be touched from doInBackground, so each failure path posts
					// refreshFinish(1) to the UI thread.
					if (respData == null || respData.equals(""))
					{
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								pullToRefreshLayout.refreshFinish(1);
							}
						});
						
						return true;
					}
					
					JSONObject rsJson = new JSONObject(respData);
					// A missing success field throws and lands in the catch block, which also ends
					// the refresh with 1.
					if (!rsJson.getBoolean("success")){
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								pullToRefreshLayout.refreshFinish(1);
							}
						});
						return true;
					}
					
					// Written on the background thread and read by the Runnable below; a missing
					// or malformed data object throws into the catch block.
					wallet = JsonUtil.fromJson(rsJson.getJSONObject("data"), FinancingWallet.class);
					
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							initViewData(wallet);
							pullToRefreshLayout.refreshFinish(0);
						}
					});
					
				} catch (Exception e) {
					e.printStackTrace();
					// If the fragment is already detached, getActivity returns null and the
					// refresh is left unclosed.
					Activity activity = getActivity();
					if (activity == null)
						return true;
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							pullToRefreshLayout.refreshFinish(1);
						}
					});
					return true;
				}
				
				return true;
			}
			
		});
	}
	
	@Override
	public void handler(final int requestCode, final Object data) {
		if (getActivity() != null){
		getActivity().runOnUiThread(new Runnable() {
				
			@Override
			public void run() {
				if (requestCode == 5){
					getWalletInfo();
				} else if (requestCode == 6){
					MainActivity.ActivityResultObject object = (MainActivity.ActivityResultObject)data;
					if (object.getRequestCode() == REQUEST_CODE_PROJECT_INFO || object.getRequestCode() == REQUEST_CODE_RECHARGE || object.getRequestCode() == REQUEST_CODE_WITHDRAW){
						if (object.getResultCode() == Activity.RESULT_OK){
							
							getWalletInfo();
						}
					}
				}
			}
		});
		}
	}
	
	/**
	 * Refresh and load-more both refetch the same wallet, since there is no further page. The
	 * load-more footer is hidden and the first fetch starts immediately.
	 */
	protected void initView(View view){
        layoutLoadmoreView.setVisibility(View.INVISIBLE);
		pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				getWalletInfo();
			}
			
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				getWalletInfo();
			}
		});
		
		getWalletInfo();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_financing_account, container, false);
		// Injection must come before initView, which uses the injected views at once.
		x.view().inject(this, view);
		
		initView(view);
		
		return view;
	}
}
