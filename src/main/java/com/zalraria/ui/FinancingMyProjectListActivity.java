/*
 * Shows the logged-in merchant's own financing projects, with pull-to-refresh, pull-up paging and
 * a redeem action offered through the adapter. onCreate sets the layout, injects the views and
 * calls initView, which finishes the screen without a login and otherwise builds the adapter and
 * starts the first load. getFinancingProject sends "getMyProject" with the merchant number on a
 * worker thread, then applies the page to mlist and idx on the UI thread. A redeem reports through
 * the adapter's listener, and its finish callback reloads the list from offset 0.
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
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.model.FinancingProject;
import com.zalraria.ui.adapter.FinancingMyProjectListAdapter;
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

/**
 * 理财产品列表页面
 */
public class FinancingMyProjectListActivity extends BaseActivity {

	@ViewInject(R.id.listview)
	PullableListView listView;
	
	@ViewInject(R.id.layout_load_info)
	RelativeLayout layoutLoadingInfo;
	
	@ViewInject(R.id.layout_no_data)
	RelativeLayout layoutNoData;
	
	@ViewInject(R.id.progress_loading)
	ImageView imageProgressLoading;
	
	@ViewInject(R.id.refresh_layout)
	PullToRefreshLayout pullToRefreshLayout;

	
	private ArrayList<FinancingProject> mlist = new ArrayList<>();
	boolean canDoMore	= false;
	/**
	 * Offset of the last page applied. It is updated only after a page arrives, and the next
	 * load-more is computed from it.
	 */
	int idx		= 0;
	/**
	 * Used both as the "limit" sent to the server and as the step for the next "start".
	 */
	final int PAGE_SIZE = 2000;
	FinancingMyProjectListAdapter adapter;
	
	/**
	 * 项目列表详细信息返回Code
	 */
	protected static final int REQUEST_CODE_PROJECT_INFO		= 1;
	
	
	
	/**
	 * xUtils binds this handler to the back button during x.view().inject.
	 */
	@Event(value = {R.id.bnt_back})
	private void onBackButtonClick(View view){
		finish();
	}	
	
	public void error(final String title,final String content){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				layoutLoadingInfo.setVisibility(View.GONE);
				DialogUtils.alertDialog(title, content, DialogUtils.ICON_ERROR, FinancingMyProjectListActivity.this, null);
			}
		});
	}
	
	/**
	 * 通过flag的值来进行加载，0为刷新，1为加载更多
	 * @param flag
	 */
	public void getFinancingProject(final String flag){
		
		try {
			
			layoutLoadingInfo.setVisibility(View.VISIBLE);
			layoutNoData.setVisibility(View.GONE);
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					// "0" restarts at 0, "1" moves one page past idx, and anything else repeats
					// idx. With idx 0, a load-more sends start 2000.
					final int from = flag.equals("0") ? 0 : flag.equals("1") ? idx + PAGE_SIZE : idx;
					
					Map<String, String> parames	= new HashMap<>();
					
					parames.put("cmd", "getMyProject");
					// Reads the current user's merchant number. initView returns before the first
					// load when no user is logged in.
					parames.put("merchantId", getApp().getUserInfo().getMerchantNo());
					
					parames.put("start", from + "");
					parames.put("limit", PAGE_SIZE + "");
					
					String resultstr	= HttpUtils.httpPost(App.instance.getRequestUrl().financingUrl(), parames);
					// Writes the raw response, or null, to standard error.
					System.err.println(resultstr);
					if(resultstr != null){
						
						try {
							
							final JSONObject result	 = new JSONObject(resultstr);
							if(result != null){
								
								boolean success		 = result.getBoolean("success");
								final String message = result.getString("message");
								
								if(!success){
									
									//提示错误
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											try {
												
												layoutLoadingInfo.setVisibility(View.GONE);
												Toast.makeText(FinancingMyProjectListActivity.this, message, Toast.LENGTH_LONG).show();
												pullToRefreshLayout.refreshFinish(1);
												
											} catch (Exception e2) {
											}
										}
									});
									
								}else{
									
									final JSONObject object	= result.getJSONObject("data");
									
									// The echoed start and limit, plus totalProperty, decide below
									// whether more pages remain.
									final int start			= object.getInt("start");
									final int limit			= object.getInt("limit");
									final int totalProperty	= object.getInt("totalProperty");
									
									if(result != null){
										
										final JSONArray root	= object.getJSONArray("root");
										if(root != null){
											
											// Parsing and list changes run on the UI thread, so
											// mlist and idx change only there.
											runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													
													try {
														
														layoutLoadingInfo.setVisibility(View.GONE);
														
														List<FinancingProject> addlist	= new ArrayList<>();
														for (int i = 0; i < root.length(); i++) {
															// Entries that JsonUtil turns into null are dropped
															// from the page.
															FinancingProject financingProject	= JsonUtil.fromJson(root.getJSONObject(i), FinancingProject.class);
															if(financingProject != null){
																
																addlist.add(financingProject);
															}
														}
														
														if(root.length() == 0){
															layoutNoData.setVisibility(View.VISIBLE);
														}
														
														// A refresh replaces the list and a load-more
														// appends to it.
														if(flag.equals("0")){
															mlist.clear();
														}
														adapter.notifyDataSetChanged();
														
														mlist.addAll(addlist);
														// Set only once the page has been applied, so a
														// failed load-more leaves idx unchanged and can be
														// retried with the same start.
														idx = from;
														adapter.notifyDataSetChanged();
														addlist.clear();
														
														runOnUiThread(new Runnable() {
															
															@Override
															public void run() {
																// For example, with start 2000, limit 2000 and
																// totalProperty 3000, the sum 4000 is not below
																// 3000, so pull-up is turned off.
																if(start + limit < totalProperty){
																	
																	canDoMore	= true;
																	listView.setCanPullUp(true);
																	
																} else{
																	
																	canDoMore	= false;
																	listView.setCanPullUp(false);
																}
																
																pullToRefreshLayout.refreshFinish(0);
															}
														});
														
													} catch (Exception e) {
														// An exception from any entry leaves mlist and idx
														// as they were and ends the refresh with code 1.
														pullToRefreshLayout.refreshFinish(1);
													}
												}
											});
										}	
									}
								}
							}
							
						} catch (Exception e) {
							// Malformed JSON or a missing key lands here.
							e.printStackTrace();
							pullToRefreshLayout.refreshFinish(1);
						}
						
					}else{
						
						pullToRefreshLayout.refreshFinish(1);
						// A null reply also shows an error dialog through error(), which posts
						// itself to the UI thread.
						error("错误提示", "获取理财列表失败，请检测网络状态!");
					}
				}
			}).start();
			
		} catch (Exception e) {
			pullToRefreshLayout.refreshFinish(1);
		}
	}
	
	@Override
	protected void initView() {
		super.initView();
		
		// Without a logged-in user the screen finishes and the rest of initView, including the first
		// load, is skipped.
		if(!isLoginAndLoadConfig()){
            finish();
            return;
        }		
		
		// The adapter reports redeem progress here: begin shows a blocking progress dialog, and
		// finish hides it, shows the result message and reloads the list.
		adapter = new FinancingMyProjectListAdapter(this, mlist, new FinancingMyProjectListAdapter.RedeemListener() {
			
			@Override
			public void finish(FinancingProject project, boolean success, String msg) {
				
				DialogUtils.hideProgressDialog(FinancingMyProjectListActivity.this);
				// The toast and the reload are posted to the UI thread, because
				// getFinancingProject begins by changing views.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(FinancingMyProjectListActivity.this, msg, Toast.LENGTH_LONG).show();
						// Reloads as a refresh, replacing the whole list from offset 0 so that the
						// redeemed project's new state is shown.
						getFinancingProject("0");
					}
				});
			}
			
			@Override
			public void begin(FinancingProject project) {
				
				DialogUtils.showProgressDialog(FinancingMyProjectListActivity.this, "提示信息", "正在赎回理财产品...");
			}
		});
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				
				getFinancingProject("0");
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				
				getFinancingProject("1");
			}
		});
		
		// The first load is a refresh from offset 0.
		getFinancingProject("0");
		
		//设置旋转动画
		Animation loadingAnimation 			= AnimationUtils.loadAnimation(this, R.anim.rotate_loading);
        // A linear interpolator keeps the loading spinner rotating at a constant speed.
        LinearInterpolator lin 				= new LinearInterpolator();  
        loadingAnimation.setInterpolator(lin);
        imageProgressLoading.setAnimation(loadingAnimation);
	}
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_financing_my_project);
		
		// Views must be injected before initView, which uses them at once.
		x.view().inject(this);
		initView();
	}
    
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			
			try {
				
				// The project goes in the intent under "object", as the info screen reads it.
				// Started for a result with request code 1.
				startActivityForResult(new Intent(FinancingMyProjectListActivity.this, FinancingProjectInfoActivity.class)
						.putExtra("object", mlist.get(i)), REQUEST_CODE_PROJECT_INFO);
			} catch (Exception e2) {
			}
		}
	};
}
