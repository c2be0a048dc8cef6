/*
 * Base Activity giving subclasses login checks, app-wide current-activity tracking, launch
 * helpers, preference access and a progress dialog. onResume registers the activity as current,
 * and onDestroy clears that only if it is still this one. Subclasses call initView after injecting
 * their views.
 */
package com.zalraria.ui.base;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zalraria.App;
import com.zalraria.model.UserInfo;
import com.zalraria.ui.avalidations.ViewValidator;
import com.zalraria.utils.DialogUtils;

/**
 * Activity基类
 */
public class BaseActivity extends FragmentActivity {
	// 表单验证
	protected ViewValidator formValidator;

	public App getApp() {
		return (App) getApplication();
	}

	/**
	 * @return 当前登录用户，未登录时为null
	 */
	public UserInfo getUserInfo() {
		return getApp().getUserInfo();
	}

	/**
	 * @return 是否已登录
	 */
	protected boolean isLoginAndLoadConfig() {
		// Login means only that a user object exists; nothing else is loaded here.
		return getUserInfo() != null;
	}

	/**
	 * 子类在注入视图后调用
	 */
	protected void initView() {
	}

	/**
	 * @return 显示时是否设为App的当前Activity
	 */
	protected boolean canSetCurrentActivity() {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Subclasses return false to keep another activity registered as current.
		if (canSetCurrentActivity()) {
			getApp().setCurrentActivity(this);
		}
	}

	@Override
	protected void onDestroy() {
		// Clears only its own entry, so a newer activity that became current is left alone.
		if (getApp().getCurrentActivity() == this) {
			getApp().setCurrentActivity(null);
		}
		super.onDestroy();
	}

	public void startActivity(Class<?> clazz) {
		startActivity(clazz, null);
	}

	public void startActivity(Class<?> clazz, Bundle bundle) {
		Intent intent = new Intent(this, clazz);
		// A null bundle simply launches without extras.
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}

	public void startActivityForResult(Class<?> clazz, int requestCode) {
		startActivityForResult(new Intent(this, clazz), requestCode);
	}

	/**
	 * 执行后台任务
	 */
	public void putAsyncTask(AsyncTask<String, String, Boolean> task) {
		// Starts the task with no parameters, so the task gets its input by other means.
		task.execute();
	}

	public String getSharedValue(String key, String defValue) {
		// Uses a preferences file named after the package, shared by every activity.
		return getApp().getSharedPreferences(getPackageName()).getString(key, defValue);
	}

	public void saveSharedValue(String key, String value) {
		// commit writes synchronously, so a following getSharedValue sees the new value.
		getApp().getSharedPreferences(getPackageName()).edit().putString(key, value).commit();
	}

	/**
	 * 等待进度条（不可取消），由 DialogUtils.hideProgressDialog 关闭
	 */
	public void showProgressDialog(String message, boolean cancelable) {
		DialogUtils.showProgressDialog(this, message);
	}
}
