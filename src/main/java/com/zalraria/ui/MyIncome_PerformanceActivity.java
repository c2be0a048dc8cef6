/*
 * Shows the signed-in merchant's performance summary and a paged, pull-to-refresh list of direct
 * members. On start, initView wires up the list, its header and the refresh listener, then calls
 * getMyAchievementInfo. That method fetches the four summary figures on an AsyncTask and, whether
 * or not that succeeds, then starts getTransList("0") on the UI thread. getTransList sends a
 * start/limit request from a plain thread. Back on the UI thread it replaces or extends mlist,
 * advances idx and allows pull-up only while more rows remain. Network and JSON work runs off the
 * UI thread, view and mlist changes happen on it, and list requests report their outcome through
 * finishRefresh.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.model.MyTermDirectMemberInfo;
import com.zalraria.model.UserInfo;
import com.zalraria.ui.adapter.MyTermDirectMemberInfoAdapter;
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

public class MyIncome_PerformanceActivity extends BaseActivity {
	
	@Event(R.id.leftButton)
	private void onBackButtonClick(View v) {
		finish();
	}
	
	/**
	 * Tab 1 opens the detail screen for the signed-in merchant, passing the same extra keys the
	 * list rows use for a member.
	 */
	@Event(value={R.id.layout_tab1,R.id.layout_tab2})
	private void onButtonClick(View view){
		switch (view.getId()) {
		case R.id.layout_tab1:
			Intent accountDetail1 = new Intent(MyIncome_PerformanceActivity.this,
					MyIncome_DetailActivity.class);
			accountDetail1.putExtra("memberMerchantId", getApp().getUserInfo().getMerchantNo());
			accountDetail1.putExtra("memberName", getApp().getUserInfo().getMerchantName());
			startActivity(accountDetail1);
			break;
		case R.id.layout_tab2:
			
			break;
		}
	}
	
	/**
	 * Opens WalletActivity through the BaseActivity helper that takes a class.
	 */
	@Event(R.id.tixian_bn)
	private void onTixianBnClick(View v){
		startActivity(WalletActivity.class);
	}
	
	@ViewInject(R.id.refresh_layout) PullToRefreshLayout pullToRefreshLayout;
	@ViewInject(R.id.listview) PullableListView listView;
	@ViewInject(R.id.layout_load_info) RelativeLayout layoutLoadingInfo;
	@ViewInject(R.id.layout_no_data) RelativeLayout layoutNoData;
	@ViewInject(R.id.progress_loading) ImageView imageProgressLoading;
	

	@ViewInject(R.id.name) TextView nameTv;
	@ViewInject(R.id.totalIncome) TextView totalIncomeTv;
	@ViewInject(R.id.todayIncome) TextView todayIncomeTv;
	@ViewInject(R.id.todayTradingVolume) TextView todayTradingVolumeTv;
	@ViewInject(R.id.balanceBonus) TextView balanceBonusTv;

	/**
	 * Backing list shared with the adapter; it is only cleared or appended on the UI thread,
	 * followed by notifyDataSetChanged.
	 */
	private ArrayList<MyTermDirectMemberInfo> mlist = new ArrayList<MyTermDirectMemberInfo>();
	String BnTag = "1";
	
	/**
	 * Start offset of the last page that was actually shown; getTransList derives the next request
	 * offset from it.
	 */
	int idx = 0;
	final int PAGE_SIZE = 20;
	/**
	 * Mirrors whether pull-up loading is enabled, recomputed after each page from the server's
	 * start, limit and total.
	 */
	boolean canDoMore = true;
	boolean canDoMoreBonus = true;
	View headerView = null;
	
	MyTermDirectMemberInfoAdapter adapter;

	/**
	 * Can be called from any thread because the dialog is posted to the UI thread.
	 */
	public void error(final String title, final String content) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DialogUtils.alertDialog(title, content, DialogUtils.ICON_ERROR,
						MyIncome_PerformanceActivity.this, null);
			}
		});
	}

	/**
	 * Flag "0" ends a pull-down refresh and any other flag ends a load-more; status 0 is passed on
	 * success and 1 on failure.
	 */
	public void finishRefresh(final String flag, final int status) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
                if (flag.equals("0")) {
                    pullToRefreshLayout.refreshFinish(status);
                } else {
                    pullToRefreshLayout.loadmoreFinish(status);
                }
			}
		});
	}

	public void getMyAchievementInfo(){
		// The dialog is hidden inside doInBackground once the HTTP call returns, before the
		// response is parsed.
		DialogUtils.showProgressDialog(this, "正在获取信息...");
		putAsyncTask(new AsyncTask<String, String, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {

				Map<String, String> data = new HashMap<String, String>();
				data.put("cmd", "myAchievement");
				data.put("merchantId", getApp().getUserInfo().getMerchantNo());

				try {
					String responseString = HttpUtils.httpPost(App.instance
							.getRequestUrl().webinviteUrl(), data);
					System.out.println("我的业绩："+responseString);
					DialogUtils.hideProgressDialog(MyIncome_PerformanceActivity.this);
					// A null or empty response, or one whose success is false, leaves the four
					// summary views unchanged and shows no error.
					if (responseString != null
							&& !responseString.equals("")) {
						JSONObject jsobdata = new JSONObject(responseString);
                        boolean flag = jsobdata.getBoolean("success");
						if (flag) {
							JSONObject jsobdata2 = jsobdata.getJSONObject("data");

							// Each figure is read as a string and labelled for display, for
							// example todayIncome "12.5" becomes "今日收益：12.5元".
							final String total = jsobdata2.getString("totalIncome")+"元";
							final String todayI = "今日收益："+jsobdata2.getString("todayIncome")+"元";
							final String todayT = "今日交易："+jsobdata2.getString("todayTradingVolume");
							final String balanceB = jsobdata2.getString("balanceBonus")+"元";

							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									totalIncomeTv.setText(total);
									todayIncomeTv.setText(todayI);
									todayTradingVolumeTv.setText(todayT);
									balanceBonusTv.setText(balanceB);
								}
							});

						} 
					} 
				} catch (Exception e) {
					e.printStackTrace();
					error("错误提示", "获取业绩信息失败!");
				}
				// Runs after both the success and the failure path, so the member list loads even
				// when the summary request fails; it is posted because getTransList touches views
				// before starting its thread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						getTransList("0");
					}
				});
				return true;
			}
		});
	}

	/**
	 * Flag "0" reloads from offset 0 and replaces the list, and flag "1" fetches the next page and
	 * appends it.
	 */
	public void getTransList(final String flag) {

        try {
            final UserInfo userInfo = getApp().getUserInfo();

            // Called on the UI thread, from the refresh listener or a posted runnable, so these
            // visibility changes are made directly.
            layoutLoadingInfo.setVisibility(View.VISIBLE);
            layoutNoData.setVisibility(View.GONE);

            new Thread(new Runnable() {

                @Override
                public void run() {
                    final int reqIdx;
                    if (flag.equals("0")) {
                        // idx is only changed once a page has been shown. "0" requests the first
                        // page and "1" the next one, e.g. 0 → 20 → 40. Any other flag resends
                        // the current offset.
                        reqIdx = 0;
                    } else if (flag.equals("1")) {
                        reqIdx = idx + PAGE_SIZE;
                    } else {
                        reqIdx = idx;
                    }

                    Map<String, String> data = new HashMap<String, String>();
                    data.put("cmd", "myTermDirectMemberInfo");
                    data.put("merchantId", userInfo.getMerchantNo());
                    data.put("start", reqIdx + "");
                    data.put("limit", PAGE_SIZE + "");

                    String responseString = HttpUtils.httpPost(App.instance.getRequestUrl().webinviteUrl(), data);
                    System.out.println("我的业绩 直接好友信息"+responseString);
                    // Only null is checked here; an empty or malformed body makes the JSONObject
                    // constructor throw, which the catch below reports as a failed refresh.
                    if (responseString != null) {
                        try {
                            JSONObject jsobdata = new JSONObject(responseString);
                            if (jsobdata.getBoolean("success")) {
                                JSONObject jsobP = jsobdata.getJSONObject("data");

                                final int start = jsobP.getInt("start");
                                final int limit = jsobP.getInt("limit");
                                final int totalProperty = jsobP.getInt("totalProperty");

                                if (jsobdata != null) {
                                    final JSONArray jsonlist = jsobP.getJSONArray("root");
                                    if (jsonlist != null) {

                                        // Parsing into model objects and changing mlist are done
                                        // on the UI thread so the adapter never sees the list
                                        // change from another thread.
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {

                                                try {
                                                    layoutLoadingInfo.setVisibility(View.GONE);
                                                    MyTermDirectMemberInfo info;
                                                    List<MyTermDirectMemberInfo> list = new ArrayList<MyTermDirectMemberInfo>();
                                                    for (int i = 0; i < jsonlist.length(); i++) {
                                                        info = JsonUtil
                                                                .fromJson(
                                                                        jsonlist.getJSONObject(i),
                                                                        MyTermDirectMemberInfo.class);
                                                        // Rows that JsonUtil cannot convert are skipped, so
                                                        // a page can add fewer items than the array holds.
                                                        if (info != null) {
                                                            list.add(info);
                                                        }
                                                    }
                                                    // An empty returned array shows the no-data layout,
                                                    // whether the request was a refresh or a load-more.
                                                    if(jsonlist.length() == 0){
                                                        layoutNoData.setVisibility(View.VISIBLE);
                                                    }
                                                    if (flag.equals("0")) {
                                                        mlist.clear();
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                    mlist.addAll(list);
                                                    // idx moves only after a page is shown, so a failed
                                                    // load-more resends the same offset next time.
                                                    idx = reqIdx;
                                                    adapter.notifyDataSetChanged();
                                                    list.clear();
                                                    // This code already runs on the UI thread, so
                                                    // runOnUiThread executes this block at once rather
                                                    // than queuing it.
                                                    runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            // For example, start 0, limit 20 and totalProperty
                                                            // 45 give 20 < 45, so pull-up stays on; start 40
                                                            // gives 60 ≥ 45, so it is turned off.
                                                            if (start + limit < totalProperty) {
                                                                canDoMore = true;
                                                                listView.setCanPullUp(true);
                                                            } else {
                                                                canDoMore = false;
                                                                listView.setCanPullUp(false);
                                                            }
                                                            finishRefresh(flag, 0);
                                                        }
                                                    });

                                                } catch (Exception e) {
                                                    layoutLoadingInfo.setVisibility(View.GONE);
                                                    finishRefresh(flag, 1);
                                                }
                                            }
                                        });
                                    }
                                }
                            } else {
                                // The server's message is shown as the error text when success is
                                // false.
                                error("错误提示", jsobdata.getString("message"));
                                finishRefresh(flag, 1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            finishRefresh(flag, 1);
                        }

                    } else {
                        error("错误提示", "获取交易列表失败，请检测网络状态!");
                        finishRefresh(flag, 1);
                    }
                }
            }).start();
        }catch(Exception e){
            finishRefresh(flag, 1);
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	@Override
	protected void initView() {
		super.initView();
		// Returns before any view setup so nothing below reads user info when the login or config
		// check fails.
		if (!isLoginAndLoadConfig()) {
			finish();
			return;
		}
		

	     
	      // The adapter wraps mlist itself, so later changes to mlist show up after
	      // notifyDataSetChanged.
	      adapter = new MyTermDirectMemberInfoAdapter(this, mlist);
	  
	      nameTv.setText(getApp().getUserInfo().getSettleAccName());
	      
		  headerView = LayoutInflater.from(this).inflate(R.layout.item_mytermdirectmembernfo_head, null);

		  // The header is added before setAdapter, and it takes list position 0, which the item
		  // click listener allows for.
		  listView.addHeaderView(headerView);
		  listView.setAdapter(adapter);
		  listView.setOnItemClickListener(itemClickListener);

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

		  // Starts the load chain: the summary first, then the first page of the member list.
		  getMyAchievementInfo(); //查询业绩

		  // The linear interpolator keeps the loading spinner rotating at a constant speed.
		  Animation operatingAnim = AnimationUtils.loadAnimation(this,R.anim.rotate_loading);
	      LinearInterpolator lin = new LinearInterpolator();  
	      operatingAnim.setInterpolator(lin);  
	      imageProgressLoading.setAnimation(operatingAnim);  
	
	}

	AdapterView.OnItemClickListener itemClickListener= new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Position 0 is the header view, so row n maps to mlist index n-1; for example,
			// tapping position 1 opens mlist.get(0).
			if(position > 0){
				Intent accountDetail1 = new Intent(MyIncome_PerformanceActivity.this,
						MyIncome_DetailActivity.class);
				accountDetail1.putExtra("memberMerchantId", mlist.get(position-1).getMerchantId());
				accountDetail1.putExtra("memberName", mlist.get(position-1).getMemberName());
				startActivity(accountDetail1);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myincomeperformance);
		// The xUtils injection binds the @ViewInject fields and @Event handlers, and it must run
		// before initView uses them.
		x.view().inject(this);
		initView();
	}
}
