/*
 * Shows the merchant's shop receiving addresses in a pull-to-refresh list fetched from the shop
 * endpoint. onCreate injects the views and calls initView, which binds the adapter to mlist,
 * routes both refresh and load-more to getAddressList, and starts the first fetch. getAddressList
 * posts on a worker thread, then replaces mlist on the UI thread and enables pull-up only while
 * more records remain. Coming back from the add-address screen, whatever its result, triggers
 * another fetch.
 */
package com.zalraria.ui;

import android.app.Activity;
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
import com.zalraria.model.ShopReceivingAddress;
import com.zalraria.model.UserInfo;
import com.zalraria.ui.adapter.ShopAddressListAdapter;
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
 * 地址库管理页面
 */
public class ShopAddressListActivity extends BaseActivity {

	@ViewInject(R.id.listview)
	PullableListView listView;
	@ViewInject(R.id.refresh_layout)
	PullToRefreshLayout pullToRefreshLayout;

	@ViewInject(R.id.progress_loading)
	ImageView imageProgressLoading;

	@ViewInject(R.id.layout_load_info)
	RelativeLayout layoutLoadingInfo;

	@ViewInject(R.id.layout_no_data)
	RelativeLayout layoutNoData;
	
	private ArrayList<ShopReceivingAddress> mlist = new ArrayList<ShopReceivingAddress>();
	ShopAddressListAdapter adapter;
	/**
	 * Mirrors whether pull-up is enabled, set from the paging check after each successful load.
	 */
	boolean canDoMore = false;
	
	public static ShopReceivingAddress selectAddress = null;
	
	/**
	 * 跳转到编辑收货地址的请求码
	 */
	public static final int Edit_ADDRESS_REQUEST_CODE = 1;
	
	@Event(R.id.btn_back)
	private void onBackButtonClick(View view) {
		finish();
	}
	

	@Event(R.id.btn_add)
	private void onAddButtonClick(View view) {
		// isEdit false opens the form for a new address, and the request code lets
		// onActivityResult recognise the return.
		Intent intent = new Intent(ShopAddressListActivity.this,ShopAddAddressActivity.class);
		intent.putExtra("isEdit", false);
		startActivityForResult(intent, Edit_ADDRESS_REQUEST_CODE); 
	}
	
	/**
	 * Posts to the UI thread because it is called from the fetch worker thread, where dialogs
	 * cannot be shown.
	 */
	public void error(final String title, final String content) {

		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				DialogUtils.alertDialog(title, content,
						DialogUtils.ICON_ERROR, ShopAddressListActivity.this,
						null);
			}
		});
	}


	private void loadFailed() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				layoutLoadingInfo.setVisibility(View.GONE);
				// Code 1 ends the refresh as failed, while the success path passes 0.
				pullToRefreshLayout.refreshFinish(1);
			}
		});
	}

	public void getAddressList() {
		try {
			// Read on the calling thread and captured as final so the worker thread can use the
			// merchant number.
			final UserInfo userInfo = this.getApp().getUserInfo();
			layoutLoadingInfo.setVisibility(View.VISIBLE);
			layoutNoData.setVisibility(View.GONE);
			new Thread(new Runnable() {
				@Override
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("cmd", "getAddressList");
					params.put("merchantId", userInfo.getMerchantNo());
					String response = HttpUtils.httpPost(
							App.instance.getRequestUrl().shopUrl(), params);
					if (response != null) {
						try {
							final JSONObject json = new JSONObject(response);
							if (json != null) {
								JSONObject objs = json.getJSONObject("data");
								// Paging fields decide below whether pull-up stays enabled.
								final int start = objs.getInt("start");
								final int limit = objs.getInt("limit");
								final int totalProperty = objs.getInt("totalProperty");
								if(json != null) {
									final JSONArray root = objs.getJSONArray("root");
									if (root != null) {
										// Views and the adapter's list may only be touched on the
										// UI thread, so the mapped results are applied here.
										ShopAddressListActivity.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try {
													layoutLoadingInfo.setVisibility(View.GONE);
													List<ShopReceivingAddress> shopReceivingAddressList = new ArrayList<ShopReceivingAddress>();
													for (int i = 0; i < root.length(); i++) {
														ShopReceivingAddress shopReceivingAddress = JsonUtil.fromJson(root.getJSONObject(i),ShopReceivingAddress.class);
														if(shopReceivingAddress != null){
															shopReceivingAddressList.add(shopReceivingAddress);
														}
													}
													// The empty view depends on the mapped list, so
													// entries skipped above for parsing to null still
													// show it when no address remains.
													if(shopReceivingAddressList.isEmpty()){
														layoutNoData.setVisibility(View.VISIBLE);
													}
													// The request sends no offset and mlist is replaced
													// rather than appended, so load-more and refresh
													// both show exactly what this response holds.
													mlist.clear();
													adapter.notifyDataSetChanged();
													mlist.addAll(shopReceivingAddressList);
													adapter.notifyDataSetChanged();
													shopReceivingAddressList.clear();
													// This already runs on the UI thread, where
													// runOnUiThread executes the action at once.
													ShopAddressListActivity.this.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															// With start 0, limit 10 and total 25, 10 < 25 keeps
															// pull-up on; with start 20, 30 ≥ 25 turns it off.
															if(start + limit < totalProperty){
																canDoMore = true;
																listView.setCanPullUp(true);
															}else{
																canDoMore = false;
																listView.setCanPullUp(false);
															}
															pullToRefreshLayout.refreshFinish(0);
														}
													});
												} catch (Exception e) {
													// A mapping exception ends the refresh with the same
													// failure code that loadFailed uses.
													pullToRefreshLayout.refreshFinish(1);
												}
											}
										});
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							loadFailed();
						}
					} else {
						// A null response means the POST failed, so the loader is hidden and an
						// error dialog is shown.
						loadFailed();
						error("错误提示", "获取交易列表失败，请检测网络状态!");
					}
				}
			}).start();
		} catch (Exception e) {
			pullToRefreshLayout.refreshFinish(1);
		}
	}
	
	protected void initView() {
		super.initView();
		if(!isLoginAndLoadConfig()){
			finish();
		}
		
		// The adapter holds mlist itself, so later edits to mlist appear after
		// notifyDataSetChanged.
		adapter = new ShopAddressListAdapter(ShopAddressListActivity.this, mlist);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		// 刷新监听
		pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				getAddressList();
			}

			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				getAddressList();
			}
		});
		getAddressList();
		// 加载动画
		Animation operatingAnim = AnimationUtils.loadAnimation(ShopAddressListActivity.this,R.anim.rotate_loading);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		imageProgressLoading.setAnimation(operatingAnim);
		
	}
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both branches fetch again; the else branch hides the loading layout, but getAddressList
		// shows it again at once.
		if(requestCode == Edit_ADDRESS_REQUEST_CODE && resultCode == Activity.RESULT_OK){
			getAddressList();
		}else{
			layoutLoadingInfo.setVisibility(View.GONE);
			getAddressList();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_address_list);
		// Must run before initView, because the injected fields are null until then and the @Event
		// click handlers are bound here.
		x.view().inject(this);
		initView();
	}

}
