/*
 * Unpacks a broadcast listing a service's characteristics: a serializable list converted by
 * GattCharacteristicHelper, plus the address and service, and passes them to onCharacteristicList.
 */
package com.zenrebex.anf01.lib.bluetooth4;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public abstract class CharactertisticListReceiver extends
		BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String deviceAddress = intent.getStringExtra(DeviceService.EXTRA_ADDRESS);
		// The extra arrives as a raw ArrayList; toCharacteristicList turns it into typed
		// characteristics.
		ArrayList characters = (ArrayList) intent
				.getSerializableExtra(DeviceService.EXTRA_CHARACTERISTIC_LIST);
		List<BluetoothGattCharacteristic> characterList = GattCharacteristicHelper
				.toCharacteristicList(characters);
		GattServiceParcel parcel = intent
				.getParcelableExtra(DeviceService.EXTRA_SERVICE);
		// The service parcel must be present, since getService is called on it unchecked.
		onCharacteristicList(deviceAddress, parcel.getService(), characterList);
	}

	public abstract void onCharacteristicList(String deviceAddress,
			BluetoothGattService service,
			List<BluetoothGattCharacteristic> characters);
}
