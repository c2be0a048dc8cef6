/*
 * One device registered to a merchant, identified by serial number.
 */
package com.zalraria.model;

/**
 * 商户名下的一台设备（按序列号）
 */
public class DeviceBean {
	private String serialNo;

	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}
}
