package com.evdania.bluetoothconn;

import android.app.Activity;

/**
 * 蓝牙连接页面：SettingPreferencActivity 把设置结果交回给它（结果 Intent 的目标），除此之外没有调用者
 */
public class BluetoothConnActivity extends Activity {
}
