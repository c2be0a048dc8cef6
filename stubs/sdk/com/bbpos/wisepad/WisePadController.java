/* Stand-in for the BBPOS WisePad SDK (a card-reader device): a reader reached over Bluetooth; connecting to the
 * given device is enough (no radio). It reads the one test card of standin.TestReader (magnetic or IC, from the
 * system property "reader.card") about a second after checkCard, reports its EMV KSN (serial number "reader.sn",
 * default 5100000001, then zeros), takes the master key encrypted with the reader's key-encryption key and the
 * session keys encrypted with the master key, makes the PIN block and the MAC with them and answers the issuer's
 * online result. Like the SDK it answers on the main thread, a moment after each request. */
package com.bbpos.wisepad;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.TestReader;

public class WisePadController {
	/** 读卡器出厂装入的密钥加密密钥，主密钥以它加密后注入 */
	private static final byte[] KEK = TestReader.hex("E252A9698590DA379ADC4A88E252724D");
	private static WisePadController instance;
	private WisePadControllerListener listener;
	private boolean connected;
	private volatile boolean cardCancelled;
	/** 读卡器内存：主密钥、PIN 密钥、MAC 密钥，当前IC卡交易的数据 */
	private byte[] tmk = TestReader.FACTORY_TMK, pik, mak;
	private Map<String, byte[]> emv;

	public enum BatteryStatus { LOW, CRITICALLY_LOW }

	public enum CheckCardMode { SWIPE, INSERT, SWIPE_OR_INSERT }

	public enum CheckCardResult { NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, MAG_HEAD_FAIL, NO_RESPONSE, TRACK2_ONLY, USE_ICC_CARD, TAP_CARD_DETECTED, KEY_ERROR }

	public enum ConnectionMode { BLUETOOTH_2, BLUETOOTH_4, AUDIO }

	public enum CurrencyCharacter { YUAN }

	public enum DisplayText { AMOUNT_OK_OR_NOT, APPROVED, CALL_YOUR_BANK, CANCEL_OR_ENTER, CARD_ERROR, DECLINED, ENTER_PIN, INCORRECT_PIN, INSERT_CARD, NOT_ACCEPTED, PIN_OK, PLEASE_WAIT, PROCESSING_ERROR, REMOVE_CARD, USE_CHIP_READER, USE_MAG_STRIPE, TRY_AGAIN, REFER_TO_YOUR_PAYMENT_DEVICE, TRANSACTION_TERMINATED, TRY_ANOTHER_INTERFACE, ONLINE_REQUIRED, PROCESSING, WELCOME, PRESENT_ONLY_ONE_CARD, CAPK_LOADING_FAILED, LAST_PIN_TRY, SELECT_ACCOUNT, ENTER_AMOUNT, INSERT_OR_TAP_CARD, APPROVED_PLEASE_SIGN, TAP_CARD_AGAIN, AUTHORISING, INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD, INSERT_OR_SWIPE_CARD, MULTIPLE_CARDS_DETECTED }

	public enum EmvOption { START }

	public enum EncryptionKeySource { BY_SERVER_8_BYTES_WORKING_KEY }

	public enum EncryptionKeyUsage { TAK }

	public enum EncryptionMethod { MAC_METHOD_2 }

	public enum EncryptionPaddingMethod { ZERO_PADDING }

	public enum Error { CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_RESET, UNKNOWN, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT, INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR, FAIL_TO_START_BTV2, FAIL_TO_START_BTV4, FAIL_TO_START_AUDIO, INVALID_FUNCTION_IN_CURRENT_MODE, COMM_LINK_UNINITIALIZED, BTV2_ALREADY_STARTED, BTV4_ALREADY_STARTED, BTV4_NOT_SUPPORTED }

	public enum PhoneEntryResult { ENTERED, TIMEOUT, CANCEL, WRONG_LENGTH, BYPASS }

	public enum PinEntryResult { ENTERED, BYPASS, CANCEL, TIMEOUT, KEY_ERROR, NO_PIN }

	public enum PinEntrySource { }

	public enum PrintResult { SUCCESS, NO_PAPER, WRONG_CMD, OVERHEAT, PRINTER_ERROR }

	public enum SessionError { }

	public enum StartEmvResult { SUCCESS }

	public enum TerminalSettingStatus { SUCCESS, TAG_NOT_FOUND, TLV_INCORRECT, LENGTH_INCORRECT, BOOTLOADER_NOT_SUPPORT }

	public enum TransactionResult { APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR, CARD_NOT_SUPPORTED, MISSING_MANDATORY_DATA, CARD_BLOCKED, INVALID_ICC_DATA, APPLICATION_BLOCKED, NO_EMV_APPS, ICC_CARD_REMOVED, CONDITION_NOT_SATISFIED }

	public enum TransactionType { GOODS, INQUIRY }

	public interface WisePadControllerListener {
		void onAudioDeviceNotFound();

		void onBatteryLow(BatteryStatus status);

		void onConnected(BluetoothDevice device);

		void onDevicePlugged();

		void onDeviceUnplugged();

		void onDisconnected();

		void onError(Error error, String message);

		void onPrintDataCancelled();

		void onPrintDataEnd();

		void onRequestAdviceProcess(String data);

		void onRequestCheckServerConnectivity();

		void onRequestClearDisplay();

		void onRequestDisplayText(DisplayText displayText);

		void onRequestFinalConfirm();

		void onRequestInsertCard();

		void onRequestOnlineProcess(String data);

		void onRequestPanConfirm();

		void onRequestPinEntry(PinEntrySource source);

		void onRequestPrintData(int index, boolean reprint);

		void onRequestReferProcess(String data);

		void onRequestSelectApplication(ArrayList<String> appLabels);

		void onRequestSetAmount();

		void onRequestTerminalTime();

		void onRequestVerifyID(String data);

		void onReturnAmount(Hashtable<String, String> data);

		void onReturnAmountConfirmResult(boolean confirmed);

		void onReturnApduResult(boolean isSuccess, String apdu, int apduLength);

		void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apdu);

		void onReturnBatchData(String tlv);

		void onReturnCAPKDetail(CAPK capk);

		void onReturnCAPKList(List<CAPK> capkList);

		void onReturnCAPKLocation(String location);

		void onReturnCancelCheckCardResult(boolean isSuccess);

		void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData);

		void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData);

		void onReturnDisableInjectMasterKey(boolean isSuccess);

		void onReturnDisableInputAmountResult(boolean isSuccess);

		void onReturnEmvCardBalance(boolean isSuccess, String tlv);

		void onReturnEmvCardDataResult(boolean isSuccess, String tlv);

		void onReturnEmvCardNumber(String cardNumber);

		void onReturnEmvLoadLog(String[] logs);

		void onReturnEmvReport(String tlv);

		void onReturnEmvReportList(Hashtable<String, String> data);

		void onReturnEmvTransactionLog(String[] logs);

		void onReturnEnableInputAmountResult(boolean isSuccess);

		void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> resultData);

		void onReturnEncryptPinResult(Hashtable<String, String> resultData);

		void onReturnInjectMasterKeyResult(boolean isSuccess, Hashtable<String, String> data);

		void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> data);

		void onReturnMagStripeCardNumber(CheckCardResult checkCardResult, String cardNumber);

		void onReturnPanConfirmResult(boolean isSuccess);

		void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String phoneNumber);

		void onReturnPinEntryResult(PinEntryResult result, Hashtable<String,String> pinBlockResult);

		void onReturnPowerOffIccResult(boolean isSuccess);

		void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);

		void onReturnPrintResult(PrintResult result);

		void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> data);

		void onReturnReadTerminalSettingResult(TerminalSettingStatus terminalSettingStatus, String tagValue);

		void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> data);

		void onReturnReversalData(String tlv);

		void onReturnScanResults(List<BluetoothDevice> devices);

		void onReturnStartEmvResult(StartEmvResult result, String ksn);

		void onReturnTransactionLog(String tlv);

		void onReturnTransactionResult(TransactionResult result);

		void onReturnTransactionResult(TransactionResult result, Hashtable<String, String> data);

		void onReturnUpdateCAPKResult(boolean isSuccess);

		void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> data);

		void onReturnUpdateTerminalSettingResult(TerminalSettingStatus terminalSettingStatus);

		void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> data);

		void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> apdus);

		void onReturnViposExchangeApduResult(String apdu);

		void onScanStopped();

		void onScanTimeout();

		void onSessionError(SessionError error, String message);

		void onSessionInitialized();

		void onWaitingForCard(CheckCardMode checkCardMode);

		void onWaitingReprintOrPrintNext();

	}

	public static synchronized WisePadController getInstance(Context context, WisePadControllerListener listener) {
		if (instance == null) {
			instance = new WisePadController();
		}
		instance.listener = listener;
		return instance;
	}

	/** 替身不写调试日志 */
	public static void setDebugLogEnabled(boolean enabled) {
	}

	/** 拆 TLV：键为十六进制标签，值为十六进制串；卡号（5A，去掉补位 F）另放在 "maskedPAN"，替身读卡器不掩码 */
	public static Hashtable<String, String> decodeTlv(String tlv) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		byte[] d = TestReader.hex(tlv);
		int i = 0;
		while (i < d.length) {
			int start = i;
			if ((d[i++] & 0x1F) == 0x1F) {
				while ((d[i++] & 0x80) != 0) {
				}
			}
			String tag = TestReader.hexString(Arrays.copyOfRange(d, start, i));
			int len = d[i++] & 0xFF;
			if (len > 0x80) {
				int n = len & 0x7F;
				len = 0;
				while (n-- > 0) {
					len = len << 8 | d[i++] & 0xFF;
				}
			}
			table.put(tag, TestReader.hexString(Arrays.copyOfRange(d, i, i + len)));
			i += len;
		}
		if (table.containsKey("5A")) {
			table.put("maskedPAN", table.get("5A").replace("F", ""));
		}
		return table;
	}

	/** 读卡器过一会儿在主线程应答 */
	private void answer(final long delayMs, final Runnable r) {
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(delayMs);
				} catch (InterruptedException e) {
				}
				new Handler(Looper.getMainLooper()).post(r);
			}
		}).start();
	}

	public void connect(final BluetoothDevice device) {
		answer(100, new Runnable() {
			public void run() {
				connected = true;
				listener.onConnected(device);
			}
		});
	}

	public void disconnect() {
		if (connected) {
			connected = false;
			answer(100, new Runnable() {
				public void run() {
					listener.onDisconnected();
				}
			});
		}
	}

	public void stopAudio() {
		disconnect();
	}

	public ConnectionMode getConnectionMode() {
		// This stub reports BLUETOOTH_2 for any connection, whatever link was used, and null once
		// disconnected.
		return connected ? ConnectionMode.BLUETOOTH_2 : null;
	}

	public void getDeviceInfo() {
		final Hashtable<String, String> info = new Hashtable<String, String>();
		// Only emvKsn is filled in here: the serial number followed by ten zeros. A caller asking
		// for any other device-info key gets null from the Hashtable.
		info.put("emvKsn", TestReader.sn("5100000001") + "0000000000");
		answer(100, new Runnable() {
			public void run() {
				listener.onReturnDeviceInfo(info);
			}
		});
	}

	/** 等待刷卡或插卡：IC卡报 ICC；磁条卡报 MCR 和卡号、有效期、二磁（替身不加密磁道，D 分隔） */
	public void checkCard(final Hashtable<String, Object> params) {
		cardCancelled = false;
		answer(0, new Runnable() {
			public void run() {
				listener.onWaitingForCard((CheckCardMode) params.get("checkCardMode"));
			}
		});
		// The requested checkCardMode is never read when choosing the result. The test card alone
		// decides, so an IC card is reported as ICC even for SWIPE mode unless
		// TestReader.chipSwiped is set.
		if (TestReader.icCard() && !TestReader.chipSwiped()) {
			cardAnswer(CheckCardResult.ICC, null);
		} else {
			Hashtable<String, String> data = new Hashtable<String, String>();
			data.put("PAN", TestReader.PAN);
			data.put("expiryDate", TestReader.EXPIRY);
			data.put("encTrack2", TestReader.track2('D'));
			cardAnswer(CheckCardResult.MCR, data);
		}
	}

	private void cardAnswer(final CheckCardResult result, final Hashtable<String, String> data) {
		answer(1000, new Runnable() {
			public void run() {
				if (!cardCancelled) {
					listener.onReturnCheckCardResult(result, data);
				}
			}
		});
	}

	public void cancelCheckCard() {
		// This stub never calls onReturnCancelCheckCardResult. The flag is read only when the
		// delayed card answer runs on the main thread, so a cancel at any time before then
		// suppresses it, and the next checkCard clears it.
		cardCancelled = true;
	}

	/** IC卡交易到联机：报卡号、二磁等效数据、有效期、卡序号，DF823E 里是 55 域数据 */
	public void startEmv(Hashtable<String, Object> params) {
		emv = TestReader.emvOnline(new BigDecimal((String) params.get("amount")).movePointRight(2).longValue(),
				params.get("transactionType") == TransactionType.INQUIRY ? "31" : "00");
		Map<String, byte[]> f55 = new LinkedHashMap<String, byte[]>(emv);
		Map<String, byte[]> online = new LinkedHashMap<String, byte[]>();
		for (String tag : Arrays.asList("5A", "57", "5F24", "5F34")) {
			online.put(tag, f55.remove(tag));
		}
		online.put("DF823E", TestReader.tlv(f55));
		final String tlv = TestReader.hexString(TestReader.tlv(online));
		answer(100, new Runnable() {
			public void run() {
				listener.onRequestOnlineProcess(tlv);
			}
		});
	}

	/** 发卡行应答交给卡片：8A 为应答码，null 表示终止交易 */
	public void sendOnlineProcessResult(String tlv) {
		final TransactionResult result;
		if (tlv == null) {
			result = TransactionResult.TERMINATED;
		} else {
			boolean approved = "00".equals(new String(TestReader.hex(decodeTlv(tlv).get("8A"))));
			TestReader.emvComplete(emv, approved);
			result = approved ? TransactionResult.APPROVED : TransactionResult.DECLINED;
		}
		answer(100, new Runnable() {
			public void run() {
				// The data table passed with the result is always empty in this stub.
				listener.onReturnTransactionResult(result, new Hashtable<String, String>());
			}
		});
	}

	/** 手机上输入的密码与卡号做成 PIN 块，用 PIN 密钥加密，结果在 "epb" */
	public void encryptPin(Hashtable<String, Object> params) {
		final Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("epb", TestReader.hexString(TestReader.pinBlock(pik, (String) params.get("pin"), (String) params.get("pan"))));
		answer(100, new Runnable() {
			public void run() {
				listener.onReturnEncryptPinResult(data);
			}
		});
	}

	/** 用 MAC 密钥（TAK）对十六进制数据 "data" 算 MAC，结果在 "mac" */
	public void encryptDataWithSettings(Hashtable<String, Object> params) {
		final Hashtable<String, String> data = new Hashtable<String, String>();
		// Only the data entry of params is read. The key usage, method and padding options are
		// ignored, and success is always reported.
		data.put("mac", new String(TestReader.ecbMac(mak, TestReader.hex((String) params.get("data")))));
		answer(100, new Runnable() {
			public void run() {
				listener.onReturnEncryptDataResult(true, data);
			}
		});
	}

	/** "mk"：主密钥被密钥加密密钥加密后的 16 字节 + 校验值（十六进制） */
	public void injectMasterKey(final Hashtable<String, String> params) {
		// The check value after the first 32 hex digits is not compared, so this stub reports
		// success for any key.
		tmk = TestReader.des(KEK, TestReader.hex(params.get("mk").substring(0, 32)), false);
		answer(100, new Runnable() {
			public void run() {
				listener.onReturnInjectMasterKeyResult(true, params);
			}
		});
	}

	/** "encPinKey"、"encMacKey"：被主密钥加密的 PIN 密钥（16 字节）、MAC 密钥（8 字节）+ 校验值 */
	public void injectSessionKey(final Hashtable<String, String> params) {
		// As with the master key, the check values of both session keys are not compared, and the
		// result is always true.
		pik = TestReader.des(tmk, TestReader.hex(params.get("encPinKey").substring(0, 32)), false);
		mak = TestReader.des(tmk, TestReader.hex(params.get("encMacKey").substring(0, 16)), false);
		answer(100, new Runnable() {
			public void run() {
				listener.onReturnInjectSessionKeyResult(true, params);
			}
		});
	}

	/** 以下四个是对读卡器询问的答复；替身读卡器不询问金额、最终确认、PIN、终端时间，所以无事可做 */
	public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType type,
			CurrencyCharacter[] currencyCharacters) {
	}

	public void sendFinalConfirmResult(boolean confirmed) {
	}

	public void sendPinEntryResult(String pin) {
	}

	public void sendTerminalTime(String terminalTime) {
	}
}
