/*
 * Lists transactions returned by the getRevoke command in pages of 20 and starts a revoke trade
 * for the one the user picks. Pulling down reloads from offset 0 and pulling up asks for the next
 * page. idx holds the current offset: it is moved before each request and moved back when a
 * load-more fails. Responses are parsed on a worker thread and applied to mlist and the adapter on
 * the UI thread, where the server's start, limit and total decide whether pull-up stays enabled.
 * Tapping a row stores it in the app and opens TransInfoActivity for a result; an OK result closes
 * this screen and starts RevokeTrans with that row's amount.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.model.TransDetail;
import com.zalraria.model.UserInfo;
import com.zalraria.trades.RevokeTrans;
import com.zalraria.trades.TradeProcess;
import com.zalraria.ui.adapter.RevokeAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.json.JsonUtil;
import com.zalraria.widget.pullview.PullToRefreshLayout;
import com.zalraria.widget.pullview.PullableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class RevokeActivity extends BaseActivity {
	
	@ViewInject(R.id.refresh_layout)
	PullToRefreshLayout pullToRefreshLayout;
	@ViewInject(R.id.listview)
	PullableListView listView;
	@ViewInject(R.id.layout_no_data)
	RelativeLayout layoutNoData;
	@ViewInject(R.id.progress_loading)
	ImageView imageProgressLoading;
	@ViewInject(R.id.layout_load_info)
	RelativeLayout layoutLoadingInfo;
	
	RevokeAdapter adapter;
	/**
	 * Backing list shared with the adapter; it is changed only inside UI-thread runnables, each
	 * change followed by notifyDataSetChanged.
	 */
	private ArrayList<TransDetail> mlist = new ArrayList<TransDetail>();
	/**
	 * Offset of the last requested page; it is changed on the request's worker thread.
	 */
	int idx = 0;
	final int PAGE_SIZE=20;
	/**
	 * Records whether the server reported more rows than have been loaded so far; it is set
	 * together with the list view's pull-up switch.
	 */
	boolean canDoMore = true;
	@Event(value = { R.id.btn_back}) 
	private void onBackButtonClick(View v) {
		finish();
	}
	//弹出对话框
	public void error(final String title,final String content){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogUtils.alertDialog(title, content, DialogUtils.ICON_ERROR, RevokeActivity.this, null);
			}
		});
	} 
	
	//刷新列表
	public void finishRefresh(final String flag,final int status){
		
		runOnUiThread(new Runnable() {
			public void run() {
				layoutLoadingInfo.setVisibility(View.GONE);
				// Flag "0" ends a pull-down refresh and any other flag ends a load-more; status 0
				// is passed on the success path and 1 on failure paths.
				if(flag.equals("0")){
					pullToRefreshLayout.refreshFinish(status);
				}else{
 					pullToRefreshLayout.loadmoreFinish(status);
				}
			}
		});
	}

	public void getTransList(final String flag){
		// Unfiltered fetch: every filter argument is null, so no optional filter key is sent.
		getTransList(flag,null,null, null, null, null);
	}
	/**
	 * 获取交易列表
	 */
	public void getTransList(final String flag,final String beginDate,final String endDate,final String amount,final String cardNo,final String refNo){
		try {
			
			final UserInfo userInfo = this.getApp().getUserInfo();
			this.layoutLoadingInfo.setVisibility(View.VISIBLE);
			this.layoutNoData.setVisibility(View.GONE);	//隐藏提示信息
			new Thread(new Runnable() { 
				public void run() {
					  // Flag "0" restarts at offset 0 and "1" advances by one page, giving offsets
					  // 0, 20 and 40 for the first three pages; any other flag reuses the current
					  // offset.
					  if(flag.equals("0")){
						  idx = 0;
					  }else  if(flag.equals("1")){
						  idx = idx+PAGE_SIZE;
					  }
					  
					Map<String,String> map = new HashMap<String, String>();
					map.put("cmd",        "getRevoke");
					map.put("sn",         TradeProcess.instance.getDeviceParams().getSN());
					map.put("merchantNo", userInfo.getMerchantNo());
					map.put("tel",        userInfo.getTel());
					
					// Optional filters are sent only when non-empty, and dates lose their dashes,
					// so yyyy-MM-dd becomes yyyyMMdd.
					if (beginDate != null && !beginDate.isEmpty())
						map.put("beginDate", beginDate.replace("-", ""));
					if (endDate != null && !endDate.isEmpty())
						map.put("endDate", endDate.replace("-", ""));
					if (amount != null && !amount.isEmpty())
					{
						double value = 0.0;
						try
						{
							value = Double.parseDouble(amount);
						}
						catch(Exception e){}
						// The amount is multiplied by 100 and truncated to a long, so "12.5" is
						// sent as 1250; an amount that cannot be parsed stays 0.0 and is sent as
						// 0.
						map.put("amount", (long)(value*100)+"");
					}
					if (cardNo != null && !cardNo.isEmpty())
						map.put("cardNo", cardNo);
					if (refNo != null && !refNo.isEmpty())
						map.put("refNo", refNo);
					map.put("tel",   userInfo.getTel());
					// start and limit carry the page offset and the page size of 20.
					map.put("start", ""+idx);
					map.put("limit", PAGE_SIZE+"");
					
					String responsXml = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(), map);
					if(responsXml!=null){
						try {
							JSONObject json = new JSONObject(responsXml);
							if (json!=null) {
								// The reply's data object carries the server's start, limit and
								// totalProperty, which decide whether another page exists once the
								// rows have been applied.
								JSONObject data = json.getJSONObject("data");
								final int start = data.getInt("start");
								final int limit = data.getInt("limit");
								final int total = data.getInt("totalProperty");
								if (json!=null) { 
									final JSONArray root = data.getJSONArray("root");
									if(root!=null){
										runOnUiThread(new Runnable() {
											public void run() {
												try {
													layoutLoadingInfo.setVisibility(View.GONE); 
													List<TransDetail> list = new ArrayList<TransDetail>();
													// Rows for which JsonUtil.fromJson returns null are
													// skipped, so a page can add fewer items than the
													// server sent.
													for(int i=0;i<root.length();i++){ 
														TransDetail trans = JsonUtil.fromJson(root.getJSONObject(i), TransDetail.class);
														if(trans!=null){
															list.add(trans);
														}       
													}    
													
													// An empty page shows the no-data layout, on
													// load-more as well as on refresh.
													if(root.length()==0){
														layoutNoData.setVisibility(View.VISIBLE); //提示
													}  
													// A refresh clears the old rows before appending,
													// while a load-more appends to them.
													if(flag.equals("0")){//清空列表
														mlist.clear(); 
														adapter.notifyDataSetChanged();
													}
													//加数据到列表
													mlist.addAll(list);
													adapter.notifyDataSetChanged();
													list.clear();
													
													//判断新数据是否能加载,启用和停用上下刷新功能
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															 // More rows can be loaded while start+limit is below
															 // total: with limit 20 and total 45, start 20 gives
															 // 40 and keeps pull-up on, while start 40 gives 60
															 // and turns it off.
															 if(start+limit<total){//还可以加载数据
																canDoMore = true;
																listView.setCanPullUp(true);
															 }else{//不能刷新更多
																canDoMore = false;
																listView.setCanPullUp(false);
															 } 
															//停止刷新
															 finishRefresh(flag,0); 
														}
													});	
												} catch (Exception e) { 
													// A failure while applying a load-more page moves
													// idx back one page, so the next pull-up requests
													// the same offset again.
													if(flag.equals("1")){
														idx = idx-PAGE_SIZE;
													}
													finishRefresh(flag,1); 
												}
									
											}
										}); 
									 }
								 }
							 }
							
						 } catch (Exception e) {
							 e.printStackTrace();
							 if(flag.equals("1")){
								 idx = idx-PAGE_SIZE;
							 }
							 finishRefresh(flag,1); 
						 }
					 }else{
						 if(flag.equals("1")){
							 idx = idx-PAGE_SIZE;
						 }
						 // A null response means the request failed: the error dialog is shown and
						 // the refresh or load-more indicator ends with failure status.
						 error("错误提示", "获取交易列表失败，请检测网络状态!");
						 finishRefresh(flag,1);
					 }
						 
					}
			  }).start();
					
				} catch (Exception e) {
					finishRefresh(flag,1);
				} 
		
			}

    //点击交易查询列表，进入交易详情
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){  
        @Override  
        public void onItemClick(AdapterView<?> parent, View view, int position,  
                long id) { 
        	
        	//显示加载数据
        	try {
        		// The loading overlay shown here is hidden again in onActivityResult when the
        		// detail screen returns.
        		layoutLoadingInfo.setVisibility(View.VISIBLE); 
        		
        		//当前数据
        		getApp().setTransDetail(mlist.get(position));
        		
        		//显示交易详情页面
            	Intent transInfo = new Intent(RevokeActivity.this, TransInfoActivity.class);
            	transInfo.putExtra("revokeKey", true);
        		// The request code must match the check in onActivityResult; the support
        		// FragmentActivity takes only 16-bit request codes.
        		startActivityForResult(transInfo, TransInfoActivity.REVOKE_REQUEST_CODE);
			} catch (Exception e) {}
        	
        }  
          
    };
    
	@Override
	protected void initView() {
		super.initView();
		
		// If isLoginAndLoadConfig returns false, the activity is asked to finish.
		if(!this.isLoginAndLoadConfig()){
			finish();
		}
		
		adapter = new RevokeAdapter(RevokeActivity.this, mlist);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
		// Pull-up maps to flag "1" and pull-down to flag "0" of getTransList.
		pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() { 
			/**
			 * pull up, load more
			 */
		    @Override
		    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		    	getTransList("1");
		     }
		     /**
		      * pull down, refresh
		      */
			@Override
		    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) { 
		    	getTransList("0");
			}  
		});
		
		// The first page is requested as a refresh as soon as the list and listeners are set up.
		getTransList("0");
		// The loading image spins with a linear interpolator so the rotation keeps a constant
		// speed.
		final  Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate_loading);
		LinearInterpolator lin = new LinearInterpolator();
		animation.setInterpolator(lin);
		imageProgressLoading.setAnimation(animation);
	}
	
	@Override
	protected void onActivityResult(final int requestCode,final int resultCode, final Intent data) {
		//隐藏显示动画
		this.layoutLoadingInfo.setVisibility(View.GONE);
		
		// Only an OK result under the revoke request code starts the trade; any other result goes
		// to the default handling.
		if(requestCode == TransInfoActivity.REVOKE_REQUEST_CODE && resultCode == RESULT_OK){
			//关闭当前页面
			finish();
			//进入交易执行，金额（元）随交易传入
			Bundle bundle = new Bundle();
			// The amount is taken from the transaction stored on item click and formatted by
			// PayUtils.formatAmountFTY.
			bundle.putString("amount", PayUtils.formatAmountFTY(getApp().getTransDetail().getTxAmt()));
			TradeProcess.instance.start(RevokeTrans.class, bundle);
			return ;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_revoke);
		// Injection comes after setContentView and before initView, which relies on the injected
		// views.
		x.view().inject(this);
		initView();	
	}
}
