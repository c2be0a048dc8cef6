/* Stand-in for the Baidu location SDK (a positioning service): the options of a LocationClient. */
package com.baidu.location;

public class LocationClientOption {
	private boolean needAddress;

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public boolean isNeedAddress() {
		return needAddress;
	}
}
