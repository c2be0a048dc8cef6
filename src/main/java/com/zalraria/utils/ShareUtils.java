package com.zalraria.utils;

import android.app.Activity;

/**
 * 分享工具类
 */
public class ShareUtils {
	private final Activity activity;

	public ShareUtils(Activity activity) {
		this.activity = activity;
	}
}
