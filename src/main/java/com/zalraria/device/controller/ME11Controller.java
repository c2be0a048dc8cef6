/*
 * Connects an ME11 reader by creating a fresh MESeriesDriver and connecting it without an address,
 * and stores the driver and device in inherited fields.
 */
package com.zalraria.device.controller;

import com.newland.me.MESeriesDriver;
import com.zalraria.device.DeviceType;
import com.zalraria.device.annotation.ControllerAmnotation;
import com.zalraria.device.resources.BluetoothDeviceContext;

/**
 * 新大陆ME11刷卡器控制器（音频口连接）
 */
@ControllerAmnotation(DeviceType.ME11)
public class ME11Controller extends AbstractNewlandDeviceController {

	@Override
	public void connect(BluetoothDeviceContext deviceContext) {
		// Assigned before the try, so the inherited deviceType is set even when the connection
		// fails.
		deviceType = DeviceType.ME11;
		try {
			driver = new MESeriesDriver();
			device = driver.connect(null);
			deviceListener.onConnectSuccess();
		} catch (Exception e) {
			// Any exception from creating the driver or connecting clears device and goes to
			// onConnectFailed. The driver field keeps whatever was assigned.
			device = null;
			deviceListener.onConnectFailed(e);
		}
	}
}
