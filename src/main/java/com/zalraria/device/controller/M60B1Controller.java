/*
 * Connects an M60B1 reader through Controler.connectPos using the context's Bluetooth address, and
 * reports the boolean outcome to the listener from init.
 */
package com.zalraria.device.controller;

import com.mf.mpos.pub.Controler;
import com.zalraria.device.DeviceType;
import com.zalraria.device.annotation.ControllerAmnotation;
import com.zalraria.device.resources.BluetoothDeviceContext;

/**
 * 魔方M60B1刷卡器控制器（蓝牙连接）
 */
@ControllerAmnotation(DeviceType.M60B1)
public class M60B1Controller extends AbstractMorefunDeviceController {

	@Override
	public void connect(BluetoothDeviceContext deviceContext) {
		super.connect(deviceContext);
		// A null deviceContext throws NullPointerException here instead of reaching
		// onConnectFailed, because this call sits outside any try block.
		if (Controler.connectPos(deviceContext.getAddress())) {
			deviceListener.onConnectSuccess();
		} else {
			deviceListener.onConnectFailed(new Exception("连接设备失败"));
		}
	}
}
