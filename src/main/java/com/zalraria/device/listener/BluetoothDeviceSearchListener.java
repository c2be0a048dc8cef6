/*
 * Callbacks for a Bluetooth scan: one call per discovered device, then one call when the scan
 * ends.
 */
package com.zalraria.device.listener;

import com.zalraria.device.resources.BluetoothDeviceContext;

/**
 * 蓝牙搜索：发现一台设备、搜索结束
 */
public interface BluetoothDeviceSearchListener {
	void discoverDevice(BluetoothDeviceContext deviceContext);

	void discoverComplete();
}
