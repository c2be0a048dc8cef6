/* Stand-in for the itron reader SDK, BLECommandController (I21B card reader over Bluetooth LE): opening the given
 * address is enough (no radio). It reads the one test card of standin.TestReader (magnetic or IC, from the system
 * property "reader.card") about a second after statEmvSwiperI21, reports its KSN (the ASCII of its serial number,
 * "reader.sn", default 2100000001), takes the master key encrypted with the reader's key-encryption key and the
 * working keys encrypted with the master key, turns a PIN block made on the phone into one under its PIN key,
 * makes MACs and answers the issuer's online result. Commands answer when they return. */
package com.itron.protol.android;

import android.content.Context;

import com.itron.android.lib.SecurityUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.TestReader;

public class BLECommandController {
	/** 读卡器出厂装入的密钥加密密钥，主密钥以它加密后装入 */
	private static final byte[] KEK = TestReader.hex("19801980198019801206120612061206");
	private static BLECommandController instance;
	private CommunicationListener listener;
	private boolean connected;
	/** 读卡器内存：主密钥、PIN 密钥、MAC 密钥，当前IC卡交易的数据 */
	private byte[] tmk = TestReader.FACTORY_TMK, pik, mak;
	private Map<String, byte[]> emv;

	public static synchronized BLECommandController GetInstance(Context context, CommunicationListener listener) {
		if (instance == null) {
			instance = new BLECommandController();
		}
		instance.listener = listener;
		return instance;
	}

	/** true 为蓝牙 4.0；替身不用无线，无须区分 */
	public void setConectStyle(boolean ble) {
	}

	public int openDevice(String address) {
		connected = true;
		return 0;
	}

	public void closeDevice() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public CommandReturn getKsnI21() {
		CommandReturn r = new CommandReturn();
		r.ksn = TestReader.sn("2100000001").getBytes();
		return r;
	}

	/** 等待刷卡或插卡（amount 单位分），IC卡读到联机所需的 55 域数据；读卡期间关闭设备则返回失败 */
	public CommandReturn statEmvSwiperI21(byte mode, byte[] flow, byte[] random, String amount, byte[] extra,
			int timeoutSec, TransactionInfo info, ProtocolType type) {
		listener.onWaitingcard();
		for (int i = 0; i < 10 && connected; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		CommandReturn r = new CommandReturn();
		if (!connected) {
			r.Return_Result = 1;
			return r;
		}
		String track2 = TestReader.track2('D');
		r.Return_CardNo = TestReader.PAN.getBytes();
		r.Return_PSAMTrack = TestReader.hex(track2.length() % 2 == 0 ? track2 : track2 + "F");
		r.trackLengths = new byte[] { 0, (byte) r.Return_PSAMTrack.length, 0 };
		r.cardexpiryDate = TestReader.EXPIRY.getBytes();
		if (TestReader.icCard()) {
			r.CardType = 1;
			emv = TestReader.emvOnline(Long.parseLong(amount), info.type.type);
			Map<String, byte[]> f55 = new LinkedHashMap<String, byte[]>(emv);
			f55.keySet().removeAll(Arrays.asList("5A", "5F24", "5F34", "57"));
			r.CardSerial = emv.get("5F34");
			r.emvDataInfo = TestReader.tlv(f55);
		}
		return r;
	}

	public CommandReturn secondIssuanceRe(String authResult, byte[] field55) {
		CommandReturn r = new CommandReturn();
		boolean approved = "00".equals(authResult);
		TestReader.emvComplete(emv, approved);
		r.resultIC = approved ? 0 : 1;
		return r;
	}

	/** 手机上做的 PIN 块用 KSN 与 random 导出的一次性密钥解开，再用 PIN 密钥加密 */
	public CommandReturn transPin(byte[] random, byte[] encPin) {
		String ksn = TestReader.hexString(getKsnI21().ksn).substring(0, 16);
		byte[] key = new SecurityUtils().subKey(TestReader.hex(ksn + ksn), random);
		CommandReturn r = new CommandReturn();
		r.transPin = TestReader.des(pik, TestReader.des(key, encPin, false), true);
		return r;
	}

	public CommandReturn calculateMac(int keyIndex, int macType, int mode, byte[] random, byte[] extra, byte[] data) {
		CommandReturn r = new CommandReturn();
		r.Return_PSAMMAC = TestReader.ecbMac(mak, data);
		return r;
	}

	/** 主密钥（被密钥加密密钥加密）16 字节 + 校验值 4 字节 */
	public CommandReturn Get_TMK(byte[] tmkData) {
		tmk = TestReader.des(KEK, Arrays.copyOf(tmkData, 16), false);
		return new CommandReturn();
	}

	/** PIN 密钥密文 16 字节、MAC 密钥密文 8 字节（各带 4 字节校验值）、磁道密钥 */
	public CommandReturn Get_RenewKey(byte[] pinKey, byte[] macKey, byte[] trackKey) {
		pik = TestReader.des(tmk, Arrays.copyOf(pinKey, 16), false);
		mak = TestReader.des(tmk, Arrays.copyOf(macKey, 8), false);
		return new CommandReturn();
	}
}
