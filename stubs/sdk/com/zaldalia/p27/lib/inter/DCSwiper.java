/* Stand-in for the DC (zaldalia) P8 reader SDK, DCSwiper: a card reader with a keypad reached over Bluetooth.
 * Connecting to the given address is enough (no radio). It reads the one test card of standin.TestReader
 * (magnetic or IC, from the system property "reader.card") about a second after startSwiper, takes the PIN keyed
 * on its keypad from "reader.keys" (default 123456), reports its serial number as the KSN ("reader.sn", default
 * 0800000001), keeps the loaded keys (TMK; PIN and MAC keys decrypted with the TMK), makes the PIN block and the
 * MAC with them and answers the issuer's online result. Events go to the listener on the calling thread. */
package com.zaldalia.p27.lib.inter;

import android.content.Context;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.TestReader;

public class DCSwiper implements IDCSwiper {
	private static DCSwiper instance;
	/** 读卡器内存：密钥在读卡器里，断开重连后仍在 */
	private byte[] tmk = TestReader.FACTORY_TMK, pik, mak;
	private Map<String, byte[]> emv;
	private DCSwiperControllerListener listener;
	private boolean connected;
	/** 1 接触 2 IC 3 非接 4 接触余额查询 5 非接余额查询 */
	private int cardType = 2;
	private volatile boolean cancelled;

	public static synchronized DCSwiper getInstance(Context context) {
		if (instance == null) {
			instance = new DCSwiper();
		}
		return instance;
	}

	@Override
	public void setM_swiperControllerListener(DCSwiperControllerListener listener) {
		this.listener = listener;
	}

	@Override
	public void connectDevice(String address, long timeoutSec) {
		connected = true;
		listener.onDeviceConnected();
	}

	@Override
	public void disconnectDevice() {
		if (connected) {
			connected = false;
			listener.onDeviceDisconnected();
		}
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public void getDeviceInfo() {
		Map<String, String> info = new HashMap<String, String>();
		info.put("KSN", TestReader.sn("0800000001"));
		listener.onReturnDeviceInfo(info);
	}

	@Override
	public void setSwiperParameters(int type, Object value) {
		if (type == 1) {
			cardType = (Integer) value;
		}
	}

	/** 金额单位元；读到卡后回报卡信息，IC卡带上到联机为止的 55 域数据 */
	@Override
	public void startSwiper(String amount, long timeoutSec) {
		cancelled = false;
		listener.onWaitingForCardSwipe();
		for (int i = 0; i < 10 && !cancelled; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				cancelled = true;
			}
		}
		if (cancelled) {
			return;
		}
		listener.onDetectedCard();
		Map<String, String> info = new HashMap<String, String>();
		info.put("CARDNUMBER", TestReader.PAN);
		info.put("EXPIRED", TestReader.EXPIRY);
		info.put("TRACK2", TestReader.track2('D'));
		if (TestReader.icCard()) {
			emv = TestReader.emvOnline(new BigDecimal(amount).movePointRight(2).longValue(),
					cardType == 4 || cardType == 5 ? "31" : "00");
			Map<String, byte[]> f55 = new LinkedHashMap<String, byte[]>(emv);
			f55.keySet().removeAll(Arrays.asList("5A", "5F24", "5F34", "57"));
			info.put("ICCARDFLAG", "2");
			info.put("CRDSQN", "001");
			info.put("ICDATA", TestReader.hexString(TestReader.tlv(f55)));
		} else {
			info.put("ICCARDFLAG", "0");
		}
		listener.onReturnCardInfo(info);
	}

	@Override
	public void cancelTrans() {
		cancelled = true;
	}

	@Override
	public Map<String, String> dealPBOCStandTrans_Two(byte[] authCode, byte[] field55) {
		Map<String, String> m = new HashMap<String, String>();
		boolean approved = "00".equals(new String(authCode));
		TestReader.emvComplete(emv, approved);
		m.put("0000", approved ? "0000" : "0001");
		return m;
	}

	/** 在键盘上输入密码，PIN 块与刚读的卡号异或后用 PIN 密钥加密 */
	@Override
	public void getPinBlock(int timeoutSec) {
		listener.onReturnPinBlock(TestReader.hexString(TestReader.pinBlock(pik, TestReader.keys(), TestReader.PAN)));
	}

	@Override
	public String calcMac(byte[] data) {
		return new String(TestReader.ecbMac(mak, data));
	}

	@Override
	public boolean importMainKey(String key) {
		tmk = TestReader.hex(key);
		return true;
	}

	/** pinKey：PIN 密钥密文 16 字节 + 校验值；macKey：MAC 密钥密文 8 字节 + 8 字节 0 + 校验值（十六进制） */
	@Override
	public boolean importWorkingKey(String pinKey, String macKey, String trackKey) {
		pik = TestReader.des(tmk, TestReader.hex(pinKey.substring(0, 32)), false);
		mak = TestReader.des(tmk, TestReader.hex(macKey.substring(0, 16)), false);
		return true;
	}
}
