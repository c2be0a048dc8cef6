/*
 * Checks that external storage is mounted before a download, showing a toast when it is not.
 */
package com.zalraria.utils;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

/**
 * Intent相关工具类
 */
public class IntentUtil {

	/**
	 * 检查存储卡是否可写，不可写时提示
	 */
	public static boolean checkSoftStage(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		}
		Toast.makeText(context, "未检测到存储卡，无法下载", Toast.LENGTH_SHORT).show();
		return false;
	}
}
