/*
 * Pulls the discovered BluetoothDevice and its RSSI out of a DeviceService broadcast and passes
 * them to onDeviceDiscovered.
 */
package com.zenrebex.anf01.lib.bluetooth4;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class DeviceDiscoveredRecevier extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		BluetoothDevice device = intent
				.getParcelableExtra(DeviceService.EXTRA_DEVICE);
		// A missing RSSI extra reads as 0.
		int rssi = intent.getIntExtra(DeviceService.EXTRA_RSSI, 0);
		onDeviceDiscovered(device, rssi);
	}

	public abstract void onDeviceDiscovered(BluetoothDevice device, int rssi);
}
