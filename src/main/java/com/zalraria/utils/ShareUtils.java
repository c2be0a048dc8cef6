/*
 * Its only member is a constructor that takes an activity, does nothing and keeps no state.
 */
package com.zalraria.utils;

import android.app.Activity;

/**
 * 分享工具类
 */
public class ShareUtils {
	public ShareUtils(Activity activity) {
	}
}
