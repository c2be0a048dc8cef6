/*
 * Carries a discovered Bluetooth device to the controllers: name, address and the platform
 * BluetoothDevice are fixed at construction, and only the last-connected flag can change later.
 */
package com.zalraria.device.resources;

import android.bluetooth.BluetoothDevice;

/**
 * 搜索到的蓝牙设备：名称、地址、系统设备对象，以及是否上次连接的设备
 */
public class BluetoothDeviceContext {
	private String name;
	private String address;
	private BluetoothDevice bluetoothDevice;
	/**
	 * Starts false and is changed only through setIsLastConnectDevice.
	 */
	private boolean isLastConnectDevice;

	/**
	 * Leaves every field null, so getAddress returns null and any controller that connects by
	 * address would be given null.
	 */
	public BluetoothDeviceContext() {
	}

	public BluetoothDeviceContext(String name, String address, BluetoothDevice bluetoothDevice) {
		this.name = name;
		this.address = address;
		this.bluetoothDevice = bluetoothDevice;
	}

	public String getName() {
		return name;
	}

	/**
	 * Read by the M60A2, M60B1 and ME30 connect methods as their connection target.
	 */
	public String getAddress() {
		return address;
	}

	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}

	public boolean isLastConnectDevice() {
		return isLastConnectDevice;
	}

	public void setIsLastConnectDevice(boolean isLastConnectDevice) {
		this.isLastConnectDevice = isLastConnectDevice;
	}
}
