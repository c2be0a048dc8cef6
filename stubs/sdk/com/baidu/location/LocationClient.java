/* Stand-in for the Baidu location SDK (a GPS/network positioning service). No positioning service
 * is asked: start() delivers one fix, on the main thread, taken from the system property
 * "baidu.location" = "latitude,longitude[,address]" (e.g. "31.2304,121.4737,上海市黄浦区").
 * Without the setting the fix is TypeCriteriaException (no position could be found). */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				BDLocation location = locate();
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	public void stop() {
		started = false;
	}

	private BDLocation locate() {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
		String setting = System.getProperty("baidu.location");
		if (setting != null) {
			String[] parts = setting.split(",", 3);
			try {
				double latitude = Double.parseDouble(parts[0].trim());
				double longitude = Double.parseDouble(parts[1].trim());
				String addr = option.isNeedAddress() && parts.length > 2 ? parts[2].trim() : null;
				return new BDLocation(BDLocation.TypeGpsLocation, time, latitude, longitude, addr);
			} catch (RuntimeException e) {
				// 设置格式有误时按无法定位处理
			}
		}
		return new BDLocation(BDLocation.TypeCriteriaException, time, 0, 0, null);
	}
}
