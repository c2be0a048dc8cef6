/*
 * Adapts a card terminal driven through the static Controler API to the AbstractDeviceController
 * contract: serial reading, key loading, MAC and PIN calculation, card reading and the EMV chip
 * flow. Results reach callers three ways: return values, DeviceRTException on failed key loads,
 * and Handler messages with numeric what codes from encryptPin and openCardReader. The EMV flow is
 * split in two: startEmv stores its listener and hands card data to onRequestOnline, and
 * secondIssuance later feeds the host response back through that stored listener. getSN and
 * calcMac share the idx counter for up to three attempts, and many failure paths call ResetPos on
 * the terminal.
 */
package com.zalraria.device.controller;

import android.os.Handler;
import android.os.Message;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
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
import com.newland.mtype.DeviceOutofLineException;
import com.newland.mtype.DeviceRTException;
import com.zalraria.core.util.ISOUtils;
import com.zalraria.device.ReadCardResult;
import com.zalraria.device.listener.EmvControllerListener;
import com.zalraria.device.resources.BluetoothDeviceContext;

import java.math.BigDecimal;

public abstract class AbstractMorefunDeviceController extends AbstractDeviceController {

	/**
	 * On plug-out the listener receives the isUser flag last set by disConnect, and the flag is
	 * then cleared so a later unrequested plug-out reports false.
	 */
	Controler.IControlerListener listener =new Controler.IControlerListener() {
		
		@Override
		public void device_Plugout(String arg0) {
			if(deviceListener!=null){
				deviceListener.onConnectLost(isUser, null);
			}
			isUser = false;
		}
		
		@Override
		public void device_Plugin(String arg0) {
		}
	};
	
	boolean isUser = false;

	@Override
	public void connect(BluetoothDeviceContext deviceContext) {
		// Controler.listener is static, so the last instance to call connect receives plug events
		// for all of them.
		Controler.listener = listener;
	}

	@Override
	public boolean isConnected() {
		return Controler.posConnected();
	}

	@Override
	public String getSN() {
		String sn = null;
		try {
			ReadPosInfoResult rpr = Controler.ReadPosInfo();
			// A timeout makes the method call itself: idx goes 0→1 and 1→2 with retries, then 2→3
			// stops, resets idx to 0 and returns null, giving three calls in all. Success resets
			// idx; other errors reset the terminal and return null without touching idx.
			if (rpr.commResult.equals(CommEnum.COMMRET.NOERROR)) {
				sn = rpr.sn;
				idx = 0;
			} else if (rpr.commResult.equals(CommEnum.COMMRET.TIMEOUT)) {
				// 超时重试，最多3次
				idx++;
				if (idx < 3) {
					sn = getSN();
				} else {
					idx = 0;
				}
			} else {
				Controler.ResetPos();
			}
		} catch (Exception e) {
		}
		return sn;
	}

	@Override
	public void disConnect(boolean isUser) {
		try {
			// The flag is stored before disconnecting so the plug-out callback sees it.
			this.isUser = isUser;
			Controler.disconnectPos();
		} catch (Exception e) {
		}
	}

	@Override
	public void loadMainKey(byte[] key,byte[] checkValue) {
		// key must hold at least 16 bytes, split into two 8-byte halves of a double-length key
		// loaded as plaintext into index 0; only the first 4 bytes of checkValue are sent.
		byte[] userkey = ISOUtils.subarray(key, 0, 8);
		byte[] userkey2 = ISOUtils.subarray(key, 8, 8);
		byte[] checkValue1 = ISOUtils.subarray(checkValue, 0, 4);
		LoadMainKeyResult lmr = Controler.LoadMainKey(CommEnum.MAINKEYENCRYPT.PLAINTEXT,
				CommEnum.KEYINDEX.INDEX0, CommEnum.MAINKEYTYPE.DOUBLE,
				userkey,userkey2,checkValue1);
		if (lmr.commResult.equals(CommEnum.COMMRET.NOERROR)
				&& lmr.loadResult == true) {
			// 主密钥写入成功
		}else{
			Controler.ResetPos();
			throw new DeviceRTException(1010,
					"主密钥写入失败");
		}
	}
	
	@Override
	public void updateWorkingKey(byte [] key) {
		// Expected key layout: bytes 0–15 PIN key, 16–19 its check value, 20–27 MAC key, 28–35
		// skipped, 36–39 MAC check value, so key needs at least 40 bytes. The split pieces are
		// only logged; the whole array goes to LoadWorkKey.
		byte [] savePinKey = new byte[16];
		byte [] saveMacKey = new byte[8];
		byte [] savePinKeyCV = new byte[4];
		byte [] saveMacKeyCV = new byte[4];
		int currPos = 0;
		System.arraycopy(key, currPos, savePinKey, 0, savePinKey.length);
		currPos +=savePinKey.length;
		System.arraycopy(key, currPos, savePinKeyCV, 0, savePinKeyCV.length);
		currPos += savePinKeyCV.length;
		System.arraycopy(key, currPos, saveMacKey, 0, saveMacKey.length);
		// MAC密钥后跳过8字节
		currPos += 8;
		currPos += saveMacKey.length;
		System.arraycopy(key, currPos, saveMacKeyCV, 0, saveMacKeyCV.length);
		currPos += saveMacKeyCV.length;
		String pinkeycv = ISOUtils.hexString(savePinKeyCV);
		String mackeycv = ISOUtils.hexString(saveMacKeyCV);
		System.out.println("pinkeycv:" + pinkeycv);
		System.out.println("mackeycv:" + mackeycv);
		LoadWorkKeyResult lwkr = Controler.LoadWorkKey(CommEnum.KEYINDEX.INDEX0,
				CommEnum.WORKKEYTYPE.DOUBLE, key, key.length);
		if (lwkr.commResult.equals(CommEnum.COMMRET.NOERROR) && lwkr.loadResult) {
			// 工作密钥写入成功
		} else {
			Controler.ResetPos();
			throw new DeviceRTException(1009,
					"工作密钥写入失败");
		}
	}

	@Override
	public byte[] encrypt(int key, byte[] origin) {
		return null;
	}

	@Override
	public byte[] calcMac(byte[] input) {
		CalMacResult cmr;
		byte[] mac = null;
		try {
			// A null mac from an error or exception triggers the same three-call retry as getSN
			// using the shared idx; success resets idx to 0.
			cmr = Controler.CalMac(CommEnum.MACALG.UCB, input, input.length);
			if (cmr.commResult.equals(CommEnum.COMMRET.NOERROR)) {
				Controler.ResetPos();
				mac = cmr.macvalue;
			}else{
				mac = null;
			}
		} catch (Exception e2) {
		}
		if(mac == null){
			idx++;
			if(idx<3){
			mac=	calcMac(input);
			}else{
				idx = 0;
			}
		}else{
			idx = 0;
		}
		return mac;
		
	}
	
	int mCardType = 0;
	

	/**
	 * Retry counter shared by getSN and calcMac; an interleaved call from either method can shift
	 * the other's remaining attempts.
	 */
	int idx = 0;
	@Override
	public void startEmv(final EmvControllerListener listener,int type, BigDecimal amount) {
		try{
			// Any pending exchange is cancelled first, ignoring failures.
			Controler.CancelComm();
		}catch (Exception e) {
		}
		lastEmvControllerListener = listener;
		try {
			// type 0 maps to sale, 2 to void sale, 31 to balance; any other value stays a sale.
			CommEnum.TRANSTYPE transType = CommEnum.TRANSTYPE.FUNC_SALE;
			if (type == 0) {
				transType = CommEnum.TRANSTYPE.FUNC_SALE;
			} else if (type == 2) {
				transType = CommEnum.TRANSTYPE.FUNC_VOID_SALE;
			} else if (type == 31) {
				transType = CommEnum.TRANSTYPE.FUNC_BALANCE;
			}
			// longValue drops the fraction, so 12.99 becomes 12; a null amount becomes 0.
			StartEmvResult ser = Controler.StartEmv(amount==null?0:amount.longValue(),
					0, transType, CommEnum.ECASHPERMIT.FORBIT, CommEnum.EMVEXECTYPE.FULL,
					CommEnum.FORCEONLINE.NO);
			// Connectivity is checked only after StartEmv returns; a lost link becomes a
			// DeviceOutofLineException that the catch hands to onError.
			if (!isConnected())
				throw new DeviceOutofLineException("device not connect!");
			if (ser.commResult.equals(CommEnum.COMMRET.NOERROR)) {
				if ((ser.execResult.equals(CommEnum.STARTEMVRESULT.REJECT) || ser.execResult
						.equals(CommEnum.STARTEMVRESULT.FAIL))) {
					listener.onError(new Exception("IC卡执行流程出错:"
							+ ser.execResult.name()));
				} else {
					GetEmvDataResult ged = Controler.GetEmvData(transType,true);
					if (ged.commResult.equals(CommEnum.COMMRET.NOERROR)) {
						
						ReadCardResult readCardResult = new ReadCardResult();
						// D becomes = and F padding is stripped, so "1234D5678F" becomes
						// "1234=5678".
						readCardResult.setCardNo(ged.pan.replace("D", "=").replace("F", ""));
						readCardResult.setCardSequenceNumber(ged.pansn);
						readCardResult.setSecondTrackData(ged.track2.replace("D", "=").replace("F", ""));
						readCardResult.setEffectiveDate(ged.expiredate);
						readCardResult.setField55Data(ged.tlvData);
						listener.onRequestOnline(readCardResult);
					} else {
						// 获取数据错误
						listener.onError(new Exception("获取EMV数据错误"));
					}
				}
			} else {
				// The listener is told before the terminal is reset.
				listener.onFallback();//IC卡回退刷卡
				Controler.ResetPos();
			}
		}catch (Exception e) {
			listener.onError(e);
		}
	}

	
	/**
	 * Set by startEmv; secondIssuance reports only to this listener, so startEmv must run first.
	 */
	EmvControllerListener lastEmvControllerListener;
	@Override
	public void secondIssuance(String respCode, byte[] data) {
		boolean endEmv = false;
		if(lastEmvControllerListener != null)
		try {

			// Only respCode "00" counts as approval; data must be non-null since its length is
			// read.
			EmvDealOnlineRspResult eor = Controler.EmvDealOnlineRsp(respCode.equals("00"),data,data.length);
			if (eor.commResult.equals(CommEnum.COMMRET.NOERROR)
					&& eor.authResult != null
					&& eor.authResult
							.equals(CommEnum.EMVDEALONLINERSP.SUCC)) {
				Controler.EndEmv();
				lastEmvControllerListener.onEmvFinished(true, null);
				return;
			}else {
				Controler.ResetPos();
				Controler.EndEmv();
			}
			// endEmv becomes true only when an exception interrupts the exchange, so EndEmv still
			// runs on that path.
			endEmv = false;
		} catch (Exception e) {
			endEmv = true;
		}
		if(endEmv){
			Controler.EndEmv();
		}
		try {
			// Every non-success path ends here reporting false; exceptions from the listener are
			// swallowed.
			lastEmvControllerListener.onEmvFinished(false, null);
		} catch (Exception e) {
		}
	}

	@Override
	public void cancelEmv() {
		try {
			Controler.EndEmv();
		} catch (Exception e) {
		}
	}

	@Override
	public void cancelCardReader() {
		Controler.CancelComm();
	}
	
	@Override
	public void encryptPin(final Handler mhandler, String pan,
			 String pin) {
		CalPinResult cpr;
		try {
			// The PIN string's bytes in the default charset and the PAN go to the terminal;
			// success posts what 29 carrying the pinBlock, while an error or exception resets the
			// terminal and posts 49.
			cpr = Controler.CalPin(pin.getBytes(), pan);
			if (cpr.commResult.equals(CommEnum.COMMRET.NOERROR)) {
				Message msg = mhandler.obtainMessage(29);
				msg.obj = cpr.pinBlock;
				msg.sendToTarget();
			} else {
				Controler.ResetPos();
				mhandler.sendEmptyMessage(49);
			}
		} catch (Exception e) {
			Controler.ResetPos();
			mhandler.sendEmptyMessage(49);
		}
	}
	
	/**
	 * Only "0" and "false" map to false, case-sensitively, so "FALSE" yields true; null yields
	 * false.
	 */
	public boolean parseBoolean(String value) {
		boolean result = false;
		try {
			if (null != value) {
				if (value.equals("0")) {
					result = false;
				} else if (value.equals("false")) {
					result = false;
				} else {
					result = true;
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public void onDestroy() {
		try {
			Controler.Destory();
		} catch (Exception e) {
		}
	}
	
	@Override
	public void openCardReader(final Handler mhandler,final String transName,final String screenShow,final long amount) {
		// OpenCardReader blocks, so the work runs on a new thread and reports only through the
		// Handler.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				OpenCardReaderResult ocr = Controler.OpenCardReader(transName,amount,60,CommEnum.OPENCARDTYPE.COMBINED,screenShow);
				// Card type is checked before commResult, so timeout and cancel are reported
				// whatever commResult holds.
				if(ocr.cardType==CommEnum.SWIPECARDTYPE.TIMEOVER){//超时
					mhandler.sendEmptyMessage(26);
					
				}else if(ocr.cardType==CommEnum.SWIPECARDTYPE.USERCACEL){//取消
					mhandler.sendEmptyMessage(27);
					
				}else if (ocr.commResult.equals(CommEnum.COMMRET.NOERROR)) {
					
					// Code 14 always precedes exactly one further message from the branches below,
					// so the handler sees two messages per detected card.
					mhandler.sendEmptyMessage(14);
					if(ocr.cardType==CommEnum.SWIPECARDTYPE.MAGCARD||ocr.cardType==CommEnum.SWIPECARDTYPE.FORCEIC){
						System.out.println("开始调用读卡指令");
						ReadMagcardResult rr = Controler.ReadMagcard(CommEnum.READCARDTRACK.COMBINED_N, CommEnum.PANMASK.NOMASK);
						System.out.println("读卡结束");
						if(rr.commResult.equals(CommEnum.COMMRET.NOERROR)){
							ReadCardResult readCardResult = new ReadCardResult();
							readCardResult.setCardNo(rr.sPan.replace("D", "=").replace("F", ""));
							readCardResult.setSecondTrackData(rr.sTrack2.replace("D", "=").replace("F", ""));
							readCardResult.setEffectiveDate(rr.sExpData);
							Message message = mhandler.obtainMessage(25);
							message.obj = readCardResult;
							message.sendToTarget();
						}else if(rr.commResult.equals(CommEnum.COMMRET.TIMEOUT)){
							//超时
							mhandler.sendEmptyMessage(26);
						}else {
							mhandler.sendEmptyMessage(28);
						}
					}else if(ocr.cardType==CommEnum.SWIPECARDTYPE.ICCARD){
						mhandler.sendEmptyMessage(39);
					}else if(ocr.cardType==CommEnum.SWIPECARDTYPE.FORCEIC){
						mhandler.sendEmptyMessage(28);
					}else{
						mhandler.sendEmptyMessage(28);
					}
				}else if(ocr.commResult.equals(CommEnum.COMMRET.TIMEOUT)){
					//超时
					mhandler.sendEmptyMessage(26);
				}else if(ocr.commResult.equals(CommEnum.COMMRET.CONNDISCONNECT)){
					//断开蓝牙
					disConnect(false);
				}else{
					Controler.ResetPos();
					mhandler.sendEmptyMessage(28);
				}
			}
		}).start();
	}
	
}
