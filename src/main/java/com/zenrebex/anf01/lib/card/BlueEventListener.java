/*
 * Callbacks for a device being added or updated, each with an error code, and for Bluetooth
 * becoming ready.
 */
package com.zenrebex.anf01.lib.card;

import com.zenrebex.anf01.lib.bluetooth4.BleDevice;

public interface BlueEventListener {
	public void onDeviceAdded(int errorCode, final BleDevice device);

	public void onDeviceUpdated(int errorCode, final BleDevice device);

	public void onBluetoothReady();
}
