/*
 * Thin wrapper around one Baidu LocationClient built from the given context; listener
 * registration, options and start/stop calls are forwarded to it.
 */
package com.zalraria.ui.service;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 定位服务：包装百度LocationClient，全应用共用一个
 */
public class LocationService {
	private LocationClient client;
	private LocationClientOption defaultOption;

	public LocationService(Context context) {
		client = new LocationClient(context);
	}

	public void registerListener(BDLocationListener listener) {
		client.registerLocationListener(listener);
	}

	public void unregisterListener(BDLocationListener listener) {
		client.unRegisterLocationListener(listener);
	}

	public void setLocationOption(LocationClientOption option) {
		client.setLocOption(option);
	}

	/**
	 * 默认定位参数：需要地址信息
	 */
	public LocationClientOption getDefaultLocationClientOption() {
		// Built once and reused, so changes a caller makes to the returned option persist; it
		// takes effect only after being passed to setLocationOption.
		if (defaultOption == null) {
			defaultOption = new LocationClientOption();
			defaultOption.setIsNeedAddress(true);
		}
		return defaultOption;
	}

	public void start() {
		client.start();
	}

	public void stop() {
		client.stop();
	}
}
