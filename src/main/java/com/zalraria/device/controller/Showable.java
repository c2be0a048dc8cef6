/*
 * Optional capability for readers with a screen: show text or clear it.
 */
package com.zalraria.device.controller;

/**
 * 带屏幕的刷卡器：显示文字、清屏
 */
public interface Showable {
	void showMessage(String message);

	void clearScreen();
}
