/*
 * Pulls the error code, message and device address out of a DeviceService error broadcast and
 * passes them to onDeviceError.
 */
package com.zenrebex.anf01.lib.bluetooth4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class DeviceErrorRecevier extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The code defaults to 100 when the broadcast carries none; the message and address are
		// null when absent.
		int errorCode = intent.getIntExtra(DeviceService.EXTRA_ERROR_CODE, 100);
		String errorMessage = intent.getStringExtra(DeviceService.EXTRA_ERROR_MESSAGE);
		String deviceAddress = intent.getStringExtra(DeviceService.EXTRA_ADDRESS);
		onDeviceError(errorCode, errorMessage, deviceAddress);
	}

	public abstract void onDeviceError(int errorCode, String errorMessage,
			String deviceAddress);
}
