/*
 * Shows a logged-in user's IntegralDetail records in a pull-to-refresh list that loads PAGE_SIZE
 * rows at a time. initView quits if the user is not logged in, otherwise binds the adapter to
 * mlist, maps pull-down to flag "0" and pull-up to flag "1", and starts the first load.
 * getTransList posts on a worker thread, then parses and updates mlist, idx and canDoMore on the
 * UI thread. Every load ends in finishRefresh, which settles whichever pull gesture started it.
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
import com.zalraria.model.IntegralDetail;
import com.zalraria.model.UserInfo;
import com.zalraria.ui.adapter.IntegralDetailAdapter;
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
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class IntegralDetailActivity extends BaseActivity {
	
	@ViewInject(R.id.layout_no_data)
	RelativeLayout layoutNoData;	
	
	@ViewInject(R.id.progress_loading)
	ImageView imageProgressLoading;
	
	@ViewInject(R.id.layout_load_info)
	RelativeLayout layoutLoadingInfo;
	
	@ViewInject(R.id.listview)
	PullableListView listView;
	
	@ViewInject(R.id.refresh_layout)
	PullToRefreshLayout pullToRefreshLayout;

	/**
	 * Shares mlist with the activity, so each change to mlist must be followed by
	 * notifyDataSetChanged on the UI thread.
	 */
	IntegralDetailAdapter adapter;
	
	/**
	 * Offset of the page last loaded. Each request asks for PAGE_SIZE rows.
	 */
	int idx = 0;
	final int PAGE_SIZE = 20;
	/**
	 * Set from the server's paging numbers after each successful page, together with whether the
	 * list allows pull-up.
	 */
	boolean canDoMore = true;
	
	private ArrayList<IntegralDetail> mlist = new ArrayList<IntegralDetail>();
	
	@Event(R.id.btn_back)
	private void onBackButtonClick(View view) {
		finish();
	}
	
	/**
	 * Posts to the UI thread, so worker threads can call it directly.
	 */
	public void error(final String title, final String content){
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				DialogUtils.alertDialog(title, content, DialogUtils.ICON_ERROR, IntegralDetailActivity.this, null);
			}
		});
	}
	
	 
		
	/**
	 * Flag "0" settles a pull-down refresh and any other flag a pull-up load; callers pass status
	 * 0 after a page is shown and 1 on failure.
	 */
	public void finishRefresh(final String flag, final int status){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				layoutLoadingInfo.setVisibility(View.GONE);
				if(flag.equals("0"))
					pullToRefreshLayout.refreshFinish(status);
				else
					pullToRefreshLayout.loadmoreFinish(status);
			}
		});	
	}
	
	/**
	 * Flag "0" restarts at offset 0 and "1" advances one page. For example, after a refresh, the
	 * third load-more sends start 60. Other flag values keep the offset. The offset moves only when
	 * the page arrives, so a failed load-more asks for the same page again.
	 */
	public void getTransList(final String flag){
		try{
			final UserInfo userInfo = getApp().getUserInfo();

			layoutLoadingInfo.setVisibility(View.VISIBLE);	
			layoutNoData.setVisibility(View.GONE);
			new Thread(new Runnable() {
				@Override
				public void run() {					

					// Worked out on the worker thread from idx as it stands when the thread runs,
					// and kept in from so idx can be set to it once the page arrives.
					final int from = flag.equals("0") ? 0 : flag.equals("1") ? idx + PAGE_SIZE : idx;
						
					Map<String, String> params = new HashMap<String, String>();			
					params.put("cmd", "getIntegralDetailList");
					params.put("merchantId", userInfo.getMerchantNo());
					params.put("tel", userInfo.getTel());
					params.put("start", from+"");
					params.put("limit", PAGE_SIZE+"");
					
			    	String retval = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(), params);
			    	if (retval != null) {
			    		try{
			    			final JSONObject json = new JSONObject(retval);		    			
			    			if (json != null) {
			    				JSONObject data = json.getJSONObject("data");		
			    				// start, limit, totalProperty and root must all be present; a
			    				// missing key throws and the load finishes with failure status.
			    				final int start = data.getInt("start");
			    				final int limit = data.getInt("limit"); 
			    				final int totalProperty = data.getInt("totalProperty"); 
			    				if (json != null) {
			    					final JSONArray root = data.getJSONArray("root");
			    					if (root != null) {
			    						runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try {
													layoutLoadingInfo.setVisibility(View.GONE);
													List<IntegralDetail> list = new ArrayList<IntegralDetail>();
													for(int i = 0; i < root.length(); i++) {
														IntegralDetail entity = JsonUtil.fromJson(root.getJSONObject(i), IntegralDetail.class);
														if (entity != null)
															list.add(entity);					
													}
													// An empty page shows the no-data layout on a
													// load-more as well as on a refresh, while rows
													// already in the list stay.
													if(root.length() == 0)
														layoutNoData.setVisibility(View.VISIBLE);
													// A refresh empties the list before the new rows go
													// in, so a refresh replaces the contents and a
													// load-more appends to them.
													if(flag.equals("0"))
													{
														mlist.clear();
														adapter.notifyDataSetChanged();													
													}													
													mlist.addAll(list);
													adapter.notifyDataSetChanged();
													idx = from;
													list.clear();
													runOnUiThread(new Runnable() {														
														@Override
														public void run() {
															// Uses the start and limit the server echoes back,
															// so start 40, limit 20 and totalProperty 75 give 60
															// < 75 and pull-up stays on, while totalProperty 60
															// turns it off.
															if(start+limit < totalProperty){
																canDoMore = true;
																listView.setCanPullUp(true);
															}
															else{
																canDoMore = false;
																listView.setCanPullUp(false);
															}
															finishRefresh(flag, 0);
														}
													});	
												} 
												catch (Exception e) {
													finishRefresh(flag, 1);
												}
											}
										});												
			    					}
			    				}
			    			}
			    		}
			    		catch (Exception e) {
							e.printStackTrace();
							finishRefresh(flag, 1);
						}			    		
			    	}
					else{
						// A null response shows an error dialog and also settles the pull gesture
						// so the list does not stay stuck refreshing.
						error("错误提示", "获取交易列表失败，请检测网络状态!");
						finishRefresh(flag, 1);
					}						
				}
			}).start();	
		}
		catch (Exception e) {
			finishRefresh(flag, 1);
		}
	}
	
	@Override
	protected void initView() {
		super.initView();
		// Without a login there is no user for the request, so the screen closes before any list
		// setup or loading.
		if(!isLoginAndLoadConfig()) {
			finish();
			return;
		}
		
		adapter = new IntegralDetailAdapter(this, mlist);
		this.listView.setAdapter(this.adapter);
		
		this.listView.setOnItemClickListener(itemClickListener);
		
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
		
		// The first load starts as a refresh, at offset 0 with the list cleared.
		this.getTransList("0");
		
		Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate_loading);
		LinearInterpolator lin = new LinearInterpolator(); 
		rotate.setInterpolator(lin);
		imageProgressLoading.setAnimation(rotate); 
	}
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before injection so the annotated views exist, and initView uses
		// those injected fields.
		setContentView(R.layout.activity_integral_detail);
		x.view().inject(this);
		initView();
	}
}
