/*
 * Shows a paged list of wallet detail entries, filtered by a detail type and time type chosen in a
 * popup. getTransList starts a plain Thread that posts getWalletOlDetailList with the filters and
 * a start/limit pair, parses data.root into WalletDetail objects and, on the UI thread, replaces
 * or extends mlist and notifies the adapter. Flag "0" means reload from offset 0 and "1" means the
 * next page, and finishRefresh uses the same flag to end either the pull-down or the pull-up
 * gesture. The server's start, limit and totalProperty decide whether pulling up stays enabled.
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
import com.zalraria.model.UserInfo;
import com.zalraria.model.WalletDetail;
import com.zalraria.ui.adapter.WalletDetailAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.popup.WalletFilterPopupWindow;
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

public class WalletDetailActivity extends BaseActivity {

	private ArrayList<WalletDetail> mlist = new ArrayList<WalletDetail>();
	/**
	 * Start offset of the page last loaded. It moves only when a page arrives, so a failed
	 * load-more asks for the same page again.
	 */
	int idx = 0;
	/**
	 * Sent as the limit parameter; the load-more offset in getTransList adds a literal 20, which
	 * matches this size.
	 */
	final int PAGE_SIZE = 20;
	/**
	 * Updated together with listView.setCanPullUp after each page from the server's paging
	 * numbers.
	 */
	boolean canDoMore = true;
	WalletDetailAdapter adapter;

	@ViewInject(R.id.refresh_layout)
	PullToRefreshLayout pullToRefreshLayout;
	@ViewInject(R.id.listview)
	PullableListView listView;
	@ViewInject(R.id.layout_load_info)
	RelativeLayout layoutLoadingInfo;
	@ViewInject(R.id.layout_no_data)
	RelativeLayout layoutNoData;
	@ViewInject(R.id.progress_loading)
	ImageView imageProgressLoading;

	private WalletFilterPopupWindow popupWindow;
	/**
	 * Stores the chosen filters and reloads from offset 0, so the filtered result replaces the
	 * current list rather than appending to it.
	 */
	WalletFilterPopupWindow.OnFilterListener onFilterListener = new WalletFilterPopupWindow.OnFilterListener() {

		@Override
		public void onFilter(String detailType, String timeType) {
			popupWindow.dismiss();
			WalletDetailActivity.this.detailType = detailType;
			WalletDetailActivity.this.timeType = timeType;
			getTransList("0");
		}
	};

	private void initPopupWindow() {
		popupWindow = new WalletFilterPopupWindow(this);
		popupWindow.setOnFilterListener(onFilterListener);
	}

	@Event(value = R.id.activity_back_button)
	private void onBackButtonClick(View view) {
		finish();
	}

	/**
	 * Initial filter values; each is sent only when non-empty, and both are pushed into the popup
	 * whenever it opens.
	 */
	String detailType = "0", timeType = "3";

	@Event(value = R.id.activity_wallet_detail_title_right_button)
	private void onTitleRightButtonClick(View view) {
		// The popup is shown first and then given the current filters, so reopening it reflects
		// the last choice.
		popupWindow.showViewTopCenter(findViewById(R.id.listview));
		popupWindow.setFilter(detailType, timeType);
	}

	/**
	 * Called from the worker thread, so the alert is posted to the UI thread.
	 */
	public void error(final String title, final String content) {
		runOnUiThread(new Runnable() {
			public void run() {
				DialogUtils.alertDialog(title, content,
						DialogUtils.ICON_ERROR,
						WalletDetailActivity.this, null);
			}
		});
	}

	/**
	 * Hides the loading overlay, then flag "0" ends a pull-down refresh and any other flag ends a
	 * load-more; callers pass 0 on success and 1 on failure.
	 */
	public void finishRefresh(final String flag, final int status) {
		runOnUiThread(new Runnable() {
			public void run() {
				layoutLoadingInfo.setVisibility(View.GONE);
				if (flag.equals("0")) {
					pullToRefreshLayout.refreshFinish(status);
				} else {
					pullToRefreshLayout.loadmoreFinish(status);
				}
			}
		});
	}

	public void getTransList(final String flag) {
		try {
			// User info is read on the calling thread before the worker starts and is captured for
			// the request.
			final UserInfo userInfo = getApp().getUserInfo();

			layoutLoadingInfo.setVisibility(View.VISIBLE);
			layoutNoData.setVisibility(View.GONE);

			new Thread(new Runnable() {
				public void run() {
					// Example: a refresh loads from 0 and sets idx to 0; a load-more asks for 20
					// and sets idx to 20; the next asks for 40. Any other flag re-requests idx.
					final int from = flag.equals("0") ? 0 : flag.equals("1") ? idx + 20 : idx;
					Map<String, String> param = new HashMap<String, String>();
					param.put("cmd", "getWalletOlDetailList");
					param.put("merchantId", userInfo.getMerchantNo());
					if(detailType != null && !detailType.isEmpty()){
						param.put("detailType", detailType);
					}
					if(timeType != null && !timeType.isEmpty()){
						param.put("timeType", timeType);
					}
					param.put("tel", userInfo.getTel());
					param.put("start", "" + from);
					param.put("limit", "" + PAGE_SIZE);
					String respond = HttpUtils.httpPost(App.instance
							.getRequestUrl().webappUrl(), param);

					// Only a null reply shows the network error dialog; a reply that fails to
					// parse goes to the catch below and ends with status 1 and no dialog.
					if (respond != null) {
						try {
							final JSONObject json = new JSONObject(respond);
							if (json != null) {
								JSONObject dataJson = json
										.getJSONObject("data");
								// The server's paging echo; all three must be present as integers,
								// or getInt throws and the load fails.
								final int start = dataJson.getInt("start");
								final int limit = dataJson.getInt("limit");
								final int totalProperty = dataJson
										.getInt("totalProperty");
								if (json != null) {
									final JSONArray root = dataJson
											.getJSONArray("root");
									if (root != null) {
										runOnUiThread(new Runnable() {
											public void run() {
												try {
													layoutLoadingInfo
															.setVisibility(View.GONE);

													List<WalletDetail> tmplist = new ArrayList<WalletDetail>();
													for (int i = 0; i < root
															.length(); ++i) {
														// Entries for which JsonUtil returns null are
														// dropped from the page.
														WalletDetail transInfo = JsonUtil
																.fromJson(
																		root.getJSONObject(i),
																		WalletDetail.class);
														if (transInfo != null)
															tmplist.add(transInfo);
													}

													// An empty page shows the no-data layout, on
													// load-more only while the list is empty.
													if (root.length() == 0 && (flag.equals("0") || mlist.isEmpty()))
														layoutNoData
																.setVisibility(View.VISIBLE);

													// On refresh the old rows are cleared before the new
													// page is added, so the page replaces them; on
													// load-more it is appended.
													if (flag.equals("0")) {
														mlist.clear();
														adapter.notifyDataSetChanged();
													}

													mlist.addAll(tmplist);
													adapter.notifyDataSetChanged();
													// The offset is committed only after the page has
													// been applied to the list.
													idx = from;
													tmplist.clear();

													runOnUiThread(new Runnable() {

														@Override
														public void run() {
															// Example: start 0, limit 20, total 45 gives 20 <
															// 45, so pull-up stays on; start 40 gives 60 ≥ 45,
															// so it turns off.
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
												} catch (Exception ex) {
													// A failure while converting the items ends the
													// gesture with status 1 and leaves idx unchanged.
													finishRefresh(flag, 1);
												}
											}
										});
									}
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							finishRefresh(flag, 1);
						}
					} else {
						error("错误提示", "获取交易列表失败，请检测网络状态!");
						finishRefresh(flag, 1);
					}
				}
			}).start();
		} catch (Exception ex) {
			finishRefresh(flag, 1);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallet_detail);

		// 注入视图和事件
		x.view().inject(this);

		// The popup is created after initView; only the title button and filter callbacks use it,
		// and they run on later taps.
		initView();
		initPopupWindow();
	}

	protected void initView() {
		super.initView();

		if (!isLoginAndLoadConfig()) {
			finish();
			return;
		}

		// 详情列表
		adapter = new WalletDetailAdapter(this, mlist);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(itemClickListener);

		pullToRefreshLayout
				.setOnRefreshListener(new MyListener(pullToRefreshLayout));

		getTransList("0");

		Animation rotateAnimation = AnimationUtils.loadAnimation(this,
				R.anim.rotate_loading);
		LinearInterpolator lin = new LinearInterpolator();
		// A linear interpolator keeps the loading spinner turning at a constant speed.
		rotateAnimation.setInterpolator(lin);
		imageProgressLoading.setAnimation(rotateAnimation);
	}

	/**
	 * Pull-down maps to flag "0" (reload) and pull-up to flag "1" (next page).
	 */
	class MyListener implements PullToRefreshLayout.OnRefreshListener {
		private PullToRefreshLayout pullToRefreshLayout;

		public MyListener(PullToRefreshLayout pullToRefreshLayout) {
			this.pullToRefreshLayout = pullToRefreshLayout;
		}

		@Override
		public void onRefresh(PullToRefreshLayout view) {
			getTransList("0");
		}

		@Override
		public void onLoadMore(PullToRefreshLayout view) {
			getTransList("1");
		}

	}

	/**
	 * The item click handler is empty, so tapping an entry does nothing.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}
	};
}
