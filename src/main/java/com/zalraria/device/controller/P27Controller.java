/*
 * Adapts a BlueManager card reader to the AbstractDeviceController contract. Connection events
 * arrive through blueStateListener and are forwarded to deviceListener. Card reading, PIN, EMV,
 * MAC, key loading and serial lookups are blocking BlueManager calls whose result maps are judged
 * by the value under key "0000". init must run first, because it creates blueManager on the UI
 * thread and connect polls until it exists; disConnect destroys and nulls it. openCardReader
 * records mCardType for a later encryptPin, and startEmv stores its listener so that
 * secondIssuance can report the second phase to it.
 */
package com.zalraria.device.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zaldalia.p26.mzf.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p26.mzf.lib.inter.BlueStateListener;
import com.zaldalia.p26.mzf.lib.model.BlueManager;
import com.zaldalia.p26.mzf.lib.util.DCCharUtils;
import com.zaldalia.p26.mzf.lib.util.DCPackageOrder;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.util.ISOUtils;
import com.zalraria.device.DeviceType;
import com.zalraria.device.ReadCardResult;
import com.zalraria.device.annotation.ControllerAmnotation;
import com.zalraria.device.listener.DeviceListener;
import com.zalraria.device.listener.EmvControllerListener;
import com.zalraria.device.resources.BluetoothDeviceContext;

import java.math.BigDecimal;
import java.util.Map;

@ControllerAmnotation(DeviceType.P27)
/**
 * P27滑卡控制器
 *
 */
public class P27Controller extends AbstractDeviceController{
	/**
	 * Created by init's UI-thread runnable and set to null by disConnect; most methods call it
	 * without a null check, so they need a completed init and no disConnect since.
	 */
	BlueManager blueManager;
	/**
	 * Null until the first startEmv; secondIssuance reports only to this listener.
	 */
	EmvControllerListener lastEmvControllerListener;
	BlueStateListener blueStateListener=new BlueStateListener() {
        //设备扫描状态
		public void scanDeviceState(int i, DcBleDevice dcbledice) {
		}
		
		// State 0 reports onConnectFailed, 1 reports onConnectSuccess, and any other value reports
		// onConnectLost with false as its first argument.
		@Override
		public void conDeviceState(int i, DcBleDevice dcbledice) {
			if (i == 0) {// 连接错误
				deviceListener.onConnectFailed(new Exception("断开设备"));
			} else if (i == 1) {// 连接成功
				deviceListener.onConnectSuccess();
			} else {
				deviceListener.onConnectLost(false, new Exception("断开设备"));
			}
		}
		
		@Override
		public void deviceNoConnect() {
		}
	};
	/**
	 * With i equal to 2 this only posts 39 and reads nothing, leaving the card data to startEmv;
	 * otherwise getCardNumber is read and a "0000" status goes to dealDeviceInfo, "0002" posts 26,
	 * and any other status or an exception posts 28, while a null map posts nothing.
	 */
	private void readCardData(int i,Handler mhandler)
	{
		try {
			 if(i==2)
			 {
				mhandler.sendEmptyMessage(39);
			 }
			 else
			 {
				 Map<String,String> res=blueManager.getCardNumber();
				 if(res!=null)
				 {
					 // "0000" 键保存结果状态码
					 String resultState=res.get("0000"); 
					 if(resultState!=null&&resultState.equals("0000"))
					{
						dealDeviceInfo(res,mhandler);
					}
					else
					{
						if(resultState!=null&&resultState.equals("0002"))
						{
							mhandler.sendEmptyMessage(26);
						}
						else
						{
							mhandler.sendEmptyMessage(28);
						}
					}
				 }
				 
			 }

			
		}
		catch (Exception e) {
			mhandler.sendEmptyMessage(28);
		}
	}
/**
 * Set by openCardReader to 0 for card mode 0x02 and 1 for 0x01, then passed to getPinBlock by
 * encryptPin; it keeps its last value between reads.
 */
int mCardType=0;
/**
 * 启动读卡，结果通过 mhandler 回调
 */
 @Override
public void openCardReader(final Handler mhandler,final String transName,final String trackdata,long amount) {
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				     // startCSwiper returns its map synchronously, so the call waits on this
				     // worker thread rather than on the caller's.
				     Map<String, String>	cardinfo = blueManager.startCSwiper((char) 3, 60);
				
					 if(cardinfo!=null)
					 { 
						 // 14 is posted as soon as any map comes back, before the status is
						 // checked, so a failure message can follow it.
						 mhandler.sendEmptyMessage(14);
						 String resultState=cardinfo.get("0000"); 
						 if(resultState!=null&&resultState.equals("0000"))
						 {
							String cardmode=cardinfo.get("01");
							if(cardmode==null)
							{
								mhandler.sendEmptyMessage(28);
							}
							else
							{
								 // Only the first char of field "01" is tested; a mode other than
								 // 0x02 or 0x01 sends nothing after the 14.
								 if(cardmode.charAt(0)==0x02)
								 {
									 mCardType=0;
									 readCardData(2,mhandler);
								 }
								 else if(cardmode.charAt(0)==0x01)
								 {
									 mCardType=1;
									 readCardData(1,mhandler);
								 }
								
							}
						 }
						 else
						 {
							 if(resultState!=null&&resultState.equals("0002"))
								{
								 mhandler.sendEmptyMessage(26);
									 
								}
								else
								{
									 mhandler.sendEmptyMessage(28);
								}
						 }
					 }
					 else
					 {
						 mhandler.sendEmptyMessage(28);
					 }
			}
		}).start();
	}

	/**
	 * 取消读卡
	 * */
	@Override
	public  void  cancelCardReader()
	{
		blueManager.cancleTrans();
	}
	@Override
	public void encryptPin(Handler mhandler, String cardNO, String pinblock) {
		try {
			// The PIN block is repacked without the PAN and sent with mCardType; field "01" of a
			// "0000" result is hex-decoded into message 29's obj, and any exception posts 49
			// instead.
			String ptex=DCPackageOrder.getPinBlockNoPan(pinblock);
			Map<String, String> idt0ETYEResult=blueManager.getPinBlock(DCCharUtils.hexString2ByteArray(ptex), mCardType);
			String kdrResidDs= getResultParams(idt0ETYEResult,"01",true);
			byte[] returnArray = ISOUtils.hex2byte(kdrResidDs);	

			
			Message m=mhandler.obtainMessage(29);
			m.obj=returnArray;
			m.sendToTarget();

		} catch (Exception e) {
			mhandler.sendEmptyMessage(49);
		}
	}
	/**
	 * emv流程
	 * @param listener
	 * @param event
	 * @param max 金额
	 */
	@Override
	public void startEmv(final EmvControllerListener listener, int event, BigDecimal max) {
		this.lastEmvControllerListener=listener;
		try {
		    // Event 0 or 31 gives type 2, event 2 gives type 3, and any other event keeps 0.
		    int transactiontype=0;
			if(event==0){
				transactiontype=2;
			}else if(event==2){
				transactiontype=3;
			}else if(event==31)
			{
				transactiontype=2;
			}
		    // The amount travels as BigDecimal text, so 12.50 is sent as "12.50", and a null
		    // amount as "0".
		    String axt=	 "0";
		    if(max!=null)
		    {
		    	axt=max.toString();
		    }
			 final  Map<String, String> emvResult=blueManager.dealPBOCStandTrans(transactiontype, axt);  
			 // The map is not null-checked; a null map throws here and ends in listener.onError.
			 String responseCode =emvResult.get("0000");
			 if(responseCode!=null&&responseCode.equals("0000"))
			 {
				 ReadCardResult results=new ReadCardResult();
				 // Every F is removed from tag 5A, so "6222001234F" becomes "6222001234"; tag 57
				 // has each D turned into "=" and trailing F padding stripped, e.g. "6222D2512F"
				 // becomes "6222=2512".
				 String cardNo = getResultParams(emvResult, "5A",false).replace("F", "");
				 String cardSeq = getResultParams(emvResult, "5F34",false);
				
				 String tk2=getResultParams(emvResult, "57",false).replace("D", "=");
				 tk2=ISOUtils.unPadRight(tk2,'F');	

				 String validDate = getResultParams(emvResult, "5F24",false);
				
				 byte[] psamIccData = ISOUtils.hex2byte(getResultParams(emvResult, "55",false));
				
				 results.setCardNo(cardNo);
				 results.setCardSequenceNumber(cardSeq);
				 results.setSecondTrackData(tk2);
				 results.setEffectiveDate(validDate);
				 results.setField55Data(psamIccData);

				 listener.onRequestOnline(results);
			 }
			 else
			 {
				 // Any status other than "0000", null included, falls back instead of going
				 // online.
				 listener.onFallback();
			 }
		} catch (Exception e) {
			listener.onError(e);
		}
	}

	/**
	 * emv二次认证回调
	 */
	@Override
	public void secondIssuance(String p2, byte[] s71) {
		// Does nothing before a startEmv. Only a "0000" status reports success; a null map,
		// another status or an exception all report onEmvFinished(false), and exceptions thrown by
		// the listener are swallowed.
		if(lastEmvControllerListener!=null)
		{
			try {
				 Map<String, String> result = blueManager.dealPBOCStandTrans_Two(DCCharUtils.StringToByteArray(p2), s71);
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
	// calcMac 的重试计数
	int idx=0;
	/**
	 *获取mac，失败时最多重试 3 次
	 * @param bytes
	 */
	@Override
	public byte[] calcMac(byte[] bytes) {
		Map<String, String> macResult = null;
		byte cali[] = null;
		try {
			macResult = blueManager.calcMac(1, bytes, false);
			String macOk = macResult.get("0000");
			if (macOk != null && macOk.equals("0000")) {
				// The MAC is the raw bytes of the "01" string, not a hex decoding of it.
				cali = macResult.get("01").getBytes();
			}
		} catch (Exception e) {
		}
		// idx is shared across calls. It is reset to 0 on success, or when the attempt that brings
		// it to 3 fails, and that call returns null. With idx at 0, a failing MAC is tried three times.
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
		else
		{
			idx=0;
		}
		return cali;
	}	
	
	/**
	 * Does nothing when already connected. If blueManager is still null while this runs on the UI
	 * thread, init's queued runnable cannot run and the loop never ends. The result of
	 * startConnect arrives later through conDeviceState.
	 */
	public void connect(final BluetoothDeviceContext devcie)
	{
		if(!isConnected())
		{
			try {
				// 等待 init 在 UI 线程创建 blueManager
				while (blueManager==null) {
					Thread.sleep(100);	
				}
				 ((Activity) context).runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
		                	blueManager.startConnect(devcie.getAddress());
		                }
		            });
			} catch (Exception e) {
				deviceListener.onConnectFailed(e);
			}
		}
	}
	
	public void disConnect(boolean isClicked)
	{
		if (blueManager == null) {
			return;
		}
		// The manager is disconnected, then destroyed, then dropped; any later use needs a new
		// init.
		synchronized (blueManager) {
			blueManager.disconnectDevice();
			blueManager.onDestroy();
			blueManager=null;
		}
	
	}
	
	@Override
	public byte[] encrypt(int isfirst, byte[] bytes) {
		return null;
	}

	public String getResultParams(Map<String,String> resultmaps,String key,boolean checkResultStates)
	{
		// With checkResultStates true, the value is returned only under a "0000" status, and null
		// otherwise or for a null map; with false, the key is read directly and the map must not
		// be null.
		String key0000_=null;
		if(checkResultStates)
		{
			if(resultmaps!=null)
			{
				String resultstates=resultmaps.get("0000");
				if(resultstates!=null&&resultstates.equals("0000"))
				{
					return resultmaps.get(key);
				}
			}
		}
		else{
			return resultmaps.get(key);
		}
		
		return key0000_;
	}
	@Override
	public String getSN() {
		String retSn=null;
		try {
			Map<String, String>  deviceInfo=blueManager.getDeviceInfo();
			// When field "08" equals the string built from hex "0001", the connection is reported
			// failed and null is returned; otherwise field "06" is read under the status check.
			// Exceptions also yield null.
			String sbk = new String(DCCharUtils.ByteToCharArray(DCCharUtils.hexString2ByteArray("0001")));
			if(sbk.equals(deviceInfo.get("08")))
			{
				deviceListener.onConnectFailed(new Exception("断开设备"));
			}
			else
			{
				retSn=getResultParams(deviceInfo,"06",true);
			}
		} catch (Exception e) {
		}
		return retSn;
	}
	/**
	 * 初始化，在 UI 线程创建 blueManager
	 * @param context
	 * @param listener
	 */
	
public void init(Context context,DeviceListener listener){
	super.init(context,listener);
	((Activity) context).runOnUiThread(new Runnable() {
        @Override
        public void run() {
        	 // The null check keeps an existing manager and its listener when init is called
        	 // again.
        	 if(blueManager==null)
    			blueManager=BlueManager.creatBlueManager(context.getApplicationContext(),blueStateListener);
        }
    });
}
	@Override
	public boolean isConnected() {
		return blueManager==null?false:blueManager.isConnected();
	}

	/**
	 * 加载主密钥
	 */
	@Override
	public void loadMainKey(byte[] bytes,byte[] kcvdata) {
		blueManager.loadMainKey(1,bytes,kcvdata);
	}

    /**
     * 释放所有连接与内存
     */
	@Override
	public void onDestroy()
	{
		try
		{
			if (blueManager!=null) {
				blueManager.cancleTrans();
			}
			  // Any exception here, including one from a manager already nulled by disConnect, is
			  // swallowed.
			  blueManager.onDestroy();
		  }catch (Exception e) {
		}
	}

	
	/**
	 * 取消emv交易
	 */
	@Override
	public void cancelEmv() {
	}

	/**
	 * 加载工作秘钥
	 */
	@Override
	public void updateWorkingKey(byte[] bytes) {
		// A false result from loadWorkKey becomes DeviceRTException 1009.
		boolean ztAtate=blueManager.loadWorkKey(1, bytes,null);
		if(!ztAtate)
		{
			throw new DeviceRTException(1009,"工作密钥写入失败");
		}
	}
	/**
	 * 解析读卡器返回的卡信息
	 * @param mapInfo
	 * @param mhandler
	 */
	public void dealDeviceInfo(Map<String, String> mapInfo,Handler mhandler)
	{
		// Reads field "05" as the card number with every F removed, "0A" as track 2 with D turned
		// into "=" and every F removed, and "06" as the expiry, then posts them as message 25. A
		// null map, a status other than "0000" or an exception posts 28.
		try {		
				if(mapInfo!=null){
					String resultState=mapInfo.get("0000"); 
					 if(resultState!=null&&resultState.equals("0000"))
					 {
						ReadCardResult rcr=new ReadCardResult();
						String cardNo = getResultParams(mapInfo, "05",false).replace("F", "");
					
						String tk2=getResultParams(mapInfo, "0A",false).replace("D", "=").replace("F", "");
					  
						String validDate = getResultParams(mapInfo, "06",false);
					
						rcr.setCardNo(cardNo);
						rcr.setSecondTrackData(tk2);
						rcr.setEffectiveDate(validDate);
						Message m=mhandler.obtainMessage(25);
						m.obj=rcr;
						m.sendToTarget();
					 }
					 else
					 {
						 mhandler.sendEmptyMessage(28);
					 }
				 }
				 else{
					 mhandler.sendEmptyMessage(28);
				 }
		
			
		}
		catch (Exception e) {
			mhandler.sendEmptyMessage(28);
		}
	}
}
