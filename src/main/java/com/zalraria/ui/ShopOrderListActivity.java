/*
 * Lists the merchant's shop orders in a pull-to-refresh list, loading them from the shop URL in
 * pages of PAGE_SIZE. getOrderList posts the request on a plain thread and parses the JSON page.
 * Back on the UI thread, flag "0" replaces the contents of mlist and flag "1" appends to it. mlist
 * is the list the adapter shows, and idx and the pull-up switch are updated from the page. Tapping
 * a row turns the ShopOrder into a ShopGoods, stores it in the static
 * ShopMainActivity.selectShopGoods and opens ShopOrderInfoActivity with two boolean extras.
 * Returning from that screen reloads the list from the first page.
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
import com.zalraria.model.ShopGoods;
import com.zalraria.model.ShopOrder;
import com.zalraria.model.UserInfo;
import com.zalraria.ui.adapter.ShopOrderListAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.json.JsonUtil;
import com.zalraria.widget.pullview.PullToRefreshLayout;
import com.zalraria.widget.pullview.PullableListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class ShopOrderListActivity extends BaseActivity {
    /**
     * Built over mlist itself, so any change to mlist shows only after notifyDataSetChanged. The
     * shown code changes mlist only on the UI thread.
     */
    ShopOrderListAdapter adapter;

    @ViewInject(R.id.listview)
    PullableListView listView;

    @ViewInject(R.id.refresh_layout)
    PullToRefreshLayout pullToRefreshLayout;

    @ViewInject(R.id.layout_no_data)
    RelativeLayout layoutNoData;

    @ViewInject(R.id.progress_loading)
    ImageView imageProgressLoading;

    @ViewInject(R.id.layout_load_info)
    RelativeLayout layoutLoadingInfo;

    private ArrayList<ShopOrder> mlist = new ArrayList<ShopOrder>();
    /**
     * Offset of the last loaded page. With PAGE_SIZE 20, pages start at 0, 20, 40, and so on.
     */
    int idx = 0;
    /**
     * Sent as "limit" and used as the step between page offsets.
     */
    final int PAGE_SIZE = 20;
    /**
     * Set to true when the server reports rows beyond start + limit, and false otherwise.
     */
    boolean canDoMore = true;

    @Event(R.id.btn_back)
    private void onBackButtonClick(View view) {
        finish();
    }

    /**
     * Can be called from any thread. The alert is posted to the UI thread and has no click
     * listener.
     */
    public void error(String title, String msg) {
        final String MSG = msg;
        final String TITLE = title;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.alertDialog(TITLE, MSG, DialogUtils.ICON_ERROR, ShopOrderListActivity.this, null);
            }
        });
    }

    /**
     * Flag "0" ends a pull-down refresh and any other flag ends a load-more. This file passes
     * state 0 on success paths and 1 on failure paths. The loading overlay is hidden in every
     * case.
     */
    public void finishRefresh(final String flag, final int state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutLoadingInfo.setVisibility(View.GONE);
                if (flag.equals("0"))
                    pullToRefreshLayout.refreshFinish(state);
                else
                    pullToRefreshLayout.loadmoreFinish(state);
            }
        });
    }

    /**
     * Flag "0" reloads from offset 0, "1" fetches the page after idx, and any other value fetches
     * the page at idx again.
     */
    public void getOrderList(final String flag) {
        try {
            // Read on the calling thread and captured for the worker thread, which uses it for the
            // merchant number.
            final UserInfo userInfo = getApp().getUserInfo();

            // Shows the loading overlay and hides the empty-state view until the result decides.
            this.layoutLoadingInfo.setVisibility(View.VISIBLE);
            this.layoutNoData.setVisibility(View.GONE);

            final int offset;
            if (flag.equals("0")) {
                // Example: after two load-mores, idx is 40, so the next load-more sends start=60,
                // limit=20.
                offset = 0;
            } else if (flag.equals("1")) {
                // idx only moves forward when a response is applied, so a failed load-more asks
                // for the same offset again next time.
                offset = idx + PAGE_SIZE;
            } else {
                offset = idx;
            }

            // The network call runs on a new plain Thread, and its results go back to the UI
            // through runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> param = new HashMap<String, String>();

                    param.put("cmd", "getOrderList");
                    param.put("merchantId", userInfo.getMerchantNo());
                    param.put("start", "" + offset);
                    param.put("limit", PAGE_SIZE + "");

                    String r = HttpUtils.httpPost(App.instance.getRequestUrl().shopUrl(), param);

                    // A null reply ends the refresh as failed and shows a network error dialog. A
                    // reply that is not JSON falls into the catch below.
                    if (r != null) {
                        try {
                            JSONObject jObject = new JSONObject(r);

                            if (jObject != null) {
                                JSONObject data = jObject.getJSONObject("data");
                                // These values come from the server's reply, not from the request,
                                // and later decide whether pull-up stays enabled.
                                final int start = data.getInt("start");
                                final int limit = data.getInt("limit");
                                final int totalCount = data.getInt("totalProperty");

                                if (jObject != null) {
                                    // getJSONArray throws when "root" is missing, which leads to
                                    // the catch and finishRefresh with state 1.
                                    final JSONArray root = data.getJSONArray("root");

                                    if (root != null) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    layoutLoadingInfo.setVisibility(View.GONE);

                                                    List<ShopOrder> list = new ArrayList<ShopOrder>();

                                                    for (int i = 0; i < root.length(); i++) {
                                                        // Items that convert to null are skipped, so the
                                                        // list can be shorter than root.
                                                        ShopOrder item = JsonUtil.fromJson(root.getJSONObject(i), ShopOrder.class);

                                                        if (item != null)
                                                            list.add(item);
                                                    }

                                                    // The empty-state view appears only for an empty
                                                    // page that is a refresh or that arrives while mlist
                                                    // is empty. An empty load-more on a list that has
                                                    // rows keeps those rows visible.
                                                    if (root.length() == 0 && (flag.equals("0") || mlist.isEmpty())) {
                                                        layoutNoData.setVisibility(View.VISIBLE);
                                                    }

                                                    // A refresh clears the old rows before the new page
                                                    // is appended.
                                                    if (flag.equals("0")) {
                                                        mlist.clear();
                                                        adapter.notifyDataSetChanged();
                                                    }

                                                    mlist.addAll(list);
                                                    // Records the offset of the page just applied. For
                                                    // example, a refresh sets idx to 0, and the next
                                                    // load-more asks for 20 and then sets idx to 20.
                                                    idx = offset;
                                                    adapter.notifyDataSetChanged();
                                                    list.clear();

                                                    // The code is already on the UI thread here, so
                                                    // runOnUiThread runs this block right away.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // With start 20, limit 20 and a total of 45, 40 < 45
                                                            // keeps pull-up on. With a total of 40, pull-up
                                                            // turns off.
                                                            if ((start + limit) < totalCount) {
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
                                                    // Reached when reading an item of root throws. The
                                                    // refresh ends as failed, and rows already added
                                                    // stay in place.
                                                    finishRefresh(flag, 1);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // Catches JSON errors in the reply, such as a missing "data" object or
                            // a missing count field.
                            ex.printStackTrace();
                            finishRefresh(flag, 1);
                        }
                    } else {
                        finishRefresh(flag, 1);
                        error("错误提示", "获取交易列表失败，请检测网络状态!");
                    }
                }
            }).start();
        } catch (Exception ex) {
            // Catches failures that happen before the thread starts, such as a flag that is null.
            finishRefresh(flag, 1);
        }

    }

    @Override
    protected void initView() {
        super.initView();

        // When the login check fails, the screen returns right away, so no adapter is attached and
        // nothing is loaded.
        if (this.isLoginAndLoadConfig() == false) {
            this.finish();
            return;
        }

        this.adapter = new ShopOrderListAdapter(this, this.mlist);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(itemClickListener);

        // Pulling down refreshes from the start ("0"), and pulling up loads the next page ("1").
        this.pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                getOrderList("1");
            }

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                getOrderList("0");
            }
        });

        this.getOrderList("0");

        // The spinner shown inside the loading overlay rotates with a linear interpolator, so it
        // turns at a constant speed.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate_loading);
        LinearInterpolator interpolator = new LinearInterpolator();
        animation.setInterpolator(interpolator);
        imageProgressLoading.setAnimation(animation);
    }

    /**
     * Starts from a new ShopGoods. If a goods item in ShopMainActivity.mlist has the same id, that
     * shared object is used instead, and the last match wins. The setters below then write the
     * order fields onto that shared object, whose catalogue fields such as the name are kept.
     */
    private ShopGoods transformGoods(ShopOrder item) {
        ShopGoods goods = new ShopGoods();

        if (ShopMainActivity.mlist != null) {
            for (ShopGoods g : ShopMainActivity.mlist) {
                if (g.getId().equals(item.getGoodsId()))
                    goods = g;
            }
        }

        goods.setOrderId(item.getOrderId());
        // The total price goes through formatAmountFTY and then formatAmount. The also-need amount
        // below uses only the formatAmountFTY result.
        goods.setTotalPrice(PayUtils.formatAmount(PayUtils.formatAmountFTY(item.getTotalPrice()), null));

        // A pay type that cannot be parsed as a number becomes 0.
        goods.setPayType(NumericUtils.parseInt(item.getPayType(), 0));

        goods.setUserName(item.getLinkman());
        goods.setTel(item.getTel());
        goods.setAddress(item.getAddress());
        goods.setPostcode(item.getPostCode());

        goods.setAlsoNeedAmount(PayUtils.formatAmountFTY(item.getTotalPrice()));

        // Server timestamps use "T" between date and time; it becomes a space to fit the pattern.
        // If the create date fails to parse, the pay date is left empty too.
        goods.setPayDate(null);
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            goods.setCreateDate(format.parse(item.getCreateDate().replace("T", " ")));
            if (item.getPayDate() != null)
                goods.setPayDate(format.parse(item.getPayDate().replace("T", " ")));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return goods;
    }

    /**
     * Sends the tapped order to ShopOrderInfoActivity through the static field and two boolean
     * extras.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The overlay stays visible while the detail screen is open and is hidden again in
                // onActivityResult.
                layoutLoadingInfo.setVisibility(View.VISIBLE);

                ShopOrder orderItem = mlist.get(position);
                ShopGoods goodsItem = transformGoods(orderItem);

                Intent intent = new Intent(ShopOrderListActivity.this, ShopOrderInfoActivity.class);

                // A payType of 1 or 2 counts as paid. Otherwise any payStatus that is not null and
                // not "0" counts as paid. For example, payType 0 with payStatus "0" or null is
                // sent as not paid.
                if (goodsItem.getPayType() == 1 || goodsItem.getPayType() == 2) {
                    intent.putExtra(ShopOrderInfoActivity.KEY_IS_PAY_SUCCESS, true);
                } else if (orderItem.getPayStatus() != null && orderItem.getPayStatus().equals("0") == false) {
                    intent.putExtra(ShopOrderInfoActivity.KEY_IS_PAY_SUCCESS, true);
                } else {
                    intent.putExtra(ShopOrderInfoActivity.KEY_IS_PAY_SUCCESS, false);
                }

                // Only an orderStatus of "1" turns off repay and cancel. Any other value,
                // including null, turns them on.
                if (orderItem.getOrderStatus() != null && orderItem.getOrderStatus().equals("1")) {
                    intent.putExtra(ShopOrderInfoActivity.KEY_CAN_REPAY_AND_CANCEL, false);
                } else {
                    intent.putExtra(ShopOrderInfoActivity.KEY_CAN_REPAY_AND_CANCEL, true);
                }

                // Must be set before the activity starts, because ShopOrderInfoActivity reads it
                // in onCreate and closes itself when it is null.
                ShopMainActivity.selectShopGoods = goodsItem;

                startActivityForResult(intent, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for any request code and any result, always reloading from the first page and
        // replacing the current rows.
        layoutLoadingInfo.setVisibility(View.GONE);
        getOrderList("0");

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_shop_order_list);
        // Injection must come before initView, which uses every injected view.
        x.view().inject(this);

        this.initView();
    }

}
