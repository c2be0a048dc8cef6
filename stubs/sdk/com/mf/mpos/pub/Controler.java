/* Stand-in for the Morefun mpos SDK (a card-reader device): the commands to one stand-in M60 reader. The
 * reader reads the test card of standin.TestReader (setting "reader.card"), keeps the keys loaded into it
 * and does real DES/3DES with them (PIN blocks, UnionPay ECB MAC), and runs the test IC card's EMV trade to
 * the online request and then the issuer's answer. Every command answers at once; without a connection it
 * answers CONNDISCONNECT. Serial number: setting "reader.sn". */
package com.mf.mpos.pub;

import android.util.Log;

import com.mf.mpos.pub.result.CalMacResult;
import com.mf.mpos.pub.result.CalPinResult;
import com.mf.mpos.pub.result.EmvDealOnlineRspResult;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.LoadMainKeyResult;
import com.mf.mpos.pub.result.LoadWorkKeyResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.StartEmvResult;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.TestReader;

public class Controler {
	public interface IControlerListener {
		void device_Plugin(String address);

		void device_Plugout(String address);
	}

	public static IControlerListener listener;

	private static boolean connected;
	private static String address;
	/** 读卡器的密钥区，断开重连后仍在 */
	private static byte[] mainKey = TestReader.FACTORY_TMK;
	private static byte[] pinKey;
	private static byte[] macKey;
	/** 进行中的 EMV 交易数据 */
	private static Map<String, byte[]> emv;

	/** 连接读卡器；address 为 null 时是音频口读卡器 */
	public static synchronized boolean connectPos(String bluetoothAddress) {
		address = bluetoothAddress;
		connected = true;
		if (listener != null) {
			listener.device_Plugin(address);
		}
		return true;
	}

	public static synchronized boolean posConnected() {
		return connected;
	}

	public static void disconnectPos() {
		synchronized (Controler.class) {
			if (!connected) {
				return;
			}
			connected = false;
			emv = null;
		}
		if (listener != null) {
			listener.device_Plugout(address);
		}
	}

	public static void Destory() {
		disconnectPos();
		listener = null;
	}

	/** 复位读卡器回到待机画面；进行中的 EMV 交易由 EndEmv 结束 */
	public static void ResetPos() {
		// In this stub the call only writes a log line; the connection and the loaded keys are
		// left unchanged.
		Log.i("Controler", "reset");
	}

	/** 每条指令都立即完成，没有进行中的指令可取消 */
	public static void CancelComm() {
	}

	public static synchronized ReadPosInfoResult ReadPosInfo() {
		ReadPosInfoResult r = new ReadPosInfoResult();
		if (check(r.commResult = comm())) {
			// Only the serial number is set; the other fields of the result keep their defaults.
			r.sn = TestReader.sn("MF00000001");
		}
		return r;
	}

	public static synchronized LoadMainKeyResult LoadMainKey(CommEnum.MAINKEYENCRYPT encrypt,
			CommEnum.KEYINDEX index, CommEnum.MAINKEYTYPE type, byte[] key1, byte[] key2, byte[] checkValue) {
		LoadMainKeyResult r = new LoadMainKeyResult();
		if (check(r.commResult = comm())) {
			// encrypt, index and type are ignored. The first 8 bytes of key1 and of key2 form one
			// plaintext double-length key, which is kept only if its check value matches.
			byte[] key = Arrays.copyOf(key1, 16);
			System.arraycopy(key2, 0, key, 8, 8);
			r.loadResult = matches(key, checkValue);
			if (r.loadResult) {
				mainKey = key;
			}
		}
		return r;
	}

	/** data：PIN 密钥 16 + 校验值 4 + MAC 密钥 16（前 8 字节有效）+ 校验值 4，均由主密钥加密 */
	public static synchronized LoadWorkKeyResult LoadWorkKey(CommEnum.KEYINDEX index, CommEnum.WORKKEYTYPE type,
			byte[] data, int len) {
		LoadWorkKeyResult r = new LoadWorkKeyResult();
		if (check(r.commResult = comm()) && mainKey != null && len >= 40) {
			byte[] pik = TestReader.des(mainKey, Arrays.copyOfRange(data, 0, 16), false);
			byte[] mak = TestReader.des(mainKey, Arrays.copyOfRange(data, 20, 28), false);
			r.loadResult = matches(pik, Arrays.copyOfRange(data, 16, 20))
					&& matches(mak, Arrays.copyOfRange(data, 36, 40));
			if (r.loadResult) {
				pinKey = pik;
				macKey = mak;
			}
		}
		return r;
	}

	public static synchronized CalMacResult CalMac(CommEnum.MACALG alg, byte[] data, int len) {
		CalMacResult r = new CalMacResult();
		if (check(r.commResult = comm()) && macKey != null) {
			// alg is ignored; every MAC is the ECB MAC from TestReader.ecbMac over the first len
			// bytes.
			r.macvalue = TestReader.ecbMac(macKey, Arrays.copyOf(data, len));
		}
		return r;
	}

	public static synchronized CalPinResult CalPin(byte[] pin, String pan) {
		CalPinResult r = new CalPinResult();
		if (check(r.commResult = comm()) && pinKey != null) {
			r.pinBlock = TestReader.pinBlock(pinKey, new String(pin), pan);
		}
		return r;
	}

	/** 测试卡已刷过或已插入，立即报告 */
	public static synchronized OpenCardReaderResult OpenCardReader(String transName, long amount, int timeout,
			CommEnum.OPENCARDTYPE type, String screenShow) {
		OpenCardReaderResult r = new OpenCardReaderResult();
		if (check(r.commResult = comm())) {
			Log.i("Controler", "screen: " + transName + " " + screenShow);
			r.cardType = TestReader.icCard() ? CommEnum.SWIPECARDTYPE.ICCARD : CommEnum.SWIPECARDTYPE.MAGCARD;
		}
		return r;
	}

	/** 没有刷过磁条卡（插的是IC卡）时按超时应答 */
	public static synchronized ReadMagcardResult ReadMagcard(CommEnum.READCARDTRACK track, CommEnum.PANMASK mask) {
		ReadMagcardResult r = new ReadMagcardResult();
		if (check(r.commResult = comm())) {
			if (TestReader.icCard()) {
				r.commResult = CommEnum.COMMRET.TIMEOUT;
			} else {
				r.sPan = TestReader.PAN;
				r.sTrack2 = TestReader.track2('D');
				r.sExpData = TestReader.EXPIRY;
			}
		}
		return r;
	}

	public static synchronized StartEmvResult StartEmv(long amount, long otherAmount, CommEnum.TRANSTYPE type,
			CommEnum.ECASHPERMIT ecash, CommEnum.EMVEXECTYPE exec, CommEnum.FORCEONLINE forceOnline) {
		StartEmvResult r = new StartEmvResult();
		if (check(r.commResult = comm())) {
			if (TestReader.icCard()) {
				String transType = type == CommEnum.TRANSTYPE.FUNC_BALANCE ? "31"
						: type == CommEnum.TRANSTYPE.FUNC_VOID_SALE ? "20" : "00";
				emv = TestReader.emvOnline(amount, transType);
				r.execResult = CommEnum.STARTEMVRESULT.ONLINE;
			} else {
				r.execResult = CommEnum.STARTEMVRESULT.FAIL;
			}
		}
		return r;
	}

	public static synchronized GetEmvDataResult GetEmvData(CommEnum.TRANSTYPE type, boolean encrypt) {
		GetEmvDataResult r = new GetEmvDataResult();
		if (check(r.commResult = comm())) {
			// Without a StartEmv on an IC card since the last EndEmv or disconnect, this stub
			// answers TIMEOUT.
			if (emv == null) {
				r.commResult = CommEnum.COMMRET.TIMEOUT;
				return r;
			}
			Map<String, byte[]> f55 = new LinkedHashMap<String, byte[]>(emv);
			r.pan = TestReader.hexString(f55.remove("5A"));
			r.pansn = "0" + TestReader.hexString(f55.remove("5F34"));
			r.track2 = TestReader.hexString(f55.remove("57"));
			r.expiredate = TestReader.hexString(f55.remove("5F24")).substring(0, 4);
			r.tlvData = TestReader.tlv(f55);
		}
		return r;
	}

	/** onlineApproved：发卡行是否批准；data 为应答 55 域 */
	public static synchronized EmvDealOnlineRspResult EmvDealOnlineRsp(boolean onlineApproved, byte[] data, int len) {
		EmvDealOnlineRspResult r = new EmvDealOnlineRspResult();
		if (check(r.commResult = comm()) && emv != null) {
			TestReader.emvComplete(emv, onlineApproved);
			// A decline leaves authResult null; SUCC is the only other value this stub gives.
			r.authResult = onlineApproved ? CommEnum.EMVDEALONLINERSP.SUCC : null;
		}
		return r;
	}

	public static synchronized void EndEmv() {
		emv = null;
	}

	private static CommEnum.COMMRET comm() {
		return connected ? CommEnum.COMMRET.NOERROR : CommEnum.COMMRET.CONNDISCONNECT;
	}

	private static boolean check(CommEnum.COMMRET comm) {
		return comm == CommEnum.COMMRET.NOERROR;
	}

	private static boolean matches(byte[] key, byte[] checkValue) {
		return Arrays.equals(Arrays.copyOf(TestReader.kcv(key), checkValue.length), checkValue);
	}
}
