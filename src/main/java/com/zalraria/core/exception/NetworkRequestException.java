/*
 * Checked exception carrying a message only; callers must catch or declare it.
 */
package com.zalraria.core.exception;

/**
 * 与交易服务器通讯失败（请求未发出或未取得响应）
 */
public class NetworkRequestException extends Exception {

	public NetworkRequestException(String message) {
		super(message);
	}
}
