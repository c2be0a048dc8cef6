/*
 * Application base that prepares app files, initialises xUtils and creates the location service in
 * onCreate, then tracks every Activity through lifecycle callbacks. Two lists are kept: every live
 * Activity, and those registered through addAllActivity, with both pruned on destroy. Finish
 * helpers iterate copies of these lists, and exit, restart, version lookup and the last known
 * location build on that state.
 */
package com.zalraria.ui.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Process;

import com.baidu.location.BDLocation;
import com.zalraria.AppInitializer;
import com.zalraria.ui.LoadingActivity;
import com.zalraria.ui.LoginActivity;
import com.zalraria.ui.service.LocationService;

import org.xutils.x;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用基类：准备应用文件，初始化xUtils与定位服务，记录打开的Activity，提供版本与配置读取
 */
public class BaseApplication extends Application {
	// 所有打开的Activity
	private final List<Activity> activities = new ArrayList<Activity>();
	// 登录相关的Activity，登录完成后一并关闭
	private final List<Activity> allActivities = new ArrayList<Activity>();
	private LocationService locationService;
	private BDLocation location;

	@Override
	public void onCreate() {
		super.onCreate();
		// 首次运行时准备配置文件、图标字体和数据文件
		AppInitializer.init(this);
		// Must run before any activity injects views with x.view().
		x.Ext.init(this);
		locationService = new LocationService(getApplicationContext());
		// Registered before any Activity is created, so every Activity lands in the list.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				activities.add(activity);
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				// Removed from both lists, so finished activities never linger in either one.
				activities.remove(activity);
				allActivities.remove(activity);
			}
		});
	}

	/**
	 * Private mode keeps the file readable only by this app.
	 */
	public SharedPreferences getSharedPreferences(String name) {
		return getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getResourceString(int resId) {
		return getResources().getString(resId);
	}

	private PackageInfo getPackageInfo() {
		try {
			// Any lookup failure yields null, which the version getters turn into "" or 0.
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @category 版本名称
	 */
	public String getVerCodeName() {
		PackageInfo info = getPackageInfo();
		return info == null ? "" : info.versionName;
	}

	/**
	 * @category 版本号
	 */
	public int getVerCode() {
		PackageInfo info = getPackageInfo();
		return info == null ? 0 : info.versionCode;
	}

	public void addAllActivity(Activity activity) {
		// Skips duplicates, so repeated registration does not call finish twice.
		if (!allActivities.contains(activity)) {
			allActivities.add(activity);
		}
	}

	/**
	 * 关闭addAllActivity记录的Activity
	 */
	public void finishallActivity() {
		// Iterates a copy so that removals made by the destroy callback cannot disturb the loop.
		for (Activity activity : new ArrayList<Activity>(allActivities)) {
			activity.finish();
		}
		// Cleared at once rather than waiting for each destroy callback.
		allActivities.clear();
	}

	/**
	 * 关闭所有Activity
	 */
	public void killAllActivity() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
	}

	/**
	 * 关闭除登录界面外的所有Activity
	 */
	public void killAllActivityWithoutLoginActivity() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			// Every activity except LoginActivity instances is finished.
			if (!(activity instanceof LoginActivity)) {
				activity.finish();
			}
		}
	}

	/**
	 * 退出应用
	 */
	public void appExit() {
		// Activities are finished before the process is killed.
		killAllActivity();
		Process.killProcess(Process.myPid());
	}

	/**
	 * 重新启动应用
	 */
	public void appRestart() {
		Intent intent = new Intent(this, LoadingActivity.class);
		// NEW_TASK is required when starting from an application context, and CLEAR_TASK removes
		// the existing stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	public LocationService getLocationService() {
		return locationService;
	}

	public BDLocation getLocation() {
		return location;
	}

	/**
	 * Stores whatever the caller passes; getLocation returns null until it is set.
	 */
	public void setLocation(BDLocation location) {
		this.location = location;
	}
}
