/*
 * Shows the merchant's transaction list with pull-to-refresh, load-more and a filter popup.
 * getTransList posts the current filter and page offset on a worker thread. It parses data.root
 * into TransDetail items, then on the UI thread replaces or extends mlist and recomputes the count
 * and amount totals. It also turns pull-up on or off from the paging fields. The worker and UI
 * threads share idx and the transType/timeType filter. Tapping a row stores that item on the app
 * object and opens TransInfoActivity for a result.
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
import android.widget.TextView;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.model.TransDetail;
import com.zalraria.model.UserInfo;
import com.zalraria.ui.adapter.TransDetailAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.popup.TransFilterPopupWindow;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.json.JsonUtil;
import com.zalraria.widget.pullview.PullToRefreshLayout;
import com.zalraria.widget.pullview.PullableListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class TransDetailActivity extends BaseActivity {
	@ViewInject(R.id.layout_load_info)
	RelativeLayout layoutLoadingInfo;
	@ViewInject(R.id.layout_no_data)
	RelativeLayout layoutNoData;
	@ViewInject(R.id.progress_loading)
	ImageView imageProgressLoading;
	@ViewInject(R.id.text_trans_number_count)
	TextView textNumberCount;
	@ViewInject(R.id.text_trans_amount_count)
	TextView textAmountCount;
	@ViewInject(R.id.listview)
	PullableListView listView;
	@ViewInject(R.id.refresh_layout)
	PullToRefreshLayout pullToRefreshLayout;
	/**
	 * Backing list handed to the adapter in initView; it is only cleared and appended on the UI
	 * thread, each time followed by notifyDataSetChanged.
	 */
	private ArrayList<TransDetail> mlist = new ArrayList<TransDetail>();
	TransDetailAdapter adapter;
	/**
	 * Offset sent as "start": reset to 0 on refresh, advanced by PAGE_SIZE on load-more, and moved
	 * back by PAGE_SIZE when a load-more fails, so a retry asks for the same page (e.g. 0 → 20 →
	 * 40, then back to 20 on failure).
	 */
	int idx = 0;
	final int PAGE_SIZE = 20;
	/**
	 * Mirrors whether the list view currently allows pull-up, set from the paging fields of the
	 * last response.
	 */
	boolean canDoMore = true;
	
	@Event(R.id.btn_back)
	private void onBackButtonClick(View v) {
		finish();
	}
	
	private TransFilterPopupWindow popupWindow;
	
	/**
	 * onFilterListener is a field initializer, so it is already set when onCreate calls this.
	 */
	private void initPopupWindow() {
		popupWindow = new TransFilterPopupWindow(this);
		popupWindow.setOnFilterListener(onFilterListener);
	}
	
	@Event(R.id.layout_title_right)
	private void onTitleRightButtonClick(View v) {
		popupWindow.showViewTopCenter(findViewById(R.id.listview));
		// Called after showing so the popup's controls reflect the filter currently in effect.
		popupWindow.setFilter(transType, timeType);
	}
	
	/**
	 * Posts to the UI thread so the worker thread in getTransList can report failures directly.
	 */
	public void error(final String title, final String content){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogUtils.alertDialog(title, content, DialogUtils.ICON_ERROR, TransDetailActivity.this, null);
			}
		});
	}
	
	/**
	 * Flag "0" ends a pull-down refresh and any other flag ends a load-more; callers here pass
	 * status 0 on success and 1 on failure.
	 */
	public void finishRefresh(final String flag, final int status) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (flag.equals("0")) {
					pullToRefreshLayout.refreshFinish(status);
				}else {
					pullToRefreshLayout.loadmoreFinish(status);
				}
			}
		});
	}
	
	private void hideLoadingInfo() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				layoutLoadingInfo.setVisibility(View.GONE);
			}
		});
	}

	TransFilterPopupWindow.OnFilterListener onFilterListener = new TransFilterPopupWindow.OnFilterListener() {
	
		@Override
		public void onFilter(String transType1, String timeType1) {
			popupWindow.dismiss();
			transType = transType1;
			timeType = timeType1;
			getTransList("0");
		}
	};
	
	/**
	 * Flag "0" reloads from offset 0 and "1" fetches the next page; the visibility changes below
	 * run on the calling thread, which is the UI thread for every caller here.
	 */
	public void getTransList(final String flag){
		try{
			final UserInfo userInfo = getApp().getUserInfo();
			layoutLoadingInfo.setVisibility(View.VISIBLE);
			layoutNoData.setVisibility(View.GONE);
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// idx is changed on the worker thread before the request is built.
					if (flag.equals("0")) {
						idx = 0;
					}else if (flag.equals("1")) {
						idx += PAGE_SIZE;
					}
					Map<String, String> params = new HashMap<String, String>();
					params.put("cmd", "getTransDetail");
					params.put("merchantNo", userInfo.getMerchantNo());
					if (transType != null && !transType.isEmpty()) {
						params.put("transType", transType);
					}
					if (timeType != null && !timeType.isEmpty()) {
						params.put("timeType", timeType);
					}
					params.put("tel", userInfo.getTel());
					params.put("start", ""+idx);
					// Page size is sent as a literal 20, the same value as PAGE_SIZE used for the
					// offset arithmetic.
					params.put("limit", ""+20);
					
					// Blocking POST, hence the worker thread; a null response is handled as a
					// network failure in the else branch.
					String response = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(), params);
					if (response != null) {
						try{
							final JSONObject jsonObject = new JSONObject(response);
							if (jsonObject != null) {
								JSONObject data = jsonObject.getJSONObject("data");
								final int start = data.getInt("start");
								final int limit = data.getInt("limit");
								// totalProperty is the server's full record count, used below to
								// decide whether more pages exist.
								final int totalProperty = data.getInt("totalProperty");
								
								if (jsonObject != null) {
									final JSONArray jsonArray = data.getJSONArray("root");
									if (jsonArray != null) {
										runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												try{
													layoutLoadingInfo.setVisibility(View.GONE);
													List<TransDetail> tmplist = new ArrayList<TransDetail>(); 
													for (int i = 0; i < jsonArray.length(); i++) {
														JSONObject object = jsonArray.getJSONObject(i);
														// Items that JsonUtil returns as null are skipped,
														// so the page can hold fewer rows than the array
														// length.
														TransDetail transDetail = JsonUtil.fromJson(object, TransDetail.class);
														if (transDetail != null) {
															tmplist.add(transDetail);
														}
													}
													// An empty page shows the no-data panel, on load-more
													// only while the list is empty.
													if (jsonArray.length() == 0 && (flag.equals("0") || mlist.isEmpty())) {
														layoutNoData.setVisibility(View.VISIBLE);
													}
													// A refresh clears the old rows before appending,
													// while a load-more keeps them.
													if (flag.equals("0")) {
														mlist.clear();
														adapter.notifyDataSetChanged();
													}
													mlist.addAll(tmplist);
													adapter.notifyDataSetChanged();
													tmplist.clear();
													runOnUiThread(new Runnable() {
														
														@Override
														public void run() {
															// Totals cover all of mlist, not just the new page;
															// txAmt is divided by 100, so "12345" adds 123.45,
															// and an unparseable amount still counts toward sum
															// but adds nothing to total.
															int sum = 0;
															double total = 0.00;
															for (TransDetail detail : mlist) {
																sum ++;
																try{
																	total +=Double.parseDouble(detail.getTxAmt())/100;
																}catch(Exception e){
																	
																}
															}
															textNumberCount.setText("交易笔数："+sum+"笔");
															DecimalFormat df = new DecimalFormat("0.00");
															textAmountCount.setText(String.format("交易金额：%s元", df.format(total)));
															// Example: start 20, limit 20, totalProperty 45
															// gives 40 < 45, so pull-up stays on; with
															// totalProperty 40 it is switched off.
															if (start+limit < totalProperty) {
																canDoMore = true;
																listView.setCanPullUp(true);
															}else {
																canDoMore = false;
																listView.setCanPullUp(false);
															}
															finishRefresh(flag, 0);
														}
													});
												}catch(Exception e){
													// A parse failure on the UI thread rolls back the
													// offset just like a failed request.
													if (flag.equals("1")) {
														idx -= PAGE_SIZE;
													}
													finishRefresh(flag, 1);
												}
											}
										});
									}
								}
							}
						}catch(Exception exception){
							// Reached when the response is not JSON or lacks data, start, limit,
							// totalProperty or root.
							exception.printStackTrace();
							if (flag.equals("1")) {
								idx -= PAGE_SIZE;
							}
							hideLoadingInfo();
							finishRefresh(flag, 1);
						}
					}else{
						error("错误提示", "获取交易列表失败，请检测网络状态!");
						if (flag.equals("1")) {
							idx -= PAGE_SIZE;
						}
						hideLoadingInfo();
						finishRefresh(flag, 1);
					}
				}
			}).start();
		}catch(Exception e){
			// Covers failures before the thread starts, such as reading the user info.
			finishRefresh(flag, 1);
		}
	}

	/**
	 * Initial filter values, sent on the first load and passed back to the popup when it opens.
	 */
	String transType = "0";
	String timeType = "3";
	
	@Override
	protected void initView() {
		super.initView();
		// Without a login the activity closes before any list wiring or request happens.
		if (!isLoginAndLoadConfig()) {
			finish();
			return;
		}
		
		adapter = new TransDetailAdapter(this, mlist);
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
		getTransList("0");
		Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_loading);
		LinearInterpolator interpolator = new LinearInterpolator();
		rotateAnimation.setInterpolator(interpolator);
		imageProgressLoading.setAnimation(rotateAnimation);
		
	}
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
			try{
				// The loading panel stays visible while the detail screen is open and is hidden
				// again in onActivityResult.
				layoutLoadingInfo.setVisibility(View.VISIBLE);
				TransDetail detail = mlist.get(index);
				// The selected item travels through the app object rather than the intent;
				// TransInfoActivity reads it back from there.
				getApp().setTransDetail(detail);
				Intent intent = new Intent(TransDetailActivity.this, TransInfoActivity.class);
				startActivityForResult(intent, 1);			
			}catch(Exception e){
				
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Hides the panel shown on row tap, whatever the request or result code.
		layoutLoadingInfo.setVisibility(View.GONE);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trans_detail);
		
		x.view().inject(this);
		
		// initView needs the views injected just above, and the popup is created afterwards.
		initView();
		
		initPopupWindow();
	}
}
