/*
 * Drives a WisePad card reader for payment trades: it connects over Bluetooth, reads swiped or
 * chip cards, runs the EMV flow, injects master and working keys, encrypts PINs and computes MACs.
 * Requests go out through the static WisePadController. Every answer comes back asynchronously
 * through the inner listener, which either turns it into numbered messages for
 * TradeProcess.instance, calls the current EmvControllerListener, or wakes a thread blocked in
 * calcMac or getSN. Fields such as result, amt, ProcessingCode and checkCardMode carry state from
 * a request method to the callbacks that finish it. init must run first with an Activity context,
 * since it creates the reader and registers the listener on the UI thread.
 */
package com.zalraria.device.controller;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bbpos.wisepad.CAPK;
import com.bbpos.wisepad.WisePadController;
import com.bbpos.wisepad.WisePadController.BatteryStatus;
import com.bbpos.wisepad.WisePadController.CheckCardMode;
import com.bbpos.wisepad.WisePadController.CheckCardResult;
import com.bbpos.wisepad.WisePadController.ConnectionMode;
import com.bbpos.wisepad.WisePadController.CurrencyCharacter;
import com.bbpos.wisepad.WisePadController.DisplayText;
import com.bbpos.wisepad.WisePadController.EmvOption;
import com.bbpos.wisepad.WisePadController.EncryptionKeySource;
import com.bbpos.wisepad.WisePadController.EncryptionKeyUsage;
import com.bbpos.wisepad.WisePadController.EncryptionMethod;
import com.bbpos.wisepad.WisePadController.EncryptionPaddingMethod;
import com.bbpos.wisepad.WisePadController.Error;
import com.bbpos.wisepad.WisePadController.PhoneEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntrySource;
import com.bbpos.wisepad.WisePadController.PrintResult;
import com.bbpos.wisepad.WisePadController.SessionError;
import com.bbpos.wisepad.WisePadController.StartEmvResult;
import com.bbpos.wisepad.WisePadController.TerminalSettingStatus;
import com.bbpos.wisepad.WisePadController.TransactionResult;
import com.bbpos.wisepad.WisePadController.TransactionType;
import com.bbpos.wisepad.WisePadController.WisePadControllerListener;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.util.ISOUtils;
import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.core.util.TLVUtils;
import com.zalraria.device.DeviceType;
import com.zalraria.device.ReadCardResult;
import com.zalraria.device.annotation.ControllerAmnotation;
import com.zalraria.device.bbpos.uitl.TripleDES;
import com.zalraria.device.listener.DeviceListener;
import com.zalraria.device.listener.EmvControllerListener;
import com.zalraria.device.resources.BluetoothDeviceContext;
import com.zalraria.trades.SignInTrans;
import com.zalraria.trades.TradeProcess;
import com.zalraria.trades.TransHandlerListener;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.DialogUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Marked with DeviceType.BBPOS through ControllerAmnotation; the reader and a few key fields are
 * static, so all instances share one device while each keeps its own trade state.
 */
@ControllerAmnotation(DeviceType.BBPOS)
public class BBPOSController extends AbstractDeviceController {
	/**
	 * Single reader shared by all instances and replaced on each init call; every request method
	 * uses it, so none of them may run before init's UI-thread task has run.
	 */
	protected static WisePadController wisePadController;
	/**
	 * Callback sink created in init; its methods read and write this instance's fields.
	 */
	private MyWisePadControllerListener listener;
	/**
	 * Hex key that loadMainKey passes to TripleDES.encrypt together with the plain main key to
	 * produce the encrypted key sent to the reader.
	 */
	protected static String keyEncryptedKey = "E252A9698590DA379ADC4A88E252724D";
	/**
	 * KSN from the last successful chip power-on, shared by all instances.
	 */
	protected static String ksn = "";
	/**
	 * Filled from the uid entry of each device info reply.
	 */
	private String uid = null;
	Hashtable<String, String> mdecodeData = null;
	/**
	 * Card data for the current trade. openCardReader and onReturnEmvCardDataResult replace it,
	 * setCardResult fills it, and onRequestOnlineProcess hands it to the EMV listener, so
	 * setCardResult needs it to be non-null.
	 */
	ReadCardResult result = null;
	/**
	 * 主线程的handler用于传递消息给主线程
	 */
	Handler mmhandler = TradeProcess.instance;

	/**
	 * Set by init; it is cast to Activity for runOnUiThread and, in onError, to BaseActivity for
	 * the sign-in dialog.
	 */
	Context context = null;

	/**
	 * True while the next INPUT_INVALID error may still show the sign-in prompt; onError clears it
	 * after showing the prompt once, and init and updateWorkingKey set it again.
	 */
	boolean signInPromptPending = true;
	/**
	 * Listener of the EMV run started last by startEmv; the online, finished and error callbacks
	 * report to it.
	 */
	EmvControllerListener lastEmvControllerListener;
	/**
	 * Changed only by onConnected and onDisconnected; connect skips its work while it is true.
	 */
	boolean isBluetoothConnected = false;
	/**
	 * Replaced by each calcMac call; callbacks post code 1 with the MAC text, or an empty code 0,
	 * to release the waiting caller.
	 */
	Handler getMacHandler = null;
	/**
	 * MAC handed from the main-thread handler to calcMac; null means no MAC was produced.
	 */
	byte[] mac = null;
	boolean updateWorkKeyResult = false;
	/**
	 * When true, onRequestFinalConfirm rejects the final confirmation; openCardReader clears it
	 * before each card read.
	 */
	protected static boolean isPinCanceled = false;
	/**
	 * Card check mode set by openCardReader and reused by startEmv and by the EMV restart, so it
	 * stays null until a card read has been started.
	 */
	private static CheckCardMode checkCardMode;
	int mCardType = 0;
	/**
	 * Amount text saved by startEmv so that onRequestSetAmount can send it again when the reader
	 * asks.
	 */
	String amt = "0";
	/**
	 * Processing code saved by startEmv; 31 selects an inquiry in both startEmv and
	 * onRequestSetAmount, and any other value selects a goods sale.
	 */
	int ProcessingCode = 0;
	int idx = 0;
	/**
	 * Serial returned by getSN, written on the main thread by getSnHandler.
	 */
	String SN = null;
	/**
	 * Replaced by each getSN call; onReturnDeviceInfo posts to it, so it must be set before the
	 * device info reply arrives.
	 */
	Handler getSnHandler = null;

	/**
	 * Asks the reader for an 8-byte MAC over the hex-encoded data, using the session MAC key
	 * (TAK), zero padding and a zero initial vector, then blocks until a callback answers. The
	 * result holds the ASCII bytes of the MAC text, not the decoded hex: onReturnEncryptDataResult
	 * cuts a 16-character reply to 8 characters, so "1A2B3C4D" comes back as those 8 characters'
	 * bytes. It returns null on failure and must not run on the main thread, where the handler it
	 * waits for runs.
	 */
	@Override
	public byte[] calcMac(byte[] data) {
		try {
			Hashtable<String, Object> param = new Hashtable<String, Object>();
			param.put("data", ISOUtils.hexString(data));
			param.put("encryptionMethod", EncryptionMethod.MAC_METHOD_2);
			param.put("encryptionKeySource",
					EncryptionKeySource.BY_SERVER_8_BYTES_WORKING_KEY);
			param.put("encryptionPaddingMethod",
					EncryptionPaddingMethod.ZERO_PADDING);
			param.put("macLength", "8");
			param.put("randomNumber", "0123456789ABCDEF");
			param.put("keyUsage", EncryptionKeyUsage.TAK);
			param.put("initialVector", "0000000000000000");

			// The answer arrives on the main thread; the caller (a reused pool thread) only waits for it. A Looper
			// prepared here failed on the thread's second call and returned the previous MAC.
			final java.util.concurrent.CountDownLatch answered = new java.util.concurrent.CountDownLatch(1);
			// Code 1 carries the MAC text and any other code leaves mac null; either way the latch
			// is released, so a single reply ends the wait.
			getMacHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 1) {
						String macStr = msg.obj.toString();
						BBPOSController.this.mac = macStr.getBytes();
					}
					answered.countDown();
				}
			};
			// Cleared before the request so that an error reply, which posts no text, makes
			// calcMac return null rather than an earlier MAC.
			BBPOSController.this.mac = null;
			wisePadController.encryptDataWithSettings(param);
			// Waits with no time limit; only onReturnEncryptDataResult and onError post to
			// getMacHandler, and a successful reply without a mac entry posts nothing.
			answered.await();
		} catch (Exception e) {
			// Any exception, including an interrupted wait, also yields null.
			mac = null;
		}
		return mac;
	}

	@Override
	public void cancelCardReader() {
		// The reader answers through onReturnCancelCheckCardResult, which only logs.
		wisePadController.cancelCheckCard();

	}

	@Override
	public void cancelEmv() {
		System.err.println("结束标准流程 取消输入密码");
		// Ends the EMV run by giving the reader a null online result in place of the server answer
		// that secondIssuance would send.
		wisePadController.sendOnlineProcessResult(null);
	}

	@Override
	public void connect(final BluetoothDeviceContext devcie) {
		// Returns at once while the connected flag is set; a connect that never reaches
		// onConnected leaves the flag false, so a later call tries again.
		if (isConnected()) {
			return;
		}

		// The reader connect is started on the UI thread, and both failures there and failures to
		// post are reported through deviceListener.onConnectFailed; success is reported later by
		// onConnected.
		try {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						wisePadController.connect(devcie.getBluetoothDevice());
					} catch (Exception e) {
						deviceListener.onConnectFailed(e);
					}
				}
			});
		} catch (Exception e) {
			deviceListener.onConnectFailed(e);
		}
	}

	@Override
	public void disConnect(boolean print) {
		stopConnection();
	}

	@Override
	public byte[] encrypt(int type, byte[] data) {
		return null;
	}

	/**
	 * Passes the PIN and pressAtmTip, sent as the pan entry, to the reader; the PIN block comes
	 * back through onReturnEncryptPinResult as TradeProcess message 29.
	 */
	@Override
	public void encryptPin(Handler handler, String pressAtmTip, String pin) {

		Hashtable<String, Object> param = new Hashtable<String, Object>();
		param.put("pin", pin);
		param.put("pan", pressAtmTip);
		wisePadController.encryptPin(param);
	}

	/**
	 * Requests device info and blocks until onReturnDeviceInfo posts the EMV KSN, then returns it
	 * cut to at most 10 characters, so a 20-character KSN keeps its first 10. Like calcMac, it
	 * must not run on the main thread; only the device info reply releases the wait.
	 */
	@Override
	public String getSN() {
		try {
			final java.util.concurrent.CountDownLatch answered = new java.util.concurrent.CountDownLatch(1);
			getSnHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 1) {
						 SN = msg.obj.toString();
						 if (SN != null && SN.length() > 10){
							 SN = SN.substring(0, 10);
						 }
					}
					answered.countDown();
				}
			};
			wisePadController.getDeviceInfo();

			answered.await();
		} catch (Exception e) {
		}
		return SN;
	}

	/**
	 * Calls super.init first and then re-arms the sign-in prompt. The reader is created in a task
	 * posted to the UI thread, so that happens after init returns.
	 */
	@Override
	public void init(final Context context, DeviceListener deviceListener) {
		super.init(context, deviceListener);
		this.context = context;
		signInPromptPending = true;
		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// 每个新控制器都把自己的监听交给读卡器，否则回调仍到第一个控制器
				listener = new MyWisePadControllerListener();
				wisePadController = WisePadController.getInstance(context,
						listener);
				WisePadController.setDebugLogEnabled(true);
			}
		});

	}

	@Override
	public boolean isConnected() {
		return isBluetoothConnected;
	}

	/**
	 * Checks the main key against its check value before injecting it. The upper-cased result of
	 * TripleDES.encrypt on the zero string and the main key's hex must equal the check value's
	 * hex, length included, or a DeviceRTException stops the load. The mk entry is the main key
	 * encrypted with keyEncryptedKey followed by that check text, sent with key management type 0;
	 * onReturnInjectMasterKeyResult fails the trade if the reader rejects it.
	 */
	@Override
	public void loadMainKey(byte[] mainKey, byte[] checkValue) {
		String strMainKey = ISOUtils.hexString(mainKey);
		String strMainKeyVal = TripleDES.encrypt("0000000000000000", strMainKey).toUpperCase();
		String toCheckVal = ISOUtils.hexString(checkValue);
		if (!strMainKeyVal.equals(toCheckVal)) {
			throw new DeviceRTException(0, "主秘钥校验失败！");
		}

		
		String encKey = TripleDES.encrypt(strMainKey, keyEncryptedKey);
		Hashtable<String, String> param = new Hashtable<String, String>();
		param.put("keyManagementType", "0");
		param.put("mk", encKey + strMainKeyVal);
		wisePadController.injectMasterKey(param);
		
	}

	@Override
	public void onDestroy() {
		stopConnection();
	}

	/**
	 * Starts a swipe-or-insert card check on a new thread and returns at once; the outcome comes
	 * back through onReturnCheckCardResult as TradeProcess messages. It clears isPinCanceled, and
	 * the thread gives result a fresh ReadCardResult so data from an earlier card does not carry
	 * over.
	 */
	@Override
	public void openCardReader(final Handler handler, final String firstTip,
			final String secondTip, final long amount) {
		isPinCanceled = false;
		new Thread(new Runnable() {

			@Override
			public void run() {
				result = new ReadCardResult();
				// Setting the static mode here means the null check below always passes, and later
				// startEmv calls reuse this mode.
				checkCardMode = CheckCardMode.SWIPE_OR_INSERT;
				Hashtable<String, Object> param = new Hashtable<String, Object>();
				if (checkCardMode != null) {
					param.put("checkCardMode", checkCardMode);
					param.put("enableDisplayText", false);
				}
				wisePadController.checkCard(param);
			}
		}).start();

	}

	/**
	 * Sends the server answer back to the chip so the reader can finish EMV. The answer is a fixed
	 * tag 8A entry with two value bytes, followed by tag 91 from field 55 rebuilt as tag, length
	 * bytes from ISOUtils.intToBytes, and value; it is followed by nothing when 91 is absent or
	 * rebuilding it throws. It acts only once startEmv has set a listener, and the outcome arrives
	 * at onReturnTransactionResult.
	 */
	@Override
	public void secondIssuance(String field60, byte[] field55) {
		System.err.println("-------secondIssuance");
		if (lastEmvControllerListener != null) {
			String str = "";
			Map<String, TLVUtils.TLV> map = TLVUtils.unpack2Map(field55);
			try {
				TLVUtils.TLV tlv = map.get("91");
				str = (tlv != null) ? tlv.getTag() + ISOUtils.hexString(ISOUtils.intToBytes(tlv.getLength(), true)) + tlv.getValue() : "";
			} catch (Exception e) {
			}

			wisePadController.sendOnlineProcessResult("8A023030" + str);
		}
	}

	/**
	 * Copies EMV tag values into result, which must already exist. maskedPAN becomes the card
	 * number, 5F34 with a leading 0 the sequence number ("01" becomes "001", a missing tag becomes
	 * empty), 5F24 the effective date, tag 57 the track 2 data, and a trimmed DF823E the field 55
	 * data. Each part that may throw is guarded on its own, so a bad tag 57 or DF823E only leaves
	 * that part unset.
	 */
	public void setCardResult(Hashtable<String, String> decodeData) {
		Object[] lstKey = decodeData.keySet().toArray();
		Arrays.sort(lstKey);
		String str = "";
		for (Object s : lstKey) {
			str += s + ": " + decodeData.get(s) + "\n";
		}

		String cardNumber = decodeData.get("maskedPAN");
		try {
			// Upper-casing before the null check means a missing tag 57 throws and is caught,
			// which skips the track. For example, 6222D2512F becomes 6222=2512.
			String s = decodeData.get("57").toUpperCase();
			if (s != null) {
				// 去掉57域的尾F ，还有D变为=
				s = s.replace("D", "=");
				s = s.replace("F", "");
				result.setSecondTrackData(s);
			}
		} catch (Exception e) {
		}

		String F262 = decodeData.get("encTrack2EqRandomNumber");

		String cardSeqNo = decodeData.get("5F34") == null ? "" : "0"
				+ decodeData.get("5F34");

		String cardSeqNo1 = decodeData.get("99");
		result.setCardNo(cardNumber);
		result.setCardSequenceNumber(cardSeqNo);
		result.setEffectiveDate(decodeData.get("5F24"));
		try {
			// DF823E holds a TLV list; tags 9F09, 9F1E, 9F35 and 9F41 are dropped and the rest are
			// repacked as field 55 bytes.
			if (decodeData.get("DF823E") != null) {
				Map<String, TLVUtils.TLV> map = TLVUtils
						.unpack2Map(ISOUtils.hex2byte(decodeData.get("DF823E")));
				
				map.remove("9F09");
				map.remove("9F1E");
				map.remove("9F35");
				map.remove("9F41");
				byte[]  field55Data = ISOUtils.hex2byte(TLVUtils.pack(map));
				
				result.setField55Data(field55Data);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Stores the listener, amount text and processing code for later callbacks. It then starts EMV
	 * with a goods or inquiry type, currency 156 (the ISO 4217 numeric code for the Chinese yuan),
	 * no cashback and the terminal time. A null amount is sent as "0"; otherwise
	 * BigDecimal.toString is used, so 12.50 is sent as "12.50".
	 */
	@Override
	public void startEmv(EmvControllerListener transHandler, int p,
			BigDecimal amount) {
		this.lastEmvControllerListener = transHandler;
		amt = "0";
		if (amount != null) {
			amt = amount.toString();
		}
		ProcessingCode = p;
		Hashtable<String, Object> param = new Hashtable<String, Object>();
		param.put("emvOption", EmvOption.START);
		CurrencyCharacter[] currencyCharacters = { CurrencyCharacter.YUAN };
		if (p == 31) {
			// 查询余额
			param.put("transactionType", TransactionType.INQUIRY);
		} else {
			param.put("transactionType", TransactionType.GOODS);
		}
		param.put("amount", amt);
		param.put("cashbackAmount", "0");
		param.put("currencyCode", "156");
		param.put("currencyCharacters", currencyCharacters);
		// Twelve digits with a two-digit year first, the same format onRequestTerminalTime sends.
		param.put("terminalTime", new SimpleDateFormat("yyMMddHHmmss").format(Calendar.getInstance().getTime()));
		// checkCardMode is set only by openCardReader, so before any card read it is null and the
		// mode is left out.
		if (checkCardMode != null) {
			param.put("checkCardMode", checkCardMode);
			param.put("enableDisplayText", false);
		}
		wisePadController.startEmv(param);
	}

	// 断开连接
		public void stopConnection() {
			// Every connection mode is closed with disconnect except audio, which uses stopAudio;
			// the connected flag is cleared only when onDisconnected arrives.
			ConnectionMode ret = wisePadController.getConnectionMode();
			if (ret == ConnectionMode.BLUETOOTH_2) {
				wisePadController.disconnect();
			} else if (ret == ConnectionMode.BLUETOOTH_4) {
				wisePadController.disconnect();
			} else if (ret == ConnectionMode.AUDIO) {
				wisePadController.stopAudio();
			} else {
				wisePadController.disconnect();
			}
		}
		
	/**
	 * Splits the server key block by fixed offsets. Bytes 0-15 are the PIN key, 16-19 its check
	 * value, 20-27 the MAC key, 28-35 are skipped, and 36-39 are the MAC key check value, so data
	 * needs at least 40 bytes or arraycopy throws. The PIN key with its check value is sent as
	 * both the data key and the PIN key, and the MAC key with its own check value as the MAC key.
	 * onReturnInjectSessionKeyResult fails the trade if the reader rejects them.
	 */
	@Override
	public void updateWorkingKey(byte[] data) {
		signInPromptPending = true;
		int idx = 0;
		byte[] bdk = new byte[16];
		byte[] macKey = new byte[8];
		byte[] pinKeyCV = new byte[4];
		byte[] macKeyCV = new byte[4];
		System.arraycopy(data, 0, bdk, 0, bdk.length);
		idx += bdk.length;
		System.arraycopy(data, idx, pinKeyCV, 0, pinKeyCV.length);
		idx += pinKeyCV.length;
		System.arraycopy(data, idx, macKey, 0, macKey.length);
		// Steps past the MAC key and the 8 bytes after it: 20 + 8 + 8 = 36.
		idx += 8 + macKey.length;
		System.arraycopy(data, idx, macKeyCV, 0, macKeyCV.length);
		idx += macKeyCV.length;
		
		String PIN = ISOUtils.hexString(bdk);
		String MAC = ISOUtils.hexString(macKey);
		String PINCV = ISOUtils.hexString(pinKeyCV);
		String MACCV =  ISOUtils.hexString(macKeyCV);
		System.out.println("pinkeycv:"+PINCV);

		System.out.println("mackeycv:"+MACCV);
		Hashtable<String, String> param = new Hashtable<String, String>();
		param.put("encDataKey", PIN + PINCV );
		param.put("encPinKey", PIN + PINCV );
		param.put("encMacKey", MAC + MACCV );
		wisePadController.injectSessionKey(param);
	}

	/**
	 * Receives every reader callback for this controller. Most only log, while the card, EMV, key,
	 * encryption and connection callbacks update the controller's fields or notify TradeProcess,
	 * the EMV listener or a waiting thread.
	 */
	class MyWisePadControllerListener implements WisePadControllerListener {

		@Override
		public void onAudioDeviceNotFound() {
			System.err.println("-------onAudioDeviceNotFound");
		}

		@Override
		public void onBatteryLow(BatteryStatus status) {
			System.err.println("-------onBatteryLow");
			// Only a critically low battery fails the current trade and disconnects; LOW is
			// ignored.
			if (status == BatteryStatus.LOW) {

			} else if (status == BatteryStatus.CRITICALLY_LOW) {
				try {
					TradeProcess.instance.transFails("电量不足,请充电！");
					stopConnection();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onConnected(BluetoothDevice device) {
			System.err.println("-------onConnected");
			// Set before onConnectSuccess so isConnected already reports true to code reacting to
			// that call.
			isBluetoothConnected = true;
			deviceListener.onConnectSuccess();
		}

		@Override
		public void onDevicePlugged() {
			System.err.println("-------onDevicePlugged");
		}

		@Override
		public void onDeviceUnplugged() {
			System.err.println("-------onDeviceUnplugged");
		}

		@Override
		public void onDisconnected() {
			System.err.println("-------onDisconnected");
			isBluetoothConnected = false;
			// TradeProcess receives code 9 for the lost link.
			mmhandler.sendEmptyMessage(9);

		}

		@Override
		public void onError(Error error, String message) {
			String errorMessage = "";
			// Maps each known error to a localized string from the app resources; other errors
			// fall back to the reader's own message with a prefix.
			if (error == Error.CMD_NOT_AVAILABLE) {
				errorMessage = context
						.getString(R.string.command_not_available);
			} else if (error == Error.TIMEOUT) {
				errorMessage = context.getString(R.string.device_no_response);
			} else if (error == Error.DEVICE_RESET) {
				errorMessage = context.getString(R.string.device_reset);
			} else if (error == Error.UNKNOWN) {
				errorMessage = context.getString(R.string.unknown_error);
			} else if (error == Error.DEVICE_BUSY) {
				errorMessage = context.getString(R.string.device_busy);
			} else if (error == Error.INPUT_OUT_OF_RANGE) {
				errorMessage = context.getString(R.string.out_of_range);
			} else if (error == Error.INPUT_INVALID_FORMAT) {
				errorMessage = context.getString(R.string.invalid_format);
			} else if (error == Error.INPUT_ZERO_VALUES) {
				errorMessage = context.getString(R.string.zero_values);
			} else if (error == Error.INPUT_INVALID) {
				errorMessage = context.getString(R.string.input_invalid);
			} else if (error == Error.CASHBACK_NOT_SUPPORTED) {
				errorMessage = context.getString(R.string.cashback_not_supported);
			} else if (error == Error.CRC_ERROR) {
				errorMessage = context.getString(R.string.crc_error);
			} else if (error == Error.COMM_ERROR) {
				errorMessage = context.getString(R.string.comm_error);
			} else if (error == Error.FAIL_TO_START_BTV2) {
				errorMessage = context
						.getString(R.string.fail_to_start_bluetooth_v2);
			} else if (error == Error.FAIL_TO_START_BTV4) {
				errorMessage = context
						.getString(R.string.fail_to_start_bluetooth_v4);
			} else if (error == Error.FAIL_TO_START_AUDIO) {
				errorMessage = context.getString(R.string.fail_to_start_audio);
			} else if (error == Error.INVALID_FUNCTION_IN_CURRENT_MODE) {
				errorMessage = context.getString(R.string.invalid_function);
			} else if (error == Error.COMM_LINK_UNINITIALIZED) {
				errorMessage = context.getString(R.string.comm_link_uninitialized);
			} else if (error == Error.BTV2_ALREADY_STARTED) {
				errorMessage = context
						.getString(R.string.bluetooth_2_already_started);
			} else if (error == Error.BTV4_ALREADY_STARTED) {
				errorMessage = context
						.getString(R.string.bluetooth_4_already_started);
			} else if (error == Error.BTV4_NOT_SUPPORTED) {
				errorMessage = context
						.getString(R.string.bluetooth_4_not_supported);
			} else {
				errorMessage = "错误讯息：" + message;
			}
			// Releases any calcMac wait with no MAC; posting to a handler from an earlier call
			// only counts down a latch already at zero.
			if (getMacHandler != null) {
				getMacHandler.sendEmptyMessage(0);
			}
			// INPUT_INVALID leads to the sign-in prompt instead of a failed trade. The prompt
			// appears once until init or updateWorkingKey re-arms signInPromptPending, and
			// tradeToken is cleared before the dialog is shown.
			if (error == Error.INPUT_INVALID){
				if (signInPromptPending) {
					signInPromptPending = false;
					TradeProcess.instance.tradeToken = null;
					TradeProcessDialog
							.show((BaseActivity) context,
									TradeProcessDialog.TradeStatus.TRADE_FAILED,
									"请签到", errorMessage, true, true, "签到",
									new DialogUtils.DialogListener() {
										@Override
										public void onClick(int whichButton) {
											if (whichButton == R.id.btn_ok) {
												// Choosing the sign-in button runs SignInTrans. On
												// success, a worker thread posts a success dialog to
												// the UI thread, sleeps 2 seconds, then posts its
												// dismissal.
												TradeProcess.instance.start(
														SignInTrans.class, null,
														false,
														new TransHandlerListener() {
									
															@Override
															public void onTransSucceed() {
																new Thread(
																		new Runnable() {
									
																			@Override
																			public void run() {
																				try {
																					((Activity) context).runOnUiThread(new Runnable() {
																										
																										@Override
																										public void run() {
																											TradeProcessDialog
																													.show(App.instance
																															.getCurrentActivity(),
																															TradeProcessDialog.TradeStatus.TRADE_SUCCESS,
																															"签到成功",
																															false,
																															false);
																										}
																									});
																					Thread.sleep(2000);
																					((Activity) context).runOnUiThread(new Runnable() {
																										
																										@Override
																										public void run() {
																											TradeProcessDialog
																													.dismissDialog();
																										}
																									});
																									
																								} catch (InterruptedException e) {
																								}
																								
																							}
																						})
																				.start();
															}

															@Override
															public void onTransFailed() {
															}
														});
											}
										}
									});
				}
			} else {
				// Any other error fails the trade with the mapped text.
				TradeProcess.instance.transFails(errorMessage);
			}
		}

		@Override
		public void onPrintDataCancelled() {
			System.err.println("-------onPrintDataCancelled");
		}

		@Override
		public void onPrintDataEnd() {
			System.err.println("-------onPrintDataEnd");
		}

		@Override
		public void onRequestAdviceProcess(String data) {
			System.err.println("-------onRequestAdviceProcess");
		}

		@Override
		public void onRequestCheckServerConnectivity() {
			System.err.println("-------onRequestCheckServerConnectivity");
		}

		@Override
		public void onRequestClearDisplay() {
			System.err.println("-------onRequestClearDisplay");
		}

		@Override
		public void onRequestDisplayText(DisplayText displayText) {
			System.err.println("-------onRequestDisplayText:" + displayText);

			if (displayText == DisplayText.AMOUNT_OK_OR_NOT) {

			} else if (displayText == DisplayText.APPROVED) {

			} else if (displayText == DisplayText.CALL_YOUR_BANK) {

			} else if (displayText == DisplayText.CANCEL_OR_ENTER) {

			} else if (displayText == DisplayText.CARD_ERROR) {

			} else if (displayText == DisplayText.DECLINED) {

			} else if (displayText == DisplayText.ENTER_PIN) {

			} else if (displayText == DisplayText.INCORRECT_PIN) {

			} else if (displayText == DisplayText.INSERT_CARD) {

			} else if (displayText == DisplayText.NOT_ACCEPTED) {

			} else if (displayText == DisplayText.PIN_OK) {

			} else if (displayText == DisplayText.PLEASE_WAIT) {

			} else if (displayText == DisplayText.PROCESSING_ERROR) {

			} else if (displayText == DisplayText.REMOVE_CARD) {

			} else if (displayText == DisplayText.USE_CHIP_READER) {

			} else if (displayText == DisplayText.USE_MAG_STRIPE) {

			} else if (displayText == DisplayText.TRY_AGAIN) {

			} else if (displayText == DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE) {

			} else if (displayText == DisplayText.TRANSACTION_TERMINATED) {

			} else if (displayText == DisplayText.TRY_ANOTHER_INTERFACE) {

			} else if (displayText == DisplayText.ONLINE_REQUIRED) {

			} else if (displayText == DisplayText.PROCESSING) {

			} else if (displayText == DisplayText.WELCOME) {

			} else if (displayText == DisplayText.PRESENT_ONLY_ONE_CARD) {

			} else if (displayText == DisplayText.CAPK_LOADING_FAILED) {

			} else if (displayText == DisplayText.LAST_PIN_TRY) {

			} else if (displayText == DisplayText.SELECT_ACCOUNT) {

			} else if (displayText == DisplayText.ENTER_AMOUNT) {

			} else if (displayText == DisplayText.INSERT_OR_TAP_CARD) {

			} else if (displayText == DisplayText.APPROVED_PLEASE_SIGN) {

			} else if (displayText == DisplayText.TAP_CARD_AGAIN) {

			} else if (displayText == DisplayText.AUTHORISING) {

			} else if (displayText == DisplayText.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD) {

			} else if (displayText == DisplayText.INSERT_OR_SWIPE_CARD) {

			} else if (displayText == DisplayText.MULTIPLE_CARDS_DETECTED) {

			}

		}

		@Override
		public void onRequestFinalConfirm() {
			System.err.println("-------onRequestFinalConfirm");
			// Confirms unless isPinCanceled is set.
			if (!isPinCanceled) {
				wisePadController.sendFinalConfirmResult(true);
			} else {
				wisePadController.sendFinalConfirmResult(false);
			}
		}

		@Override
		public void onRequestInsertCard() {
			System.err.println("-------onRequestInsertCard");
		}

		@Override
		public void onRequestOnlineProcess(String data) {
			System.err.println("-------onRequestOnlineProcess");

			// The online request TLV is decoded into a tag map and folded into result, which then
			// goes to the EMV listener so the trade can go online; the server answer returns
			// through secondIssuance.
			Hashtable<String, String> decodeData = WisePadController
					.decodeTlv(data);
			setCardResult(decodeData);
			try {
				if (lastEmvControllerListener != null) {
					lastEmvControllerListener.onRequestOnline(result);
				} else {
					try {
						lastEmvControllerListener.onFallback();
					} catch (Exception e) {
						lastEmvControllerListener.onError(e);
					}
				}
			} catch (Exception e) {
				if (lastEmvControllerListener != null)
					lastEmvControllerListener.onError(e);
			}
		}

		@Override
		public void onRequestPanConfirm() {
			System.err.println("-------onRequestPanConfirm");
		}

		@Override
		public void onRequestPinEntry(PinEntrySource source) {

			System.err.println("-------onRequestPinEntry");
			wisePadController.sendPinEntryResult("123456");
		}

		@Override
		public void onRequestPrintData(int index, boolean reprint) {
			System.err.println("-------onRequestPrintData");
		}

		@Override
		public void onRequestReferProcess(String data) {
			System.err.println("-------onRequestReferProcess");
		}

		@Override
		public void onRequestSelectApplication(ArrayList<String> appLabels) {
			System.err.println("-------onRequestSelectApplication");
			String []appLabelArray = new String[appLabels.size()];
			for (int i = 0; i < appLabelArray.length; ++ i){
				appLabelArray[i] = appLabels.get(i);
			}
		}

		/**
		 * Supplies the amount and type saved by startEmv, using the same rule that 31 means
		 * inquiry; the EMV restart in onReturnEmvCardDataResult carries no amount of its own.
		 */
		@Override
		public void onRequestSetAmount() {
			System.err.println("-------onRequestSetAmount");
			CurrencyCharacter[] d = { CurrencyCharacter.YUAN };
			if (ProcessingCode == 31){
				wisePadController.setAmount(amt, "0", "156",
						TransactionType.INQUIRY, d);
			} else {
				wisePadController.setAmount(amt, "0", "156",
						TransactionType.GOODS, d);
			}
		}

		@Override
		public void onRequestTerminalTime() {
			System.err.println("-------onRequestTerminalTime");
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
			String dateText = dateFormat.format(Calendar.getInstance().getTime());
			wisePadController.sendTerminalTime(dateText);
		}

		@Override
		public void onRequestVerifyID(String data) {

		}

		@Override
		public void onReturnAmount(Hashtable<String, String> data) {
			System.err.println("-------onReturnPrintResult");
			String amount = data.get("amount");
			String cashbackAmount = data.get("cashbackAmount");
			String currencyCode = data.get("currencyCode");
		}

		@Override
		public void onReturnAmountConfirmResult(boolean confirmed) {
			System.err.println("-------onReturnAmountConfirmResult");
		}

		@Override
		public void onReturnApduResult(boolean isSuccess, String apdu, int apduLength) {
			System.err.println("-------onReturnApduResult");
		}

		@Override
		public void onReturnApduResultWithPkcs7Padding(boolean isSuccess,
				String apdu) {
			System.err.println("-------onReturnApduResultWithPkcs7Padding");
		}

		@Override
		public void onReturnBatchData(String tlv) {
			System.err.println("-------onReturnBatchData");
		}

		@Override
		public void onReturnCAPKDetail(CAPK capk) {
			System.err.println("-------onReturnCAPKDetail");
		}

		@Override
		public void onReturnCAPKList(List<CAPK> capkList) {
			System.err.println("-------onReturnCAPKList");
		}

		@Override
		public void onReturnCAPKLocation(String location) {
			System.err.println("-------onReturnCAPKLocation");
		}

		@Override
		public void onReturnCancelCheckCardResult(boolean isSuccess) {
			System.err.println("-------onReturnCancelCheckCardResult");
		}

		@Override
		public void onReturnCheckCardResult(CheckCardResult checkCardResult,
				Hashtable<String, String> decodeData) {
			System.err
					.println("-------onReturnCheckCardResult:" + checkCardResult);
			// Code 14 is sent for every result before any result-specific code.
			mmhandler.sendEmptyMessage(14);
			// NONE and BAD_SWIPE both send 28, and ICC, NOT_ICC and USE_ICC_CARD send 39;
			// MAG_HEAD_FAIL, NO_RESPONSE, TRACK2_ONLY, TAP_CARD_DETECTED and KEY_ERROR send
			// nothing more.
			if (checkCardResult == CheckCardResult.NONE) {
				mmhandler.sendEmptyMessage(28);
			} else if (checkCardResult == CheckCardResult.ICC) {
				mmhandler.sendEmptyMessage(39);
			} else if (checkCardResult == CheckCardResult.NOT_ICC) {
				mmhandler.sendEmptyMessage(39);
			} else if (checkCardResult == CheckCardResult.BAD_SWIPE) {
				mmhandler.sendEmptyMessage(28);
			} else if (checkCardResult == CheckCardResult.MCR) {

				String formatID = decodeData.get("formatID");
				String maskedPAN = decodeData.get("maskedPAN");
				String PAN = decodeData.get("PAN");
				String expiryDate = decodeData.get("expiryDate");
				String cardholderName = decodeData.get("cardholderName");
				String ksn = decodeData.get("ksn");
				String serviceCode = decodeData.get("serviceCode");
				String track1Length = decodeData.get("track1Length");
				String track2Length = decodeData.get("track2Length");
				String track3Length = decodeData.get("track3Length");
				String encTracks = decodeData.get("encTracks");
				String encTrack1 = decodeData.get("encTrack1");
				String encTrack2 = decodeData.get("encTrack2");
				String encTrack3 = decodeData.get("encTrack3");
				String track1Status = decodeData.get("track1Status");
				String track2Status = decodeData.get("track2Status");
				String track3Status = decodeData.get("track3Status");
				String partialTrack = decodeData.get("partialTrack");
				String productType = decodeData.get("productType");
				String trackEncoding = decodeData.get("trackEncoding");
				String randomNumber = decodeData.get("randomNumber");
				String finalMessage = decodeData.get("finalMessage");
				String encWorkingKey = decodeData.get("encWorkingKey");
				String mac = decodeData.get("mac");

				try {
					// A swipe with a PAN becomes a new ReadCardResult holding the card number,
					// encTrack2 reformatted like tag 57 in setCardResult, and the expiry date,
					// sent as message 25. A missing PAN or any exception, such as a null
					// encTrack2, sends 28.
					if (PAN != null) {
						ReadCardResult re = new ReadCardResult();

						re.setCardNo(PAN);
						re.setSecondTrackData(encTrack2.replace("D", "=")
								.replace("F", ""));
					
						re.setEffectiveDate(expiryDate);
						Message m = mmhandler
								.obtainMessage(25);
						m.obj = re;
						m.sendToTarget();
					} else {
						mmhandler.sendEmptyMessage(28);
					}
				} catch (Exception e) {
					mmhandler.sendEmptyMessage(28);
				}

			} else if (checkCardResult == CheckCardResult.MAG_HEAD_FAIL) {

			} else if (checkCardResult == CheckCardResult.NO_RESPONSE) {

			} else if (checkCardResult == CheckCardResult.TRACK2_ONLY) {

				String formatID = decodeData.get("formatID");
				String maskedPAN = decodeData.get("maskedPAN");
				String PAN = decodeData.get("PAN");
				String expiryDate = decodeData.get("expiryDate");
				String cardholderName = decodeData.get("cardholderName");
				String ksn = decodeData.get("ksn");
				String serviceCode = decodeData.get("serviceCode");
				String track1Length = decodeData.get("track1Length");
				String track2Length = decodeData.get("track2Length");
				String track3Length = decodeData.get("track3Length");
				String encTracks = decodeData.get("encTracks");
				String encTrack1 = decodeData.get("encTrack1");
				String encTrack2 = decodeData.get("encTrack2");
				String encTrack3 = decodeData.get("encTrack3");
				String track1Status = decodeData.get("track1Status");
				String track2Status = decodeData.get("track2Status");
				String track3Status = decodeData.get("track3Status");
				String partialTrack = decodeData.get("partialTrack");
				String productType = decodeData.get("productType");
				String trackEncoding = decodeData.get("trackEncoding");
				String randomNumber = decodeData.get("randomNumber");
				String encWorkingKey = decodeData.get("encWorkingKey");
				String mac = decodeData.get("mac");

			} else if (checkCardResult == CheckCardResult.USE_ICC_CARD) {

				if (decodeData != null) {
					String formatID = decodeData.get("formatID");
					String maskedPAN = decodeData.get("maskedPAN");
					String PAN = decodeData.get("PAN");
					String expiryDate = decodeData.get("expiryDate");
					String cardholderName = decodeData.get("cardholderName");
					String ksn = decodeData.get("ksn");
					String serviceCode = decodeData.get("serviceCode");
					String track1Length = decodeData.get("track1Length");
					String track2Length = decodeData.get("track2Length");
					String track3Length = decodeData.get("track3Length");
					String encTracks = decodeData.get("encTracks");
					String encTrack1 = decodeData.get("encTrack1");
					String encTrack2 = decodeData.get("encTrack2");
					String encTrack3 = decodeData.get("encTrack3");
					String track1Status = decodeData.get("track1Status");
					String track2Status = decodeData.get("track2Status");
					String track3Status = decodeData.get("track3Status");
					String partialTrack = decodeData.get("partialTrack");
					String productType = decodeData.get("productType");
					String trackEncoding = decodeData.get("trackEncoding");
					String randomNumber = decodeData.get("randomNumber");
					String encWorkingKey = decodeData.get("encWorkingKey");
					String mac = decodeData.get("mac");
				}

				mmhandler.sendEmptyMessage(39);

			} else if (checkCardResult == CheckCardResult.TAP_CARD_DETECTED) {

			} else if (checkCardResult == CheckCardResult.KEY_ERROR) {

			}
		}

		@Override
		public void onReturnDeviceInfo(
				Hashtable<String, String> deviceInfoData) {
			System.err.println("-------onReturnDeviceInfo");
			// uid is kept on the controller; of the other entries, only the EMV KSN leaves this
			// method.
			uid = deviceInfoData.get("uid");
			String isSupportedTrack1 = deviceInfoData.get("isSupportedTrack1");
			String isSupportedTrack2 = deviceInfoData.get("isSupportedTrack2");
			String isSupportedTrack3 = deviceInfoData.get("isSupportedTrack3");
			String bootloaderVersion = deviceInfoData.get("bootloaderVersion");
			String firmwareVersion = deviceInfoData.get("firmwareVersion");
			String mainProcessorVersion = deviceInfoData
					.get("mainProcessorVersion");
			String coprocessorVersion = deviceInfoData
					.get("coprocessorVersion");
			String coprocessorBootloaderVersion = deviceInfoData
					.get("coprocessorBootloaderVersion");
			String isUsbConnected = deviceInfoData.get("isUsbConnected");
			String isCharging = deviceInfoData.get("isCharging");
			String batteryLevel = deviceInfoData.get("batteryLevel");
			String batteryPercentage = deviceInfoData.get("batteryPercentage");
			String hardwareVersion = deviceInfoData.get("hardwareVersion");
			String pid = deviceInfoData.get("productId");
			String pinKsnStr = deviceInfoData.get("pinKsn");
			String emvKsnStr = deviceInfoData.get("emvKsn");
			String trackKsnStr = deviceInfoData.get("trackKsn");
			String csn = deviceInfoData.get("csn");

			// 以EMV KSN作为设备序列号返回给getSN
			Message msg = new Message();
			msg.what = 1;
			msg.obj = emvKsnStr;
			// getSnHandler must already exist here, so this reply is expected only after getSN has
			// set it.
			getSnHandler.sendMessage(msg);
			String vid = deviceInfoData.get("vendorID");
			String tsn = deviceInfoData.get("terminalSettingVersion");
			String dsn = deviceInfoData.get("deviceSettingVersion");
			String formatID = deviceInfoData.get("formatID");
		}

		@Override
		public void onReturnDisableInjectMasterKey(boolean isSuccess) {
			System.err.println("-------onReturnDisableInjectMasterKey:" + isSuccess);

		}

		@Override
		public void onReturnDisableInputAmountResult(boolean isSuccess) {
			System.err.println("-------onReturnEnableInputAmountResult");
		}

		@Override
		public void onReturnEmvCardBalance(boolean isSuccess, String tlv) {
			System.err.println("-------onReturnEmvCardBalance");
		}

		@Override
		public void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
			// On success the card tags refill a fresh result and EMV starts again with only the
			// option and the card mode; on failure the EMV listener is told the run finished
			// unsuccessfully.
			if (isSuccess) {
				System.err.println("-------onReturnEmvCardDataResult");
				Hashtable<String, String> map = WisePadController
						.decodeTlv(tlv);
				// 采集到卡信息

				result = new ReadCardResult();
				setCardResult(map);

				Hashtable<String, Object> param = new Hashtable<String, Object>();
				param.put("emvOption", EmvOption.START);
				if (checkCardMode != null) {
					param.put("checkCardMode", checkCardMode);
				}
				wisePadController.startEmv(param);
			} else {
				System.err.println("-------onReturnEmvCardDataResult" + isSuccess);
				if (lastEmvControllerListener != null){
					try {
						lastEmvControllerListener.onEmvFinished(false, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onReturnEmvCardNumber(String cardNumber) {
			System.err.println("-------onReturnEmvCardNumber");
		}

		@Override
		public void onReturnEmvLoadLog(String[] logs) {
			System.err.println("-------onReturnEmvLoadLog");
		}

		@Override
		public void onReturnEmvReport(String tlv) {
			System.err.println("-------onReturnEmvReport");
		}

		@Override
		public void onReturnEmvReportList(Hashtable<String, String> data) {
			System.err.println("-------onReturnEmvReportList");
		}

		@Override
		public void onReturnEmvTransactionLog(String[] logs) {
			System.err.println("-------onReturnEmvTransactionLog");
		}

		@Override
		public void onReturnEnableInputAmountResult(boolean isSuccess) {
			System.err.println("-------onReturnEnableInputAmountResult");
		}

		@Override
		public void onReturnEncryptDataResult(boolean isSuccess,
				Hashtable<String, String> resultData) {
			System.err.println("-------onReturnEncryptDataResult");
			if (isSuccess) {
				String data = "";
				String ksnStr = "";
				String randomNumber = "";
				if (resultData.containsKey("ksn"))
					ksnStr = resultData.get("ksn");
				if (resultData.containsKey("randomNumber"))
					randomNumber = resultData.get("randomNumber");
				if (resultData.containsKey("encData"))
					data = resultData.get("encData");
				// A 16-character MAC is cut to its first 8 characters and other lengths pass
				// unchanged; the text, not its decoded bytes, goes to calcMac.
				if (resultData.containsKey("mac")) {
					String macStr = resultData.get("mac");
					if (macStr.length() == 16){
						macStr = macStr.substring(0, 8);
					}
					Message msg = new Message();
					msg.what = 1;
					msg.obj = macStr;
					getMacHandler.sendMessage(msg);
				}
			} else {
				System.err.println("-------onReturnEncryptDataResult  内容："+isSuccess);
				// A failed encryption releases calcMac with no MAC.
				if (getMacHandler != null) {
					getMacHandler.sendEmptyMessage(0);
				}
			}

		}

		@Override
		public void onReturnEncryptPinResult(Hashtable<String, String> resultData) {
			String ksn = resultData.get("ksn");
			String pinblock = resultData.get("epb");
			String randomNumber = resultData.get("randomNumber");
			String encWorkingKey = resultData.get("encWorkingKey");
			String ErrorCode = resultData.get("errorMessage");
			System.err.println("-------onReturnEncryptPinResult");
			// The encrypted PIN block (epb) is converted from hex and sent as message 29; if
			// conversion throws, message 49 is sent instead.
			try {
				byte[] pinblockByte = ISOUtils.hex2byte(pinblock);
				Message m = mmhandler.obtainMessage(29);
				m.obj = pinblockByte;
				m.sendToTarget();
			} catch (Exception e) {
				 mmhandler.sendEmptyMessage(49);
			}
			
		}

		@Override
		public void onReturnInjectMasterKeyResult(boolean isSuccess,
				Hashtable<String, String> data) {
			System.err.println("-------onReturnInjectMasterKeyResult:" + isSuccess);
			// A rejected key fails the current trade; acceptance only logs.
			if (!isSuccess) {
				TradeProcess.instance.transFails("主密钥写入失败");
			}
		}

		@Override
		public void onReturnInjectSessionKeyResult(boolean isSuccess,
				Hashtable<String, String> data) {
			System.err.println("-------onReturnInjectSessionKeyResult:" + isSuccess);
			if (!isSuccess) {
				TradeProcess.instance.transFails("工作密钥写入失败");
			}
		}

		@Override
		public void onReturnMagStripeCardNumber(CheckCardResult checkCardResult,
				String cardNumber) {
			System.err.println("-------onReturnMagStripeCardNumber");
			if (checkCardResult == CheckCardResult.NONE) {

			} else if (checkCardResult == CheckCardResult.ICC) {

			} else if (checkCardResult == CheckCardResult.NOT_ICC) {

			} else if (checkCardResult == CheckCardResult.BAD_SWIPE) {

			} else if (checkCardResult == CheckCardResult.MCR) {

			} else if (checkCardResult == CheckCardResult.NO_RESPONSE) {

			} else if (checkCardResult == CheckCardResult.TRACK2_ONLY) {

			}
		}

		@Override
		public void onReturnPanConfirmResult(boolean isSuccess) {
			System.err.println("-------onReturnPanConfirmResult");
		}

		@Override
		public void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult,
				String phoneNumber) {
			System.err.println("-------onReturnPhoneNumber");
			if (phoneEntryResult == PhoneEntryResult.ENTERED) {

			} else if (phoneEntryResult == PhoneEntryResult.TIMEOUT) {

			} else if (phoneEntryResult == PhoneEntryResult.CANCEL) {

			} else if (phoneEntryResult == PhoneEntryResult.WRONG_LENGTH) {

			} else if (phoneEntryResult == PhoneEntryResult.BYPASS) {

			}
		}

		@Override
		public void onReturnPinEntryResult(PinEntryResult result, Hashtable<String,String> pinBlockResult) {
			System.err.println("-------onReturnPinEntryResult");
			if (result == PinEntryResult.ENTERED) {

			} else if (result== PinEntryResult.BYPASS) {

			} else if (result == PinEntryResult.CANCEL) {

			} else if (result == PinEntryResult.TIMEOUT) {

			} else if (result == PinEntryResult.KEY_ERROR) {

			} else if (result== PinEntryResult.NO_PIN) {

			}
		}

		@Override
		public void onReturnPowerOffIccResult(boolean isSuccess) {
			System.err.println("-------onReturnPowerOffIccResult");
		}

		@Override
		public void onReturnPowerOnIccResult(boolean isSuccess, String ksn,
				String atr, int atrLength) {
			System.err.println("-------onReturnPowerOnIccResult");
			// The static ksn is overwritten only on a successful power-on.
			if (isSuccess == true) {
				BBPOSController.ksn = ksn;
			}
		}

		@Override
		public void onReturnPrintResult(PrintResult result) {
			System.err.println("-------onReturnPrintResult");
			if (result == PrintResult.SUCCESS) {

			} else if (result == PrintResult.NO_PAPER) {

			} else if (result == PrintResult.WRONG_CMD) {

			} else if (result == PrintResult.OVERHEAT) {

			} else if (result == PrintResult.PRINTER_ERROR) {

			}
		}

		@Override
		public void onReturnReadGprsSettingsResult(boolean isSuccess,
				Hashtable<String, Object> data) {
			System.err.println("-------onReturnReadGprsSettingsResult");
		}

		@Override
		public void onReturnReadTerminalSettingResult(
				TerminalSettingStatus terminalSettingStatus, String tagValue) {
			System.err.println("-------onReturnReadTerminalSettingResult");
			if (terminalSettingStatus == TerminalSettingStatus.SUCCESS) {

			} else if (terminalSettingStatus == TerminalSettingStatus.TAG_NOT_FOUND) {

			} else if (terminalSettingStatus == TerminalSettingStatus.TLV_INCORRECT) {

			}
		}

		@Override
		public void onReturnReadWiFiSettingsResult(boolean isSuccess,
				Hashtable<String, Object> data) {
			System.err.println("-------onReturnReadWiFiSettingsResult");
		}

		@Override
		public void onReturnReversalData(String tlv) {
			System.err.println("-------onReturnReversalData");
		}

		@Override
		public void onReturnScanResults(List<BluetoothDevice> devices) {
			System.err.println("-------onReturnScanResults");
		}

		@Override
		public void onReturnStartEmvResult(StartEmvResult result, String ksn) {
			System.err.println("-------onReturnStartEmvResult");
			if (result == StartEmvResult.SUCCESS) {

			}
		}

		@Override
		public void onReturnTransactionLog(String tlv) {
			System.err.println("-------onReturnTransactionLog");
		}

		@Override
		public void onReturnTransactionResult(TransactionResult result) {
			System.err.println("-------onReturnTransactionResult");
		}

		@Override
		public void onReturnTransactionResult(TransactionResult result,
				Hashtable<String, String> data) {
			System.err.println("-------onReturnTransactionResult:" + result);
			// Only APPROVED, NOT_ICC and ICC_CARD_REMOVED act; all other results only log.
			if (result == TransactionResult.APPROVED) {
				// 二次发卡完成：撤销等交易在此回调后进入签名
				try {
					if (lastEmvControllerListener != null)
						lastEmvControllerListener.onEmvFinished(true, null);
				} catch (Exception e) {
					lastEmvControllerListener.onError(e);
				}
			} else if (result == TransactionResult.TERMINATED) {

			} else if (result == TransactionResult.DECLINED) {

			} else if (result == TransactionResult.CANCEL) {

			} else if (result == TransactionResult.CAPK_FAIL) {

			} else if (result == TransactionResult.NOT_ICC) {
				// 卡片读取失败
				mmhandler.sendEmptyMessage(28);
			} else if (result == TransactionResult.SELECT_APP_FAIL) {

			} else if (result == TransactionResult.DEVICE_ERROR) {

			} else if (result == TransactionResult.CARD_NOT_SUPPORTED) {

			} else if (result == TransactionResult.MISSING_MANDATORY_DATA) {

			} else if (result == TransactionResult.CARD_BLOCKED) {

			} else if (result == TransactionResult.INVALID_ICC_DATA) {

			} else if (result == TransactionResult.APPLICATION_BLOCKED) {

			} else if (result == TransactionResult.NO_EMV_APPS) {

			} else if (result == TransactionResult.ICC_CARD_REMOVED) {
				// 卡片移除
				mmhandler.sendEmptyMessage(49);
			} else if (result == TransactionResult.CONDITION_NOT_SATISFIED) {

			}
		}

		@Override
		public void onReturnUpdateCAPKResult(boolean isSuccess) {
			System.err.println("-------onReturnUpdateCAPKResult");
		}

		@Override
		public void onReturnUpdateGprsSettingsResult(boolean isSuccess,
				Hashtable<String, TerminalSettingStatus> data) {
			System.err.println("-------onReturnUpdateGprsSettingsResult");
		}

		@Override
		public void onReturnUpdateTerminalSettingResult(
				TerminalSettingStatus terminalSettingStatus) {
			System.err.println("-------onReturnUpdateTerminalSettingResult");
			if (terminalSettingStatus == TerminalSettingStatus.SUCCESS) {

			} else if (terminalSettingStatus == TerminalSettingStatus.TAG_NOT_FOUND) {

			} else if (terminalSettingStatus == TerminalSettingStatus.LENGTH_INCORRECT) {

			} else if (terminalSettingStatus == TerminalSettingStatus.TLV_INCORRECT) {

			} else if (terminalSettingStatus == TerminalSettingStatus.BOOTLOADER_NOT_SUPPORT) {

			}
		}

		@Override
		public void onReturnUpdateWiFiSettingsResult(boolean isSuccess,
				Hashtable<String, TerminalSettingStatus> data) {
			System.err.println("-------onReturnUpdateWiFiSettingsResult");
		}

		@Override
		public void onReturnViposBatchExchangeApduResult(
				Hashtable<Integer, String> apdus) {
			System.err.println("-------onReturnViposBatchExchangeApduResult");
		}

		@Override
		public void onReturnViposExchangeApduResult(String apdu) {
			System.err.println("-------onReturnViposExchangeApduResult");
		}

		@Override
		public void onScanStopped() {
			System.err.println("-------onScanStopped");
			// A stopped scan is reported to the device listener as a failed connection.
			deviceListener.onConnectFailed(new Exception("断开设备"));
		}

		@Override
		public void onScanTimeout() {
			System.err.println("-------onScanTimeout");
			// A scan timeout goes to TradeProcess as code 26.
			mmhandler.sendEmptyMessage(26);
		}

		@Override
		public void onSessionError(SessionError error, String message) {
			System.err.println("-------onSessionError");
		}

		@Override
		public void onSessionInitialized() {
			System.err.println("-------onSessionInitialized");
		}

		@Override
		public void onWaitingForCard(CheckCardMode checkCardMode) {
			System.err.println("-------onWaitingForCard");
			switch (checkCardMode) {
			case SWIPE:

				break;

			case INSERT:

				break;

			case SWIPE_OR_INSERT:

				break;

			default:
				break;
			}
		}

		@Override
		public void onWaitingReprintOrPrintNext() {
			System.err.println("-------onWaitingReprintOrPrintNext");
		}

	}

}
