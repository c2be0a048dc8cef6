/*
 * Connects an M60A1 reader by running the base connect and then Controler.connectPos with no
 * address, then reports the boolean result to the listener from init.
 */
package com.zalraria.device.controller;

import com.mf.mpos.pub.Controler;
import com.zalraria.device.DeviceType;
import com.zalraria.device.annotation.ControllerAmnotation;
import com.zalraria.device.resources.BluetoothDeviceContext;

/**
 * 魔方M60A1刷卡器控制器（音频口连接）
 */
@ControllerAmnotation(DeviceType.M60A1)
public class M60A1Controller extends AbstractMorefunDeviceController {

	@Override
	public void connect(BluetoothDeviceContext deviceContext) {
		super.connect(deviceContext);
		// The null argument means the deviceContext address is never read here. A false result is
		// turned into onConnectFailed with a new exception rather than thrown.
		if (Controler.connectPos(null)) {
			deviceListener.onConnectSuccess();
		} else {
			deviceListener.onConnectFailed(new Exception("连接设备失败"));
		}
	}
}
