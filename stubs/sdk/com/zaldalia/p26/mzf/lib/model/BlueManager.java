/* Stand-in for the DC (zaldalia) P27 reader SDK, BlueManager: a card reader reached over Bluetooth. Connecting to
 * the given address is enough (no radio). It reads the one test card of standin.TestReader (magnetic or IC, from
 * the system property "reader.card") about a second after the reader is opened, reports its serial number
 * ("reader.sn", default 2700000001), keeps the loaded keys in the reader (TMK; PIN and MAC keys decrypted with the
 * TMK), makes the PIN block and the MAC with them, and answers the issuer's online result. Results are maps:
 * "0000" holds the status ("0000" done, "0001" failed or cancelled), the other keys the data. */
package com.zaldalia.p26.mzf.lib.model;

import android.content.Context;

import com.zaldalia.p26.mzf.lib.inter.BlueStateListener;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.TestReader;

public class BlueManager {
	/** 读卡器内存：密钥在读卡器里，断开重连后仍在 */
	private static byte[] tmk = TestReader.FACTORY_TMK, pik, mak;
	private static Map<String, byte[]> emv;

	private final BlueStateListener listener;
	private boolean connected;
	private volatile boolean cancelled;

	private BlueManager(BlueStateListener listener) {
		this.listener = listener;
	}

	public static BlueManager creatBlueManager(Context context, BlueStateListener listener) {
		return new BlueManager(listener);
	}

	public void startConnect(String address) {
		connected = true;
		listener.conDeviceState(1, null);
	}

	public boolean isConnected() {
		return connected;
	}

	public void disconnectDevice() {
		if (connected) {
			connected = false;
			listener.conDeviceState(2, null);
		}
	}

	public void onDestroy() {
		connected = false;
	}

	public Map<String, String> getDeviceInfo() {
		Map<String, String> m = result("0000");
		m.put("06", TestReader.sn("2700000001"));
		return m;
	}

	/** 等待刷卡或插卡，"01" 为读卡方式：0x01 磁条卡，0x02 IC卡 */
	public Map<String, String> startCSwiper(char mode, int timeoutSec) {
		cancelled = false;
		for (int i = 0; i < 10 && !cancelled; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				cancelled = true;
			}
		}
		if (cancelled) {
			return result("0001");
		}
		Map<String, String> m = result("0000");
		m.put("01", String.valueOf((char) (TestReader.icCard() ? 0x02 : 0x01)));
		return m;
	}

	public void cancleTrans() {
		cancelled = true;
	}

	/** 刷卡所得：卡号、二磁（D 分隔，F 补位）、有效期 */
	public Map<String, String> getCardNumber() {
		Map<String, String> m = result("0000");
		m.put("05", padF(TestReader.PAN));
		m.put("0A", padF(TestReader.track2('D')));
		m.put("06", TestReader.EXPIRY);
		return m;
	}

	/** IC卡交易到联机：type 3 为撤销，其余为消费/查询；金额单位元 */
	public Map<String, String> dealPBOCStandTrans(int type, String amount) {
		if (!TestReader.icCard()) {
			return result("0001");
		}
		emv = TestReader.emvOnline(new BigDecimal(amount).movePointRight(2).longValue(), type == 3 ? "20" : "00");
		Map<String, byte[]> f55 = new LinkedHashMap<String, byte[]>(emv);
		Map<String, String> m = result("0000");
		for (String tag : new String[] { "5A", "5F34", "57", "5F24" }) {
			m.put(tag, TestReader.hexString(f55.remove(tag)));
		}
		m.put("55", TestReader.hexString(TestReader.tlv(f55)));
		return m;
	}

	/** 发卡行应答（应答码的字节、55域）交给卡片，批准则 "0000" */
	public Map<String, String> dealPBOCStandTrans_Two(byte[] authCode, byte[] field55) {
		boolean approved = "00".equals(new String(authCode));
		TestReader.emvComplete(emv, approved);
		return result(approved ? "0000" : "0001");
	}

	/** pinField 为不含卡号的 PIN 明文块，与刚读的卡号异或后用 PIN 密钥加密 */
	public Map<String, String> getPinBlock(byte[] pinField, int cardType) {
		String f = TestReader.hexString(pinField);
		String pin = f.substring(2, 2 + Integer.parseInt(f.substring(0, 2)));
		Map<String, String> m = result("0000");
		m.put("01", TestReader.hexString(TestReader.pinBlock(pik, pin, TestReader.PAN)));
		return m;
	}

	public Map<String, String> calcMac(int keyIndex, byte[] data, boolean check) {
		Map<String, String> m = result("0000");
		m.put("01", new String(TestReader.ecbMac(mak, data)));
		return m;
	}

	public void loadMainKey(int keyIndex, byte[] key, byte[] checkValue) {
		tmk = key;
	}

	/** keys：PIN 密钥密文 16 + 校验值 4 + MAC 密钥密文 8 + 8 + 校验值 4 */
	public boolean loadWorkKey(int keyIndex, byte[] keys, byte[] trackKey) {
		pik = TestReader.des(tmk, Arrays.copyOfRange(keys, 0, 16), false);
		mak = TestReader.des(tmk, Arrays.copyOfRange(keys, 20, 28), false);
		return true;
	}

	private static Map<String, String> result(String status) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("0000", status);
		return m;
	}

	private static String padF(String s) {
		return s.length() % 2 == 0 ? s : s + "F";
	}
}
