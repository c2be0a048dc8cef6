/* Stand-in for the DC (zaldalia) P8 reader SDK: the reader commands; results arrive through the listener. */
package com.zaldalia.p27.lib.inter;

import java.util.Map;

public interface IDCSwiper {
	void setM_swiperControllerListener(DCSwiperControllerListener listener);

	void connectDevice(String address, long timeoutSec);

	void disconnectDevice();

	boolean isConnected();

	void getDeviceInfo();

	void setSwiperParameters(int type, Object value);

	void startSwiper(String amount, long timeoutSec);

	void cancelTrans();

	Map<String, String> dealPBOCStandTrans_Two(byte[] authCode, byte[] field55);

	void getPinBlock(int timeoutSec);

	String calcMac(byte[] data);

	boolean importMainKey(String key);

	boolean importWorkingKey(String pinKey, String macKey, String trackKey);
}
