/* Stand-in for the DC (zaldalia) P8 reader SDK: the events a DCSwiper reports. */
package com.zaldalia.p27.lib.inter;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;

import java.util.List;
import java.util.Map;

public interface DCSwiperControllerListener {
	void onDeviceScanning();

	void onDeviceScanStopped();

	void onDeviceListRefresh(List<DcBleDevice> devices);

	void onDeviceConnected();

	void onDeviceDisconnected();

	void onDeviceConnectedFailed();

	void onWaitingForDevice();

	void onWaitingForCardSwipe();

	void onPressCancelKey();

	void onNeedInsertICCard();

	void onTimeout();

	void onDetectedCard();

	void onReturnCardInfo(Map<String, String> cardInfo);

	void onReturnPinBlock(String pinBlock);

	void onError(int errorCode);

	void onReturnDeviceInfo(Map<String, String> deviceInfo);
}
