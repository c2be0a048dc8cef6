/*
 * Shows the signed-in merchant's team: a pull-to-refresh list of direct members loaded in pages of
 * 20, plus the member's name, phone and friend counts per level. initView checks login, binds the
 * adapter to mlist and starts a first refresh. Each refresh or load-more calls getTransList, which
 * moves the shared offset idx on a new thread, posts the request and hands parsing and list
 * changes to the UI thread. Once the list response has been handled, the worker also queues
 * getMyTermInfo to refresh the counts. Failures roll idx back for load-more and close the pull
 * indicator through finishRefresh.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.os.AsyncTask;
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
import com.zalraria.model.MyTermDirectMemberInfo;
import com.zalraria.model.UserInfo;
import com.zalraria.ui.adapter.MyTermDirectMemberInfo2Adapter;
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

/** 我的团队 */
public class MyTeamActivity extends BaseActivity {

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
    /**
     * Friend counts per level, filled by getMyTermInfo from levelOneMemberNum, levelTwoMemberNum
     * and levelThreeMemberNum.
     */
    @ViewInject(R.id.tv1)
    TextView tv1;
    @ViewInject(R.id.tv2)
    TextView tv2;
    @ViewInject(R.id.tv3)
    TextView tv3;
    @ViewInject(R.id.myRanking)
    TextView myRankingTv;
    @ViewInject(R.id.bonus)
    TextView bonusTv;
    /**
     * Starts with the settle-account name from the cached user info, then is overwritten by the
     * memberName that myTermInfo returns.
     */
    @ViewInject(R.id.name)
    TextView nameTv;
    @ViewInject(R.id.tel)
    TextView telTv;


    MyTermDirectMemberInfo2Adapter adapter;
    /**
     * Backing list shared with the adapter; it is changed only inside UI-thread runnables, and
     * each change is followed by notifyDataSetChanged.
     */
    private ArrayList<MyTermDirectMemberInfo> mlist = new ArrayList<MyTermDirectMemberInfo>();

    String BnTag = "1";
    /**
     * Paging offset sent as start. After one refresh and two load-mores it is 40; a failed third
     * load-more takes it from 60 back to 40.
     */
    int idx = 0;
    /**
     * Sent as limit and used as the step for idx.
     */
    final int PAGE_SIZE = 20;
    /**
     * canDoMore follows the pull-up state set after each successful page.
     */
    boolean canDoMore = true, canDoMoreBonus = true;
    /**
     * Header row inflated from item_myteam_head and placed above the member rows.
     */
    View headerView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myteam);
        // xUtils fills the @ViewInject fields and binds @Event methods; initView uses those views,
        // so it must run after this.
        x.view().inject(this);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        // A failed login check closes the screen before any view is set up or any request reads
        // the user info.
        if (!isLoginAndLoadConfig()) {
            finish();
            return;
        }
        adapter = new MyTermDirectMemberInfo2Adapter(this, mlist);
        nameTv.setText(getApp().getUserInfo().getSettleAccName());
        headerView = LayoutInflater.from(this).inflate(R.layout.item_myteam_head, null);
        // The header is added before setAdapter, which older ListView versions require; list
        // positions are therefore one ahead of mlist indices.
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        // Pull down reloads from offset 0 with flag "0"; pull up asks for the next page with flag
        // "1".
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
        // The first load runs as a refresh, so idx starts at 0 and mlist is cleared before it is
        // filled.
        getTransList("0");
        Animation rotate_loading_Ani = AnimationUtils.loadAnimation(this, R.anim.rotate_loading);
        LinearInterpolator lin = new LinearInterpolator();
        rotate_loading_Ani.setInterpolator(lin);
        imageProgressLoading.setAnimation(rotate_loading_Ani);
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }
    };

    /**
     * Posts an error dialog to the UI thread, so worker threads can call it.
     */
    public void error(final String title, final String msg) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                DialogUtils.alertDialog(title, msg, DialogUtils.ICON_ERROR, MyTeamActivity.this, null);
            }
        });
    }

    /**
     * Closes the indicator the flag opened: "0" ends a refresh, any other flag ends a load-more.
     * Callers pass 0 after a page is shown and 1 after a failure.
     */
    public void finishRefresh(final String flag, final int result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (flag.equals("0")) {
                    pullToRefreshLayout.refreshFinish(result);
                } else {
                    pullToRefreshLayout.loadmoreFinish(result);
                }
            }
        });
    }

    /**
     * Shared failure path for the worker thread: undoes the load-more step of idx, hides the
     * loading overlay on the UI thread and closes the indicator with 1.
     */
    private void failList(final String flag) {
        if (flag.equals("1")) {
            idx -= PAGE_SIZE;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutLoadingInfo.setVisibility(View.GONE);
            }
        });
        finishRefresh(flag, 1);
    }

    /**
     * Fetches team details with cmd myTermInfo and writes name, phone and the three level counts
     * on the UI thread. A false success flag leaves the views as they are, any exception is
     * swallowed, and the task returns true in every case.
     */
    public void getMyTermInfo() {
        putAsyncTask(new AsyncTask<String, String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                Map<String, String> mapParams = new HashMap<String, String>();
                mapParams.put("cmd", "myTermInfo");
                mapParams.put("merchantId", getApp().getUserInfo().getMerchantNo());
                try {
                    String result = HttpUtils.httpPost(App.instance.getRequestUrl().webinviteUrl(), mapParams);
                    System.out.println("我的团队人数：" + result);
                    if (result != null && !result.equals("")) {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            final String merchantId = data.getString("merchantId");
                            final String memberName = data.getString("memberName");
                            final String tel = data.getString("tel");
                            final String levelOneMemberNum = data.getString("levelOneMemberNum");
                            final String levelTwoMemberNum = data.getString("levelTwoMemberNum");
                            final String levelThreeMemberNum = data.getString("levelThreeMemberNum");
                            MyTeamActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MyTeamActivity.this.nameTv.setText(memberName);
                                    MyTeamActivity.this.telTv.setText(tel);
                                    MyTeamActivity.this.tv1.setText("我的好友" + levelOneMemberNum + "人");
                                    MyTeamActivity.this.tv2.setText("二级好友：" + levelTwoMemberNum + "人");
                                    MyTeamActivity.this.tv3.setText("三级好友："+ levelThreeMemberNum + "人");
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                }
                return true;
            }

        });

    }

    /**
     * Loads one page of direct members. The overlay is shown and the no-data view hidden on the
     * calling thread, the request runs on a new thread, and list changes are posted back to the UI
     * thread. Flag "0" replaces the list, "1" appends to it.
     */
    public void getTransList(final String flag) {
        try {
            final UserInfo userInfo = getApp().getUserInfo();
            layoutLoadingInfo.setVisibility(View.VISIBLE);
            layoutNoData.setVisibility(View.GONE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // idx changes on the worker thread before the request. A failed load-more
                    // steps the offset back, so the next "1" asks for the same page again.
                    if (flag.equals("0")) {
                        idx = 0;
                    } else if (flag.equals("1")) {
                        idx += PAGE_SIZE;
                    }
                    Map<String, String> mapParams = new HashMap<String, String>();
                    mapParams.put("cmd", "myTermDirectMemberInfo");
                    mapParams.put("merchantId", userInfo.getMerchantNo());
                    mapParams.put("showType", "2");
                    mapParams.put("start", "" + idx);
                    mapParams.put("limit", "" + PAGE_SIZE);
                    // A null result is handled as a network failure in the else branch below.
                    String result = HttpUtils.httpPost(App.instance.getRequestUrl().webinviteUrl(), mapParams);
                    if (result != null) {
                        try {
                            JSONObject jsonObjectData = new JSONObject(result);
                            // A false success shows the server's message and fails the load; a
                            // missing field makes a getter throw, which lands in the catch below.
                            if (jsonObjectData.getBoolean("success")) {

                                JSONObject data = jsonObjectData.getJSONObject("data");
                                // These paging values come from the response, not from idx, and
                                // decide whether another page can be pulled.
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
                                                    List<MyTermDirectMemberInfo> arrayList = new ArrayList<MyTermDirectMemberInfo>();
                                                    // Elements that JsonUtil maps to null are skipped,
                                                    // so a page can add fewer rows than root holds.
                                                    for (int i = 0; i < root.length(); i++) {
                                                        MyTermDirectMemberInfo mti = JsonUtil.fromJson(root.getJSONObject(i), MyTermDirectMemberInfo.class);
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

                                                    // This code already runs on the UI thread, so
                                                    // runOnUiThread runs it at once. With start 0, limit
                                                    // 20 and totalProperty 45, 20 < 45 keeps pull-up on;
                                                    // with start 40, 60 is not below 45, so pull-up is
                                                    // turned off.
                                                    MyTeamActivity.this.runOnUiThread(new Runnable() {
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
                                                    if (flag.equals("1")) {
                                                        idx -= PAGE_SIZE;
                                                    }
                                                    layoutLoadingInfo.setVisibility(View.GONE);
                                                    finishRefresh(flag, 1);
                                                }
                                            }
                                        });
                                    }
                                }
                            } else {
                                error("错误提示", jsonObjectData.getString("message"));
                                failList(flag);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            failList(flag);
                        }
                    } else {
                        error("错误提示", "获取交易列表失败，请检测网络状态!");
                        failList(flag);
                    }
                    // Runs once the branches above have handled the list response, success or
                    // failure, so the counts are refreshed along with the list.
                    MyTeamActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getMyTermInfo();
                        }
                    });
                }
            }).start();

        } catch (Exception e) {
            // Reached when something throws before the thread starts, such as reading the user
            // info; idx has not moved yet, so only the indicator is closed as failed.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
