/*
 * Contract for every card-reader controller. init supplies the Android context and the
 * DeviceListener. connect and disConnect manage the link. The remaining methods do card reading,
 * PIN entry, the EMV flow, MAC and encryption, and key loading on the connected device. In the
 * shown implementations, connect reports its outcome through the listener passed to init, so init
 * has to be called before connect.
 */
package com.zalraria.device.controller;

import android.content.Context;
import android.os.Handler;

import com.zalraria.device.DeviceType;
import com.zalraria.device.listener.DeviceListener;
import com.zalraria.device.listener.EmvControllerListener;
import com.zalraria.device.resources.BluetoothDeviceContext;

import java.math.BigDecimal;

/**
 * 刷卡器控制器。读卡、密码、IC卡流程的结果以消息发给传入的 Handler 或回调 EmvControllerListener，
 * 连接状态回调 init 时给的 DeviceListener。
 */
public interface DeviceController {
	void init(Context context, DeviceListener deviceListener);

	void connect(BluetoothDeviceContext deviceContext);

	void disConnect(boolean isUser);

	boolean isConnected();

	String getSN();

	DeviceType getDeviceType();

	void openCardReader(Handler handler, String transName, String message, long amount);

	void cancelCardReader();

	/**
	 * @param transType 0 消费，2 撤销，31 余额查询
	 * @param amount 金额（元），可为 null
	 */
	void startEmv(EmvControllerListener listener, int transType, BigDecimal amount);

	/**
	 * Takes the host response code and the response's field 55 bytes; Field_55_Load pulls tags 91
	 * and 72 out of the same kind of data.
	 */
	void secondIssuance(String respCode, byte[] field55Data);

	void cancelEmv();

	/**
	 * Returns the computed bytes directly instead of posting a Handler message like openCardReader
	 * and encryptPin.
	 */
	byte[] calcMac(byte[] data);

	byte[] encrypt(int keyIndex, byte[] data);

	void encryptPin(Handler handler, String pan, String pin);

	void loadMainKey(byte[] mainKey, byte[] checkValue);

	void updateWorkingKey(byte[] workingKey);

	void onDestroy();
}
