/*
 * Unpacks a characteristic broadcast from DeviceService into the address, the service and
 * characteristic from their parcel extras, the value and a status defaulting to 0, and hands them
 * to the subclass's onCharacteristic.
 */
package com.zenrebex.anf01.lib.bluetooth4;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class CharacteristicReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String deviceAddress = intent.getStringExtra(DeviceService.EXTRA_ADDRESS);
		GattServiceParcel serviceParcel = intent
				.getParcelableExtra(DeviceService.EXTRA_SERVICE);
		GattCharacteristicHelper characterParcel = intent
				.getParcelableExtra(DeviceService.EXTRA_CHARACTERISTIC);
		int status = intent.getIntExtra(DeviceService.EXTRA_STATUS, 0);
		// The value is read from the parcelled characteristic, not from a separate extra. Both
		// parcel extras must be present, because getParcelableExtra returns null when one is
		// absent.
		onCharacteristic(deviceAddress, serviceParcel.getService(),
				characterParcel.getCharacteristic(), characterParcel.getCharacteristic()
						.getValue(), status);
	}

	public abstract void onCharacteristic(String deviceAddress,
			BluetoothGattService service,
			BluetoothGattCharacteristic characteristic, byte[] value,
			int status);
}
