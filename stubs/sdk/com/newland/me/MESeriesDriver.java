/* Stand-in for the Newland ME-series reader driver of the mtype SDK (a card-reader device): connects one
 * stand-in reader. The reader reads the test card of standin.TestReader (setting "reader.card"), keeps the
 * keys loaded into it and does real DES/3DES with them (PIN blocks, UnionPay ECB MAC, data encryption),
 * takes the PIN and other input from its keypad setting "reader.keys" (empty: nobody keys, the PIN entry times
 * out), and runs the test IC card's EMV trade to the online request and then the issuer's answer. Serial number:
 * setting "reader.sn". */
package com.newland.me;

import android.os.SystemClock;
import android.util.Log;

import com.newland.mtype.Device;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.emv.EmvCardInfo;
import com.newland.mtype.module.common.emv.EmvControllerListener;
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
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.tlv.TLVPackage;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import standin.TestReader;

public class MESeriesDriver implements DeviceDriver {
	/** 读卡器出厂的传输密钥：主密钥用它加密后下发 */
	private static final byte[] KEK = "1111111111111111".getBytes();
	/** 读卡器的密钥区，断开重连后仍在 */
	private static final Map<Integer, byte[]> MAIN_KEYS = new HashMap<Integer, byte[]>();
	private static final Map<Integer, byte[]> WORKING_KEYS = new HashMap<Integer, byte[]>();
	static {
		MAIN_KEYS.put(1, TestReader.FACTORY_TMK);
	}

	@Override
	public Device connect(String bluetoothAddress) {
		Log.i("MESeriesDriver", "connect " + (bluetoothAddress == null ? "audio jack" : bluetoothAddress));
		return new Reader();
	}

	private static byte[] key(int index) {
		synchronized (WORKING_KEYS) {
			byte[] key = WORKING_KEYS.get(index);
			if (key == null) {
				throw new DeviceRTException(1009, "working key " + index + " not loaded");
			}
			return key;
		}
	}

	private static <T extends com.newland.mtype.event.DeviceEvent> void fire(DeviceEventListener<T> l, T event) {
		l.onEvent(event, l.getUIHandler());
	}

	private static class Reader implements Device, CardReader, Swiper, PinInput, EmvModule, KeyBoard, LCD {
		private boolean swiped;

		@Override
		public Object getStandardModule(ModuleType type) {
			switch (type) {
			case COMMON_CARDREADER:
			case COMMON_SWIPER:
			case COMMON_PININPUT:
			case COMMON_EMV:
			case COMMON_KEYBOARD:
			case COMMON_LCD:
				return this;
			default:
				return null;
			}
		}

		@Override
		public DeviceInfo getDeviceInfo() {
			return new DeviceInfo(TestReader.sn("NL00000001"));
		}

		@Override
		public void setDeviceParams(TLVPackage tlv) {
		}

		@Override
		public void destroy() {
			Log.i("MESeriesDriver", "disconnect");
		}

		// 读卡：测试卡已刷过或已插入，立即报告

		@Override
		public void openCardReader(OpenCardType[] types, int timeout, TimeUnit unit, String showMsg, CardRule rule,
				DeviceEventListener<OpenCardReaderEvent> listener) {
			draw(showMsg);
			// Reports at once from the test card, without waiting, and ignores the types, timeout
			// and rule, whereas a real reader waits up to the timeout for a card of the asked
			// types.
			swiped = !TestReader.icCard() || TestReader.chipSwiped();
			ModuleType met = swiped ? ModuleType.COMMON_SWIPER : ModuleType.COMMON_ICCARD;
			fire(listener, new OpenCardReaderEvent(new ModuleType[] { met }, false));
		}

		@Override
		public void cancelCardRead() {
		}

		@Override
		public void closeCardReader() {
			clearScreen();
		}

		@Override
		public SwipResult readPlainResult(SwiperReadModel[] models) {
			if (!swiped) {
				throw new DeviceRTException(1003, "no card swiped");
			}
			// 测试磁条卡只有二磁
			return new SwipResult(SwipResultType.SUCCESS, TestReader.PAN, TestReader.EXPIRY, null,
					TestReader.track2('=').getBytes(), null);
		}

		// 密钥与运算

		@Override
		public byte[] loadMainKey(KekUsingType type, int index, byte[] data) {
			byte[] key = TestReader.des(KEK, data, false);
			synchronized (WORKING_KEYS) {
				MAIN_KEYS.put(index, key);
			}
			return TestReader.kcv(key);
		}

		private byte[] decryptWorkingKey(int mainKeyIndex, byte[] data) {
			byte[] mainKey;
			synchronized (WORKING_KEYS) {
				mainKey = MAIN_KEYS.get(mainKeyIndex);
			}
			if (mainKey == null) {
				throw new DeviceRTException(1009, "main key " + mainKeyIndex + " not loaded");
			}
			return TestReader.des(mainKey, data, false);
		}

		@Override
		public byte[] loadWorkingKey(WorkingKeyType type, int mainKeyIndex, int index, byte[] data) {
			byte[] key = decryptWorkingKey(mainKeyIndex, data);
			synchronized (WORKING_KEYS) {
				WORKING_KEYS.put(index, key);
			}
			return TestReader.kcv(key);
		}

		@Override
		public void loadWorkingKeyAndVerify(WorkingKeyType type, int mainKeyIndex, int index, byte[] data,
				byte[] checkValue) {
			byte[] kcv = TestReader.kcv(decryptWorkingKey(mainKeyIndex, data));
			if (!Arrays.equals(Arrays.copyOf(kcv, checkValue.length), checkValue)) {
				throw new DeviceRTException(1009, "check value mismatch");
			}
			loadWorkingKey(type, mainKeyIndex, index, data);
		}

		/**
		 * The algorithm is ignored: this stub always computes the UnionPay ECB MAC, whereas the
		 * real module follows the given algorithm.
		 */
		@Override
		public byte[] calcMac(MacAlgorithm algorithm, WorkingKey key, byte[] data) {
			return TestReader.ecbMac(key(key.getIndex()), data);
		}

		/**
		 * Here and in decrypt, the type and iv are ignored, so each call is TestReader.des with
		 * the indexed working key; the real module uses them to choose the mode.
		 */
		@Override
		public byte[] encrypt(WorkingKey key, EncryptType type, byte[] data, byte[] iv) {
			return TestReader.des(key(key.getIndex()), data, true);
		}

		@Override
		public byte[] decrypt(WorkingKey key, EncryptType type, byte[] data, byte[] iv) {
			return TestReader.des(key(key.getIndex()), data, false);
		}

		@Override
		public void startStandardPinInput(WorkingKey key, PinManageType manageType, AccountInputType accountType,
				String acctNo, int maxLen, byte[] pinPadding, boolean enterEnabled, String prompt, int timeout,
				TimeUnit unit, DeviceEventListener<PinInputEvent> listener) {
			draw(prompt);
			String pin = TestReader.keys();
			if (pin.isEmpty()) {
				// 没有人按键：到时限读卡器报超时
				SystemClock.sleep(unit.toMillis(timeout));
				fire(listener, new PinInputEvent(new DeviceRTException(1004, "pin input timeout")));
				return;
			}
			byte[] block = TestReader.pinBlock(key(key.getIndex()), pin, acctNo.replace("F", ""));
			fire(listener, new PinInputEvent(pin.length(), block, false));
		}

		@Override
		public PinInputEvent startPinInputWithoutKeyboard(WorkingKey key, PinManageType manageType,
				AccountInputType accountType, String acctNo, byte[] initPinKey, int maxLen, byte[] encryptInput,
				byte[] cardNoBytes) {
			String field = TestReader.hexString(TestReader.des(initPinKey, encryptInput, false));
			int len = Integer.parseInt(field.substring(0, 2));
			String pin = field.substring(2, 2 + len);
			return new PinInputEvent(len, TestReader.pinBlock(key(key.getIndex()), pin, acctNo.replace("F", "")), false);
		}

		// 键盘读取立即完成，没有进行中的读取可取消

		@Override
		public void cancelPinInput() {
		}

		@Override
		public void cancelLastReading() {
		}

		private void read(String prompt, Object value, DeviceEventListener<KeyBoardReadingEvent> listener) {
			draw(prompt);
			fire(listener, new KeyBoardReadingEvent(value, false));
		}

		@Override
		public void readString(DispType type, String tip, String prompt, int min, int max, int timeout,
				TimeUnit unit, DeviceEventListener<KeyBoardReadingEvent> listener) {
			read(prompt, TestReader.keys(), listener);
		}

		@Override
		public void readNumber(DispType type, String tip, String prompt, int min, int max, int timeout,
				TimeUnit unit, DeviceEventListener<KeyBoardReadingEvent> listener) {
			read(prompt, new BigDecimal(TestReader.keys()), listener);
		}

		@Override
		public void readAmt(DispType type, String tip, String prompt, int min, int max, int timeout, TimeUnit unit,
				DeviceEventListener<KeyBoardReadingEvent> listener) {
			read(prompt, new BigDecimal(TestReader.keys()).movePointLeft(2), listener);
		}

		@Override
		public void draw(String text) {
			Log.i("MESeriesDriver", "screen: " + text);
		}

		@Override
		public void clearScreen() {
		}

		// EMV

		@Override
		public EmvTransController getEmvTransController(EmvControllerListener listener) {
			return new Emv(listener);
		}

		/**
		 * Ignored in this stub, though a real kernel uses this configuration for its online PIN
		 * entry.
		 */
		@Override
		public void setOnlinePinConfig(OnlinePinConfig config) {
		}

		/**
		 * Ignored here; a real kernel takes its terminal parameters from this.
		 */
		@Override
		public void setTrmnlParams(TerminalConfig config) {
		}

		@Override
		public EmvCardInfo getAccountInfo(Set<Integer> tags) {
			if (!TestReader.icCard()) {
				throw new DeviceRTException(1003, "no IC card inserted");
			}
			EmvTransInfo card = new EmvTransInfo(TestReader.cardRecords());
			Map<Integer, byte[]> values = new HashMap<Integer, byte[]>();
			for (Integer tag : tags) {
				values.put(tag, card.getValue(tag));
			}
			return new EmvCardInfo(values);
		}
	}

	/** 测试IC卡上的一笔 EMV 交易：每步立即完成，联机请求后等待发卡行应答 */
	private static class Emv implements EmvTransController {
		private final EmvControllerListener listener;
		private Map<String, byte[]> data;

		Emv(EmvControllerListener listener) {
			this.listener = listener;
		}

		@Override
		public void startEmv(int transType, int channelType, BigDecimal amount, boolean forceOnline) {
			try {
				if (!TestReader.icCard()) {
					throw new DeviceRTException(1003, "no IC card inserted");
				}
				long fen = amount == null ? 0 : amount.movePointRight(2).longValue();
				data = TestReader.emvOnline(fen, String.format("%02d", transType));
				listener.onRequestOnline(this, new EmvTransInfo(data));
			} catch (Exception e) {
				listener.onError(this, e);
			}
		}

		@Override
		public void secondIssuance(SecondIssuanceRequest request) {
			try {
				if (data == null) {
					throw new DeviceRTException(1003, "no EMV trade waits for an answer");
				}
				// Only the response code counts here; the issuer authentication data and scripts
				// are not passed to a card as a real kernel would.
				boolean approved = "00".equals(request.getAuthorisationResponseCode());
				TestReader.emvComplete(data, approved);
				listener.onEmvFinished(approved, new EmvTransInfo(data));
			} catch (Exception e) {
				listener.onError(this, e);
			}
		}

		/** 每步都已完成，没有进行中的步骤可取消；联机后的发卡行应答仍可送入 */
		@Override
		public void cancelEmv() {
		}
	}
}
