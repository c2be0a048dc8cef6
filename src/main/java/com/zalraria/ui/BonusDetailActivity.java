/*
 * Shows a paged list of wallet bonus rows for the logged-in user, with pull-down refresh and
 * pull-up load-more. onCreate injects the views and calls initView, which checks login, binds the
 * adapter to mlist and asks for the first page. getTransList sends the request on a worker thread
 * and hands the parsed rows back to the UI thread. There mlist, idx and the pull-up state are
 * updated, and finishRefresh then closes whichever gesture started the load.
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
import com.zalraria.model.BonusDetail;
import com.zalraria.model.UserInfo;
import com.zalraria.ui.adapter.BonusDetailAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.json.JsonUtil;
import com.zalraria.widget.pullview.PullToRefreshLayout;
import com.zalraria.widget.pullview.PullableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class BonusDetailActivity extends BaseActivity {

	/**
	 * Wraps mlist itself, so every change to mlist is followed by notifyDataSetChanged on the UI
	 * thread.
	 */
	BonusDetailAdapter adapter;
	private ArrayList<BonusDetail> mlist=new ArrayList<BonusDetail>();
	
	/**
	 * Offset of the page last loaded; a load-more asks for the page after it.
	 */
	int idx = 0;
	final int PAGE_SIZE = 20;
	/**
	 * Set together with the list's pull-up state after each page: true while start plus limit is
	 * below totalProperty.
	 */
	boolean canDoMore = true;

	@ViewInject(R.id.refresh_layout)
	PullToRefreshLayout pullToRefreshLayout;
	@ViewInject(R.id.listview) PullableListView listView;
	
	@ViewInject(R.id.progress_loading) ImageView imageProgressLoading;
	@ViewInject(R.id.layout_load_info) RelativeLayout layoutLoadingInfo;
	@ViewInject(R.id.layout_no_data) RelativeLayout layoutNoData;
	
	@Event(R.id.layout_back_btn)
	private void onBackButtonClick(View v) {
		finish();
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			
		}
	};

	/**
	 * Called from the worker thread, so the dialog is posted to the UI thread.
	 */
	public void error(final String title,final String content) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DialogUtils.alertDialog(title, content, DialogUtils.ICON_ERROR,BonusDetailActivity.this, null);
			}
		});
	}
	
	/**
	 * flag "0" closes the pull-down refresh and any other flag closes the load-more; callers pass
	 * status 0 on success and 1 on every failure. It also hides the loading panel that
	 * getTransList shows at the start of each load.
	 */
	public void finishRefresh(final String flag,final int status){
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				layoutLoadingInfo.setVisibility( View.GONE );
				if(flag.equals("0"))
					pullToRefreshLayout.refreshFinish(status);
				else
					pullToRefreshLayout.loadmoreFinish(status);
			}
		});
	}
	
	/**
	 * flag "0" reloads from offset 0 and replaces the list; flag "1" appends the next page. Every
	 * failure ends in finishRefresh with status 1, and a null response also shows a network error
	 * dialog.
	 */
	public void getTransList(final String flag){
		try{
			final UserInfo userInfo=getApp().getUserInfo();
			
			layoutLoadingInfo.setVisibility( View.VISIBLE );
			layoutNoData.setVisibility( View.GONE );
			
			new Thread(new Runnable() {
				@SuppressWarnings("unchecked")
				@Override
				public void run() {
					
					// Runs on the worker thread. A refresh restarts at 0 and a load-more steps by
					// 20, so offsets run 0, 20, 40. Any other flag reuses the current offset. idx
					// moves only when the page arrives, so a failed load-more asks for it again.
					final int from = flag.equals("0") ? 0 : flag.equals("1") ? idx + 20 : idx;
					
					Map<String, String> param=new HashMap<String, String>();
					param.put("cmd", "getWalletBonusDetailList");
					param.put("merchantId", userInfo.getMerchantNo());
					param.put("tel", userInfo.getTel());
					param.put("start", from+"");
					param.put("limit", "20");
					
					String json=HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(), param );

					if(json!=null){
			            try {
			            	JSONObject jsonObject = new JSONObject(json);			            	
			            	if(jsonObject!=null){
			            		
			            		// A missing data object or field throws JSONException, which the
			            		// catch below turns into a failed finish.
			            		JSONObject data=jsonObject.getJSONObject("data");
			            		
			            		final int start = data.getInt("start");
			       				final int limit = data.getInt("limit");
			       				final int totalProperty = data.getInt("totalProperty");
			            		
			            		if(jsonObject!=null){
			            			final JSONArray root = data.getJSONArray("root");
				            		if(root!=null){
				            			runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try{
													layoutLoadingInfo.setVisibility( View.GONE );
													
													// Rows that JsonUtil cannot map come back null and
													// are skipped, so the list may grow by fewer than
													// root.length() rows.
													List<BonusDetail> _list=new ArrayList<BonusDetail>();
						            				for(int i=0;i<root.length();i++){
						            					BonusDetail tranDetail=JsonUtil.fromJson(root.getJSONObject(i),BonusDetail.class);
						            					if(tranDetail!=null){
						            						_list.add(tranDetail);
						            					}
						            				}
						            				// Shown whenever the returned page is empty,
						            				// whatever the flag.
						            				if(root.length()==0){
						            					layoutNoData.setVisibility( View.VISIBLE );
						            				}
					            					// A refresh drops the old rows before adding the new
					            					// page, so only the first page remains after it.
					            					if(flag.equals("0")){
					            						mlist.clear();
					            						adapter.notifyDataSetChanged();
					            					}
					            					
					            					mlist.addAll(_list);
					            					adapter.notifyDataSetChanged();
					            					// idx is set only after the rows are in mlist, so it
					            					// always names the last page actually shown.
					            					idx = from;
					            					
					            					_list.clear();
					            					
					            					runOnUiThread(new Runnable() {
														
														@Override
														public void run() {
							            					// Uses the server's echoed start and limit. With
							            					// start 20, limit 20 and totalProperty 45, 40 < 45
							            					// keeps pull-up on; the next page at start 40 gives
							            					// 60, which turns it off.
							            					if((start+limit)<totalProperty){
								            					canDoMore = true;
								            					listView.setCanPullUp( true );
								            				}else{
								            					canDoMore = false;
								            					listView.setCanPullUp( false );
								            				}
							            					finishRefresh(flag,0);
														}
													});
				            				}catch(Exception ex){
				            					finishRefresh(flag,1);
				            				}
									}});
				            	}
			            	}
			            }}catch (Exception e) {
					 	   e.printStackTrace();
					 	   finishRefresh(flag,1);
			            }
					}else{
						error("错误提示","获取交易列表失败，请检测网络状态!");
						finishRefresh(flag,1);
					}
				}
			}).start();
		}catch(Exception ex){
			// Catches anything thrown while preparing the load on the calling thread, before the
			// worker starts.
			finishRefresh(flag,1);
		}
	}
	
	@Override
	protected void initView() {
		super.initView();
		
		//判断是否登录
		if(!isLoginAndLoadConfig()){
			finish();
			return;
		}        
		adapter = new BonusDetailAdapter(this, mlist);
        listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		
		//添加点击刷新监听器
        pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

    		// Pull-up appends the next page (flag "1"); pull-down reloads from the start (flag
    		// "0").
    		@Override
    		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {				
    			getTransList("1");
    		}

    		@Override
    		public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
    			getTransList("0");
    		}
    	});
        
		getTransList("0");
		
		
        //动画效果，加载中...
  		Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_loading);
  		LinearInterpolator lin = new LinearInterpolator();
  		// The linear interpolator keeps the loading spinner turning at a constant speed.
  		operatingAnim.setInterpolator(lin);
  		imageProgressLoading.setAnimation(operatingAnim);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {	
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bonus_detail);
		
		// Fills the @ViewInject fields and binds the @Event handler. It must run after
		// setContentView, which creates the views, and before initView, which uses them.
		org.xutils.x.view().inject(this);
		initView();
	}
}
