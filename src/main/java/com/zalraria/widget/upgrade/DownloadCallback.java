package com.zalraria.widget.upgrade;

/**
 * 下载过程回调
 */
public interface DownloadCallback {
	/**
	 * 开始下载前（UI线程）
	 */
	void onDownloadPreare();

	/**
	 * 下载进度（0-100，后台线程）
	 */
	void onChangeProgress(int progress);

	/**
	 * @return 是否取消下载
	 */
	boolean onCancel();

	/**
	 * 下载结束（UI线程）
	 */
	void onCompleted(boolean result, String msg);
}
