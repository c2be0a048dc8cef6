/*
 * Drives a Bluetooth card terminal through a BLECommandController. init creates the controller on
 * the UI thread, and connect waits for it and then opens the device by address. openCardReader
 * runs a card read on a worker thread and stores the reply in the shared mCmdret, which checkCard
 * and startEmv both turn into a ReadCardResult holding the card number, second-track data and
 * expiry. Progress and results go as numbered messages to the shared TradeProcess handler, while
 * EMV outcomes go to the last EmvControllerListener. Key handling covers loading an encrypted main
 * key, splitting a working-key blob into PIN and MAC keys, formatting and encrypting a PIN, and
 * calculating a MAC.
 */
package com.zalraria.device.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.itron.android.ftf.Util;
import com.itron.android.lib.Logger;
import com.itron.android.lib.SecurityUtils;
import com.itron.protol.android.BLECommandController;
import com.itron.protol.android.CommandReturn;
import com.itron.protol.android.CommunicationListener;
import com.itron.protol.android.ProtocolType;
import com.itron.protol.android.TransactionDateTime;
import com.itron.protol.android.TransactionInfo;
import com.itron.protol.android.TransationCurrencyCode;
import com.itron.protol.android.TransationTime;
import com.itron.protol.android.TransationType;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.util.ISOUtils;
import com.zalraria.core.util.DesUtils;
import com.zalraria.device.DeviceType;
import com.zalraria.device.ReadCardResult;
import com.zalraria.device.annotation.ControllerAmnotation;
import com.zalraria.device.listener.DeviceListener;
import com.zalraria.device.listener.EmvControllerListener;
import com.zalraria.device.resources.BluetoothDeviceContext;
import com.zalraria.trades.TradeProcess;

import java.math.BigDecimal;

@ControllerAmnotation(DeviceType.I21B)
public class I21BController extends AbstractDeviceController {

	static Logger logger = Logger.getInstance(I21BController.class);
	/**
	 * Written on the UI thread by init and polled by connect on another thread; volatile makes
	 * that write visible to the polling loop.
	 */
	protected volatile BLECommandController itcommm;
	/**
	 * Set by startEmv and read by the secondIssuance worker; while it is null, secondIssuance
	 * returns without any callback.
	 */
	EmvControllerListener lastEmvControllerListener;

	private String text;
	/**
	 * Every status and result message in this class is posted here, not to the Handler arguments
	 * passed into openCardReader or encryptPin.
	 */
	private Handler mHandler = TradeProcess.instance;
	private int iii = 0;
	/**
	 * Alternates across connect failures: the first exception posts message 1, and the next one
	 * reports to deviceListener and resets the flag.
	 */
	private boolean isFailed = false;
	boolean instop = false;
	/**
	 * Each statEmvSwiperI21 call replaces it, so it always holds the latest card, shared by
	 * checkCard and startEmv.
	 */
	private CommandReturn mCmdret = new CommandReturn(); // 读卡返回数据
	
	byte[] random = new byte[] { '1', '2', '3' };
	byte[] cash = { '2', '3', '3', '4', '7' };
	byte[] data = new byte[] { 0x11, 0x12, 0x13, 0x14, 0x15, (byte) 0xab,
			(byte) 0xcd, 0x11, 0x12, 0x13, 0x14, 0x15, (byte) 0xab,
			(byte) 0xcd, 0x11, 0x12, 0x13, 0x14, 0x15, (byte) 0xab,
			(byte) 0xcd, 0x11, 0x12, 0x13, 0x14, 0x15, (byte) 0xab,
			(byte) 0xcd, 0x43, 0x31, 0x33, 0x33, 0x35, 0x41, 0x37, 0x39 };
	byte[] vendor = new byte[] { '1', '2', '3', '4', '5', '6', '7', '8',
			'9', '0', '1', '2', '3', '4', '5' };
	byte[] terid = new byte[] { '3', '2', '1', '4', '5', '6', '7', '8' };
	/**
	 * Passed as the protocol argument of every statEmvSwiperI21 call.
	 */
	ProtocolType type1 = ProtocolType.PROTOCOL_32;
	String[] Pdata = new String[] {
			"11      商户名称：***\n商户存根            请妥善保管\n",
			"12    商户名称：***\n持卡人存根             请妥善保管\n",
			"00商户编号（MERCHAANT NO） 123456",
			"00终端编号（TERMINAL NO） 123456", "00发卡行：中国银行",
			"00卡号（CARD NO）622209******6620", "00交易类型（TRANS TYPE）",
			"00    消费（SALE）", "00交易时间（DATE/TIME）",
			"00    2012/12/02   19:05:26",
			"00参考号（REFERENCE NO）P000000000324",
			"00交易金额（RMB）￥ 200.00", "00交易金额：1000.00元",
			"21持卡人签名\n\n\n\n\n\n\n本人确认以上交易",
			"21持卡人签名\n\n\n\n\n\n\n本人确认以上交易，同意将其计入本卡账户\nI ACKNOWLEDGE SATISFACTORY RECEIPT OF RELATIVE GOODS/SERVICES",
			"22" };

	@Override
	public void cancelCardReader() {
		logger.error("cancelCardReader-------------->");
		itcommm.closeDevice();
	}

	@Override
	public void cancelEmv() {
		logger.error("cancelEmv-------------->");
	}

	@Override
	public byte[] calcMac(byte[] macData) {
		logger.error("calcMac-------------->");
		CommandReturn macret = new CommandReturn();
		byte[] mac = null;
		try {
			// The first arguments are fixed and no keys are passed, so only macData varies; a null
			// reply, a missing MAC or any exception makes this method return null instead of
			// throwing.
			CommandReturn cmdret = itcommm.calculateMac(0, 0, 1, null, null, macData);
			
			if (cmdret != null && cmdret.Return_PSAMMAC != null) {
				mac = cmdret.Return_PSAMMAC;
				logger.error("cmdtest getMAC="
						+ Util.BcdToString(cmdret.Return_PSAMMAC));
			} else {
				logger.error("cmdtest getMAC=null");
			}

		} catch (Exception e) {
			logger.error("calcMac error: " + e);
		}
		return mac;
	}

	/**
	 * 判断读取卡类型
	 */
	protected void checkCard() {
		// A null reply counts as card type 0, so it takes the stripe branch, posts message 14, and
		// then posts message 28 because the result check fails.
		int track1Length2 = 0;
		int cardType = mCmdret != null ? mCmdret.CardType : 0;
		if (cardType == 0) {// 磁条卡
			logger.error("swipeCard ------------ >");
			mHandler.sendEmptyMessage(14);
			try {
				if (mCmdret != null && mCmdret.Return_Result == 0x00) {
					String cardNo = new String(mCmdret.Return_CardNo);
					String track1TwoTemp = Util
							.BinToHex(mCmdret.Return_PSAMTrack);
					String cardexpiryDateTemp = Util
							.BinToHex(mCmdret.cardexpiryDate, 0,
									mCmdret.cardexpiryDate.length);

					if (mCmdret.trackLengths != null
							&& mCmdret.trackLengths.length == 3) {
						byte track1Length = mCmdret.trackLengths[0];
						// Only the middle of the three lengths is used, as the second-track length
						// in bytes; if trackLengths is missing or not three long, it stays 0 and
						// track2 comes out empty.
						track1Length2 = mCmdret.trackLengths[1];
						byte track1Length3 = mCmdret.trackLengths[2];
					}
					logger.error("track1Length2 = " + track1Length2);

					// Each byte is two hex characters, so length times two characters are kept, D
					// becomes '=' and every F is dropped; for example, length 3 with hex starting
					// "1234D5" gives "1234=5".
					String track2 = track1TwoTemp.substring(0,
							track1Length2 * 2).replace("D", "=").replace("F",
							"");
					StringBuffer strBuffer = new StringBuffer();
					// Keeps each odd-indexed hex character, the low nibble of each byte; for
					// example, bytes 0x32 0x35 0x31 0x32 give "32353132" and then "2512".
					for (int i = 0; i < cardexpiryDateTemp.length(); i++) {
						if (i % 2 == 1) {
							strBuffer
									.append(cardexpiryDateTemp.substring(i,
											i + 1));
						}
					}
					ReadCardResult result = new ReadCardResult();
					result.setCardNo(cardNo);
					result.setSecondTrackData(track2);
					result.setEffectiveDate(strBuffer.toString());		
					// Message 25 carries the parsed result; any exception while parsing posts
					// message 28 instead.
					Message msg = mHandler.obtainMessage(25);
					msg.obj = result;
					msg.sendToTarget();	
					
					logger.error("Return_CardNo length = " + result.getCardNo().length());
					logger.error("track2 length = " + result.getSecondTrackData().length());
					logger.error("cardexpiryDate length = " + result.getEffectiveDate().length());
				
				} else {
					mHandler.sendEmptyMessage(28);
				}
			} catch (Exception e) {
				mHandler.sendEmptyMessage(28);
			}
		} else if (cardType == 1) { // IC卡
			logger.error("icCard ------------ >");
			// Only a notice is posted here; the chip data stays in mCmdret for startEmv to read.
			mHandler.sendEmptyMessage(39);
		} else if (cardType == 2) {// 双模卡
			logger.error("doubleTrack ---------------- >");
			// Card type 2 posts the same message 28 as a failed swipe, and any other type value
			// posts nothing.
			mHandler.sendEmptyMessage(28);
		}
	}

	/**
	 * Receives device events from BLECommandController; only onICWaitingOper (message 14) and
	 * onTimeout (message 26) reach the handler, and the other events only log.
	 */
	class ITCommunicationCallBack implements CommunicationListener {

		@Override
		public void onError(int errcode, String error) {
			logger.error("onError" + " code:" + errcode + "msg:" + error);
		}

		@Override
		public void onICWaitingOper() {
			logger.error("onICWaitingOper");
			mHandler.sendEmptyMessage(14);
		}

		@Override
		public void onNfcSwipingcard() {
			logger.error("onNfcSwipingcard");
		}

		@Override
		public void onQueryIcRecord(int errorcode, String error) {
			logger.error("onQueryIcRecord");
		}

		@Override
		public void onRemoveCard(int errorcode, String error) {
			logger.error("onRemoveCard");
		}

		@Override
		public void onShowMessage(String msg) {
			logger.error("onShowMessage" + msg);
		}

		@Override
		public void onTimeout() {
			logger.error("onTimeout");
			mHandler.sendEmptyMessage(26);
		}

		@Override
		public void onUploadOfflineTradeRecord(int errorcode, String error) {
			logger.error("onUploadOfflineTradeRecord");
		}

		@Override
		public void onWaitingOper() {
			logger.error("onWaitingOper");
		}

		@Override
		public void onWaitingPin() {
			logger.error("onWaitingPin");
		}

		@Override
		public void onWaitingcard() {
			logger.error("onWaitingcard");
		}

	}

	/**
	 * Built when the object is constructed, so it already exists when init hands it to
	 * GetInstance.
	 */
	ITCommunicationCallBack cccallback = new ITCommunicationCallBack();

	@Override
	public void connect(BluetoothDeviceContext devContext) {
		if (isConnected()) {
			return ;
		}
		String address = devContext.getAddress();
		int state ;

		try {
			// 等待 init 在 UI 线程创建 itcommm
			while (itcommm == null) {
				Thread.sleep(100);
			}
			state = openDevice(address);
			// Status 0 from openDevice posts message 4, and any other value posts message 7.
			if (state == 0) {
				mHandler.sendEmptyMessage(4);
			} else {
				mHandler.sendEmptyMessage(7);
			}
		} catch (Exception e) {
			if (isFailed) {
				deviceListener.onConnectFailed(e);
				isFailed = false;
			} else {
				mHandler.sendEmptyMessage(1);
				isFailed = true;
			}
		}

	}

	public int openDevice(String address) {

		return itcommm.openDevice(address);

	}

	@Override
	public void disConnect(boolean isInternal) {
		itcommm.closeDevice();

	}

	@Override
	public byte[] encrypt(int encryptType, byte[] dataBuf) {
		logger.error("encrypt -------->");
		return null;
	}

	@Override
	public void encryptPin(Handler handler, String cardNo, String password) {
		logger.error("encryptPin -------->");
		// Builds a 16-hex-character block of "0", the PIN length, the digits and F padding; for
		// example, password 1234 gives "041234FFFFFFFFFF".
		String pinStr = "0" + password.length() + password;
		if (pinStr.length() < 16) {
			int lastSize = 16 - pinStr.length();
			// 补位补F
			for (int i = 0; i < lastSize; i++) {
				pinStr += "F";
			}
		}
		logger.error("补位后的密码 ");
		byte[] beforePin = Util.HexToBin(pinStr);

		// Takes the 12 digits before the card number's last digit, prefixed with 0000, giving 8
		// bytes; "1234567890123456" yields "0000456789012345". Card numbers shorter than 13
		// characters throw here.
		String main1 = "0000"
				+ cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);
		logger.error("main1 length = " + main1.length());
		byte[] main2 = Util.HexToBin(main1);

		// XORs the account bytes into the PIN bytes in place, so beforePin becomes the formatted
		// block.
		for (int i = 0; i < main2.length; i++) {
			beforePin[i] = (byte) (beforePin[i] ^ main2[i]);
		}
		logger.error("格式化后的pin:");

		String ksn = getKsn();
		// A KSN shorter than 16 hex characters, including the empty string from a failed read,
		// posts message 49 and ends the call.
		if (ksn.length() < 16) {
			mHandler.sendEmptyMessage(49);
			return;
		}
		ksn = ksn.substring(0, 16);
		logger.error("ksndes:" + ksn);

		byte[] maintemp = "12345678".getBytes();
		SecurityUtils security = new SecurityUtils();

		// The first 16 hex characters are doubled into a 16-byte input, and subKey derives the
		// per-call key from it and the same 8-byte constant that is later sent to transPin.
		byte[] ksnbin = Util.HexToBin(ksn + ksn);
		byte[] tempPin = security.subKey(ksnbin, maintemp);
		logger.error("本次临时密钥:");

		byte[] pin = security.encryptoCBCKey2(beforePin, tempPin);
		logger.error("加密后的pin length = " + pin.length);
		CommandReturn cmdret = new CommandReturn();

		// The device receives the host-encrypted block; on a zero result the returned block goes
		// out in message 29, and otherwise message 49 is posted.
		CommandReturn cmd = itcommm.transPin(maintemp, pin);
		if (cmd != null && cmd.Return_Result == 0) {
			logger.error("pin转加密成功"
					+ cmd.transPin.length);
			byte[] pinBlock = Util.HexToBin(Util.BinToHex(cmd.transPin, 0,
					cmd.transPin.length));

			Message msg = mHandler.obtainMessage(29);
			msg.obj = pinBlock;
			msg.sendToTarget();
		} else {
			logger.error("密钥失败" + (cmd == null ? "null" : Util.toHex(cmd.Return_Result)));
			mHandler.sendEmptyMessage(49);
		}
	}

	public String getKsn() {
		// Returns the KSN bytes as hex, or an empty string when the reply is null, failed or
		// empty.
		String ksn = "";

		CommandReturn ksnRet = itcommm.getKsnI21();

		if (ksnRet != null && ksnRet.Return_Result == 0
				&& ksnRet.ksn != null && ksnRet.ksn.length > 0) {
			ksn = Util.BinToHex(ksnRet.ksn, 0, ksnRet.ksn.length);
			logger.error(ksn);
		}
		return ksn;
	}

	@Override
	public String getSN() {
		CommandReturn ksnRet = itcommm.getKsnI21();
		StringBuffer strBuffer = new StringBuffer();
		if (ksnRet != null && ksnRet.Return_Result == 0
				&& ksnRet.ksn != null && ksnRet.ksn.length > 0) {
			String ksn = Util.BinToHex(ksnRet.ksn, 0, ksnRet.ksn.length);
			// Uses the first 20 hex characters, 10 bytes, and keeps each low nibble, giving 10
			// characters; a KSN under 10 bytes makes substring throw, and a failed read returns an
			// empty string.
			String sn = ksn.substring(0, 20);
			for (int i = 0; i < sn.length(); i++) {
				if (i % 2 == 1) {
					strBuffer.append(sn.substring(i, i + 1));
				}
			}
			
			logger.error(ksn);
			logger.error(strBuffer.toString());
		}
		return strBuffer.toString();
	}

	@Override
	public void init(Context context, DeviceListener deviceListener) {
		super.init(context, deviceListener);
		// The context must be an Activity, because the next step casts it to post work to the UI
		// thread.
		this.context = context;
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				// The null check keeps one controller across repeated init calls; because creation
				// is posted, itcommm may still be null when init returns, which is why connect
				// polls for it.
				if (itcommm == null) {
					itcommm = BLECommandController.GetInstance(context,
							cccallback);
					itcommm.setConectStyle(true);
				}
			}
		});
	}

	@Override
	public boolean isConnected() {
		if (itcommm != null) {
			return itcommm.isConnected();
		} else {
			return false;
		}
	}

	@Override
	public void loadMainKey(byte[] mainKey, byte[] keyCheck) {

		CommandReturn cmdret = new CommandReturn();
		// A fixed 16-byte block is encrypted with mainKey, and the first 4 bytes of keyCheck, as 8
		// hex characters, are appended before Get_TMK. Failures in encryption, in the call, or
		// from a nonzero result all throw DeviceRTException 1010.
		byte[] data = ISOUtils.hex2byte("19801980198019801206120612061206");
		byte[] dataen = null;
		try {
			dataen = DesUtils.encodeDESede(mainKey, data);
		} catch (Exception e1) {
			e1.printStackTrace();
			throw new DeviceRTException(1010, "主密钥写入失败");
		}
		String tmkstring = ISOUtils.hexString(keyCheck).substring(0, 8);
		byte[] tmk = Util.HexToBin(ISOUtils.hexString(dataen) + tmkstring);
		try {
			cmdret = itcommm.Get_TMK(tmk);
		} catch (Exception e) {
			cmdret = null;
		}
		if (cmdret != null
				&& cmdret.Return_Result == 0) {
			logger.error("loadMainKey success ---------->");
		} else {
			logger.error("loadMainKey error ---------->"
					+ (cmdret == null ? "null" : Util.toHex(cmdret.Return_Result)));
			throw new DeviceRTException(1010, "主密钥写入失败");
		}

	}

	@Override
	public void onDestroy() {
		logger.error("onDestroy-------------->");
		itcommm.closeDevice();
	}

	@Override
	public void openCardReader(Handler handler, String amountStr, String pinKey,
			long amount) {
		logger.error("openCardrReader ----------------- >");
		// The read runs on a new thread because statEmvSwiperI21 blocks on the device; checkCard
		// runs only after mCmdret has been replaced.
		new Thread(new Runnable() {
			@Override
			public void run() {
				statEmvSwiperI21(amount);
				checkCard();
			}
		}).start();
	}
	
	public void statEmvSwiperI21(long amount) {
		logger.error("statEmvSwiperI21---------->");
		// Fills the transaction info with the current date and time, the currency code and type
		// "00", then blocks in the device call.
		TransactionInfo info = new TransactionInfo();
		TransactionDateTime dateTime = new TransactionDateTime();
		dateTime.setDateTime(Util.getCurrentDate());
		TransationTime time = new TransationTime();
		time.setTime(Util.getCurrentTime());

		TransationCurrencyCode code = new TransationCurrencyCode();
		code.setCode("0156");
		TransationType type = new TransationType();
		type.setType("00");

		info.setDateTime(dateTime);
		info.setCurrencyCode(code);
		info.setTime(time);
		info.setType(type);

		// 流程（刷卡+IC卡+双模卡+非接触+磁条卡FallBack）0x9A
		int byteu = Util.binaryStr2Byte("10011010");

		// The mode flags are the first of four option bytes, and the amount goes over as its
		// decimal string, so 1500 becomes "1500".
		mCmdret = itcommm.statEmvSwiperI21((byte) 0,
				new byte[] { (byte)byteu,0x03,0,0 }, "123".getBytes(),
				String.valueOf(amount), null, 30, info, type1);
	}

	@Override
	public void secondIssuance(String authResult, byte[] field55Data) {
		logger.error("secondIssuance-------------->");
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The listener gets onEmvFinished(true) only when both Return_Result and resultIC
				// are 0; every other outcome, including exceptions, ends in onEmvFinished(false),
				// whose own exceptions are swallowed.
				boolean error = false;

				try {
					if (lastEmvControllerListener == null)
						return;

					CommandReturn ret = new CommandReturn();

					ret = itcommm.secondIssuanceRe(authResult, field55Data);
					if (ret != null
							&& ret.Return_Result == 0) {

						if (ret.resultIC == 0x00) {
							lastEmvControllerListener.onEmvFinished(true, null);
							return;
						}
					} else {

						logger.error("----------------->"
								+ Util.toHex(ret.Return_Result));
					}

				} catch (Exception e) {
					error = true;
				}
				if (error) {
					logger.error("second ------------- > error");
				}

				try {
					lastEmvControllerListener.onEmvFinished(false, null);
				} catch (Exception e) {
				}

			}

		}).start();

	}

	@Override
	public void startEmv(EmvControllerListener listener, int channel, BigDecimal amount) {
		logger.error("startEmv ----------- >");

		// Stored before any check, so a later secondIssuance reports to this same listener even
		// after a fallback.
		this.lastEmvControllerListener = listener;
		try {
			// A missing reply or a nonzero result calls onFallback, and no online request is made.
			if (mCmdret == null
					|| mCmdret.Return_Result != 0) {
				listener.onFallback();
				return;
			}

			String cardNo = new String(mCmdret.Return_CardNo);
			String track1TwoTemp = Util.BinToHex(mCmdret.Return_PSAMTrack);
			String cardexpiryDateTemp = Util.BinToHex(mCmdret.cardexpiryDate,
					0, mCmdret.cardexpiryDate.length);
			// CardSerial and emvDataInfo are dereferenced directly; if either is null, the
			// exception ends in listener.onError.
			String CardSerial = Util.BinToHex(mCmdret.CardSerial, 0,
					mCmdret.CardSerial.length);
			String DataInfo = Util.BinToHex(mCmdret.emvDataInfo, 0,
					mCmdret.emvDataInfo.length);
			int track1Length2 = 0;

			if (mCmdret.trackLengths != null && mCmdret.trackLengths.length == 3) {
				byte track1Length = mCmdret.trackLengths[0];
				track1Length2 = mCmdret.trackLengths[1];
				byte track1Length3 = mCmdret.trackLengths[2];
			}

			// Parses the second track in the same way as checkCard: length times two hex
			// characters, with D changed to '=' and F removed.
			String track2 = track1TwoTemp.substring(0, track1Length2 * 2)
					.replace("D", "=").replace("F", "");
			StringBuffer strBuffer = new StringBuffer();
			for (int i = 0; i < cardexpiryDateTemp.length(); i++) {
				if (i % 2 == 1) {
					strBuffer.append(cardexpiryDateTemp.substring(i, i + 1));
				}
			}


			ReadCardResult result = new ReadCardResult();
			result.setCardNo(cardNo);
			result.setSecondTrackData(track2);
			result.setEffectiveDate(strBuffer.toString());
			result.setCardSequenceNumber(CardSerial);
			// Field 55 gets the emvDataInfo bytes after a round trip through hex.
			result.setField55Data(Util.HexToBin(DataInfo));


			logger.error("track1Length2 = " + track1Length2);
			logger.error("track2 = " + track2);
			logger.error("CardSerial = " + CardSerial);
			logger.error("DataInfo = " + DataInfo);

			listener.onRequestOnline(result);
		} catch (Exception e) {
			e.printStackTrace();
			listener.onError(e);
		}
	}


	@Override
	public void updateWorkingKey(byte[] wakingKey) {

		// Needs at least 40 bytes: 16 header, 4 TPKPIN, 8 checkPIN, 8 skipped and 4 TKMAC; a
		// shorter array makes arraycopy throw.
		byte[] header = new byte[16];
		byte[] TPKPIN = new byte[4];
		byte[] checkPIN = new byte[8];
		byte[] TKMAC = new byte[4];

		int offset = 0;

		System.arraycopy(wakingKey, offset, header, 0, header.length);
		offset += header.length;

		System.arraycopy(wakingKey, offset, TPKPIN, 0, TPKPIN.length);
		offset += TPKPIN.length;

		// 跳过 8 字节
		System.arraycopy(wakingKey, offset, checkPIN, 0, checkPIN.length);
		offset += checkPIN.length + 8;

		System.arraycopy(wakingKey, offset, TKMAC, 0, TKMAC.length);
		offset += TKMAC.length;

		String headerStr = ISOUtils.hexString(header);
		String checkPINStr = ISOUtils.hexString(checkPIN);
		String TPKPINStr = ISOUtils.hexString(TPKPIN);
		String TKMACStr = ISOUtils.hexString(TKMAC);

		// The PIN key is header plus TPKPIN (20 bytes) and the MAC key is checkPIN plus TKMAC (12
		// bytes).
		String pinKey = headerStr + TPKPINStr;
		String macKey = checkPINStr + TKMACStr;

		byte[] pinKeyByte = Util.HexToBin(pinKey);
		byte[] macKeyByte = Util.HexToBin(macKey);

		CommandReturn cmdret = new CommandReturn();
		// pinKeyByte fills both the first and third arguments; a null reply or a nonzero result
		// throws DeviceRTException 1009.
		cmdret = itcommm.Get_RenewKey(pinKeyByte, macKeyByte, pinKeyByte);

		if (cmdret != null
				&& cmdret.Return_Result == 0) {
			logger.error("success---->");

		} else {
			logger.error("error ---->" + (cmdret == null ? "null" : Util.toHex(cmdret.Return_Result)));
			throw new DeviceRTException(1009, "工作密钥写入失败");
		}
	}
	
}
