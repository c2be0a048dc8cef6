/*
 * Shows a paged ranking of members by invited friend count, with two tabs that set rankingRange to
 * "1" or "2". getTransList posts cmd=ranking on a new thread. On the main thread it then fills the
 * user's own rank, a header built from the first three results, and the list below. Flag "0"
 * reloads from the start and replaces the data, and flag "1" appends the next page. loadSeq drops
 * responses from superseded requests, idx records the start of the last loaded page, and pull-up
 * stays enabled while start+limit is below totalProperty.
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
import com.zalraria.model.RankingInfo;
import com.zalraria.model.UserInfo;
import com.zalraria.ui.adapter.RankAdapter;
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
 * 排行榜页面
 */
public class RankingListActivity extends BaseActivity {
	// 数据区
	TextView name1, name2, name3;
	/**
	 * These header views are looked up from the inflated header in initView, not injected.
	 */
	TextView tel1, tel2, tel3;
	TextView count1, count2, count3;
	@ViewInject(R.id.progress_loading)
	ImageView imageProgressLoading;
	@ViewInject(R.id.layout_no_data)
	RelativeLayout layoutNoData;
	@ViewInject(R.id.layout_load_info)
	RelativeLayout layoutLoadingInfo; // 加载布局
	@ViewInject(R.id.tv1)
	TextView tv1;
	@ViewInject(R.id.tv2)
	TextView tv2;
	@ViewInject(R.id.yourrank)
	TextView yourrankTv;
	@ViewInject(R.id.yourfriend)
	TextView yourfriendTv;
	@ViewInject(R.id.layout_tab1)
	RelativeLayout layouttab1;
	@ViewInject(R.id.layout_tab2)
	RelativeLayout layouttab2;
	@ViewInject(R.id.refresh_layout)
	PullToRefreshLayout pullToRefreshLayout;
	@ViewInject(R.id.text_tip)
	TextView texttip;
	@ViewInject(R.id.listview)
	PullableListView listView;
	RankAdapter adapter;
	/**
	 * Backing list of the adapter. It holds the results without the three shown in the header.
	 */
	private ArrayList<RankingInfo> realmlist = new ArrayList<RankingInfo>();
	/**
	 * All loaded results in server order, including the three shown in the header.
	 */
	private ArrayList<RankingInfo> mlist = new ArrayList<RankingInfo>();
	/**
	 * Sent as the rankingRange parameter. The tab clicks change it before reloading.
	 */
	String rankingRange = "1";
	/**
	 * Start offset of the last page that loaded successfully. It is written only on the main
	 * thread after a load.
	 */
	int idx = 0;
	int loadSeq = 0; // 当前请求序号
	final int PAGE_SIZE = 20; // 加载一页数据大小
	boolean canDoMore = true; // 是否可以加载更多数据
	boolean canDoMoreBonus = true; // 是否可以加载更多数据
	View headerView = null;

	@Override
	protected void initView() {
		super.initView();

		boolean result = isLoginAndLoadConfig();

		if (!result) {
			this.finish();
			return;
		}

		// The adapter wraps realmlist itself, so changes to that list followed by
		// notifyDataSetChanged update the rows.
		adapter = new RankAdapter(RankingListActivity.this, realmlist);
		headerView = LayoutInflater.from(RankingListActivity.this).inflate(R.layout.item_rank_head, null);
		name1 = (TextView) headerView.findViewById(R.id.name1);
		name2 = (TextView) headerView.findViewById(R.id.name2);
		name3 = (TextView) headerView.findViewById(R.id.name3);
		tel1 = (TextView) headerView.findViewById(R.id.tel1);
		tel2 = (TextView) headerView.findViewById(R.id.tel2);
		tel3 = (TextView) headerView.findViewById(R.id.tel3);
		count1 = (TextView) headerView.findViewById(R.id.count1);
		count2 = (TextView) headerView.findViewById(R.id.count2);
		count3 = (TextView) headerView.findViewById(R.id.count3);

		// The header is added before setAdapter.
		listView.addHeaderView(headerView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		// Pull-up loads the next page ("1") and pull-down reloads from the start ("0").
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
		// The first load is run as a refresh, so it starts at 0.
		getTransList("0");

		// A rotating animation with a linear interpolator turns the loading image at a constant
		// speed.
		Animation loading = AnimationUtils.loadAnimation(RankingListActivity.this, R.anim.rotate_loading);

		LinearInterpolator lin = new LinearInterpolator();

		loading.setInterpolator(lin);

		imageProgressLoading.setAnimation(loading);
	}

	/**
	 * Rows have no click action.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		}
	};

	/**
	 * The range is set before getTransList, which copies it for the request. The colours of the
	 * two tabs are then swapped to mark the active one.
	 */
	@Event({ R.id.layout_tab1, R.id.layout_tab2 })
	private void onButtonClick(View v) {
		switch (v.getId()) {
		case R.id.layout_tab1:
			rankingRange = "1";
			tv1.setTextColor(Color.parseColor("#FF4F12"));
			layouttab1.setBackgroundColor(Color.parseColor("#FFFFFF"));
			tv2.setTextColor(Color.parseColor("#ffffff"));
			layouttab2.setBackgroundColor(Color.parseColor("#FF4F12"));
			getTransList("0");
			texttip.setText("注：上月邀约活跃好友人数排行(您所在机构)");
			break;
		case R.id.layout_tab2:
			rankingRange = "2";
			tv1.setTextColor(Color.parseColor("#ffffff"));
			layouttab1.setBackgroundColor(Color.parseColor("#FF4F12"));
			tv2.setTextColor(Color.parseColor("#FE4E12"));
			layouttab2.setBackgroundColor(Color.parseColor("#FFFFFF"));
			getTransList("0");
			texttip.setText("注：上月邀约活跃好友人数排行(全国排行)");
			break;
		default:
			break;
		}

	}

	/**
	 * Posts the alert to the main thread, so worker threads can call it.
	 */
	public void error(final String title, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogUtils.alertDialog(title, message, DialogUtils.ICON_ERROR, RankingListActivity.this, null);
			}
		});
	}

	/**
	 * Flag "0" ends the pull-down refresh and any other flag ends load-more. The callers pass 0
	 * after a successful load and 1 after a failed one.
	 */
	public void finishRefresh(final String flag, final int code) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				layoutLoadingInfo.setVisibility(View.GONE);
				if (flag.equals("0")) {
					pullToRefreshLayout.refreshFinish(code);
				} else {
					pullToRefreshLayout.loadmoreFinish(code);
				}
			}
		});
	}

	@Event(R.id.img_back)
	private void onBackButtonClick(View v) {
		this.finish();
	}

	public void getTransList(final String flag) {
		try {
			final UserInfo userInfo = getApp().getUserInfo();
			// Each call gets a new number. Only the response whose number still equals loadSeq is
			// applied.
			final int seq = ++loadSeq;
			// The range and offset are copied now, so a tab switch during the request does not
			// change what this request sends or what it offsets from.
			final String range = rankingRange;
			final int baseIdx = idx;
			layoutLoadingInfo.setVisibility(View.VISIBLE);
			layoutNoData.setVisibility(View.GONE);
			// The request start is worked out on this worker thread from idx, and idx is updated
			// only after a page loads. The first load sends start=0, and each pull-up adds 20, so
			// the third page sends start=40.
			new Thread(new Runnable() {

				@Override
				public void run() {

					// Any flag other than "0" or "1" reuses baseIdx unchanged.
					int reqStart = baseIdx;
					if (flag.equals("0")) {
						reqStart = 0;
					} else if (flag.equals("1")) {
						reqStart = baseIdx + PAGE_SIZE;
					}
					final int loadedStart = reqStart;

					Map<String, String> params = new HashMap<String, String>();
					params.put("cmd", "ranking");
					params.put("merchantId", userInfo.getMerchantNo());
					params.put("rankingRange", range + "");
					params.put("rankingType", "1");
					params.put("start", reqStart + "");
					params.put("limit", PAGE_SIZE + "");
					String resultStr = HttpUtils.httpPost(App.instance.getRequestUrl().webinviteUrl(), params);
					System.out.println("排行接口:" + resultStr);
					try {
						if (resultStr != null) {
							JSONObject jo = new JSONObject(resultStr);
							// When success is false the server message is shown and the refresh is
							// marked failed.
							if (jo.getBoolean("success")) {
								JSONObject jsonObject = jo.getJSONObject("data");
								final String myMemberCount = jsonObject.getString("myMemberCount");
								final String myMemberCountRanking = jsonObject.getString("myMemberCountRanking");

								// The response's own start, limit and totalProperty decide later
								// whether pull-up stays enabled.
								final int start = jsonObject.getInt("start");
								final int limit = jsonObject.getInt("limit");
								final int totalProperty = jsonObject.getInt("totalProperty");
								if (jo != null) {
									final JSONArray root = jsonObject.getJSONArray("root");
									if (root != null) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// For example, switching tabs while page 1 loads
												// raises loadSeq to 2, so the reply to request 1 is
												// ignored and only the new tab's data is shown.
												if (seq != loadSeq) return;
												try {
													yourrankTv.setText("第" + myMemberCountRanking + "名");
													yourfriendTv.setText("好友" + myMemberCount + "人");
												} catch (Exception e) {
												}
												try {
													layoutLoadingInfo.setVisibility(View.GONE);
													List<RankingInfo> jsonList = new ArrayList<RankingInfo>();
													// Entries that JsonUtil returns as null are skipped.
													for (int i = 0; i < root.length(); i++) {
														RankingInfo info = JsonUtil.fromJson(root.getJSONObject(i), RankingInfo.class);

														if (info != null) {
															jsonList.add(info);
														}
													}
													// An empty page shows the no-data layout. The
													// existing rows stay until the lists are cleared
													// below.
													if (root.length() == 0) {
														layoutNoData.setVisibility(View.VISIBLE);
													}

													// A reload clears both lists before the new page is
													// appended.
													if (flag.equals("0")) {
														realmlist.clear();
														mlist.clear();
														adapter.notifyDataSetChanged();
													}
													mlist.addAll(jsonList);
													realmlist.addAll(jsonList);
													// 前三名显示在列表头部
													try {
														// The header uses mlist entry 1 for slot 1, entry 0
														// for slot 2 and entry 2 for slot 3. Each slot has
														// its own try, so with fewer than three results the
														// missing slots keep their old text. Because mlist
														// only grows on load-more, the header always comes
														// from the first page.
														name1.setText(mlist.get(1).getLinkman());
														tel1.setText(mlist.get(1).getTel());
														count1.setText("好友" + mlist.get(1).getMemberCount() + "人");
													} catch (Exception e) {
													}
													try {
														name2.setText(mlist.get(0).getLinkman());
														tel2.setText(mlist.get(0).getTel());
														count2.setText("好友" + mlist.get(0).getMemberCount() + "人");
													} catch (Exception e) {
													}
													try {
														name3.setText(mlist.get(2).getLinkman());
														tel3.setText(mlist.get(2).getTel());
														count3.setText("好友" + mlist.get(2).getMemberCount() + "人");
													} catch (Exception e) {
													}
													// On a reload the first three entries are removed
													// from realmlist, so the list under the header
													// starts with the fourth. For example, 20 results
													// give 17 rows, and a following page of 20 makes 37.
													// With fewer than three results, the failed removals
													// are swallowed.
													if (flag.equals("0")) {
														for (int i = 0; i < 3; i++) {
															try {

																realmlist.remove(0);
															} catch (Exception e) {
															}

														}
													}
													adapter.notifyDataSetChanged();
													jsonList.clear();
													// Storing the start just loaded makes the next
													// pull-up request idx + 20.
													idx = loadedStart;
													runOnUiThread(new Runnable() {
														@Override
														public void run() {

															// For example, start 20, limit 20 and totalProperty
															// 45 give 40 < 45, so pull-up stays on. With
															// totalProperty 40 it is turned off.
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
													// Any failure while building the lists hides the
													// loader and marks the refresh as failed.
													layoutLoadingInfo.setVisibility(View.GONE);
													finishRefresh(flag, 1);

												}
											}
										});

									}
								}
							} else {
								error("错误提示", jo.getString("message"));
								finishRefresh(flag, 1);
							}

						} else {
							// A null response is reported as a network problem.
							error("错误提示", "获取交易列表失败，请检测网络状态!");
							finishRefresh(flag, 1);

						}

					} catch (Exception e1) {
						e1.printStackTrace();
						finishRefresh(flag, 1);

					}
				}
			}).start();
		} catch (Exception e2) {
			// Failures while starting the request still end the pull-to-refresh state.
			finishRefresh(flag, 1);

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ranklist);
		x.view().inject(this);
		// initView needs the injected views and the layout set just above.
		initView();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}
}
