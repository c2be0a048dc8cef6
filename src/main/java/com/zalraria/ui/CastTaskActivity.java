/*
 * Lists the missions open to the logged-in merchant under a banner slideshow, and opens a mission
 * page when a row is tapped. initView binds the adapter to mlist and starts two independent worker
 * threads. loadBannerData fills the slideshow, and getTransList fetches the whole mission list in
 * one request, clearing mlist first and refilling it on the UI thread. A tapped mission opens
 * WebMissionBrowserActivity, and a result code of 20 coming back reloads the list from scratch.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.model.BannerBean;
import com.zalraria.model.MissionInfo;
import com.zalraria.model.UserInfo;
import com.zalraria.ui.adapter.MissionAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.BannerSlideShowView;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.json.JsonUtil;
import com.zalraria.utils.jsonUtil;
import com.zalraria.widget.pullview.PullToRefreshLayout;
import com.zalraria.widget.pullview.PullableListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class CastTaskActivity extends BaseActivity {

	MissionAdapter adapter;
	private ArrayList<MissionInfo> mlist=new ArrayList<MissionInfo>();
	boolean canDoMore = true;

	@ViewInject(R.id.slide_show)	BannerSlideShowView slideShowView;
	@ViewInject(R.id.refresh_layout) PullToRefreshLayout pullToRefreshLayout;
	@ViewInject(R.id.listview) PullableListView listView;
	
	@ViewInject(R.id.progress_loading) ImageView imageProgressLoading;
	@ViewInject(R.id.layout_load_info) RelativeLayout layoutLoadingInfo;
	@ViewInject(R.id.layout_no_data) RelativeLayout layoutNoData;
	
	/**
	 * Converts dp to pixels with the current display density; at a density of 2.0, 8 dp gives 16
	 * px, and the int cast drops any fraction.
	 */
	private int dp2px(int dp){
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	
	private void loadBannerData(){
		new Thread(new Runnable() {			
			@Override
			public void run() {
				try{
					Map<String, String> param=new HashMap<String, String>();
					// The banner set is chosen by the resId query parameter appended to the banner
					// URL, so the posted form is empty.
					String url = App.instance.getRequestUrl().bannerUrl()+"&resId=mission_banner";
					String json=HttpUtils.httpPost(url, param );
					// A null or empty body, a false success flag, an empty list or any parse error
					// all leave the slideshow as it was, with at most a stack trace printed and no
					// dialog.
					if(json!=null&&!json.equals("")){
						System.err.println(json);
						JSONObject jsonResponse = new JSONObject(json);
						boolean success = jsonResponse.getBoolean("success");
						if(success){
							String data = jsonResponse.getString("data");
							final List<BannerBean.Banner> bannerList = jsonUtil.getList(data, BannerBean.Banner.class);
							if(bannerList.size()>0){
								runOnUiThread(new Runnable() {				
									@Override
									public void run() {
										// The selection callback has an empty body, so choosing a
										// banner triggers nothing here.
										slideShowView.setImageUrls(bannerList, new BannerSlideShowView.BannerSelectMainBottonButton(){
											@Override
											public void setSelectBottomButton(int position,String value) {
												
											}
										});
									}
								});
							}						
						}
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}).start();
	}
	
	@SuppressWarnings("unused")
	@Event(R.id.layout_back_btn)
	private void onBackButtonClick(View v) {
		finish();
	}

	public void error(final String title,final String content) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DialogUtils.alertDialog(title, content, DialogUtils.ICON_ERROR, CastTaskActivity.this, null);
			}
		});
	}
	
	/**
	 * flag "0" closes the pull-down refresh, anything else the load-more. This version leaves the
	 * loading panel alone; getTransList hides it itself as soon as the request returns.
	 */
	public void finishRefresh(final String flag,final int status){
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				if(flag.equals("0"))
					pullToRefreshLayout.refreshFinish(status);
				else
					pullToRefreshLayout.loadmoreFinish(status);
			}
		});
	}
	
	/**
	 * Each call reloads the full list. The request carries no offset, so flag only decides which
	 * gesture finish is reported. It touches the adapter and views before starting the thread, so
	 * it is called on the UI thread.
	 */
	public void getTransList(final String flag){
		try{
			// Clearing here, before the request, means the list stays empty if the load fails.
			mlist.clear();
			adapter.notifyDataSetChanged();
			final UserInfo userInfo=getApp().getUserInfo();
			
			layoutLoadingInfo.setVisibility( View.VISIBLE );
			layoutNoData.setVisibility( View.GONE );
			
			new Thread(new Runnable() {
				@SuppressWarnings("unchecked")
				@Override
				public void run() {
					
					Map<String, String> param=new HashMap<String, String>();
					param.put("cmd", "getMission");
					param.put("merchantId", userInfo.getMerchantNo());
					
					String json=HttpUtils.httpPost(App.instance.getRequestUrl().webmissionUrl(), param );
					// Posted before the response is checked, so the loading panel goes away on
					// success and on every failure path.
					runOnUiThread(new Runnable() {				
						@Override
						public void run() {
							layoutLoadingInfo.setVisibility( View.GONE );
						}
					});
					if(json!=null){
			            try {
			            	JSONObject jsonObject = new JSONObject(json);			            	
			            	// A false success flag shows the server's message text in the error
			            	// dialog. A missing success or data field throws and shows the generic
			            	// failure text instead.
			            	if(jsonObject.getBoolean("success")){
			            		final JSONArray page=jsonObject.getJSONArray("data");
		            			runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try{
						            				// Rows that JsonUtil cannot map come back null and
						            				// are skipped.
						            				for(int i=0;i<page.length();i++){
						            					MissionInfo missionInfo=JsonUtil.fromJson(page.getJSONObject(i),MissionInfo.class);
						            					if(missionInfo!=null){
						            						mlist.add(missionInfo);
						            					}
						            				}
						            				finishRefresh(flag,0);
						            				adapter.notifyDataSetChanged();
										}catch(Exception ex){
											finishRefresh(flag,1);
											adapter.notifyDataSetChanged();
										}}});
			            	}else{
			            		error("错误提示",jsonObject.getString("message"));
			            		finishRefresh(flag,1);
			            	}
			            }catch (Exception e) {
					 	   e.printStackTrace();
					 	   error("错误提示","获取交易列表失败");
					 	   finishRefresh(flag,1);
			            }
					}else{
						error("错误提示","获取交易列表失败，请检测网络状态!");
						finishRefresh(flag,1);
					}
				}
			}).start();
		}catch(Exception ex){
			finishRefresh(flag,1);
		}
	}
	
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			//查看状态
			String status =mlist.get(position).getStatus();
			String missionId = mlist.get(position).getId();
			if(status.equals("0")){
				Toast.makeText(CastTaskActivity.this, "该任务不可领取 ", Toast.LENGTH_SHORT).show();
			}else if(status.equals("1")){
				Intent intent = new Intent(CastTaskActivity.this, WebMissionBrowserActivity.class);
				intent.putExtra("status", status);
				intent.putExtra("missionId", missionId);
				// Request code 20; onActivityResult checks the result code, not this one.
				startActivityForResult(intent, 20);
			}else if(status.equals("2")){
				Intent intent = new Intent(CastTaskActivity.this, WebMissionBrowserActivity.class);
				intent.putExtra("status", status);
				intent.putExtra("missionId", missionId);
				startActivityForResult(intent, 20);
			}else if(status.equals("3")){
				Intent intent = new Intent(CastTaskActivity.this, WebMissionBrowserActivity.class);
				intent.putExtra("status", status);
				intent.putExtra("missionId", missionId);
				startActivityForResult(intent, 20);
			}else if(status.equals("4")){
				Intent intent = new Intent(CastTaskActivity.this, WebMissionBrowserActivity.class);
				intent.putExtra("status", status);
				intent.putExtra("missionId", missionId);
				startActivityForResult(intent, 20);
			}
		}
	};
	
	@Override
	protected void initView() {
		super.initView();
		
		//判断是否登录
		if(!isLoginAndLoadConfig()){
			// When the user is not logged in, the toast is shown and the activity finishes without
			// creating the adapter, so no load starts.
			Toast.makeText(this, "请先登录", Toast.LENGTH_LONG).show();
			finish();
		}else{
			adapter = new MissionAdapter(this, mlist);
	        listView.setAdapter(adapter);
			listView.setOnItemClickListener(itemClickListener);
			
			// Pull gestures are disabled in all three directions. The listener below still maps
			// load-more to flag "1" and refresh to flag "0".
			pullToRefreshLayout.setCanPullDown( false );
			pullToRefreshLayout.setCanPullUp( false );
			pullToRefreshLayout.setCanLeftRight(false);
			//添加点击刷新监听器
	        pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
	    		@Override
	    		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {				
	    			getTransList("1");
	    		}
	    		@Override
	    		public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
	    			getTransList("0");
	    		}
	    	});
	        
	        // Banner and list load on separate threads with no ordering between them.
	        loadBannerData();
			getTransList("0");
			
	        //动画效果，加载中...
	  		Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_loading);
	  		LinearInterpolator lin = new LinearInterpolator();
	  		operatingAnim.setInterpolator(lin);
	  		imageProgressLoading.setAnimation(operatingAnim);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {	
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result code of 20 from the child activity reloads the list; any other result,
		// including a cancel, keeps the current rows.
		if(resultCode == 20){
			getTransList("0");
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_casttask);
		
		// Runs after setContentView creates the views and before initView reads the injected
		// fields.
		org.xutils.x.view().inject(this);
		initView();
	}

}
