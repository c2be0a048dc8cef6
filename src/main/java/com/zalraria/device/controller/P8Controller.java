/*
 * Adapts the DCSwiper singleton to the controller contract, where most device results arrive
 * asynchronously through the inner MyControllerListener rather than as return values. init creates
 * the swiper and listener on the UI thread, and connect waits for them before connecting.
 * openCardReader starts a swipe on a worker thread. onReturnCardInfo then either posts
 * magnetic-stripe data as message 25 or stores IC data in result, which startEmv only replays. PIN
 * entry, device info and errors likewise come back through the listener to the TradeProcess
 * handler or deviceListener, and SN is filled only when onReturnDeviceInfo arrives.
 */
package com.zalraria.device.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.lib.inter.DCSwiper;
import com.zaldalia.p27.lib.inter.DCSwiperControllerListener;
import com.zaldalia.p27.lib.inter.IDCSwiper;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.newland.mtype.DeviceRTException;
import com.zalraria.App;
import com.zalraria.core.util.ISOUtils;
import com.zalraria.device.CheckCardType;
import com.zalraria.device.DeviceType;
import com.zalraria.device.ReadCardResult;
import com.zalraria.device.annotation.ControllerAmnotation;
import com.zalraria.device.listener.DeviceListener;
import com.zalraria.device.listener.EmvControllerListener;
import com.zalraria.device.resources.BluetoothDeviceContext;
import com.zalraria.trades.TradeProcess;
import com.zalraria.utils.PayUtils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * p8 控制器
 * 
 *
 */
@ControllerAmnotation(DeviceType.P8)
public class P8Controller extends AbstractDeviceController implements PinInputable, Showable
{
	private final static String TAG = "P8Controller";
	
	/**
	 * Created in init together with the swiper and registered on it, so every callback below goes
	 * through this one object.
	 */
	private MyControllerListener listener;
	
	/**
	 * Null until init's UI runnable runs; connect waits for it, while the other methods call it
	 * without a check.
	 */
	private IDCSwiper m_dcswiperController = null;

	/**
	 * All listener callbacks post here; the Handler arguments of openCardReader, encryptPin and
	 * pinInput are not used.
	 */
	private Handler mhandler = TradeProcess.instance;
	EmvControllerListener lastEmvControllerListener;
	// 由 onReturnDeviceInfo 异步填充
	String SN=null;
	@Override
	public void loadMainKey(byte[] bytes,byte[] kcvdata) {
		String importMainkeys= com.newland.mtype.util.ISOUtils.hexString(bytes);
		// The key goes to the device as a hex string. The outcome is printed and a failure is
		// raised as an error.
		if (m_dcswiperController.importMainKey(importMainkeys))
		{
			System.out.println("importMainkeybtn======SUCCESS!!");
		}
		else
		{
			System.out.println("importMainkeybtn======FAILED!!");
			throw new DeviceRTException(1009,"主密钥写入失败");
		}
	}

	/**
	 * Same waiting rule as the other controller: if this runs on the UI thread while the swiper is
	 * still null, the loop never ends. 20L is passed to connectDevice as it stands, and the
	 * outcome arrives through onDeviceConnected or onDeviceConnectedFailed.
	 */
	@Override
	public void connect(final BluetoothDeviceContext devcie)
	{
		try {
			if (!isConnected()) 
			{
				// 等待 init 在 UI 线程创建 m_dcswiperController
				while (m_dcswiperController==null) {
					Thread.sleep(100);	
				}
				((Activity) context).runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                	// 连接蓝牙
	               	 m_dcswiperController.connectDevice(devcie.getAddress(),20L);
	                }
	            });
			}
		} catch (Exception e) {
			deviceListener.onConnectFailed(e);
		}
	}

	@Override
	public void disConnect(boolean isClicked)
	{
		 // Only the link is closed; the swiper instance is kept, so connect can be called again
		 // without init.
		 m_dcswiperController.disconnectDevice();
	}
    @Override
	public void openCardReader(Handler mhandler, final String transName, final String trackdata,final long amount) {
		new Thread(new Runnable() {
            public void run()
            {
				// Beyond choosing cardType 4 for the balance query, this method reports nothing;
				// card events reach TradeProcess.instance through MyControllerListener. The amount
				// is handed to PayUtils.formatAmountFTY as its decimal text, e.g. 100 becomes
				// "100".
				int cardType = 2;
    			//1接接触2IC 3非接 4接余额查询 5 非接余额查询
            	if (transName.equals("查询余额")) 
            	{
            	    cardType = 4;
            	}
            	
            	m_dcswiperController.setSwiperParameters(1,new Integer(cardType));
            	
            	m_dcswiperController.startSwiper(PayUtils.formatAmountFTY(""+amount), 30L);
            } 
        }).start();
	}

	@Override
	public void cancelCardReader() {
		m_dcswiperController.cancelTrans();
	}
	@Override
	public void encryptPin(Handler mhandler, String cardNO,final String pinBlock) {
	}

	/**
	 * emv流程，使用读卡时保存的卡信息
	 * @param listener
	 * @param cardType
	 * @param max 金额
	 */
	@Override
	public void startEmv(final EmvControllerListener listener, int cardType, BigDecimal max){
		// cardType and max are not used. The card data saved by onReturnCardInfo is replayed to
		// the listener, and a null result means fallback.
		this.lastEmvControllerListener=listener;
		try {
			       if(result != null){
			    	   listener.onRequestOnline(result);	
			       }else{
			    	   listener.onFallback();
			       }
		} catch (Exception e) {
			e.printStackTrace();
			listener.onError(e);
		}
	}

	/**
	 * Replaced only on an IC read, at the start of that branch, so a read that throws midway
	 * leaves a partly filled result here.
	 */
	ReadCardResult result=null;
	/**
	 * emv二次认证回调
	 */
	@Override
	public void secondIssuance(String p2, byte[] s71) {
		// Does nothing before a startEmv. Only a "0000" status reports success; a null map,
		// another status or an exception report onEmvFinished(false), and listener exceptions are
		// swallowed.
		if(lastEmvControllerListener!=null)
		{
			try {
				 Map<String, String> result = m_dcswiperController.dealPBOCStandTrans_Two(DCCharUtils.StringToByteArray(p2), s71);
				 if(result!=null){
						String resultState=result.get("0000"); 
						 if(resultState!=null&&resultState.equals("0000"))
						 {
							 lastEmvControllerListener.onEmvFinished(true, null);
							 return;
						 }
					}
			} catch (Exception e) {
			}
			try {
				lastEmvControllerListener.onEmvFinished(false, null);
			} catch (Exception e2) {
			}
		}
		
	}
	
	/**
	 * 取消emv交易
	 */
	@Override
	public void cancelEmv() {
		try {
			m_dcswiperController.cancelTrans();		
		} catch (Exception e) {
		}
	}
	
	/**
	 * 加载密钥 工作秘钥 
	 */
	@Override
	public void updateWorkingKey(byte[] bytes) {
	   
		// The input is laid out as a 16-byte PIN key at 0, its 4-byte check value at 16, an 8-byte
		// MAC key at 20, 8 skipped bytes at 28 and the 4-byte MAC check value at 36, so fewer than
		// 40 bytes makes an arraycopy throw.
		byte[] mpinncard=new byte[16];   // 用户密码密钥  
		byte[] mmackey=new byte[8];      // mac密钥
     
		byte[] mpinncardcv=new byte[4];   // 用户密码密钥验证值
		byte[] mmackeycv=new byte[4];      // mac密钥验证值
      	int offSet = 0;
		System.arraycopy(bytes, 0, mpinncard, 0, mpinncard.length);
		offSet += mpinncard.length;

		System.arraycopy(bytes, offSet, mpinncardcv, 0, mpinncardcv.length);
		offSet += mpinncardcv.length;
		            
		System.arraycopy(bytes, offSet, mmackey, 0, mmackey.length);
		// 跳过 mac 密钥后的 8 字节
		offSet += (mmackey.length +8);
		
		System.arraycopy(bytes, offSet, mmackeycv, 0, mmackeycv.length);
		offSet += mmackeycv.length;
			
		String importPinkeys1=com.newland.mtype.util.ISOUtils.hexString(mpinncard);
		String importPinkeyscv1=com.newland.mtype.util.ISOUtils.hexString(mpinncardcv);
		
		
		String importMackeys1=com.newland.mtype.util.ISOUtils.hexString(mmackey);
		String importMackeyscv1=com.newland.mtype.util.ISOUtils.hexString(mmackeycv);
		
		System.out.println("pinkeycv:"+importPinkeyscv1);
		System.out.println("mackeycv:"+importMackeyscv1);

		// Each key goes out as hex of the key plus hex of its check value: the PIN string is 32 +
		// 8 = 40 chars, and the MAC string is 16 chars of key, 16 zero chars and 8 chars of check
		// value, also 40.
		if (m_dcswiperController.importWorkingKey(importPinkeys1 + importPinkeyscv1,importMackeys1 + "0000000000000000" + importMackeyscv1,null))

		{
			System.out.println("importWorkingKeyButton======SUCCESS!!");
		}
		else
		{
			System.out.println("lick importWorkingKeyButton======FAILED!!");
			throw new DeviceRTException(1009,"工作密钥写入失败");
		}

	
	}
	
	// calcMac 的重试计数
	int idx=0;  
	/**
	 *获取mac，失败时最多重试 3 次，结果截取前 8 字节
	 * @param bytes
	 */
	@Override
	public byte[] calcMac(byte[] bytes) {
		
		System.out.println("click calcMacButton============");
		// A null string makes getBytes throw, which is caught and counts as a failed attempt; a
		// returned string's bytes are cut to the first 8, so a 16-char hex MAC keeps its first 8
		// characters as bytes.
		String macOut = m_dcswiperController.calcMac(bytes);
		System.out.println("mac(hex): " + macOut);
		 byte[] cali=null;
		 try {
			cali= macOut.getBytes();
		} catch (Exception e) {
		}
		// idx is shared across calls and reset to 0 when a MAC is returned or when the attempt
		// that brings it to 3 fails; that call returns null.
		idx++;
		if(cali==null)
		{
			if(idx<3)
				cali=calcMac(bytes);
			else
			{
				idx=0;		
			}
		}
		if (cali!=null) {
			idx=0;
			if(cali.length>8){
				cali=ISOUtils.subarray(cali, 0, 8);
			}
		}
		return cali;
	}
	
	@Override
	public byte[] encrypt(int isfirst, byte[] bytes) {
		return null;
	}
	
	/**
	 * 获取sn
	 */
	@Override
	public String getSN() {
		// The device info request only triggers onReturnDeviceInfo, so the value returned is
		// whatever SN held at this moment: null on a first call, or an earlier value.
		try {
			m_dcswiperController.getDeviceInfo();
		} catch (Exception e) {
		}
		return SN;
	}
	/**
	 * 初始化，在 UI 线程创建刷卡器并设置监听
	 * @param context
	 * @param listener
	 */
	public void init(Context context,final DeviceListener listener){
		super.init(context,listener);
		
		((Activity) context).runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	// The swiper comes from DCSwiper.getInstance with App.instance rather than the
	        	// passed context, and the listener is created before it is registered.
	        	P8Controller.this.listener = new MyControllerListener();
	    		    m_dcswiperController = DCSwiper.getInstance(App.instance);
	                m_dcswiperController.setM_swiperControllerListener(P8Controller.this.listener);
	        }
	    });
	}

	/**
	 * 判断设备是否连接
	 */
	@Override
	public boolean isConnected() {
		return m_dcswiperController==null?false:m_dcswiperController.isConnected();
	}

	/**
	 * 释放所有连接与内存
	 */
	@Override
	public void onDestroy()
	{
		// Disconnects first, then cancels; the swiper instance is kept.
		m_dcswiperController.disconnectDevice();
		m_dcswiperController.cancelTrans();
	}

	@Override
	public void clearScreen() {
	}

	/**
	 * The pan and amount are not used; 30 is passed as it stands, and the PIN arrives later in
	 * onReturnPinBlock as message 29, or 49 on failure.
	 */
	@Override
	public void pinInput(Handler mhandler, String pan,String txnAmt) {
		// 结果通过 onReturnPinBlock 回调
		m_dcswiperController.getPinBlock(30);  
	}

	@Override
	public void cancelPinInput() {
	}

	@Override
	public void showMessage(String arg0) {
		
	}
	
	/**
	 * Scan and waiting callbacks only log. Connection events go to deviceListener. Card and PIN
	 * events post to mhandler: the cancel key, a timeout or an error post 49, a needed IC card
	 * posts 28, and a detected card posts 14.
	 */
	class MyControllerListener implements DCSwiperControllerListener
	{
		@Override
		public void onDeviceScanning() 
		{
			Log.d(TAG, "onDeviceScanning....");
		}

		@Override
		public void onDeviceScanStopped()
		{
			Log.d(TAG, "onDeviceScanStopped....");
		}

		@Override
		public void onDeviceListRefresh(List<DcBleDevice> devicelist)
		{
			Log.d(TAG, "onDeviceListRefresh....");
		}

		@Override
		public void onDeviceConnected()
		{
			Log.d(TAG, "onDeviceConnected....");
			deviceListener.onConnectSuccess();
		}

		@Override
		public void onDeviceDisconnected()
		{
			Log.d(TAG, "onDeviceDisconnected....");
			deviceListener.onConnectLost(false, new Exception("断开设备"));
		}

		@Override
		public void onDeviceConnectedFailed()
		{
			Log.d(TAG, "onDeviceConnectedFailed....");
			deviceListener.onConnectFailed(new Exception("断开设备"));
		}

		@Override
		public void onWaitingForDevice()
		{
			Log.d(TAG, "onWaitingForDevice....");
		}

		@Override
		public void onWaitingForCardSwipe()
		{
			Log.d(TAG, "onWaitingForCardSwipe....");
			
		}

		@Override
		public void onPressCancelKey() 
		{
			Log.d(TAG, "onPressCancleKey....");
			mhandler.sendEmptyMessage(49);
		}

		@Override
		public void onNeedInsertICCard() 
		{
			Log.d(TAG, "onNeedInsertICCard....");
			mhandler.sendEmptyMessage(28);
		}

		@Override
		public void onTimeout() {
			Log.d(TAG, "onTimeout....");
			mhandler.sendEmptyMessage(49);
		}

		@Override
		public void onDetectedCard() 
		{
			Log.d(TAG, "onDetectedCard....");
			mhandler.sendEmptyMessage(14);
		}

		@Override
		public void onReturnCardInfo(Map<String, String> CARDINFO)
		{
			Log.d(TAG, "onReturnCardInfo....");
			//保存卡信息
		    String cardType=CARDINFO.get("ICCARDFLAG");
		    // An ICCARDFLAG of "2" or "3" takes the IC path, and "3" also marks the card as
		    // RFCard; any other value, null included, is read as a magnetic stripe. The IC path
		    // posts 39 without data, leaving startEmv to deliver result.
		    if(cardType!=null&&(cardType.equals("2")||cardType.equals("3")))//IC卡
		    {
		     	   try {
		        	 result = new ReadCardResult();
		        	    String cardNo = CARDINFO.get("CARDNUMBER").replace("F","");
		        	    String cardSeq = CARDINFO.get("CRDSQN") ;
		        	   
		        	    String tk2 = CARDINFO.get("TRACK2").replace("D", "=").replace("F", "");
		        	    String validDate = CARDINFO.get("EXPIRED");
		        	   
		        	    byte[] emvResult = com.newland.mtype.util.ISOUtils.hex2byte(CARDINFO.get("ICDATA"));
		        	    
		        	    result.setCardNo(cardNo);
		        	    result.setCardSequenceNumber(cardSeq);
		        	    result.setSecondTrackData(tk2);
		        	    result.setEffectiveDate(validDate);
		        	    result.setField55Data(emvResult);
		        	    if(cardType.equals("3"))
		        	    {
		        	    	result.setCheckCardType(CheckCardType.RFCard);
		        	    }
		        	    mhandler.sendEmptyMessage(39);
					} catch (Exception e) {
						e.printStackTrace();
						 // A missing field throws here, and the error goes to the listener of the
						 // last startEmv, or to the handler as 49 when none was set.
						 if(lastEmvControllerListener!=null)
							 lastEmvControllerListener.onError(e);
						 else
							 mhandler.sendEmptyMessage(49);
					}
		    }
		    else
		    {
		       try {
		        	   // Every F is removed from the card number, and track 2 has each D turned
		        	   // into "=" and every F removed, e.g. "6222D2512F" becomes "6222=2512".
		        	   String cardNo = CARDINFO.get("CARDNUMBER").replace("F","");
		        	   String validDate = CARDINFO.get("EXPIRED") ;
		        	  
		        	   String tk2 = CARDINFO.get("TRACK2").replace("D", "=").replace("F", "");
		        	
		        	   String tk3 =  CARDINFO.get("TRACK3");
		        	 
		        	   ReadCardResult rcr=new ReadCardResult();
		        	   rcr.setCardNo(cardNo);
		        	   rcr.setEffectiveDate(validDate);
		        	   rcr.setSecondTrackData(tk2);
		        	   // The stripe result goes out as message 25; a missing CARDNUMBER or TRACK2
		        	   // throws earlier and posts 28 instead.
		        	   Message m=mhandler.obtainMessage(25);
		        	   m.obj=rcr;
		        	   m.sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					mhandler.sendEmptyMessage(28);
				}
		    	
		    }
		   
		}

		@Override
		public void onReturnPinBlock(String pinBlock)
		{
			Log.d(TAG, "onReturnPinBlock....");
			try {
				// The hex PIN block becomes bytes in message 29's obj; a decoding exception posts
				// 49.
				byte[] returnArray = com.newland.mtype.util.ISOUtils.hex2byte(pinBlock);	
				Message m=mhandler.obtainMessage(29);
				m.obj=returnArray;
				m.sendToTarget();

			} catch (Exception e) {
				mhandler.sendEmptyMessage(49);
			}
		}

		@Override
		public void onError(int errorCode)
		{
			Log.d(TAG, "onError...." + errorCode);
			mhandler.sendEmptyMessage(49);
		}
		@Override
		public void onReturnDeviceInfo(Map<String, String> deviceInfo) 
		{
			Log.d(TAG, "onReturnDeviceInfo....");
			// SN is taken from the "KSN" entry; a missing entry is reported as a failed
			// connection, and a null map throws here.
			SN = deviceInfo.get("KSN");
			if(SN==null)
			{
				deviceListener.onConnectFailed(new Exception("断开设备"));
			}
		}
	}
}
