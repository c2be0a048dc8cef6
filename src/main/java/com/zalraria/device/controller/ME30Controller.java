/*
 * Connects an ME30 reader by creating an MESeriesDriver and connecting to the context's Bluetooth
 * address, and keeps the driver and device in inherited fields.
 */
package com.zalraria.device.controller;

import com.newland.me.MESeriesDriver;
import com.zalraria.device.DeviceType;
import com.zalraria.device.annotation.ControllerAmnotation;
import com.zalraria.device.resources.BluetoothDeviceContext;

/**
 * 新大陆ME30刷卡器控制器（蓝牙连接）
 */
@ControllerAmnotation(DeviceType.ME30)
public class ME30Controller extends AbstractNewlandDeviceController {

	@Override
	public void connect(BluetoothDeviceContext deviceContext) {
		deviceType = DeviceType.ME30;
		try {
			driver = new MESeriesDriver();
			// A null deviceContext throws NullPointerException inside the try, so it is caught and
			// reported as a connect failure.
			device = driver.connect(deviceContext.getAddress());
			deviceListener.onConnectSuccess();
		} catch (Exception e) {
			// On failure device becomes null, so it never holds a handle from a failed attempt.
			device = null;
			deviceListener.onConnectFailed(e);
		}
	}
}
