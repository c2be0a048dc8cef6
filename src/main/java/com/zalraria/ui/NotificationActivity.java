/*
 * Lists the user's notifications in pages of 20 and opens each one on tap, either in MsgActivity
 * or in the web browser screen. initView checks login, binds the adapter to mlist, turns off
 * pulling on the refresh layout and starts a first load. getTransList posts getMsg with the user's
 * phone number on a new thread, moves the shared offset idx, and hands parsing and list changes to
 * the UI thread. The failure paths inside that thread roll idx back for load-more and close the
 * indicator through finishRefresh, which also hides the loading overlay.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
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
import com.zalraria.model.MessageInfo;
import com.zalraria.model.UserInfo;
import com.zalraria.ui.adapter.NotificationAdapter;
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

/** 通知 */
public class NotificationActivity extends BaseActivity {

    @ViewInject(R.id.progress_loading)
    ImageView imageProgressLoading;
    @ViewInject(R.id.listview)
    PullableListView listView;
    @ViewInject(R.id.refresh_layout)
    PullToRefreshLayout pullToRefreshLayout;
    @ViewInject(R.id.layout_load_info)
    RelativeLayout layoutLoadingInfo;
    @ViewInject(R.id.layout_no_data)
    RelativeLayout layoutNoData;

    NotificationAdapter adapter;
    /**
     * Backing list for the adapter; with no header row, list positions equal its indices, which
     * the click handler relies on.
     */
    private ArrayList<MessageInfo> mlist = new ArrayList<MessageInfo>();


    /**
     * This is the offset sent as "start". It is 0 after a refresh and grows by PAGE_SIZE on each
     * load-more; a failed load-more takes it back.
     */
    int idx = 0;
    /**
     * Sent as limit and used as the step for idx.
     */
    final int PAGE_SIZE = 20;
    /**
     * Follows the pull-up state set after each successful page.
     */
    boolean canDoMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        // xUtils injection must come before initView, which uses the injected views.
        x.view().inject(this);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        // A failed login check shows a toast asking the user to log in first and closes the screen
        // without setting anything up.
        if (!isLoginAndLoadConfig()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_LONG).show();
            finish();
        } else {
            adapter = new NotificationAdapter(this, mlist);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(itemClickListener);

            // Pulling is switched off on the layout itself; later pages only toggle pull-up on the
            // list view through setCanPullUp.
            pullToRefreshLayout.setCanPullDown(false);
            pullToRefreshLayout.setCanPullUp(false);
            pullToRefreshLayout.setCanLeftRight(false);


            pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                    getTransList("0");
                }

                @Override
                public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                    getTransList("1");
                }
            });
            // The first load runs as a refresh, so idx is reset to 0 and mlist is cleared.
            getTransList("0");
            Animation rotate_loading_Ani = AnimationUtils.loadAnimation(this, R.anim.rotate_loading);
            LinearInterpolator lin = new LinearInterpolator();
            rotate_loading_Ani.setInterpolator(lin);
            imageProgressLoading.setAnimation(rotate_loading_Ani);
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // Type "0" opens the message in MsgActivity with its id, title, text and read
                // state; "1" opens its link in the web browser screen; any other value does
                // nothing. A null type or a bad position throws and is ignored.
                String msgType = mlist.get(position).getMsgType().trim();
                //0 内部消息，1外部链接
                if (msgType.equals("0")) {
                    Intent it = new Intent(NotificationActivity.this, MsgActivity.class);
                    it.putExtra("id", mlist.get(position).getId());
                    it.putExtra("linkTitle", mlist.get(position).getLinkTitle());
                    it.putExtra("pushMessage", mlist.get(position).getPushMessage());
                    it.putExtra("readed", mlist.get(position).getReaded());
                    startActivity(it);
                } else if (msgType.equals("1")) {
                    WebBrowserActivity.showWebActivity(NotificationActivity.this, mlist.get(position).getLinkTitle(), mlist.get(position).getLink());
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Posts an error dialog to the UI thread, so the worker thread can call it.
     */
    public void error(final String title, final String msg) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                DialogUtils.alertDialog(title, msg, DialogUtils.ICON_ERROR, NotificationActivity.this, null);
            }
        });
    }

    /**
     * Hides the loading overlay and closes the indicator the flag opened: "0" ends a refresh,
     * other flags a load-more. Callers pass 0 after a page is shown and 1 after a failure.
     */
    public void finishRefresh(final String flag, final int result) {
        runOnUiThread(new Runnable() {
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
     * Loads one notification page: the overlay is shown and the no-data view hidden on the calling
     * thread, the request runs on a new thread, and list changes are posted back to the UI thread.
     * Flag "0" replaces the list, "1" appends.
     */
    public void getTransList(final String flag) {
        try {
            final UserInfo userInfo = getApp().getUserInfo();
            layoutLoadingInfo.setVisibility(View.VISIBLE);
            layoutNoData.setVisibility(View.GONE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // idx is updated before the request is sent. A failed load-more rolls it
                    // back.
                    if (flag.equals("0")) {
                        idx = 0;
                    } else if (flag.equals("1")) {
                        idx += PAGE_SIZE;
                    }
                    Map<String, String> mapParams = new HashMap<String, String>();
                    mapParams.put("cmd", "getMsg");
                    mapParams.put("tel", userInfo.getTel());
                    mapParams.put("start", "" + idx);
                    mapParams.put("limit", "" + PAGE_SIZE);
                    // A null response counts as a network failure and is handled in the else
                    // branch below.
                    String result = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(), mapParams);
                    if (result != null) {
                        try {
                            JSONObject jsonObjectData = new JSONObject(result);
                            // No success flag is read here; a response without data, start, limit,
                            // totalProperty or root makes a getter throw, so the load fails
                            // through the catch without a dialog.
                            if (jsonObjectData != null) {

                                JSONObject data = jsonObjectData.getJSONObject("data");
                                final int start = data.getInt("start");
                                final int limit = data.getInt("limit");
                                final int totalProperty = data.getInt("totalProperty");
                                if (jsonObjectData != null) {
                                    final JSONArray root = data.getJSONArray("root");
                                    if (root != null) {

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    layoutLoadingInfo.setVisibility(View.GONE);
                                                    List<MessageInfo> arrayList = new ArrayList<MessageInfo>();
                                                    for (int i = 0; i < root.length(); i++) {
                                                        // Elements that JsonUtil maps to null are skipped.
                                                        MessageInfo mti = JsonUtil.fromJson(root.getJSONObject(i), MessageInfo.class);
                                                        if (mti != null) {
                                                            arrayList.add(mti);
                                                        }
                                                    }
                                                    // Shown whenever the returned page is empty, on
                                                    // refresh and load-more alike.
                                                    if (root.length() == 0) {
                                                        layoutNoData.setVisibility(View.VISIBLE);
                                                    }
                                                    // On refresh the old rows are dropped before the new
                                                    // page is appended.
                                                    if (flag.equals("0")) {
                                                        mlist.clear();
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                    mlist.addAll(arrayList);
                                                    adapter.notifyDataSetChanged();
                                                    arrayList.clear();

                                                    // Already on the UI thread, so this runs at once.
                                                    // With start 20, limit 20 and totalProperty 35, 40
                                                    // is not below 35, so pull-up is switched off.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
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
                                                } catch (Exception e) {
                                                    // Mapping failure: undo the load-more step, then
                                                    // close the indicator as failed.
                                                    if (flag.equals("1")) idx -= PAGE_SIZE;
                                                    finishRefresh(flag, 1);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Parse failure or missing field: undo the load-more step and fail the
                            // indicator, with no dialog.
                            if (flag.equals("1")) idx -= PAGE_SIZE;
                            finishRefresh(flag, 1);
                        }
                    } else {
                        // No response: show the network error dialog, undo the load-more step and
                        // fail the indicator.
                        error("错误提示", "获取交易列表失败，请检测网络状态!");
                        if (flag.equals("1")) idx -= PAGE_SIZE;
                        finishRefresh(flag, 1);
                    }
                }
            }).start();

        } catch (Exception e) {
            // Covers failures before the thread starts, such as reading the user info; idx has not
            // moved yet, so only the indicator is closed.
            finishRefresh(flag, 1);
        }
    }

    /**
     * Bound by xUtils to clicks on button_back; closes the screen.
     */
    @Event(R.id.button_back)
    private void onBackButtonClick(View v) {
        finish();
    }

    /**
     * Converts dp to pixels with the screen density; at density 2.0, 10 dp gives 20 px, and the
     * int cast drops any fraction.
     */
    private int dp2px(int n) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, n, getResources().getDisplayMetrics());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
