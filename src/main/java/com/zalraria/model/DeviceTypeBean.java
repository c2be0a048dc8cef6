/*
 * One row of the device-selection list. Name and type are fixed at construction, and only the
 * selected state changes.
 */
package com.zalraria.model;

import com.zalraria.device.DeviceType;

/**
 * 设备选择列表的一项：显示名、型号、是否选中
 */
public class DeviceTypeBean {
	private String name;
	private DeviceType deviceType;
	/**
	 * Defaults to false, so a new row starts unselected.
	 */
	private boolean select;

	public DeviceTypeBean(String name, DeviceType deviceType) {
		this.name = name;
		this.deviceType = deviceType;
	}

	public String getName() {
		return name;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
