/*
 * Lists shop goods in a paged grid with a banner slideshow, using pull-down refresh and pull-up
 * load-more. Pages are fetched with the "getGoodsList" command on a background thread, parsed on
 * the UI thread and appended to the static mlist that backs the grid adapter. idx remembers the
 * start offset of the last page added; flag "0" reloads from 0 and flag "1" asks for the next
 * page. finishRefresh ends the pull gesture with status 0 on success or 1 on failure. Tapping an
 * item stores it in the static selectShopGoods, which the detail screen reads when it starts.
 */
package com.zalraria.ui;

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
import com.zalraria.model.ShopGoods;
import com.zalraria.ui.adapter.ShopGridViewAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.MyGridView;
import com.zalraria.ui.view.SlideShowView;
import com.zalraria.ui.view.VerticalScrollView;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.json.JsonUtil;
import com.zalraria.widget.pullview.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class ShopMainActivity extends BaseActivity {

    /**
     * Wraps mlist, so it must be notified after every change to that list.
     */
    ShopGridViewAdapter adapter;

    // 当前选择的商品
    public static ShopGoods selectShopGoods = null;

    /**
     * Static, so items outlive this activity; only a refresh (flag "0") empties it.
     */
    public static ArrayList<ShopGoods> mlist = new ArrayList<ShopGoods>();
    @ViewInject(R.id.grid_goods)
    MyGridView gridGoods;
    @ViewInject(R.id.slide_banner)
    SlideShowView slideBanner;
    @ViewInject(R.id.scroll_view_banner)
    VerticalScrollView scrollView;
    @ViewInject(R.id.layout_load_info)
    RelativeLayout layoutLoadingInfo;
    @ViewInject(R.id.progress_loading)
    ImageView imageProgressLoading;
    @ViewInject(R.id.refresh_layout)
    PullToRefreshLayout pullToRefreshLayout;
    @ViewInject(R.id.layout_no_data)
    RelativeLayout layoutNoData;

    @ViewInject(R.id.title_layout)
    RelativeLayout layoutTitle;

    /**
     * Start offset of the last loaded page. It is updated on the UI thread once that page has
     * been added to the list.
     */
    int idx = 0;
    /**
     * Sent as the request limit and used as the step between page offsets.
     */
    final int PAGE_SIZE = 20;

    @Event(R.id.btn_back)
    private void onBackButtonClick(View view) {
        finish();
    }

    @Event(R.id.title_right_button)
    private void onTitleRightButtonClick(View view) {
        startActivity(ShopOrderListActivity.class);
    }

    /**
     * Starts the first goods page, then fetches banner type "0" on its own thread; banner errors
     * are discarded silently.
     */
    private void loadData() {
        getGoodsList("0");

        // 获取滚动banner
        new Thread(new Runnable() {
            public void run() {
                String response = "";
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("cmd", "getBannerList");
                    params.put("bannerType", "0");
                    String urlString = App.instance.getRequestUrl().shopUrl();
                    response = HttpUtils.httpPost(urlString, params);
                    if (response != null && !response.equals("")) {
                        JSONObject jo = new JSONObject(response);
                        if (jo != null && jo.getBoolean("success")) {
                            JSONArray ja = jo.getJSONArray("data");
                            final String imageUrls[] = new String[ja.length()];
                            for (int i = 0; i < ja.length(); i++) {
                                imageUrls[i] = (String) ja.get(i);
                            }
                            if (imageUrls.length > 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        slideBanner.setImageUrls(imageUrls);
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        }).start();
        // 获取滚动banner end
    }

    /**
     * Posts to the UI thread, so worker threads can call it. Flag "0" ends a refresh and any other
     * flag ends a load-more. Callers pass status 0 for success and 1 for failure.
     */
    public void finishRefresh(final String flag, final int status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutLoadingInfo.setVisibility(View.GONE);
                if (flag.equals("0")) {
                    // 刷新完成
                    pullToRefreshLayout.refreshFinish(status);
                } else {
                    // 加载更多完成
                    pullToRefreshLayout.loadmoreFinish(status);
                }
            }
        });
    }

    /**
     * Flag "0" reloads from offset 0; "1" requests the page after idx.
     */
    public void getGoodsList(final String flag) {
        try {

            getApp().getUserInfo();

            layoutLoadingInfo.setVisibility(View.VISIBLE);
            layoutNoData.setVisibility(View.GONE);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    String response = "";
                    // With idx 20, flag "1" requests start 40 and flag "0" requests start 0. Any
                    // other flag repeats start 20.
                    int nextIdx = idx;
                    if (flag.equals("0")) {
                        nextIdx = 0;
                    } else if (flag.equals("1")) {
                        nextIdx += PAGE_SIZE;
                    }
                    // idx itself changes only after the page is added, so a failed load-more
                    // retries the same offset.
                    final int reqIdx = nextIdx;

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("cmd", "getGoodsList");
                    params.put("start", "" + reqIdx);
                    params.put("limit", "" + PAGE_SIZE);
                    String urlString = App.instance.getRequestUrl().shopUrl();
                    response = HttpUtils.httpPost(urlString, params);
                    // A null response shows the network toast and fails the gesture; a response
                    // that does not parse goes to the catch below.
                    if (response != null) {
                        try {
                            JSONObject jo = new JSONObject(response);
                            if (jo != null) {
                                JSONObject data = jo.getJSONObject("data");
                                // The server echoes start, limit and the total count, and these
                                // decide whether pull-up stays enabled.
                                final int start = data.getInt("start");
                                final int limit = data.getInt("limit");
                                final int totalProperty = data.getInt("totalProperty");
                                if (jo != null) {
                                    final JSONArray root = data.getJSONArray("root");
                                    if (root != null) {
                                        // Items are parsed on the UI thread, so mlist and the
                                        // adapter are only touched there.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    layoutLoadingInfo.setVisibility(View.GONE);
                                                    List<ShopGoods> goodsList = new ArrayList<ShopGoods>();

                                                    for (int i = 0; i < root.length(); i++) {
                                                        JSONObject node = root.getJSONObject(i);
                                                        // Nodes that JsonUtil cannot map are skipped, so a
                                                        // page may add fewer items than root holds.
                                                        ShopGoods goods = JsonUtil.fromJson(node, ShopGoods.class);
                                                        if (goods != null) {
                                                            goodsList.add(goods);
                                                        }
                                                    }

                                                    // An empty page shows the no-data view, on load-more
                                                    // only while the list is empty.
                                                    if (root.length() == 0 && (flag.equals("0") || mlist.isEmpty())) {
                                                        layoutNoData.setVisibility(View.VISIBLE);
                                                    }

                                                    // A refresh empties the list before the new page is
                                                    // added, so old pages do not remain ahead of the new
                                                    // first page.
                                                    if (flag.equals("0")) {
                                                        mlist.clear();
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                    mlist.addAll(goodsList);
                                                    idx = reqIdx;
                                                    adapter.notifyDataSetChanged();
                                                    goodsList.clear();

                                                    // Already on the UI thread; this post queues the
                                                    // pull-up update and gesture end to run after the
                                                    // current pass.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Example: start 20, limit 20, total 45 gives 40 <
                                                            // 45, so another page may be pulled; with total 40,
                                                            // pull-up is disabled.
                                                            if (start + limit < totalProperty) {
                                                                scrollView.setCanPullUp(true);
                                                            } else {
                                                                scrollView.setCanPullUp(false);
                                                            }

                                                            finishRefresh(flag, 0);
                                                        }
                                                    });
                                                } catch (Exception e2) {
                                                    // A parsing error on the UI thread still ends the
                                                    // gesture, marked as failed.
                                                    finishRefresh(flag, 1);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            finishRefresh(flag, 1);
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ShopMainActivity.this, "获取交易列表失败，请检测网络状态!", Toast.LENGTH_SHORT).show();
                            }
                        });
                        finishRefresh(flag, 1);
                    }
                }
            }).start();
        } catch (Exception e) {
            finishRefresh(flag, 1);
        }
    }

    protected void initView() {
        super.initView();

        // finish() does not return early, so the setup below still runs.
        if (!isLoginAndLoadConfig()) {
            finish();
        }

        slideBanner.setParentVerticalScrollView(scrollView);
        gridGoods.setParentVerticalScrollView(scrollView);

        adapter = new ShopGridViewAdapter(this, mlist);
        gridGoods.setAdapter(adapter);
        gridGoods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Static handoff to ShopGoodsDetailActivity, which closes itself if this is null.
                ShopMainActivity.selectShopGoods = mlist.get(pos);
                startActivity(ShopGoodsDetailActivity.class);
            }
        });

        // 刷新事件绑定

        // 设置下拉刷新的 上拉加载的监听
        pullToRefreshLayout.setCanLeftRight(true);
        // Pull-down reloads from the start; pull-up appends the next page.
        pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                getGoodsList("1");
            }

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                getGoodsList("0");
            }
        });

        // Linear interpolation keeps the loading spinner turning at a steady rate.
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_loading);
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimation.setInterpolator(lin);
        imageProgressLoading.setAnimation(rotateAnimation);

        // Triggers the first page and the banner once listeners and the adapter are in place.
        loadData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set and fields injected before initView uses them.
        setContentView(R.layout.activity_shop_main);
        x.view().inject(this);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
