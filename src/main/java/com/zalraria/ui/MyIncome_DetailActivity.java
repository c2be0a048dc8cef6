/*
 * Lists a merchant's income detail records for a date range, either for every friend or for one
 * member whose id comes in the starting intent. A paged list supports pull-to-refresh and
 * load-more. getTransList reads the two date labels and posts "incomeDetail" with start and limit
 * on a new thread. On the UI thread it then fills the summary labels, turns the "root" array into
 * IncomeDetail items, and replaces or appends to mlist, which backs the adapter. idx tracks the
 * offset of the last applied page, flag "0" means refresh and "1" means load-more, and the date
 * dialog's listener sets a label and triggers a refresh.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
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

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.model.IncomeDetail;
import com.zalraria.model.UserInfo;
import com.zalraria.ui.adapter.IncomeDetailAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.dialog.DatePickerDialog;
import com.zalraria.utils.DateUtils;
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

public class MyIncome_DetailActivity extends BaseActivity {
	IncomeDetailAdapter adapter;

	/**
	 * Shared with the adapter; it is changed only inside getTransList's UI-thread runnable, each
	 * time followed by notifyDataSetChanged.
	 */
	private ArrayList<IncomeDetail> mlist = new ArrayList<IncomeDetail>();
	/**
	 * Holds the "message" field of the latest parsed response; the catch in getTransList shows it,
	 * so it may be empty or stale if that field was never read.
	 */
	String errormsg = "";
	String memberMerchantId ="";
	String memberName = "";
	/**
	 * "1" when the start tab opened the picker and "2" for the end tab; the picker listener uses
	 * it to choose which label to set.
	 */
	String BnTag="1";

	/**
	 * Offset of the last page applied to mlist; it changes only after a page is applied, so a
	 * failed load-more retries the same offset.
	 */
	int idx = 0;
	final int PAGE_SIZE = 20;
	boolean canDoMore = true;
	boolean canDoMoreBonus = true;

	DatePickerDialog datePickerDialog;
	View headerView = null;
	// 只能传"yyyyMMdd"格式的数据
	String startDate= "";
	String endDate= "";

	@ViewInject(R.id.totalIncome)
	TextView totalIncomeTv;
	@ViewInject(R.id.tradeTimes)
	TextView tradeTimesTv;
	@ViewInject(R.id.memberName)
	TextView memberNameTv;
	@ViewInject(R.id.invitationNumber)
	TextView invitationNumberTv;
	@ViewInject(R.id.tel)
	TextView telTv;
	@ViewInject(R.id.tellayout)
	LinearLayout tellayout;
	@ViewInject(R.id.searchfriendBtn)
	Button searchfriendClick;
	
	@ViewInject(R.id.startTime)
	TextView startTimeTv;
	@ViewInject(R.id.endTime)
	TextView endTimeTv;

	@ViewInject(R.id.refresh_layout)
	PullToRefreshLayout pullToRefreshLayout;
	@ViewInject(R.id.listview)
	PullableListView listView;
	@ViewInject(R.id.progress_loading)
	ImageView imageProgressLoading;
	@ViewInject(R.id.layout_load_info)
	RelativeLayout layoutLoadingInfo;
	@ViewInject(R.id.layout_no_data)
	RelativeLayout layoutNoData;

	
	@Event(R.id.searchfriendBtn)
	private void onsearchfriendClick(View view) {
		Intent mIntent = new Intent(this, FriendHistoryListActivity.class);
		startActivity(mIntent);
	}
	
	/**
	 * Both tabs open the same dialog and differ only in BnTag. Once a date has been picked, the
	 * dialog is preset to that year and month; -1 means nothing has been picked yet.
	 */
	@Event(value={R.id.layout_tab1,R.id.layout_tab2},type=View.OnClickListener.class)
	private void onButtonClick(View view){
		switch (view.getId()) {
		case R.id.layout_tab1:
			BnTag = "1";
			if(expireYear!=-1&&expireMonth!=-1){
				datePickerDialog.setDate(expireYear, expireMonth);
			}
			datePickerDialog.show();
			break;
		case R.id.layout_tab2:
			BnTag = "2";
			if(expireYear!=-1&&expireMonth!=-1){
				datePickerDialog.setDate(expireYear, expireMonth);
			}
			datePickerDialog.show();
			break;
		}
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}
	};

	/**
	 * Posts to the UI thread so the worker thread in getTransList can call it directly.
	 */
	public void error(final String title, final String content) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				DialogUtils.alertDialog(title, content, DialogUtils.ICON_ERROR,
						MyIncome_DetailActivity.this, null);
			}
		});
	}

	/**
	 * Hides the loading view and ends the pull gesture that matches flag: "0" ends a refresh and
	 * any other value ends a load-more. Code in this file passes 0 on success and 1 on failure.
	 */
	public void finishRefresh(final String flag, final int status) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				layoutLoadingInfo.setVisibility(View.GONE);
				if (flag.equals("0"))// 刷新
					pullToRefreshLayout.refreshFinish(status);
				else// 上拉加载更多
					pullToRefreshLayout.loadmoreFinish(status);
			}
		});
	}

	/**
	 * Must be called on the UI thread, because it reads the date labels and toggles views before
	 * the worker thread starts. Dashes are stripped, so "yyyy-MM-dd" text becomes yyyyMMdd. The
	 * outer catch covers only this setup.
	 */
	public void getTransList(final String flag) {
		try{
			this.startDate = startTimeTv.getText().toString().replaceAll("-", "");
			this.endDate = endTimeTv.getText().toString().replaceAll("-", "");
			final UserInfo userinfo = getApp().getUserInfo();
			
			layoutLoadingInfo.setVisibility(View.VISIBLE);
			layoutNoData.setVisibility(View.GONE);
			new Thread(new Runnable() {
				public void run() {
					// idx is the offset of the last loaded page. A refresh asks for 0 and each
					// load-more for idx + PAGE_SIZE, so the third page requests start 40. Any other
					// flag asks for idx again.
					final int from = flag.equals("0") ? 0 : flag.equals("1") ? idx + PAGE_SIZE : idx;

					Map<String, String> parm = new HashMap<String, String>();
					parm.put("cmd", "incomeDetail");
					parm.put("merchantId", userinfo.getMerchantNo());
					parm.put("memberMerchantId", memberMerchantId);
					parm.put("startDate", startDate);
					parm.put("endDate", endDate);
					parm.put("start", "" + from);
					parm.put("limit", "" + PAGE_SIZE);

					String url = App.instance.getRequestUrl().webinviteUrl();
					String result =	HttpUtils.httpPost(url,parm);
					System.out.println("收益明细接口:"+ result);
					// A null body shows a network error and ends the gesture with status 1; bad
					// JSON or a missing key goes to the catch below.
					if (result != null) {
						JSONObject jobj = null;
						try {
							jobj = new JSONObject(result);
							// 判断结果是否请求成功
							errormsg = jobj.getString("message");
							boolean success = jobj.getBoolean("success");
							if (jobj != null) {
								JSONObject json = jobj.getJSONObject("data");
								// 读取data对应的json串
								final String memberTel = json.getString("memberTel");
								final String memberName = json.getString("memberName");
								final String tradeTimes = json.getString("tradeTimes");
								final String invitationNumber = json.getString("invitationNumber");
								final String totalIncome = json.getString("totalIncome");
								final int start = json.getInt("start");
								final int limit = json.getInt("limit");
								final int totalProperty = json.getInt("totalProperty");
								// 用start、limit与totalProperty判断是否还能加载更多
								if (jobj != null) {
									final JSONArray jarray = json.getJSONArray("root");
									if (jarray != null) {
										// All view changes and list changes happen inside this
										// runnable, on the UI thread.
										runOnUiThread(new Runnable() {
											public void run() {
												try {
													memberNameTv.setText(memberName);
													// The phone row is hidden when the returned name
													// equals the all-friends label that initView also
													// shows by default.
													if(memberName.equals("全部好友")){
														tellayout.setVisibility(View.GONE);
														telTv.setVisibility(View.GONE);
													}else{
														tellayout.setVisibility(View.VISIBLE);
														telTv.setVisibility(View.VISIBLE);
													}
													// Counts get a unit suffix, so a tradeTimes of "5"
													// shows as "5/笔".
													tradeTimesTv.setText(""+ tradeTimes + "/笔");
													invitationNumberTv.setText(""+ invitationNumber + "/人");
													totalIncomeTv.setText(""+ totalIncome + "/元");
													telTv.setText(memberTel);
												}catch(Exception ex){}
												
												try {
													layoutLoadingInfo.setVisibility(View.GONE);
													List<IncomeDetail> tmplist = new ArrayList<IncomeDetail>();
													// Items that JsonUtil returns as null are skipped,
													// so a page can add fewer items than the array
													// holds.
													for (int i = 0; i < jarray.length(); i++) {
														JSONObject obj = jarray.getJSONObject(i);
														IncomeDetail rl = JsonUtil.fromJson(obj,
																IncomeDetail.class);
														if (rl != null) {
															tmplist.add(rl);
														}
													}

													// For example, a refresh that returns an empty array
													// shows the no-data view, while an empty load-more
													// leaves it hidden if earlier rows are still listed.
													if (jarray.length() == 0 && (flag.equals("0") || mlist.isEmpty())) {
														layoutNoData.setVisibility(View.VISIBLE);
													}
													// A refresh replaces the list and a load-more
													// appends to it. An empty load-more page shows the
													// no-data view only while the list is empty.
													if (flag.equals("0")) {
														mlist.clear();
														adapter.notifyDataSetChanged();
													}
													mlist.addAll(tmplist);
													// Recorded only after the page is in the list. For
													// example, with idx at 20 a load-more fetches from
													// 40 and then sets idx to 40.
													idx = from;

													adapter.notifyDataSetChanged();
													tmplist.clear();
													runOnUiThread(new Runnable() {
														public void run() {
															// Pull-up stays enabled while the server's start
															// plus limit is below the total. For example, start
															// 40, limit 20 and total 55 give 60, which is not
															// below 55, so pull-up is disabled; a total of 100
															// keeps it on.
															if ((start + limit) < totalProperty) {
																canDoMore = true;
																listView.setCanPullUp(true);
															} else {
																canDoMore = false;
																listView.setCanPullUp(false);
															}
															finishRefresh(flag, 0);
														}
													});
												} catch (Exception ex) {
													// Any error while applying the page hides the
													// loading view and ends the gesture with status 1;
													// rows already added stay in mlist.
													runOnUiThread(new Runnable() {
														public void run() {
															layoutLoadingInfo.setVisibility(View.GONE);
														}
													});
													finishRefresh(flag, 1);
												}
											}
										});
									}
								}
							}
						} catch (Exception e1) {
							e1.printStackTrace();
							runOnUiThread(new Runnable() {
								public void run() {
									layoutLoadingInfo.setVisibility(View.GONE);
									error("错误提示", errormsg);
								}
							});
							finishRefresh(flag, 1);
						}
					} else {
						error("错误提示", "获取交易列表失败，请检测网络状态!");
						finishRefresh(flag, 1);
					}
				}
			}).start();
		}catch(Exception ex){
			finishRefresh(flag, 1);
		}
	}

	/**
	 * If isLoginAndLoadConfig fails, the activity finishes and nothing below runs. Both date
	 * labels start at the current date string, which the first getTransList reads.
	 */
	protected void initView() {
		super.initView();

		if (!isLoginAndLoadConfig()) {
			finish();
			return;
		}

		startTimeTv.setText(DateUtils.getCurrentDateString());
		endTimeTv.setText(DateUtils.getCurrentDateString());
		
		datePickerDialog = new DatePickerDialog(this,"请选择有效期");
		// A start pick sets the start label and, if it is now later than the end, moves the end
		// label to the same date, then refreshes. An end pick sets the end label and refreshes
		// only if the start is not later; otherwise it shows an error and leaves the label as
		// picked. Fields are zero-padded, so month 3 becomes "03".
		datePickerDialog.setDatePickerListener(new DatePickerDialog.DatePickerListener() {
			@Override
			public void onResult(int year, int month, int day) {
				expireYear = year;
				expireMonth = month;
				if (BnTag.equals("1")) {
					startTimeTv.setText(""+String.format("%04d", year)+ "-"+ String.format("%02d", month)+ "-"+ String.format("%02d", day));
					String big = startTimeTv.getText().toString();// 大
					String small = endTimeTv.getText().toString();// 小
					if (DateUtils.dataOne(big) > DateUtils.dataOne(small)) {
						endTimeTv.setText(""+String.format("%04d", year)+ "-"+ String.format("%02d", month)+ "-"+ String.format("%02d", day));
					}
					getTransList("0");// 下拉刷新获取数据
					
				} else {
					endTimeTv.setText(""+String.format("%04d", year)+ "-"+ String.format("%02d", month)+ "-"+ String.format("%02d", day));
					String big = startTimeTv.getText().toString();// 大
					String small = endTimeTv.getText().toString();// 小
					if (DateUtils.dataOne(big) > DateUtils.dataOne(small)) {
						error("错误提示", "结束时间不能小于开始时间!");
					} else {
						getTransList("0");// 下拉刷新获取数据
					}
				}
			}
		});

		memberNameTv.setText("全部好友");
		telTv.setVisibility(View.GONE);
		tellayout.setVisibility(View.GONE);
		// The adapter wraps mlist itself, so changing mlist and notifying refreshes the rows. The
		// header is added before setAdapter, as ListView requires on older platform versions.
		adapter = new IncomeDetailAdapter(this, mlist);
		headerView = LayoutInflater.from(this).inflate(R.layout.item_myincomedetail_head, null);
		listView.addHeaderView(headerView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);

		// Pulling down sends flag "0", which refreshes from offset 0; pulling up sends "1", which
		// loads the next page.
		pullToRefreshLayout
				.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
					@Override
					public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
						getTransList("1");// 上拉加载更多从网络获取数据
					}

					@Override
					public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
						getTransList("0");// 下拉刷新获取数据
					}
				});

		getTransList("0");
		Animation loadImageAnimation = AnimationUtils.loadAnimation(this,
				R.anim.rotate_loading);
		LinearInterpolator lir = new LinearInterpolator();
		loadImageAnimation.setInterpolator(lir);
		imageProgressLoading.setAnimation(loadImageAnimation);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The extras are read before initView, so the first request already filters by
	 * memberMerchantId. getStringExtra gives null when an extra is absent.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myincomedetail);
		memberMerchantId = getIntent().getStringExtra("memberMerchantId");
		memberName = getIntent().getStringExtra("memberName");
		x.view().inject(this);
		initView();
	}
	
	/**
	 * Year and month of the last date picked in the dialog; -1 until the first pick.
	 */
	int expireYear = -1;
	int expireMonth = -1;
}
