/*
 * Lists the merchant's authenticated quick pay credit cards in a pull-to-refresh list with a
 * swipe-to-delete menu. Network calls run on new threads, and their results are applied on the UI
 * thread. initView reads intent extras for the tip strip, wires the adapter, refresh and swipe
 * listeners, starts the first load and begins a location request. Tapping a card stores it in the
 * static selectAuthCreditCard before opening the validation screen, which reads that field in its
 * onCreate. Results from started screens either reload the list or close this screen, depending on
 * request code and result.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.model.AuthCreditCard;
import com.zalraria.model.UserInfo;
import com.zalraria.ui.adapter.QuickPayCreditListAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.DisplayUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.json.JsonUtil;
import com.zalraria.widget.iconfont.IconFontDrawable;
import com.zalraria.widget.pullview.PullToRefreshLayout;
import com.zalraria.widget.pullview.PullableListView;
import com.zalraria.widget.swipemenulistview.SwipeMenu;
import com.zalraria.widget.swipemenulistview.SwipeMenuCreator;
import com.zalraria.widget.swipemenulistview.SwipeMenuItem;
import com.zalraria.widget.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class QuickPayCreditListActivity extends BaseActivity{

	/**
	 * Request codes matched in onActivityResult: an OK add result reloads the list, an OK pay
	 * result finishes this screen, and every other result, including any validate result, also
	 * reloads.
	 */
	public static final int ADD_CREDIT_REQUEST_CODE = 1;
	public static final int CREDIT_PAY_REQUEST_CODE = 2;
	public static final int CREDIT_VALIDATE_REQUEST_CODE = 3;
	
	/**
	 * Static hand-off to QuickPayCreditValidateActivity, which copies it in onCreate and finishes
	 * at once if it is null.
	 */
	public static AuthCreditCard selectAuthCreditCard;
	
	QuickPayCreditListAdapter adapter;
	
	@ViewInject(R.id.refresh_layout)
	PullToRefreshLayout pullToRefreshLayout;
	@ViewInject(R.id.listview)
	PullableListView listView;
	@ViewInject(R.id.layout_no_data)
	RelativeLayout layoutNoData;		//无数据时提示
	@ViewInject(R.id.progress_loading)
	ImageView imageProgressLoading;		//刷新中图标
	@ViewInject(R.id.layout_load_info)
	RelativeLayout layoutLoadingInfo;	//正在刷新
	@ViewInject(R.id.btn_add)
	Button btnadd;
	@ViewInject(R.id.card_No)
	TextView cardNo;
	@ViewInject(R.id.text_tip)
	TextView texttip;
	@ViewInject(R.id.tip_layout)
	LinearLayout tiplayout;
	private BaiduLocationService baiduLocationService;
	
	/**
	 * Backing list shared with the adapter; it is only changed inside runOnUiThread blocks, after
	 * network replies arrive.
	 */
	private ArrayList<AuthCreditCard> mlist = new ArrayList<AuthCreditCard>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_pay_credit_list);
		x.view().inject(this);
		initView();
	}

	@Override
	protected void initView() {
		super.initView();
		// finish() only schedules closing, so the rest of initView still runs for a logged-out
		// user.
		if(!isLoginAndLoadConfig()){
			finish();
		}
		
		// Tag "1" hides the tip strip; otherwise the message, status and cardno extras fill it,
		// and status "2" shows the add button. A missing status extra throws on equals, and the
		// empty catch then skips the rest of the tip setup.
		try {
			String tag = getIntent().getStringExtra("tag");
			if (tag != null && tag.equals("1")) {
				tiplayout.setVisibility(View.GONE);
			} else {
				String message = getIntent().getStringExtra("message");
				String status = getIntent().getStringExtra("status");
				String cardno = getIntent().getStringExtra("cardno");
				if (status.equals("2"))
					btnadd.setVisibility(View.VISIBLE);
				texttip.setText(message);
				// This displayed text is what onAddButtonClick passes on as the "cardNo" extra.
				cardNo.setText(PayUtils.formatCardNo(cardno));
			}
		}catch(Exception e){}
		
		adapter = new QuickPayCreditListAdapter(this, mlist);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		
		pullToRefreshLayout.setCanLeftRight(true);
		// Pull-down and pull-up both reload the whole list, because getCreditCardList sends no
		// paging parameters.
		pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				getCreditCardList();
			}
			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				getCreditCardList();
			}
		});
		
		/**
		 * 注意，创建SwipeMenuCreator必须要在setMenuCreator()方法之前进行，否则无效
		 */
		SwipeMenuCreator creator=new SwipeMenuCreator(){
			@Override
			public void create(SwipeMenu menu) {
				try {
					// One delete item is added, so onMenuItemClick only ever sees index 0.
					SwipeMenuItem delItem = new SwipeMenuItem(QuickPayCreditListActivity.this.getApplicationContext());
					delItem.setBackground(new ColorDrawable(Color.rgb(0xF9,0x3F,
							0x25)));
					delItem.setWidth(DisplayUtils.dp2px(QuickPayCreditListActivity.this, 90));
					Drawable delIcon = IconFontDrawable.builder(QuickPayCreditListActivity.this).setIcon('\ue6b4')
							.setColorValue(-1).setIntrinsicSizeInDip(26).build();
					delItem.setIcon(delIcon);
					menu.addMenuItem(delItem);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		};
		listView.setMenuCreator(creator);
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener(){
			@Override
			public boolean onMenuItemClick(final int position, com.zalraria.widget.swipemenulistview.SwipeMenu swipeMenu, final int index) {
			
				// Nothing is sent until the user confirms (v == 1). The card is looked up by the
				// swiped position at that moment, and its id is sent with the merchant number as
				// delCreditCard.
				DialogUtils.confirmDialog("确定删除", "确定删除认证的信用卡？", QuickPayCreditListActivity.this, new DialogUtils.DialogListener() {
					@Override
					public void onClick(int v) {
						if(v == 1){
							final AuthCreditCard aca = mlist.get(position);
							switch (index) {
								case 0:{
									new Thread(new Runnable() {
										@Override
										public void run() {
											Map<String, String> params = new HashMap<String, String>();
											params.put("cmd", "delCreditCard");
											params.put("merchantId", getUserInfo().getMerchantNo());
											params.put("id", aca.getId());
											
											String s = HttpUtils.httpPost(App.instance.getRequestUrl().quickpayUrl(), params);
	
											if(s != null)
											{
												try
												{
													JSONObject json = new JSONObject(s);
													if(json != null)
													{
														boolean success = json.getBoolean("success");
														
														// The row is removed only on success true; a null
														// reply, a parse error or success false leaves the
														// list as it was.
														if(success){
															// 列表和适配器只能在主线程中修改
															runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	mlist.remove(position);
																	adapter.notifyDataSetChanged();
																}
															});
														}
													}
												}
												catch(Exception e){}
											}
										}
									}).start();
								}
								break;
							}
						}
					}
				});
				
				return false;
			}
		});
		
		getCreditCardList();
		
		// 刷新正在刷新图标的动画
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate_loading);
		LinearInterpolator interpolator = new LinearInterpolator();
		anim.setInterpolator(interpolator);
		imageProgressLoading.setAnimation(anim);
		
		// 获取定位信息
		baiduLocationService = new BaiduLocationService(this, new BaiduLocationService.GetLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				getApp().setLocation(location);
				baiduLocationService.onDestroy();
			}
		});
	}
	
	/***************************************************
	 * These are all button click events, 
	 * click on the back button
	 **************************************************/
		
	@Event(R.id.btn_title_back)
	private void onBackButtonClick(View v) {
		finish();
	}
	
	@Event(R.id.btn_add)
	private void onAddButtonClick(View v) {
		// On an OK result, onActivityResult reloads the list.
		Intent i = new Intent(this, QuickPayAddCreditActivity.class);
		i.putExtra("cardNo", cardNo.getText().toString());
		startActivityForResult(i, ADD_CREDIT_REQUEST_CODE);
	}	
	/*
	 * 错误提示
	 */
	public void error(final String title,final String content){
		//错误提示框
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				layoutLoadingInfo.setVisibility(View.GONE);
				DialogUtils.alertDialog(title, content,DialogUtils.ICON_ERROR, QuickPayCreditListActivity.this, null);
			}
		});
	}
	
	/**
	 * Shows the loading bar and hides the no-data view, then posts getCreditCardList with the
	 * merchant number on a new thread. A null reply ends the refresh with code 1 and shows the
	 * network error dialog. Success false toasts the server message. Success true replaces the
	 * list with the entries of data.root.
	 */
	public void getCreditCardList()
	{
		try
		{
			final UserInfo userInfo = getApp().getUserInfo();
			
			layoutLoadingInfo.setVisibility(View.VISIBLE);
			layoutNoData.setVisibility(View.GONE);
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("cmd", "getCreditCardList");
					params.put("merchantId", userInfo.getMerchantNo());		//商户id
					String s = HttpUtils.httpPost(App.instance.getRequestUrl().quickpayUrl(), params);
					
					if(s != null)
					{
						try
						{
							JSONObject json = new JSONObject(s);
							
							if(json != null)
							{
								boolean success = json.getBoolean("success");
								// message is read before success is checked, so a reply without
								// "message" goes to the outer catch even when success is true.
								final String message = json.getString("message");
								
								if(!success){
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												layoutLoadingInfo.setVisibility(View.GONE);
												
												Toast.makeText(QuickPayCreditListActivity.this, message, Toast.LENGTH_LONG).show();
												pullToRefreshLayout.refreshFinish(1);
											}
											catch(Exception e){}
										}
									});
								} else {
									JSONObject data = json.getJSONObject("data");
									final int start = data.getInt("start");
									final int limit = data.getInt("limit");
									final int totalProperty = data.getInt("totalProperty");
									
									if (json != null)
									{
										final JSONArray root = data.getJSONArray("root");
										
										if (root != null)
										{
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													try
													{
														layoutLoadingInfo.setVisibility(View.GONE);
														
														// Entries are parsed into a separate list first, so
														// a parse exception is caught before mlist is
														// cleared and the refresh ends with code 1.
														ArrayList<AuthCreditCard> list2 = new ArrayList<AuthCreditCard>();
														for (int i = 0; i < root.length(); i++) {
															// Entries that JsonUtil returns as null are skipped
															// rather than shown.
															AuthCreditCard authCreditCard = JsonUtil.fromJson(root.getJSONObject(i), AuthCreditCard.class);
															if (authCreditCard != null) {
																list2.add(authCreditCard);
															}
														}
														
														// The no-data view depends on the raw root length,
														// not on how many entries parsed.
														if (root.length() == 0) {
															layoutNoData.setVisibility(View.VISIBLE);
														}
														
														mlist.clear();
														adapter.notifyDataSetChanged();
														mlist.addAll(list2);
														adapter.notifyDataSetChanged();
														list2.clear();
														
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																// Pull-up stays enabled only while the server
																// reports more rows. For example, start 0, limit 10
																// and totalProperty 25 give 10 < 25, so pull-up is
																// on; start 20 with the same values gives 30, so it
																// is off.
																if (start + limit < totalProperty) {
																	canDoMore = true;
																	listView.setCanPullUp(true);
																} else {
																	canDoMore = false;
																	listView.setCanPullUp(false);
																}
																
																// Code 0 marks a successful refresh; every failure
																// path in this class passes 1.
																pullToRefreshLayout.refreshFinish(0);
															}
														});
													}
													catch(Exception e)
													{
														pullToRefreshLayout.refreshFinish(1);
													}
												}
											});
										}
									}
								}
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									layoutLoadingInfo.setVisibility(View.GONE);
								}
							});
							pullToRefreshLayout.refreshFinish(1);
						}
					} else {
						pullToRefreshLayout.refreshFinish(1);
						error("错误提示","获取信用卡列表失败，请检测网络状态!");
					}
				}
			}).start();
		}
		catch(Exception e)
		{
			pullToRefreshLayout.refreshFinish(1);
		}
	}
	
	/**
	 * Set alongside setCanPullUp to record whether the server reported more rows.
	 */
	boolean canDoMore = false;
	
	
	/**
	 * Does nothing until a location has been received. Status "0" is ignored, "1" or "3" opens
	 * validation, and "2" shows an under-review toast; any other status, or null, does nothing.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				if (getApp().getLocation() == null) {
					Toast.makeText(QuickPayCreditListActivity.this, "当前获取不到经纬度信息，请确保网络是否正常", Toast.LENGTH_LONG).show();
				} else {
					// Must be assigned before the launch below, because the validation screen
					// reads it in onCreate.
					selectAuthCreditCard = mlist.get(position);
					String status = selectAuthCreditCard.getStatus();

					if (status != null && status.equals("0"))
						return;

					if (status != null && (status.equals("1") || status.equals("3"))) {
						startActivityForResult(QuickPayCreditValidateActivity.class, CREDIT_VALIDATE_REQUEST_CODE);
					} else if (status != null && status.equals("2")) {
						Toast.makeText(QuickPayCreditListActivity.this, "信用卡正在审核中", Toast.LENGTH_LONG).show();
					}
				}
			} catch (Exception e) {}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_CANCELED from validation (its back button) falls through to the else branch, so
		// the list is still reloaded.
		if (requestCode == ADD_CREDIT_REQUEST_CODE && resultCode == RESULT_OK) {
			getCreditCardList();
		} else if (requestCode == CREDIT_PAY_REQUEST_CODE && resultCode == RESULT_OK) {
			finish();
		} else {
			layoutLoadingInfo.setVisibility(View.GONE);
			getCreditCardList();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// The location listener may already have destroyed the service; any exception here is
			// swallowed.
			baiduLocationService.onDestroy();
		} catch (Exception e) {
		}
	}
}
