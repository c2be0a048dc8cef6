/*
 * Lists the serial numbers of devices bound to the logged-in merchant and lets the user add one.
 * getDeviceList posts getMerchantDevice with the merchant number on a worker thread. It turns each
 * string in the reply's data array into a DeviceBean and swaps them into the adapter's list on the
 * main thread. The add button opens DeviceSelectActivity for a result, and a RESULT_OK return
 * starts DeviceUtils.bindDevice.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.model.DeviceBean;
import com.zalraria.model.UserInfo;
import com.zalraria.ui.adapter.DeviceListAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.DeviceUtils;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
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
 * 设备列表
 */
public class DeviceListActivity extends BaseActivity {

    @ViewInject(R.id.listview)
    PullableListView       listView;
    @ViewInject(R.id.refresh_layout)
    PullToRefreshLayout    pullToRefreshLayout;
    DeviceListAdapter      adapter;
    /**
     * The list handed to the adapter when it is created; refreshes change it in place and call
     * notifyDataSetChanged rather than building a new adapter.
     */
    private ArrayList<DeviceBean> mlist = new ArrayList<DeviceBean>();
    boolean canDoMore = false;
    /**
     * Matched in onActivityResult to recognise the reply from device selection.
     */
    private static final int DEVICE_SELECT_REQUEST_CODE = 0x1;

    @Event(R.id.icon_back)
    private void onBackButtonClick(View v) {
        finish();
    }

    @Event(R.id.btn_add)
    private void onAddButtonClick(View v){
        bindPos();

    }

    public void bindPos(){
        startActivityForResult(DeviceSelectActivity.class,DEVICE_SELECT_REQUEST_CODE);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        x.view().inject(this);

        initView();
    }


    @Override
    protected void initView() {
        super.initView();

        // The return stops the adapter setup and the network call on a screen that is already
        // closing.
        if (!isLoginAndLoadConfig()) {
            finish();
            return;
        }

        adapter = new DeviceListAdapter(this, mlist);
        listView.setAdapter(adapter);
        // Pull-up is turned off, so data is loaded by pull-down refresh and by the initial call
        // below; onLoadMore would reload the same full list anyway.
        listView.setCanPullUp(false);

        pullToRefreshLayout
                .setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh(PullToRefreshLayout view) {

                        getDeviceList();


                    }

                    @Override
                    public void onLoadMore(PullToRefreshLayout view) {
                        getDeviceList();

                    }
                });

        // Initial load when the screen opens, without waiting for a pull gesture.
        getDeviceList();
    }

    /**
     * Safe to call from the worker thread, because the dialog itself is posted to the main thread.
     */
    public void error(final String title, final String msg) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                DialogUtils.alertDialog(title, msg, DialogUtils.ICON_ERROR,
                        DeviceListActivity.this, null);
            }
        });
    }

    /**
     * User info is read on the calling thread, so a failure there ends the refresh with state 1
     * before any thread starts. The worker rebuilds the whole list on each call; there is no
     * paging.
     */
    public void getDeviceList(){

        try {
            final UserInfo userInfo = getApp().getUserInfo();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> data = new HashMap<String, String>();
                    data.put("cmd", "getMerchantDevice");
                    data.put("merchantNo", userInfo.getMerchantNo());
                    String url = App.instance.getRequestUrl().webappUrl();

                    String result = HttpUtils.httpPost(url, data);
                    if (result != null) {
                        try {
                            JSONObject jsonResultObj = new JSONObject(result);
                            if (jsonResultObj != null) {

                                // getJSONArray throws when data is missing or is not an array; the
                                // catch below then ends the refresh with state 1 and the old list
                                // stays.
                                final JSONArray root = jsonResultObj.getJSONArray("data");
                                if (root != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                           try {
                                               List<DeviceBean> list = new ArrayList<>();

                                               for (int i = 0; i < root.length(); i++) {
                                                   String sn = root.getString(i);
                                                   if (sn != null) {
                                                       DeviceBean layoutInfo = new DeviceBean();
                                                       layoutInfo.setSerialNo(sn);
                                                       list.add(layoutInfo);

                                                   }

                                               }
                                               // Replaces the contents on the same list instance
                                               // the adapter holds: clear, then addAll, each
                                               // followed by notifyDataSetChanged, all within one
                                               // main-thread run. The temporary list is emptied
                                               // afterwards.
                                               mlist.clear();
                                               adapter.notifyDataSetChanged();
                                               mlist.addAll(list);
                                               adapter.notifyDataSetChanged();
                                               list.clear();
                                               // State 0 follows a successful rebuild; every
                                               // failure path in this method passes 1.
                                               pullToRefreshLayout.refreshFinish(0);
                                           }catch (Exception e){
                                               pullToRefreshLayout.refreshFinish(1);
                                           }


                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            pullToRefreshLayout.refreshFinish(1);
                            e.printStackTrace();
                        }
                    } else {
                        // A null reply ends the refresh and shows an error dialog, whereas a reply
                        // that fails to parse ends it with only a logged stack trace.
                        pullToRefreshLayout.refreshFinish(1);
                        error("错误提示", "获取交易列表失败，请检测网络状态!");
                    }
                }
            }).start();


        }catch (Exception e){
            pullToRefreshLayout.refreshFinish(1);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Binding starts only after a confirmed selection. DeviceSelectActivity sets RESULT_OK
        // from its OK button, or from an item tap in connect-on-finish mode; leaving it by back
        // sets no result, so nothing is bound.
        if (requestCode == DEVICE_SELECT_REQUEST_CODE && resultCode == RESULT_OK) {


            DeviceUtils.bindDevice(this,null);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
