/*
 * Lets the user pick a device type from the app's list and saves the choice into the app config.
 * It has two modes, chosen by the isConnectDeviceOnFinish extra. Without it, tapping a grid item
 * only marks it, and the OK button saves and returns RESULT_OK. With it, the OK button is hidden
 * and a tap saves at once, sends message 8 to TradeProcess and returns. On opening, a connected
 * controller is disconnected, and a worker waits for it to drop before clearing it.
 */
package com.zalraria.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.zalraria.R;
import com.zalraria.device.DeviceType;
import com.zalraria.model.DeviceTypeBean;
import com.zalraria.trades.TradeProcess;
import com.zalraria.ui.adapter.DeviceGridViewAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.DialogUtils;
import com.zalraria.widget.iconfont.IconFontView;

import java.util.ArrayList;

import org.xutils.x;
import org.xutils.view.annotation.ViewInject;

/**
 * 选择设备
 *
 */
public class DeviceSelectActivity extends BaseActivity {


    /**
     * Intent extra read as a boolean, false when absent; true selects the save-on-tap mode.
     */
    public static final String KEY_FINISH_CONNECT_DEVICE        = "isConnectDeviceOnFinish";
    @ViewInject(R.id.grid_devices)
    private GridView gridDevices;
    @ViewInject(R.id.btn_ok)
    private Button   btnOk;
    @ViewInject(R.id.icon_back)
    IconFontView     iconBack;

    /**
     * Overwritten in initView with the app's current type, so pressing OK without tapping an item
     * saves the existing choice unchanged.
     */
    private DeviceType selectDevice = DeviceType.NONE;
    private boolean   isConnectDeviceOnFinish;

    private View.OnClickListener mlistener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.icon_back: {
                    // The back icon stops the trade process, dismisses its dialog and finishes
                    // without setting a result, so the caller receives RESULT_CANCELED.
                    TradeProcess.instance.stop();
                    TradeProcessDialog.dismissDialog();
                    finish();

                    break;
                }

                case R.id.btn_ok: {
                    getApp().setDeviceType(selectDevice);
                    getApp().saveConfig();
                    setResult(RESULT_OK);
                    finish();
                    break;
                }
                default:
                    finish();
                    break;
            }

        }
    };

    /**
     * Does nothing in the default mode, where the choice waits for the OK button instead.
     */
    private void selectEvent() {

        if (isConnectDeviceOnFinish) {
            getApp().setDeviceType(selectDevice);
            TradeProcess.instance.sendEmptyMessage(8);
            getApp().saveConfig();

            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected boolean canSetCurrentActivity() {
        return false;
    }

    @Override
    protected void initView() {
        super.initView();

        if (!isLoginAndLoadConfig()) {
            finish();
        }

        isConnectDeviceOnFinish = getIntent().getBooleanExtra(KEY_FINISH_CONNECT_DEVICE, false);

        final ArrayList<DeviceTypeBean> mlist = new ArrayList<>();
        final DeviceGridViewAdapter adapter = new DeviceGridViewAdapter(this, mlist);
        mlist.clear();

        // The bean matching the saved type is marked so the grid opens with the current choice
        // highlighted; if none matches, nothing is marked.
        selectDevice = getApp().getDeviceType();
        for (DeviceTypeBean bean : getApp().getDeviceTypeList()) {
            if (selectDevice == bean.getDeviceType()) {
                bean.setSelect(true);
            }
            mlist.add(bean);
        }

        // A single type fills the width in one column; two or more are laid out two per row.
        if(mlist.size() == 1){
            gridDevices.setNumColumns(1);
        }else {
            gridDevices.setNumColumns(2);
        }

        gridDevices.setAdapter(adapter);
        gridDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Every mark is cleared before one is set, so exactly one item is selected after
                // each tap.
                for (DeviceTypeBean bean : mlist) {
                    bean.setSelect(false);
                }
                mlist.get(position).setSelect(true);
                adapter.notifyDataSetChanged(); //通知刷新

                selectDevice = mlist.get(position).getDeviceType();
                selectEvent();

            }
        });


        btnOk.setOnClickListener(mlistener);
        iconBack.setOnClickListener(mlistener);

        if (!isConnectDeviceOnFinish) {
            btnOk.setVisibility(View.VISIBLE);
        } else {
            btnOk.setVisibility(View.GONE);
        }

        // If a controller is connected, it is asked to disconnect and a progress dialog is shown.
        // The worker waits 3 seconds, then polls once a second until the controller is null or
        // reports disconnected. It then clears the controller from TradeProcess and hides the
        // dialog; an interrupt cuts the wait short but still clears it.
        if (TradeProcess.instance.getController() != null && TradeProcess.instance.getController().isConnected()) {
            TradeProcess.instance.getController().disConnect(true);
            DialogUtils.showProgressDialog(DeviceSelectActivity.this,"正在断开设备，请稍等...");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                        if (TradeProcess.instance.getController() != null && TradeProcess.instance.getController().isConnected())
                        {
                           while (TradeProcess.instance.getController() != null && TradeProcess.instance.getController().isConnected()){
                               Thread.sleep(1000);
                           }

                        }
                    } catch (InterruptedException e) {
                    }
                    TradeProcess.instance.setController(null);
                    DialogUtils.hideProgressDialog(DeviceSelectActivity.this);
                }
            }).start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_select);
        x.view().inject(this);

        initView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware back dismisses the trade dialog and closes without a result, but unlike the
        // back icon it does not stop TradeProcess.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            TradeProcessDialog.dismissDialog();

            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
