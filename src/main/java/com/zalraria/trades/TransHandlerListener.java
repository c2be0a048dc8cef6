/*
 * Callbacks through which a transaction reports success or failure.
 */
package com.zalraria.trades;

public interface TransHandlerListener {

	/**
	 * 交易成功处理
	 */
	public void onTransSucceed();
	/**
	 * 交易处理失败
	 */
	public void onTransFailed();
}
