/*
 * Optional capability for readers with a PIN pad: pinInput collects the PIN on the device and
 * cancelPinInput aborts it.
 */
package com.zalraria.device.controller;

import android.os.Handler;

/**
 * 带密码键盘的刷卡器：在设备上输入密码，PIN密文以消息 29 发给 handler
 */
public interface PinInputable {
	void pinInput(Handler handler, String pan, String message);

	void cancelPinInput();
}
