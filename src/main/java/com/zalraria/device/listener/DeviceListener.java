/*
 * Receives connection outcomes from a controller; the boolean on a lost connection says whether
 * the user disconnected.
 */
package com.zalraria.device.listener;

/**
 * 控制器报告连接状态
 */
public interface DeviceListener {
	void onConnectSuccess();

	void onConnectFailed(Throwable e);

	void onConnectLost(boolean disconnectByUser, Throwable e);
}
