/*
 * Callbacks covering device waiting, connection, scanning and scan-stop events, timeouts, card
 * detection by CardType2, and results delivered as string-keyed maps. It also covers errors as int
 * codes, a refreshed BleDevice list, a money string and cancel events.
 */
package com.zenrebex.anf01.lib.card;

import com.zenrebex.anf01.lib.bluetooth4.BleDevice;

import java.util.List;
import java.util.Map;

public abstract interface SwiperListener {
	public abstract void onWaitingForDevice();

	public abstract void onDeviceConnected();

	public abstract void onDeviceDisconnected();

	public abstract void onDeviceScanning();

	public abstract void onDeviceConnectedFailed();
	
	public abstract void onDeviceScanStopped();

	public abstract void onTimeout();

	public abstract void onWaitingForCardSwipe();

	public abstract void onDetectedCard(CardType2 cardType);

	/**
	 * The result code comes with the tag map, so an implementation should check the code before
	 * reading the tags.
	 */
	public abstract void onPBOCTwo(int decodeCardInfoResult,
			Map<String, String> cardInfoTags);

	public abstract void onError(int error);

	public abstract void onDeviceListRefresh(List<BleDevice> deviceList);

	public abstract void onReturnMoney(String money);

	public abstract void onNeedInsertICCard();

	public abstract void onReturnCardInfo(Map<String, String> cardInfoTags);

	public abstract void onCancleSwiper();

	public abstract void onPressCancleKey();

	public abstract void onReturnPinBlock(Map<String, String> pinBlockTags);
}
