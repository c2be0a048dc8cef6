/*
 * Drives a card-payment terminal through the mtype device library. Each operation checks the
 * connection, fetches a standard module (LCD, keyboard, PIN pad, card reader, swiper, EMV,
 * printer) from the shared device and calls it. Keyboard and keypad PIN entry are asynchronous in
 * the library: EventHolder blocks the caller until the event arrives, then preEvent turns it into
 * a result, a null for user cancel, or an exception. Card-read, PIN and EMV outcomes go back to
 * callers as Android Handler messages or through an adapter around EmvControllerListener. Key
 * methods load the master key and working keys into PIN pad slots, where slot 2 holds the PIN key,
 * slot 3 the MAC key and slot 4 the track key. disConnect drops the device and every cached
 * module.
 */
package com.zalraria.device.controller;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.newland.mtype.Device;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.DeviceOutofLineException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.AbstractProcessDeviceEvent;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.emv.EmvCardInfo;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.OnlinePinConfig;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.emv.TerminalConfig;
import com.newland.mtype.module.common.keyboard.KeyBoard;
import com.newland.mtype.module.common.keyboard.KeyBoardReadingEvent;
import com.newland.mtype.module.common.lcd.DispType;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.KekUsingType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;
import com.zalraria.core.util.DesUtils;
import com.zalraria.device.DeviceType;
import com.zalraria.device.ReadCardResult;
import com.zalraria.device.field.Field_55;
import com.zalraria.device.field.Field_55_Load;
import com.zalraria.device.listener.EmvControllerListener;
import com.zalraria.device.resources.GetCipherResult;
import com.zalraria.device.resources.UpdateWorkingKeyContext;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public abstract class AbstractNewlandDeviceController extends AbstractDeviceController
		implements PinInputable, Showable {

	private static final String TAG = AbstractNewlandDeviceController.class.getName();
	/**
	 * Used only as the monitor for reads and writes of device in isConnected and disConnect.
	 * Because it is a string literal, any other code that locks on the same literal shares this
	 * monitor.
	 */
	private static final String DRIVER_NAME = "com.newland.me.MESeriesDriver";
	/**
	 * A null value means disconnected. isConnected tests this field, so every checkInvalid guard
	 * depends on it.
	 */
	protected Device device;

	private DeviceLogger logger = DeviceLoggerFactory.getLogger(AbstractNewlandDeviceController.class);
	/**
	 * Cached by getEmvModule. Methods that find it null fetch it first, and disConnect clears it.
	 */
	private EmvModule emv;
	/**
	 * Set by startEmv and used by cancelEmv and secondIssuance, which do nothing while it is null.
	 */
	private EmvTransController emvController;
	/**
	 * The caller's listener from the last startEmv. secondIssuance reports completion straight to
	 * it when no field 55 data comes back.
	 */
	EmvControllerListener lastEmvControllerListener;

	/**
	 * Kept by openCardReader so its event callback can close the same reader after a swipe.
	 */
	protected CardReader cardReader;
	protected DeviceType deviceType;

	protected DeviceDriver driver;

	/**
	 * Only the first argument reaches the LCD, so at least one line must be passed. The call does
	 * nothing on devices that expose no LCD module.
	 */
	private void draw(String... lines) {
		checkInvalid();
		LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
		if (lcd != null) {
			lcd.draw(lines[0]);
		}
	}

	/**
	 * Maps a finished device event to a caller result: a success returns the event and a user
	 * cancel returns null. A stored RuntimeException is rethrown as is, and any other stored
	 * exception is wrapped with code 1003. An event that is neither successful, cancelled nor
	 * carrying an exception throws code -100, and defaultExCode appears only in that message.
	 */
	private <T extends AbstractProcessDeviceEvent> T preEvent(T evt,
			int defaultExCode) {

		if (evt.isSuccess()) {
			return evt;
		}
		if (evt.isUserCanceled()) {
			return null;
		}
		if (evt.getException() != null) {
			if (evt.getException() instanceof RuntimeException) {
				throw (RuntimeException) evt.getException();
			}
			throw new DeviceRTException(1003, "open card reader meet error!",
					evt.getException());
		}
		throw new DeviceRTException(-100, "unknown exception!defaultExCode:"
				+ defaultExCode);

	}

	/**
	 * Keeps the low 16 bits of the tag, so 0x12345F24 becomes 0x5F24 before the TLV lookup.
	 */
	private int toOriginTag(int tag) {
		return tag & 0xffff;
	}

	/**
	 * Computes an ECB MAC with the key in slot 3, where updateWorkingKey loads the MAC key. A
	 * failure retries recursively and counts failures in idx. Tracing three failures: idx becomes
	 * 1 and the call retries, then 2 and it retries, then 3, at which point idx is reset and the
	 * call throws. A success anywhere resets idx to 0.
	 */
	@Override
	public byte[] calcMac(byte[] data) {
		checkInvalid();
		byte[] calcMac = null;
		try {
			PinInput pinModule = (PinInput) this.device
					.getStandardModule(ModuleType.COMMON_PININPUT);
			System.out.println("data:" + Dump.getHexDump(data));
			calcMac = pinModule.calcMac(MacAlgorithm.MAC_ECB, new WorkingKey(3),
					data);

			System.out.println("calcMac:" + Dump.getHexDump(calcMac));
			// Resetting after success gives the next call a full three attempts, because idx is
			// shared with getSN.
			this.idx = 0;
		} catch (Exception e) {
			this.idx++;
			if (this.idx < 3) {
				calcMac = calcMac(data);
			} else {
				this.idx = 0;
				throw new RuntimeException("calc mac failed", e);
			}
		}

		return calcMac;
	}

	@Override
	public void cancelCardReader() {
		if (!isConnected()) {
			return;
		}
		checkInvalid();
		CardReader cardReader = (CardReader) this.device
				.getStandardModule(ModuleType.COMMON_CARDREADER);
		cardReader.cancelCardRead();
		cardReader.closeCardReader();
	}

	@Override
	public void cancelEmv() {

		if (this.emvController != null) {

			this.emvController.cancelEmv();
		}
	}

	@Override
	public void cancelPinInput() {
		if (!isConnected()) {
			return;
		}
		checkInvalid();
		PinInput pinModule = (PinInput) this.device
				.getStandardModule(ModuleType.COMMON_PININPUT);
		pinModule.cancelPinInput();

	}

	/**
	 * Guard used at the start of most device operations. It throws without a throws clause, so
	 * callers see an unchecked exception.
	 */
	public void checkInvalid() {
		if (!isConnected()) {
			throw new DeviceOutofLineException("device not connect!");
		}
	}

	@Override
	public void clearScreen() {
		checkInvalid();
		LCD lcd = (LCD) this.device.getStandardModule(ModuleType.COMMON_LCD);
		if (lcd != null) {
			lcd.clearScreen();
		}

	}

	/**
	 * Reads a string of 0 to 1 characters. Any completed entry counts as confirmation and returns
	 * true, a user cancel returns false, and device errors are thrown by preEvent.
	 */
	public boolean confirmMessage(String tip, String prompt, long timeoutInSec)
			throws InterruptedException {
		checkInvalid();
		KeyBoard keyBoard = (KeyBoard) this.device
				.getStandardModule(ModuleType.COMMON_KEYBOARD);

		EventHolder<KeyBoardReadingEvent> evth = new EventHolder<KeyBoardReadingEvent>();
		keyBoard.readString(DispType.NORMAL, tip, prompt, 0, 1,
				(int) timeoutInSec, TimeUnit.SECONDS, evth);
		try {
			evth.startWait();
		} catch (InterruptedException e) {
			// Cancelling the pending read before rethrowing stops the keyboard from waiting for
			// input nobody will collect. The finally block clears the screen on every path.
			keyBoard.cancelLastReading();
			throw e;
		} finally {
			clearScreen();
		}
		KeyBoardReadingEvent evt = preEvent(evth.event, 1005);
		if (evt == null) {

			return false;
		}

		return true;
	}

	@Override
	public void disConnect(boolean userActive) {
		synchronized (DRIVER_NAME) {
			if (this.device != null) {
				this.device.destroy();
			}
		}
		this.device = null;
		this.emv = null;
		this.emvController = null;
		this.driver = null;
		this.cardReader = null;
	}

	@Override
	public byte[] encrypt(int keyIndex, byte[] data) {
		checkInvalid();
		PinInput pinModule = (PinInput) this.device
				.getStandardModule(ModuleType.COMMON_PININPUT);

		byte[] byte8 = new byte[8];
		return pinModule.encrypt(new WorkingKey(keyIndex), EncryptType.ECB,
				data, byte8);
	}

	@Override
	public void encryptPin(final Handler handler, String cardNo, String pin) {
		byte[] xor = null;

		try {

			// Two-digit PIN length followed by the PIN padded to 14 characters, so PIN 1234 gives
			// 04 followed by 1234 and ten pad characters.
			String pinBlock = ISOUtils.padleft(pin.length() + "", 2, '0')
					+ ISOUtils.strpadf(pin, 14);
			System.out.println("PAN len："+cardNo.length());
			// Drops the last PAN digit, keeps the 12 digits before it and left-pads them with
			// zeros to 16. A 19-digit PAN 6222021234567890123 becomes 0000123456789012. A PAN
			// shorter than 13 digits makes substring throw, which is reported as message 49.
			String cpan = cardNo.substring(0, cardNo.length() - 1);
			cpan = cpan.substring(cpan.length() - 12, cpan.length());
			cpan = ISOUtils.padleft(cpan, 16, '0');
			System.out.println("CPAN len："+cpan.length());
			xor = ISOUtils.xor(ISOUtils.hex2byte(pinBlock), ISOUtils.hex2byte(cpan));

		} catch (Exception e1) {
			handler.sendEmptyMessage(49);
			return;
		}

		// Up to three attempts. Only the third failure sends 49, and success breaks out after
		// sending 29.
		for (int i = 0; i < 3; i++) {
			try {
				byte[] result = encrypt(2, xor);
				System.out.println("PIN RESULT："+ISOUtils.hexString(result));
				Message msg = handler.obtainMessage(29);
				msg.obj = result;
				msg.sendToTarget();
				break;
			} catch (Exception e) {
				if (i == 2) {
					handler.sendEmptyMessage(49);
				}
			}
		}
	}

	public EmvCardInfo getAccountInfo(Set<Integer> tags) {
		// Fetches the EMV module on first use; getEmvModule throws if the device is disconnected.
		if (this.emv == null) {
			getEmvModule();
		}
		return this.emv.getAccountInfo(tags);
	}

	public int getCardType(SwipResult rslt) {
		rslt.getAccount().getAcctNo();
		return 0;
	}

	/**
	 * Blocks while the user enters up to maxLen digits on the keypad under the slot 2 PIN key with
	 * MKSK management. Returns null on user cancel. Otherwise the result holds the entered length
	 * and the encrypted PIN.
	 */
	public GetCipherResult getCipherText(AccountInputType accountInputType,
			String acctNo, int maxLen, boolean entryEnable, String prompt,
			long timeoutSec) throws InterruptedException {
		checkInvalid();
		PinInput pinModule = (PinInput) this.device
				.getStandardModule(ModuleType.COMMON_PININPUT);

		EventHolder<PinInputEvent> evth = new EventHolder<PinInputEvent>();
		pinModule.startStandardPinInput(new WorkingKey(2), PinManageType.MKSK,
				accountInputType, acctNo, maxLen, new byte[0], entryEnable,
				prompt, (int) timeoutSec, TimeUnit.SECONDS, evth);
		try {
			evth.startWait();
		} catch (InterruptedException e) {
			// Cancels the pending keypad entry on interrupt so the device stops prompting, then
			// rethrows.
			pinModule.cancelPinInput();
			throw e;
		} finally {
			clearScreen();
		}
		PinInputEvent evt = preEvent(evth.event, 1004);
		GetCipherResult rslt = null;
		if (evt == null) {

			this.logger
					.info("start getChipherText,but return is none!may user canceled?");
			return null;
		}
		rslt = new GetCipherResult();
		rslt.setCipherLen(evt.getInputLen());
		rslt.setEncrypPin(evt.getEncrypPin());

		return rslt;
	}

	/**
	 * Runs a PIN encryption without keypad entry under slot 2 as a single synchronous library
	 * call, and returns the KSN from its result.
	 */
	public byte[] getCipherText2(AccountInputType accountInputType,
			String acctNo, byte[] initPinKey, int maxLen, byte[] encryptInput,
			byte[] cardNoBytes) throws InterruptedException {
		checkInvalid();
		PinInput pinModule = (PinInput) this.device
				.getStandardModule(ModuleType.COMMON_PININPUT);

		EventHolder<PinInputEvent> evth = new EventHolder<PinInputEvent>();
		return pinModule.startPinInputWithoutKeyboard(new WorkingKey(2),
				PinManageType.MKSK, accountInputType, acctNo, initPinKey, maxLen, encryptInput,
				cardNoBytes).getKSN();

	}

	public DeviceInfo getDeviceInfo() {
		// Has no connection check and dereferences device directly; getSN relies on catching the
		// resulting exception.
		return this.device.getDeviceInfo();
	}

	/**
	 * Takes the four characters after the first '=' in the track text, so "...=2512101..." gives
	 * "2512". Input without '=' throws an index exception.
	 */
	public String getEffectiveDate(byte[] trackinfo) {
		checkInvalid();
		return new String(trackinfo).split("=")[1].substring(0, 4);
	}

	public EmvModule getEmvModule() {
		// Fetches the module again on every call and refreshes the emv cache.
		checkInvalid();
		this.emv = (EmvModule) this.device
				.getStandardModule(ModuleType.COMMON_EMV);
		return this.emv;
	}

	@SuppressLint("NewApi")
	public byte[] getEncrytedData(String cardNo, String eftdate) {
		byte[] encodeData = null;
		byte[] encodeData2 = null;
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.append(0x5a, cardNo + "F");
		tlv.append(0X5F24, eftdate);
		byte[] lencdata = tlv.pack();

		Log.i(TAG, "电子签名60域明文："
				+ Dump.getHexDump(tlv.pack()));

		checkInvalid();
		PinInput pinModule = (PinInput) this.device
				.getStandardModule(ModuleType.COMMON_PININPUT);
		encodeData2 = new byte[lencdata.length + 2];

		byte[] lengdata = ISOUtils.intToBCD(lencdata.length, 4, true);

		System.arraycopy(lengdata, 0, encodeData2, 0, lengdata.length);
		System.arraycopy(lencdata, 0, encodeData2, lengdata.length,
				lencdata.length);

		System.out.println("电子签名加长度后的明文："
				+ Dump.getHexDump(encodeData2));

		// The ciphertext covers the packed TLV in lencdata; encodeData2 is only logged.
		encodeData = pinModule.encrypt(new WorkingKey(3), EncryptType.ECB,
				lencdata, new byte[8]);
		return encodeData;
	}

	/**
	 * Decrypts the data with the slot 4 track key and takes the four characters after '='. It
	 * appends "0000" to make eight bytes, for example 2512 to 25120000, and re-encrypts that under
	 * slot 4.
	 */
	public byte[] getEncrytedEffectiveDate(byte[] endata) {

		checkInvalid();
		PinInput pinModule = (PinInput) this.device
				.getStandardModule(ModuleType.COMMON_PININPUT);
		endata = pinModule.decrypt(new WorkingKey(4), EncryptType.ECB, endata,
				new byte[8]);
		String[] infos = new String(endata).split("=");
		String expDate = "" + infos[1].substring(0, 4) + "0000";
		return pinModule.encrypt(new WorkingKey(4), EncryptType.ECB,
				expDate.getBytes(), new byte[8]);
	}

	/**
	 * Input that is null or shorter than 10 bytes comes back unchanged; anything longer is
	 * decrypted in ECB with the slot 4 track key.
	 */
	public byte[] getEncrytedTrackData(byte[] endata) {
		checkInvalid();
		if (endata == null || endata.length < 10) {
			return endata;
		}
		byte[] padZ = new byte[8];

		System.arraycopy(endata, endata.length - 9, padZ, 0, 8);
		endata = ((PinInput) this.device
				.getStandardModule(ModuleType.COMMON_PININPUT)).decrypt(
				new WorkingKey(4), EncryptType.ECB, endata, new byte[8]);

		return endata;
	}

	/**
	 * Boolean.parseBoolean never throws. The result is true only for the text "true" in any case,
	 * so a missing tag, which gives "", yields false.
	 */
	public boolean getParamBoolean(TLVPackage tlv, int tag) {
		String result = getParamString(tlv, tag);
		boolean rslt = false;
		try {
			rslt = Boolean.parseBoolean(result);
		} catch (Exception e) {

		}

		return rslt;
	}

	/**
	 * Returns "" for a null package or a missing tag, so callers never receive null. The tag is
	 * masked to 16 bits first.
	 */
	public String getParamString(TLVPackage tlv, int tag) {
		if (tlv == null) {
			return "";
		}
		byte[] value = tlv.getValue(toOriginTag(tag));
		if (value != null) {
			return new String(value);
		}
		return "";
	}

	/**
	 * Runs getCipherText2 off the calling thread and exits silently if disconnected. It sends 29
	 * with the returned bytes, 31 when they are null, and 30 on any exception.
	 */
	public void getPinInputWithoutKeyboard(final Handler handler, final AccountInputType accountInputType, final String acctNo, final byte[] initPinKey, final int maxLen,
			final byte[] encryptInput, final byte[] cardNoBytes){
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] rslt = null;
				try {
					if (!AbstractNewlandDeviceController.this.isConnected()) {
						return;
					}
					rslt = AbstractNewlandDeviceController.this.getCipherText2(accountInputType, acctNo, initPinKey,
							maxLen, encryptInput, cardNoBytes);
					if (rslt == null) {
						handler.sendEmptyMessage(31);
					} else {
						Message msg = handler.obtainMessage(29);
						msg.obj = rslt;
						msg.sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(30);
				}
			}
		}).start();
	}

	public PrinterStatus getPrinterStatus() {
		// Returns the printer module's current status. Like most operations here, it fails through
		// checkInvalid when disconnected.
		checkInvalid();
		Printer printer = (Printer) this.device
				.getStandardModule(ModuleType.COMMON_PRINTER);
		return printer.getStatus();
	}

	/**
	 * Copies the account number, valid date and three tracks from a plain swipe. Track 2 becomes a
	 * String using the platform default charset, and a null second track throws here.
	 */
	public ReadCardResult getReadCardResult(SwipResult swipRslt) {
		ReadCardResult rslt = new ReadCardResult();
		rslt.setCardNo(swipRslt.getAccount().getAcctNo());

		rslt.setEffectiveDate(swipRslt.getValidDate());
		// 设置一磁
		rslt.setFirstTrackData(swipRslt.getFirstTrackData());
		// 设置二磁
		String track2 = new String(swipRslt.getSecondTrackData());
		rslt.setSecondTrackData(track2);
		// 设置三磁
		rslt.setThirdTrackData(swipRslt.getThirdTrackData());
		return rslt;
	}

	/**
	 * Retries recursively while the CSN is null, for three attempts at most, and returns null if
	 * all fail. The innermost call resets idx at the limit, and each outer level sets it to 0
	 * again on the way out.
	 */
	@Override
	public String getSN() {
		String result = null;
		try {
			result = getDeviceInfo().getCSN();
		} catch (Exception e) {
		}
		if (result == null) {
			this.idx++;
			if (this.idx < 3) {
				result = getSN();
			}
			this.idx = 0;
		}
		return result;
	}

	/**
	 * False until a device type is set; showMessage uses this to skip drawing.
	 */
	public boolean havScreen() {
		return (this.deviceType != null) && (this.deviceType.isHavScreen());
	}

	/**
	 * Reads an amount bounded by min and max and blocks until entry, timeout or cancel. Returns
	 * null on cancel.
	 */
	public BigDecimal inputAmt(String tip, String prompt, int min, int max,
			long timeoutSec) throws InterruptedException {
		checkInvalid();
		KeyBoard keyBoard = (KeyBoard) this.device
				.getStandardModule(ModuleType.COMMON_KEYBOARD);

		EventHolder<KeyBoardReadingEvent> evth = new EventHolder<KeyBoardReadingEvent>();
		keyBoard.readAmt(DispType.NORMAL, tip, prompt, min, max,
				(int) timeoutSec, TimeUnit.SECONDS, evth);
		try {
			evth.startWait();
		} catch (InterruptedException e) {
			keyBoard.cancelLastReading();
			throw e;
		} finally {
			clearScreen();
		}

		KeyBoardReadingEvent evt = preEvent(evth.event, 1005);

		return evt == null ? null : (BigDecimal) evt.getRslt();
	}

	/**
	 * Same flow as inputAmt, but through readNumber; the result is also a BigDecimal.
	 */
	public BigDecimal inputDecimal(String tip, String prompt, int min, int max,
			long timeoutSec) throws InterruptedException {
		checkInvalid();
		KeyBoard keyBoard = (KeyBoard) this.device
				.getStandardModule(ModuleType.COMMON_KEYBOARD);

		EventHolder<KeyBoardReadingEvent> evth = new EventHolder<KeyBoardReadingEvent>();
		keyBoard.readNumber(DispType.NORMAL, tip, prompt, min, max,
				(int) timeoutSec, TimeUnit.SECONDS, evth);
		try {
			evth.startWait();
		} catch (InterruptedException e) {
			keyBoard.cancelLastReading();
			throw e;
		} finally {
			clearScreen();
		}

		KeyBoardReadingEvent evt = preEvent(evth.event, 1005);
		return evt == null ? null : (BigDecimal) evt.getRslt();
	}

	/**
	 * Same flow through readString, with min and max passed to it as bounds; returns the entered
	 * String or null on cancel.
	 */
	public String inputText(String tip, String prompt, int min, int max,
			long timeoutSec) throws InterruptedException {
		checkInvalid();
		KeyBoard keyBoard = (KeyBoard) this.device
				.getStandardModule(ModuleType.COMMON_KEYBOARD);

		EventHolder<KeyBoardReadingEvent> evth = new EventHolder<KeyBoardReadingEvent>();
		keyBoard.readString(DispType.NORMAL, tip, prompt, min, max,
				(int) timeoutSec, TimeUnit.SECONDS, evth);
		try {
			evth.startWait();
		} catch (InterruptedException e) {
			keyBoard.cancelLastReading();
			throw e;
		} finally {
			clearScreen();
		}

		KeyBoardReadingEvent evt = preEvent(evth.event, 1005);
		return evt == null ? null : (String) evt.getRslt();
	}

	@Override
	public boolean isConnected() {
		synchronized (DRIVER_NAME) {
			return this.device != null;
		}
	}

	@Override
	public void loadMainKey(byte[] mk, byte[] checkValue) {
		try {
			checkInvalid();
			byte[] signKey = "1111111111111111".getBytes();
			mk = DesUtils.encodeDESede(mk, signKey);
			Log.i(TAG, "KEK len："+mk.length);
			PinInput pinModule = (PinInput) this.device
					.getStandardModule(ModuleType.COMMON_PININPUT);

			byte[] revokedVerifyData = pinModule.loadMainKey(KekUsingType.ENCRYPT_TMK, 1,
					mk);

			System.out.println("KCB:" + Dump.getHexDump(revokedVerifyData));
			// Compares only the first four bytes of the returned value with the first four of
			// checkValue. A null checkValue skips verification, and a null return with a check
			// value counts as a failure.
			if (checkValue != null && (revokedVerifyData == null || !Arrays.equals(
					com.zalraria.core.util.ISOUtils.subarray(revokedVerifyData, 0, 4),
					com.zalraria.core.util.ISOUtils.subarray(checkValue, 0, 4)))) {
				throw new DeviceRTException(1009, "主密钥写入失败");
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new DeviceRTException(1009, "主密钥写入失败", e);
		}
	}

	/**
	 * Adapts the library's EMV callbacks to the caller's listener. The transfer-confirm,
	 * application-select and PIN-entry requests are left empty. The online, fallback, error and
	 * finished callbacks forward to the caller and then call cancelEmv, so each of those outcomes
	 * ends the session on the device.
	 */
	public com.newland.mtype.module.common.emv.EmvControllerListener newlandEmvController(final EmvControllerListener myEmvController) {
		
		return new com.newland.mtype.module.common.emv.EmvControllerListener() {
			
			@Override
			public void onRequestTransferConfirm(EmvTransController controller,
					EmvTransInfo info) throws Exception {
			}
			
			@Override
			public void onRequestSelectApplication(EmvTransController controller,
					EmvTransInfo info) throws Exception {
			}
			
			@Override
			public void onRequestPinEntry(EmvTransController controller,
					EmvTransInfo info) throws Exception {
			}
			
			@Override
			public void onRequestOnline(EmvTransController controller,
					EmvTransInfo emvTransInfo) throws Exception {
				ReadCardResult rslt = new ReadCardResult();
				// Packs the transaction data into field 55 and copies sequence number, amount,
				// card number and expiry into the result.
				Field_55 f55 = new Field_55(emvTransInfo);
				byte[] f55data = f55.pack();

				rslt.setField55Data(f55data);
				rslt.setCardSequenceNumber(emvTransInfo.getCardSequenceNumber());
				rslt.setAmount(emvTransInfo.getAmountAuthorisedNumeric());
				rslt.setCardNo(emvTransInfo.getCardNo());
				rslt.setEffectiveDate(emvTransInfo.getCardExpirationDate());
				byte[] track = emvTransInfo.getTrack_2_eqv_data();
				// Converts the BCD track 2 equivalent into 2 digits per byte and strips trailing F
				// padding, so the bytes 62 22 1F give "62221". A null track makes this throw
				// inside the callback.
				rslt.setSecondTrackData(ISOUtils.unPadRight(ISOUtils.bcd2str(
						track, 0, track.length * 2, true), 'F'));
				myEmvController.onRequestOnline(rslt);
				cancelEmv();
			}
			
			@Override
			public void onFallback(EmvTransInfo info) throws Exception {
				myEmvController.onFallback();
				cancelEmv();
			}

			@Override
			public void onError(EmvTransController controller, Exception e) {
				myEmvController.onError(e);
				cancelEmv();
			}
			
			@Override
			public void onEmvFinished(boolean success, EmvTransInfo info)
					throws Exception {
				ReadCardResult rslt = new ReadCardResult();
				Field_55 f55 = new Field_55(info);
				byte[] f55data = f55.pack();

				rslt.setField55Data(f55data);
				rslt.setCardSequenceNumber(info.getCardSequenceNumber());
				rslt.setAmount(info.getAmountAuthorisedNumeric());
				rslt.setCardNo(info.getCardNo());
				rslt.setEffectiveDate(info.getCardExpirationDate());
				byte[] track = info.getTrack_2_eqv_data();
				rslt.setSecondTrackData(ISOUtils.unPadRight(ISOUtils.bcd2str(
						track, 0, track.length * 2, true), 'F'));
				
				// Forwards with the same field 55 and track 2 packing as onRequestOnline, plus the
				// success flag.
				myEmvController.onEmvFinished(success, rslt);
				cancelEmv();
			}
		};
	}

	@Override
	public void onDestroy() {
		try {
			disConnect(false);
		} catch (Exception e) {
		}
	}

	@Override
	public void openCardReader(final Handler mhandler, final String transName,
			final String showMessage, final long amount) {
		checkInvalid();
		OpenCardType[] openCardTypes = { OpenCardType.ICCARD,
				OpenCardType.SWIPER };
		this.cardReader = (CardReader) this.device
				.getStandardModule(ModuleType.COMMON_CARDREADER);
		this.cardReader.openCardReader(openCardTypes, 60, TimeUnit.SECONDS,
				showMessage, CardRule.UN_ALLOW_LOWER,
				new DeviceEventListener<OpenCardReaderEvent>() {
					@Override
					public Handler getUIHandler() {
						// Messages 25, 26 and 27 go to mhandler, while 14, 28 and 39 go to the
						// handler the library passes to onEvent.
						return mhandler;// set the event handler
					}

					@Override
					public void onEvent(OpenCardReaderEvent event,
							Handler handler) {
						try {
							checkInvalid();

							ModuleType[] type = event.getOpenedCardReaders();
							if (type == null) {
								mhandler.sendEmptyMessage(26);
								cardReader.closeCardReader();
								return;
							}
							if (event.isUserCanceled() || type.length <= 0) {
								mhandler.sendEmptyMessage(27);
								return;
							}
							handler.sendEmptyMessage(14);
							for (ModuleType rslt : type) {
								if (rslt == ModuleType.COMMON_SWIPER) {
									Swiper swiper = (Swiper) device
											.getStandardModule(ModuleType.COMMON_SWIPER);

									// Reads all three tracks in plain form. A failed read sends 28
									// and leaves the reader open; success sends 25 with the
									// ReadCardResult, then closes the reader.
									SwipResult swipRslt = swiper
											.readPlainResult(new SwiperReadModel[] { SwiperReadModel.READ_FIRST_TRACK,
															SwiperReadModel.READ_SECOND_TRACK,
															SwiperReadModel.READ_THIRD_TRACK });
									if (swipRslt.getRsltType() != SwipResultType.SUCCESS) {
										handler.sendEmptyMessage(28);
									} else {
										Message msg = mhandler
												.obtainMessage(25);
										msg.obj = getReadCardResult(swipRslt);
										msg.sendToTarget();
										cardReader.closeCardReader();
									}
								} else if (rslt == ModuleType.COMMON_ICCARD) {
									// 触发IC卡交易
									handler.sendEmptyMessage(39);
								}
							}
						} catch (Exception e) {
							handler.sendEmptyMessage(28);
						}
					}
				});
	}

	@Override
	public void pinInput(final Handler handler, String cardNo, final String msg) {
		cardNo = ISOUtils.padright(cardNo, 20, 'F');
		// The anonymous Runnable needs a final copy because cardNo is reassigned above.
		final String cardNo_ = cardNo;

		new Thread(new Runnable() {
			@Override
			public void run() {
				GetCipherResult rslt = null;
				try {
					if (!AbstractNewlandDeviceController.this.isConnected()) {
						return;
					}
					rslt = AbstractNewlandDeviceController.this.getCipherText(
							AccountInputType.USE_ACCOUNT, cardNo_, 6, true,
							msg, 60L);
					if (rslt == null || rslt.getEncrypPin() == null) {
						handler.sendEmptyMessage(31);
					} else {
						if (rslt.getCipherLen() == 0) {
							handler.sendEmptyMessage(32);
						} else {
							Message msg = handler.obtainMessage(29);
							msg.obj = rslt.getEncrypPin();
							msg.sendToTarget();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(30);
				}

			}
		}).start();
	}
	
	public void setTrmnlParams(TerminalConfig tradeParams) {
		// Loads the EMV module on first use before applying the terminal parameters.
		if (this.emv == null) {
			getEmvModule();
		}
		this.emv.setTrmnlParams(tradeParams);
	}
	
	public void setOnlinePinConfig(OnlinePinConfig onlinePinConfig) {
		// Overwrites the caller's object with slot 2, MKSK, a 6-digit maximum, the enter key
		// enabled and a 30-second timeout. Only its other fields keep the caller's values.
		// startEmv later sets the online PIN config to null.
		if (this.emv == null) {
			getEmvModule();
		}
		onlinePinConfig.setWorkingKey(new WorkingKey(2));
		onlinePinConfig.setPinManageType(PinManageType.MKSK);
		onlinePinConfig.setInputMaxLen(6);
		onlinePinConfig.setEnterEnabled(true);
		onlinePinConfig.setTimeout(30);
		onlinePinConfig.setDisplayContent("请输入密码");
		this.emv.setOnlinePinConfig(onlinePinConfig);
	}
	
	@Override
	public void secondIssuance(String authorisationCode, byte[] field55data) {
		if (field55data != null) {
			Field_55_Load field_55_load = new Field_55_Load(field55data);
			SecondIssuanceRequest siRequest = new SecondIssuanceRequest();
			siRequest.setAuthorisationResponseCode(authorisationCode);
			siRequest.setIssuerAuthenticationData(field_55_load.getIssuerAuthenticationData());
			siRequest.setIssuerScriptTemplate2(field_55_load.getIssuerScriptTemplate2());
			if (this.emvController != null) {
				this.emvController.secondIssuance(siRequest);
			}
		} else if (this.lastEmvControllerListener != null) {
			try {
				this.lastEmvControllerListener.onEmvFinished(true, null);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Same request without the null branch, so field55data must be present.
	 */
	public void secondIssuance(byte[] field55data, String authorisationCode) {
		Field_55_Load field_55_load = new Field_55_Load(field55data);
		SecondIssuanceRequest siRequest = new SecondIssuanceRequest();
		siRequest.setAuthorisationResponseCode(authorisationCode);
		siRequest.setIssuerAuthenticationData(field_55_load.getIssuerAuthenticationData());
		siRequest.setIssuerScriptTemplate2(field_55_load.getIssuerScriptTemplate2());
		if (this.emvController != null) {
			this.emvController.secondIssuance(siRequest);
		}
	}

	@Override
	public void showMessage(String msg) {
		if (havScreen()) {
			draw(msg);
		}
	}

	@Override
	public void startEmv(EmvControllerListener listener, int transType,
			BigDecimal startAmt) {
		if (this.emv == null) {
			this.emv = getEmvModule();
		}
		this.lastEmvControllerListener = listener;
		this.emv.setOnlinePinConfig(null);
		this.emvController = this.emv
				.getEmvTransController(newlandEmvController(listener));
		this.emvController.startEmv(transType, 1, startAmt, true);
	}

	public void updateParamData(int tag, String value) {

		TLVPackage tlv = ISOUtils.newTlvPackage();
		if (value == null) {

			return;
		}
		tlv.append(tag, value.getBytes());
		this.device.setDeviceParams(tlv);
	}

	/**
	 * Loads the MAC key into mac_index and the PIN key into pin_index under second argument 1. The
	 * track key goes into slot 4 with the second argument taken from tmk_index. Nothing is
	 * verified; the returned values are only logged.
	 */
	public void updateWorkingKey(int pin_index, int mac_index, int tmk_index,
			byte[] newPinKey, byte[] newMacKey, byte[] ntrackKey) {
		checkInvalid();

		System.out.println("mac:" + Dump.getHexDump(newMacKey));
		PinInput pinModule = (PinInput) this.device
				.getStandardModule(ModuleType.COMMON_PININPUT);

		byte[] revokedVerifyData = pinModule.loadWorkingKey(WorkingKeyType.MAC, 1,
				mac_index, newMacKey);

		System.out.println("mac-load：" + Dump.getHexDump(revokedVerifyData));

		revokedVerifyData = pinModule.loadWorkingKey(WorkingKeyType.PININPUT, 1, pin_index,
				newPinKey);

		System.out.println("pin-load：" + Dump.getHexDump(revokedVerifyData));

		revokedVerifyData = pinModule.loadWorkingKey(WorkingKeyType.DATAENCRYPT, tmk_index,
				4, ntrackKey);

		System.out.println("trk-load：" + Dump.getHexDump(revokedVerifyData));

	}

	/**
	 * Same as the six-argument overload without the track key, so slot 4 keeps its previous key.
	 */
	public void updateWorkingKey(int pin_index, int mac_index,
			byte[] newPinKey,byte[] newMacKey) {
		checkInvalid();


		System.out.println("mac:" + Dump.getHexDump(newMacKey));
		PinInput pinModule = (PinInput) this.device
				.getStandardModule(ModuleType.COMMON_PININPUT);

		byte[] revokedVerifyData = pinModule.loadWorkingKey(WorkingKeyType.MAC, 1,
				mac_index, newMacKey);

		System.out.println("mac-load：" + Dump.getHexDump(revokedVerifyData));

		revokedVerifyData = pinModule.loadWorkingKey(WorkingKeyType.PININPUT, 1, pin_index,
				newPinKey);

		System.out.println("pin-load：" + Dump.getHexDump(revokedVerifyData));


	}

	/**
	 * Loads one working key into its fixed slot (track 4, PIN 2, MAC 3) under second argument 1.
	 * It compares the first four returned bytes with checkValue exactly, so checkValue must be
	 * exactly those four bytes; a null return and a null checkValue count as a match. There is no
	 * connection check here.
	 */
	public void updateWorkingKey( WorkingKeyType keyType,
			 byte[] workingKey, byte[] checkValue) {
		byte[] revokedVerifyData;
		PinInput pinModule = (PinInput) this.device
				.getStandardModule(ModuleType.COMMON_PININPUT);
		switch (keyType) {

		case DATAENCRYPT:
			revokedVerifyData = pinModule.loadWorkingKey(WorkingKeyType.DATAENCRYPT, 1, 4,
					workingKey);
			if (revokedVerifyData != null) {
				revokedVerifyData = com.zalraria.core.util.ISOUtils.subarray(revokedVerifyData, 0, 4);
			}
			System.out.println("track-checkvalue：" + Dump.getHexDump(revokedVerifyData));
			if (!Arrays.equals(revokedVerifyData, checkValue)) {
				throw new DeviceRTException(1009, "工作密钥写入失败");
			}
			break;
		case PININPUT:
			revokedVerifyData = pinModule.loadWorkingKey(WorkingKeyType.PININPUT, 1, 2,
					workingKey);
			if (revokedVerifyData != null) {
				revokedVerifyData = com.zalraria.core.util.ISOUtils.subarray(revokedVerifyData, 0, 4);
			}
			System.out.println("pin-checkvalue：" + Dump.getHexDump(revokedVerifyData));
			if (!Arrays.equals(revokedVerifyData, checkValue)) {
				throw new DeviceRTException(1009, "工作密钥写入失败");
			}
			break;
		case MAC:
			revokedVerifyData = pinModule.loadWorkingKey(WorkingKeyType.MAC, 1, 3,
					workingKey);
			if (revokedVerifyData != null) {
				revokedVerifyData = com.zalraria.core.util.ISOUtils.subarray(revokedVerifyData, 0, 4);
			}
			System.out.println("mac-checkvalue：" + Dump.getHexDump(revokedVerifyData));
			if (!Arrays.equals(revokedVerifyData, checkValue)) {
				throw new DeviceRTException(1009, "工作密钥写入失败");
			}
			break;
		default:
			throw new DeviceRTException(1009, "unknown key type!" + keyType);
		}
	}

	/**
	 * Splits a 40-byte block: bytes 0-15 PIN key, 16-19 PIN check value, 20-27 MAC key, 28-35
	 * skipped, 36-39 MAC check value. A shorter array makes arraycopy throw before any key is
	 * loaded.
	 */
	@Override
	public void updateWorkingKey(byte[] workingKey) {
		byte[] pinWK;
		byte[] macWK;
		byte[] pinCheckValue;
		byte[] macCheckValue;

		pinWK = new byte[16];
		macWK = new byte[8];
		pinCheckValue = new byte[4];
		macCheckValue = new byte[4];

		int beginIdx = 0;

		System.arraycopy(workingKey, beginIdx, pinWK, 0, pinWK.length);
		beginIdx += pinWK.length;
		System.arraycopy(workingKey, beginIdx, pinCheckValue, 0,
				pinCheckValue.length);
		beginIdx += pinCheckValue.length;
		System.arraycopy(workingKey, beginIdx, macWK, 0, macWK.length);
		// Adding 8 beyond the MAC key skips the eight bytes between the MAC key and its check
		// value.
		beginIdx += macWK.length + 8;
		System.arraycopy(workingKey, beginIdx, macCheckValue, 0,
				macCheckValue.length);
		beginIdx += macCheckValue.length;

		String strPinWk = ISOUtils.hexString(pinWK);
		String strMacWk = ISOUtils.hexString(macWK);
		String strPinCheckValue = ISOUtils.hexString(pinCheckValue);
		String strMacCheckValue = ISOUtils.hexString(macCheckValue);

		System.out.println("pinkey len:" + pinWK.length);
		System.out.println("pinkeycv:" + strPinCheckValue);
		System.out.println("mackey len:" + macWK.length);
		System.out.println("mackeycv:" + strMacCheckValue);

		// MAC is loaded and verified before PIN, so a PIN failure leaves the new MAC key already
		// in slot 3.
		updateWorkingKey(WorkingKeyType.MAC, macWK, macCheckValue);
		updateWorkingKey(WorkingKeyType.PININPUT, pinWK, pinCheckValue);
	}

	/**
	 * Returns false when disconnected or when any load throws. Keys load in the order PIN, MAC,
	 * track, and each only if present; earlier loads stay in place when a later one fails.
	 */
	public boolean updateWorkingKeys(UpdateWorkingKeyContext workingKeyContext) {
		boolean rslt = false;
		if (isConnected()) {
			try {

				PinInput pinModule = (PinInput) device
						.getStandardModule(ModuleType.COMMON_PININPUT);
				// 装载PIN工作密钥
				if (workingKeyContext.getPinWk() != null) {
					pinModule.loadWorkingKeyAndVerify(WorkingKeyType.PININPUT, 1, 2,
							workingKeyContext.getPinWk(),
							workingKeyContext.getPinCheckValue());
				}
				// 装载MAC工作密钥
				if (workingKeyContext.getMacWk() != null) {
					pinModule.loadWorkingKeyAndVerify(WorkingKeyType.MAC, 1, 3,
							workingKeyContext.getMacWk(),
							workingKeyContext.getMacCheckValue());
				}
				// 装载磁道工作密钥
				if (workingKeyContext.getTrackWk() != null) {
					pinModule.loadWorkingKeyAndVerify(WorkingKeyType.DATAENCRYPT, 1, 4,
							workingKeyContext.getTrackWk(),
							workingKeyContext.getTrackCheckValue());
				}
				rslt = true;
			} catch (Exception e) {
				rslt = false;
			}
		}
		return rslt;
	}

	/**
	 * A one-shot latch for a single device event. onEvent stores the event and marks the holder
	 * closed, and startWait blocks the caller until then. Returning no UI handler leaves the
	 * thread used for delivery to the library.
	 */
	private class EventHolder<T extends DeviceEvent> implements
			DeviceEventListener<T> {

		private T event;
		private final Object syncObj = new Object();

		private boolean isClosed = false;

		@Override
		public Handler getUIHandler() {

			return null;
		}

		@Override
		public void onEvent(T event, Handler handle) {

			this.event = event;
			synchronized (this.syncObj) {
				this.isClosed = true;

				this.syncObj.notify();
			}
		}

		/**
		 * Skips waiting when the event arrived first, so a notify sent before the wait is not
		 * lost. There is no timeout here; the wait ends through the timeout the caller passed to
		 * the device read.
		 */
		void startWait() throws InterruptedException {
			synchronized (syncObj) {
				if (!isClosed) {
					syncObj.wait();
				}
			}
		}

	}

	/**
	 * Shared retry counter for calcMac and getSN. Each of them resets it to 0 when a retry
	 * sequence ends.
	 */
	int idx = 0;

}
