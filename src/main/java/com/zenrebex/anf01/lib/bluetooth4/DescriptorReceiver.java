/*
 * Unpacks a descriptor broadcast into the address, the service, characteristic and descriptor from
 * three parcel extras, the value and a status defaulting to 0, and hands them to onDescriptor.
 */
package com.zenrebex.anf01.lib.bluetooth4;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class DescriptorReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String deviceAddress = intent.getStringExtra(DeviceService.EXTRA_ADDRESS);
		GattServiceParcel serviceParcel = intent
				.getParcelableExtra(DeviceService.EXTRA_SERVICE);
		GattCharacteristicHelper characterParcel = intent
				.getParcelableExtra(DeviceService.EXTRA_CHARACTERISTIC);
		GattDescriptorParcel descParcel = intent
				.getParcelableExtra(DeviceService.EXTRA_DESCRIPTOR);
		int status = intent.getIntExtra(DeviceService.EXTRA_STATUS, 0);
		// Unlike CharacteristicReceiver, the value comes from its own extra and is null when that
		// extra is absent.
		byte[] value = intent.getByteArrayExtra(DeviceService.EXTRA_VALUE);
		// All three parcel extras must be present, because each one is unwrapped without a null
		// check.
		onDescriptor(deviceAddress, serviceParcel.getService(),
				characterParcel.getCharacteristic(), descParcel.getDescriptor(),
				value, status);
	}

	public abstract void onDescriptor(String deviceAddress,
			BluetoothGattService service,
			BluetoothGattCharacteristic characteristic,
			BluetoothGattDescriptor descriptor, byte[] value, int status);
}
