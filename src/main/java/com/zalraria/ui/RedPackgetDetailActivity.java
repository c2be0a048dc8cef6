/*
 * Shows two paged lists on one screen, switched by two tabs: a ranking list whose header shows the
 * user's place and bonus, and a bonus detail list requested with the user's phone number. Each
 * tab's loader posts a start/limit request on a worker thread, parses the returned JSON page into
 * model objects and hands them to the UI thread, which updates that tab's backing list and
 * adapter. Both loaders share idx, loadSeq and canDoMore. The pull-to-refresh layout sends refresh
 * and load-more to whichever loader BnTag selects. Views are injected in onCreate before initView
 * runs, because initView uses the injected fields.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.graphics.Color;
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
import com.zalraria.model.BonusDetail;
import com.zalraria.model.RedPackageDetail;
import com.zalraria.model.UserInfo;
import com.zalraria.ui.adapter.RedDetailDetailAdapter;
import com.zalraria.ui.adapter.RedPackageDetailAdapter;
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

public class RedPackgetDetailActivity extends BaseActivity {

	/**
	 * Backing list for the first tab's adapter; it is cleared and appended only inside UI-thread
	 * callbacks of getTransList.
	 */
	private ArrayList<RedPackageDetail> mlist = new ArrayList<RedPackageDetail>();

	/**
	 * Backing list for the second tab's adapter, changed only in UI-thread callbacks of
	 * getBonusTransList.
	 */
	private ArrayList<BonusDetail> mBonuslist = new ArrayList<BonusDetail>();

	@ViewInject(R.id.tel)
	TextView telTv;
	@ViewInject(R.id.name)
	TextView nameTv;
	@ViewInject(R.id.bonus)
	TextView bonusTv;

	@ViewInject(R.id.myRanking)
	TextView myRankingTv;

	@ViewInject(R.id.layout_tab1)
	RelativeLayout layouttab1;
	@ViewInject(R.id.layout_tab2)
	RelativeLayout layouttab2;
	@ViewInject(R.id.tv1)
	TextView tv1;
	@ViewInject(R.id.tv2)
	TextView tv2;

	/**
	 * "1" selects the first tab and "2" the second; the refresh listener reads it to pick which
	 * loader to call.
	 */
	String BnTag = "1";

	@ViewInject(R.id.tab1)
	View tab1;
	@ViewInject(R.id.tab2)
	View tab2;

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

	/**
	 * Created at the end of initView; it is first used when the second tab is tapped.
	 */
	RedDetailDetailAdapter Bonusadapter;
	RedPackageDetailAdapter adapter;

	/** 已加载的最后一页的起始值 */
	int idx = 0;
	/** Counts page requests on the UI thread; a response whose number is older is dropped. */
	int loadSeq = 0;
	/** 请求数据最大值 */
	final int PAGE_SIZE = 20;

	/** 是否可以加载更多 */
	boolean canDoMore = true;

	boolean canDoMoreBonus = true;

	@Event(R.id.img_back)
	private void onBackButtonClick(View v) {
		this.finish();
	}

	/**
	 * Each tab has its own header layout, so the old header is removed and a fresh one inflated
	 * before the adapter is swapped. Both branches then reload with flag "0", which resets idx to
	 * 0 and bumps loadSeq, so a page still in flight for the other tab is dropped on arrival.
	 */
	@Event(value = { R.id.layout_tab1, R.id.layout_tab2 })
	private void onButtonClick(View v) {
		switch (v.getId()) {
		case R.id.layout_tab1: {
			BnTag = "1";
			tv1.setTextColor(Color.parseColor("#FE4E12"));
			tab1.setVisibility(View.VISIBLE);
			tv2.setTextColor(Color.parseColor("#000000"));
			tab2.setVisibility(View.INVISIBLE);
			listView.removeHeaderView(headerView);
			headerView = LayoutInflater.from(this).inflate(
					R.layout.item_red_head, null);
			listView.addHeaderView(headerView);
			listView.setAdapter(adapter);
			getTransList("0");
			break;
		}
		case R.id.layout_tab2:
			BnTag = "2";
			tv1.setTextColor(Color.parseColor("#000000"));
			tab1.setVisibility(View.INVISIBLE);
			tv2.setTextColor(Color.parseColor("#FE4E12"));
			tab2.setVisibility(View.VISIBLE);
			listView.removeHeaderView(headerView);
			headerView = LayoutInflater.from(this).inflate(
					R.layout.item_red_detail_head, null);
			listView.addHeaderView(headerView);
			listView.setAdapter(Bonusadapter);
			getBonusTransList("0");
			break;
		}

	}

	/**
	 * Can be called from the worker thread, because the dialog is posted to the UI thread.
	 */
	public void error(final String title, final String content) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogUtils.alertDialog(title, content,
						DialogUtils.ICON_ERROR, RedPackgetDetailActivity.this,
						null);
			}
		});
	}

	/**
	 * 用于刷新完成恢复刷新提示，操作UI操作
	 * 
	 * @param flag
	 * @param result
	 *            0--成功 1--失败
	 */
	public void finishRefresh(final String flag, final int result) {
		// Hides the loading panel, then ends the pull indicator that started the load: flag "0"
		// ends a refresh, any other flag ends a load-more.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				layoutLoadingInfo.setVisibility(View.GONE);
				if (flag.equals("0")) {
					pullToRefreshLayout.refreshFinish(result);
				} else {
					pullToRefreshLayout.loadmoreFinish(result);
				}
			}
		});
	}

	/**
	 * Loads one page of bonus details for the second tab, using the same flags, paging and
	 * threading as getTransList, with the phone number added to the request.
	 */
	public void getBonusTransList(final String flag) {

		try {
			final UserInfo userInfo = getApp().getUserInfo();
			layoutLoadingInfo.setVisibility(View.VISIBLE);// 提示小模块显示
			layoutNoData.setVisibility(View.GONE);
			// idx is shared by both tabs, so switching tabs must start with flag "0" to reset it.
			// A load-more asks for the page after idx, so the first load-more after a refresh asks
			// for start=20, limit=20; idx moves there only when that page arrives.
			final int reqStart = flag.equals("0") ? 0
					: flag.equals("1") ? idx + PAGE_SIZE : idx;
			// Taken on the UI thread before the worker starts; the result callback compares it
			// with loadSeq and quits if a newer load began meanwhile. A dropped response does not
			// finish the pull indicator; the newer load does that.
			final int seq = ++loadSeq;
			new Thread(new Runnable() {
				@Override
				public void run() {
					Map<String, String> map = new HashMap<String, String>();
					map.put("cmd", "getWalletBonusDetailList");
					map.put("merchantId", userInfo.getMerchantNo());
					map.put("tel", userInfo.getTel());
					map.put("start", reqStart + "");
					map.put("limit", PAGE_SIZE + "");

					String webMsg = HttpUtils.httpPost(App.instance
							.getRequestUrl().webappUrl(), map);
					// A null reply shows a network error dialog and reports failure to the pull
					// indicator.
					if (webMsg != null) {
						try {
							JSONObject dataObj = new JSONObject(webMsg);
							if (dataObj.getBoolean("success")) {
								JSONObject dataobj = dataObj
										.getJSONObject("data");
								// Paging values come from the server's reply, not from reqStart,
								// and decide below whether more pages remain.
								final int start = dataobj.getInt("start");
								final int limit = dataobj.getInt("limit");
								final int totalProperty = dataobj
										.getInt("totalProperty");
								if (dataObj != null) {
									final JSONArray root = dataobj
											.getJSONArray("root");

									if (root != null) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Stale responses return here before touching idx or
												// either list.
												if (seq != loadSeq) return;
												try {
													layoutLoadingInfo
															.setVisibility(View.GONE);

													ArrayList<BonusDetail> list = new ArrayList<BonusDetail>();
													for (int i = 0; i < root
															.length(); i++) {
														BonusDetail rdapple = JsonUtil
																.fromJson(
																		root.getJSONObject(i),
																		BonusDetail.class);

														if (rdapple != null) {
															list.add(rdapple);
														}
													}
													// The no-data panel is shown for any empty page,
													// including an empty load-more page.
													if (root.length() == 0) {
														layoutNoData
																.setVisibility(View.VISIBLE);// 显示无数据界面
													}
													// A refresh empties the list first, so the new page
													// replaces the old rows instead of being appended.
													if (flag.equals("0")) {// 刷新数据
														mBonuslist.clear();
														Bonusadapter
																.notifyDataSetChanged();
													}
													mBonuslist.addAll(list);
													// idx moves only once a page has been applied, so a
													// failed load-more leaves it unchanged and the next
													// pull asks for the same page.
													idx = reqStart;
													Bonusadapter
															.notifyDataSetChanged();
													list.clear();
													// Already on the UI thread, so this queues the
													// pull-up decision as a later message. Example:
													// start 20, limit 20, totalProperty 45 gives 40 <
													// 45, so pull-up stays on; with totalProperty 40 it
													// is switched off.
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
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
													// A parse or adapter failure marks the pull as
													// failed; rows already added stay in the list.
													finishRefresh(flag, 1);
												}
											}
										});
									}
								}

							} else {
								// The server reported failure, so its message text is shown in the
								// dialog.
								error("错误提示", dataObj.getString("message"));
								finishRefresh(flag, 1);
							}
						} catch (Exception e) {
							e.printStackTrace();
							finishRefresh(flag, 1);
						}
					} else {
						error("\u9519\u8bef\u63d0\u793a", "\u83b7\u53d6\u4ea4\u6613\u5217\u8868\u5931\u8d25\uff0c\u8bf7\u68c0\u6d4b\u7f51\u7edc\u72b6\u6001!");
						finishRefresh(flag, 1);
					}
				}
			}).start();
		} catch (Exception e) {
			// Covers failures before the worker thread starts, such as reading the user info or
			// showing the loading panel.
			finishRefresh(flag, 1);
		}

	}

	/**
	 * Loads one page of the ranking list for the first tab. A flag of "0" restarts from the first
	 * row and replaces the list; "1" asks for the page PAGE_SIZE rows past idx and appends it,
	 * moving idx there once the page arrives. The network call runs
	 * on a worker thread, and all view and list changes are posted back to the UI thread.
	 */
	public void getTransList(final String flag) {
		try {
			final UserInfo userInfo = getApp().getUserInfo();
			layoutLoadingInfo.setVisibility(View.VISIBLE);// 提示小模块显示
			layoutNoData.setVisibility(View.GONE);
			final int reqStart = flag.equals("0") ? 0
					: flag.equals("1") ? idx + PAGE_SIZE : idx;
			// Same stale-response guard as in getBonusTransList; switching tabs or pulling again
			// makes this sequence number old.
			final int seq = ++loadSeq;
			new Thread(new Runnable() {
				@Override
				public void run() {
					Map<String, String> map = new HashMap<String, String>();
					map.put("cmd", "getBonusRankingList");
					map.put("merchantId", userInfo.getMerchantNo());
					map.put("start", reqStart + "");
					map.put("limit", PAGE_SIZE + "");

					String webMsg = HttpUtils.httpPost(App.instance
							.getRequestUrl().webappUrl(), map);
					if (webMsg != null) {
						try {
							JSONObject dataObj = new JSONObject(webMsg);
							// Any missing key read below throws JSONException, which the catch
							// turns into a failed refresh.
							if (dataObj.getBoolean("success")) {
								JSONObject dataobj = dataObj
										.getJSONObject("data");
								final String myBonus = PayUtils
										.formatAmountFTY(dataobj
												.getString("myBonus") + "");
								final String myRanking = dataobj
										.getString("myRanking");
								dataobj.getString("myTotalBonus");
								final int start = dataobj.getInt("start");
								final int limit = dataobj.getInt("limit");
								final int totalProperty = dataobj
										.getInt("totalProperty");
								if (dataObj != null) {
									final JSONArray root = dataobj
											.getJSONArray("root");

									if (root != null) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (seq != loadSeq) return;
												// Header text errors are swallowed in a separate try
												// so the list can still be filled.
												try {
													myRankingTv.setText("\u7b2c"
															+ myRanking + "\u540d");
													bonusTv.setText(myBonus
															+ "\u5143");

													nameTv.setText(getApp()
															.getUserInfo()
															.getSettleAccName());
													telTv.setText(getApp()
															.getUserInfo()
															.getTel());

												} catch (Exception e) {
												}
												try {
													layoutLoadingInfo
															.setVisibility(View.GONE);

													ArrayList<RedPackageDetail> list = new ArrayList<RedPackageDetail>();
													for (int i = 0; i < root
															.length(); i++) {
														RedPackageDetail rdapple = JsonUtil
																.fromJson(
																		root.getJSONObject(i),
																		RedPackageDetail.class);

														if (rdapple != null) {
															list.add(rdapple);
														}
													}
													if (root.length() == 0) {
														layoutNoData
																.setVisibility(View.VISIBLE);// 显示无数据界面
													}
													// Refresh replaces the rows; a load-more appends to
													// them.
													if (flag.equals("0")) {// 刷新数据
														mlist.clear();
														adapter.notifyDataSetChanged();
													}
													mlist.addAll(list);
													// Recorded only after a successful page, so the next
													// load-more asks for reqStart plus PAGE_SIZE.
													idx = reqStart;
													adapter.notifyDataSetChanged();
													list.clear();
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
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
													// Hides the loading panel here too before reporting
													// failure to the pull indicator.
													layoutLoadingInfo
															.setVisibility(View.GONE);
													finishRefresh(flag, 1);
												}
											}
										});
									}
								}

							} else {
								error("错误提示", dataObj.getString("message"));
								finishRefresh(flag, 1);
							}
						} catch (Exception e) {
							e.printStackTrace();
							finishRefresh(flag, 1);
						}
					} else {
						error("\u9519\u8bef\u63d0\u793a", "\u83b7\u53d6\u4ea4\u6613\u5217\u8868\u5931\u8d25\uff0c\u8bf7\u68c0\u6d4b\u7f51\u7edc\u72b6\u6001!");
						finishRefresh(flag, 1);
					}
				}
			}).start();
		} catch (Exception e) {
			finishRefresh(flag, 1);
		}

	}

	/**
	 * The header currently attached to the list; replaced on every tab switch.
	 */
	View headerView = null;

	@Override
	protected void initView() {
		super.initView();
		// Leaves the screen before touching user info, which the name text and both loaders read.
		if (!isLoginAndLoadConfig()) {
			finish();
			return;
		}
		adapter = new RedPackageDetailAdapter(this, mlist);

		nameTv.setText(getApp().getUserInfo().getSettleAccName());
		// The first tab's header is added before setAdapter, the order ListView needed on older
		// platform versions; the tab handler keeps the same order.
		headerView = LayoutInflater.from(this).inflate(R.layout.item_red_head,
				null);
		listView.addHeaderView(headerView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		// Both callbacks depend on BnTag, so pulling always pages the visible tab's list.
		pullToRefreshLayout
				.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

					@Override
					public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
						if (BnTag.equals("1")) {
							getTransList("1");
						} else {
							getBonusTransList("1");
						}
					}

					@Override
					public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
						if (BnTag.equals("1")) {
							getTransList("0");
						} else {
							getBonusTransList("0");
						}
					}

				});
		// The first load starts before the bonus adapter exists; that adapter is only used after
		// the second tab is tapped, by which time initView has created it.
		this.getTransList("0");
		Animation loadingAnimation = AnimationUtils.loadAnimation(this,
				R.anim.rotate_loading);
		// 设置加载动画
		loadingAnimation.setInterpolator(new LinearInterpolator());
		// 设置加载图片
		imageProgressLoading.setAnimation(loadingAnimation);

		Bonusadapter = new RedDetailDetailAdapter(RedPackgetDetailActivity.this,
				mBonuslist);
	}

	/**
	 * Registered on the list in initView; tapping a row does nothing.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view must be set before injection, since the injector looks up the annotated
		// ids in it.
		setContentView(R.layout.activity_redpackage_detail);
		// xUtils view injection
		x.view().inject(this);
		this.initView();
	}


}
