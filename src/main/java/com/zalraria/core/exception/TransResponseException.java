/*
 * Checked exception carrying a message only; callers must catch or declare it.
 */
package com.zalraria.core.exception;

/**
 * 交易响应无法处理（解包失败）或设备无法完成交易（如MAC计算失败）
 */
public class TransResponseException extends Exception {

	public TransResponseException(String message) {
		super(message);
	}
}
