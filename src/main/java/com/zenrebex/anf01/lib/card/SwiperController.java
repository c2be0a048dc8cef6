package com.zenrebex.anf01.lib.card;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;

import com.zenrebex.anf01.lib.bluetooth4.BleDevice;
import com.zenrebex.anf01.lib.blue.BlueManager2;
import com.zenrebex.anf01.lib.blue.TlvEntry;
import com.zenrebex.anf01.lib.crypto.ByteCodec;
import com.zenrebex.anf01.lib.crypto.Config;
import com.zenrebex.anf01.lib.crypto.PinFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SwiperController {
	public static final int ERROR_TRACK_DATA = 2002;
	public static final int ERROR_UNKNOWN_CARD_STATE = 2003;
	public static final int ERROR_INVALID_PARAM = 2004;
	public static final int ERROR_SWIPE_FAILED = 2005;
	public static final int ERROR_PBOC_FAILED = 2006;
	public static final int ERROR_WRONG_STATE = 2007;
	public static final int ERROR_ICC_DATA_EMPTY = 2008;
	public static final int ERROR_BUSY = 1008;
	private static final String LOG_TAG = "CAFSwiperController";
	public static final int ERROR_CARD_READ = 2001;
	
	public static final String KEY_ICCARD_FLAG = "ICCARDFLAG";
	public static final String KEY_TRACK1 = "TRACK1";
	public static final String KEY_TRACK1_LENGTH = "TRACK1LENGTH";
	public static final String KEY_TRACK2 = "TRACK2";
	public static final String KEY_TRACK2_LENGTH = "TRACK2LENGTH";
	public static final String KEY_TRACK3 = "TRACK3";
	public static final String KEY_TRACK3_LENGTH = "TRACK3LENGTH";
	public static final String KEY_ENC_TRACK = "ENCTRACK";
	public static final String KEY_IC_DATA = "ICDATA";
	public static final String KEY_CARD_NUMBER = "CARDNUMBER";
	public static final String KEY_CRD_SQN = "CRDSQN";
	public static final String KEY_TERMINAL_SN = "TERMINALSN";
	public static final String KEY_KSN = "KSN";
	public static final String KEY_EXPIRED = "EXPIRED";
	public static final String KEY_INIT = "INIT";
	public static final String KEY_RANDOM = "RANDOM";
	public static final String KEY_PIN_BLOCK = "PINBLOCK";
	public static final String KEY_NEED_PIN = "NEEDPIN";
	public static final int STATE_IDLE = 0;
	
	public static final int ERROR_GENERAL = 1001;
	public static final int ERROR_CARD_DATA = 1002;
	public static final int ERROR_BLUETOOTH_OFF = 1003;
	public static final int ERROR_ICC_UNSUPPORTED = 1004;
	public static final int ERROR_CARD_REJECTED = 1005;
	public static final int ERROR_UNKNOWN_RESPONSE = 1006;
	public static final int ERROR_INTERRUPTED = 1007;
	
	private boolean stopPending = false;
	private volatile boolean threadBusy = false;
	private Context context = null;
	private SwiperListener listener = null;
	private BlueManager2 manager = null;
	private BluetoothAdapter bluetoothAdapter = null;
	private List<BleDevice> deviceList = new ArrayList<BleDevice>();
	private Map<String, String> resultMap = null;
	private Map<String, String> cardInfo = null;
	private boolean busy = false;
	private int transType = 0;
	private String amount = "";
	private String sysDate = "";
	private String sysTime = "";
	private String cardNumber = "";
	private CardType2 cardType;
	public SwiperController(Context context, SwiperListener listener) {
		this.context = context;
		this.listener = listener;
		this.manager = BlueManager2.getInstance(context, callback);
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	// Converts a TLV list into a map keyed by the formatted tag; type selects how values are decoded
	private Map<String, String> parseTlvList(ArrayList<TlvEntry> tlvList, int type) {
		Map<String, String> resultMap = null;
		int len1 = 0;
		char tag1 = 0;
		char tag2 = 0;
		int len2 = 0;
		String tlv2value = "";
		String tlv2valueStr = "";
		if (tlvList != null) {
			resultMap = new HashMap<String, String>();
			int size = tlvList.size();
			for (int i = 0; i < size; i++) {
				TlvEntry tlvEntry = tlvList.get(i);
				len1 = tlvEntry.getTagLength();
				tag1 = tlvEntry.getTag1();
				tag2 = tlvEntry.getTag2();
				len2 = tlvEntry.getLength();
				if (type == 0)
					tlv2value = new String(ByteCodec.hexToBytes(tlvEntry.getValue()));
				else if (type == 1)
					tlv2value = new String(ByteCodec.encodeHex(ByteCodec.hexToBytes(tlvEntry.getValue())));
				else
					tlv2value = tlvEntry.getValue();
				ByteCodec.logDebug("CAFSwiperController", "tLen::" + len1 + ">>>T::" + Integer.toHexString(tag1)
						+ ">>>T2::" + Integer.toHexString(tag2) + ">>>L::" + len2);
				if (len1 == 1) {
					tlv2valueStr = ByteCodec.formatTag(ByteCodec.formatTag(tag1 + ""));
					resultMap.put(tlv2valueStr, tlv2value);
				} else if (len1 == 2) {
					tlv2valueStr = ByteCodec.formatTag(ByteCodec.formatTag(tag1 + "" + tag2));
					resultMap.put(tlv2valueStr, tlv2value);
				}
			}
		}
		return resultMap;
	}

	private void handleOpenDevice(Map<String, String> resMap) {
		ByteCodec.logDebug("CAFSwiperController", "dealOpenDevice...");
		String returnCode = null;
		String ksn = null;
		if (this.resultMap == null) {
			ByteCodec.logDebug("CAFSwiperController", "dealOpenDevice...resMap is null");
			this.listener.onError(ERROR_GENERAL);
			return;
		} else {
			returnCode = resMap.get("0000");
			if ("0001".equals(returnCode)) {
				listener.onError(ERROR_GENERAL);
			} else if ("0002".equals(returnCode)) {
				listener.onTimeout();
			} else if ("0006".equals(returnCode)) {
				listener.onPressCancleKey();
			} else if ("0007".equals(returnCode)) {
				listener.onCancleSwiper();
			} else {
				String card = resMap.get("01");
				if (card != null) {
					if (card.charAt(0) == '\u0002'){
						cardType = CardType2.IC_CARD;
						if (!busy) {
							handler.sendEmptyMessage(1025);
						}
					}else if (card.charAt(0) == '\u0001'){
						cardType = CardType2.MAGNETIC_CARD;
						if (!busy) {
							handler.sendEmptyMessage(1021);
						}
					}else if (card.charAt(0) == '\u0003'){
						cardType = CardType2.RF_CARD;
						if (!busy) {
							handler.sendEmptyMessage(1069);
						}
					}else {
						listener.onError(ERROR_GENERAL);
						return;
					}
					listener.onDetectedCard(cardType);
				}
				
				ksn = (String) resMap.get("02");
				if (ksn != null) {
					Config.defaultPin = ksn;
				}
				
			}
		}
	}

	private Map<String, String> parseTrackInfo(Map<String, String> resMap) {
		Map<String, String> result = new HashMap<String, String>();
		String returnCode = null;
		String serviceCode = null;
		ByteCodec.logDebug("CAFSwiperController", "getTrackInfoTLV...");
		
		returnCode = resMap.get("0000");
		if ("0001".equals(returnCode)) {
			result = null;
			listener.onError(ERROR_GENERAL);
			return result;
		} else if ("0002".equals(returnCode)) {
			result = null;
			listener.onTimeout();
			return result;
		} else if ("0003".equals(returnCode)) {
			result = null;
			listener.onError(ERROR_SWIPE_FAILED);
			return result;
		} else if ("0005".equals(returnCode)) {
			result = null;
			listener.onNeedInsertICCard();
			return result;
		} else {
			serviceCode = (String) resMap.get("01");
			if (serviceCode != null && !"00".equals(serviceCode)) {
				result = null;
				// failed;
				listener.onError(ERROR_CARD_DATA);
				return result;
			}
			
			String pan = resMap.get("05");
			if (pan != null) {
				cardNumber = pan.replaceAll("F", "");
				if (cardNumber == null) {
					// failed;
					listener.onError(ERROR_CARD_DATA);
					return null;
				}
				result.put("CARDNUMBER", cardNumber);
			}
			
			String expired = resMap.get("06");
			if (expired != null) {
				result.put("EXPIRED", expired);
				serviceCode = resMap.get("08");
				if (serviceCode != null && ("00".equals(serviceCode) || "FF".equals(serviceCode))) {
					result = null;
					listener.onError(ERROR_TRACK_DATA);
					return result;
				}
				
				serviceCode = resMap.get("09");
				if (serviceCode != null && serviceCode != null && !"00".equals(serviceCode)
						&& !"FF".equals(serviceCode)) {
				}
				
				serviceCode = resMap.get("0A");
				if (serviceCode != null && serviceCode.length() > 0) {
					result.put("TRACK2", serviceCode);
					result.put("TRACK2LENGTH", String.valueOf(serviceCode.length()));
				}
				
				serviceCode = resMap.get("0B");
				if (serviceCode != null) {
					result.put("TRACK3", serviceCode);
					result.put("TRACK3LENGTH", String.valueOf(serviceCode.length()));
				}
				
				result.put("NEEDPIN", "01");
				return result;
			} else {
				result = null;
				listener.onError(ERROR_CARD_DATA);
				return result;
			}
		}
	}

	private String parseMac(Map<String, String> resMap) {
		ByteCodec.logDebug("CAFSwiperController", "dealMacTLV...");
		String returnCode = null;
		String MAC = null;
		returnCode = resMap.get("0000");
		if ("0001".equals(returnCode)) {
			MAC = null;
			listener.onError(ERROR_GENERAL);
			return MAC;
		} else if ("0002".equals(returnCode)) {
			MAC = null;
			listener.onTimeout();
			return MAC;
		} else {
			MAC = (String) resMap.get("01");
			return MAC;
		}
	}

	private String parsePinBlockValue(Map<String, String> resMap) {
		ByteCodec.logDebug("CAFSwiperController", "dealPinBlock...");
		String returnCode = null;
		String pin = null;
		returnCode = resMap.get("0000");
		if ("0001".equals(returnCode)) {
			listener.onError(ERROR_GENERAL);
		} else if ("0002".equals(returnCode)){
			listener.onTimeout();
		}else {
			pin = resMap.get("01");
		}
		return pin;
	}

	private void handlePinBlock(Map<String, String> resMap) {
		ByteCodec.logDebug("CAFSwiperController", "dealPinBlock...");
		if (resMap == null) {
			listener.onError(ERROR_GENERAL);
			return;
		}
		String returnCode = null;
		Map<String, String> result = null;
		result = new HashMap<String, String>();
		String pin = null;
		returnCode = resMap.get("0000");
		if ("0001".equals(returnCode)) {
			listener.onError(ERROR_GENERAL);
		} else if ("0002".equals(returnCode)) {
			listener.onTimeout();
		} else if ("0006".equals(returnCode)) {
			listener.onPressCancleKey();
		} else if ("0007".equals(returnCode)){
			listener.onCancleSwiper();
		}else {
			pin = (String) resMap.get("01");
			if (pin == null) {
				listener.onError(ERROR_GENERAL);
				return;
			}
			result.put("PINBLOCK", pin);
			listener.onReturnPinBlock(result);
		}
	}

	private void handleMoneyBlock(Map<String, String> resMap) {
		ByteCodec.logDebug("CAFSwiperController", "dealMoneyBlock...");
		String returnCode = null;
		String ret = null;
		returnCode = resMap.get("0000");
		if ("0001".equals(returnCode)) {
			listener.onError(ERROR_GENERAL);
			return;
		} else if ("0002".equals(returnCode)) {
			listener.onTimeout();
			return;
		} else if ("0006".equals(returnCode)) {
			listener.onPressCancleKey();
			return;
		} else {
			ret = (String) resMap.get("01");
			if (ret == null) {
				listener.onError(ERROR_GENERAL);
				return;
			}
			listener.onReturnMoney(ret);
		}
	}

	private String parseTime(Map<String, String> resMap) {
		ByteCodec.logDebug("CAFSwiperController", "dealGetTime...");
		String returnCode = null;
		String dateTime = null;
		returnCode = resMap.get("0000");
		if ("0001".equals(returnCode)) {
			dateTime = null;
			listener.onError(ERROR_GENERAL);
			return dateTime;
		} else if ("0002".equals(returnCode)) {
			dateTime = null;
			listener.onTimeout();
			return dateTime;
		} else {
			dateTime = (String) resMap.get("01");
			return dateTime;
		}
	}
	
	private void refreshDeviceList() {
		deviceList.clear();
		List<BleDevice> nowDeviceList = manager.getDevices();
		Iterator<BleDevice> iterator = nowDeviceList.iterator();
		while (iterator.hasNext()) {
			BleDevice bleDevice = iterator.next();
			ByteCodec.logError("CAFSwiperController", "address::" + bleDevice.getAddress());
			deviceList.add(bleDevice);
		}
	}

	private BlueEventListener callback = new BlueEventListener() {

		@Override
		public void onScanStateChanged(int state, BleDevice bleDevice) {
			ByteCodec.logDebug("CAFSwiperController", "state::" + state);
			if (state == 1) {
				refreshDeviceList();
				if (handler != null) {
					handler.sendEmptyMessage(1063);
				}
			} else if (state == 0) {
				if (handler != null) {
					handler.sendEmptyMessage(1064);
				}
			}
		}
		
		@Override
		public void onConnectionStateChanged(int statue, BleDevice bleDevice) {
			ByteCodec.logDebug("CAFSwiperController", "state::" + statue);
			if (statue == 0) {
				if (handler != null) {
					handler.sendEmptyMessage(1002);
				}
			} else if (statue == 1) {
				if (handler != null) {
					handler.sendEmptyMessage(1001);
				}
			} else {
				if (handler != null) {
					handler.sendEmptyMessage(1004);
				}
			}
		}
		
		@Override
		public void onWaitingForDevice() {
			if (handler != null) {
				handler.sendEmptyMessage(1003);
			}
		}

	};

	private void scheduleDisconnect() {
		handler.sendEmptyMessage( 1065);
	}

	private boolean isOK(Map<String, String> resMap) {
		ByteCodec.logDebug("CAFSwiperController", "dealMoneyBlock...");
		String returnCode = null;
		returnCode = resMap.get("0000");
		if ("0001".equals(returnCode)) {
			listener.onError(ERROR_GENERAL);
			return false;
		} else if ("0002".equals(returnCode)) {
			listener.onTimeout();
			return false;
		}
		return true;
	}

	private void scheduleReset() {
		handler.sendEmptyMessage(1066);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1001:
				listener.onDeviceConnected();
				break;
			case 1002:
				busy = false;
				listener.onDeviceConnectedFailed();
				break;
			case 1003:
				busy = false;
				listener.onWaitingForDevice();
				break;
			case 1004:
				busy = false;
				ByteCodec.logDebug("CAFSwiperController", "AFConstant.STATE_DISCONNECTED");
				listener.onDeviceDisconnected();
				break;
			case 1014:
				busy = false;
				handleOpenDevice(resultMap);
				break;
			case 1021:
				busy = true;
				new Thread(new Runnable() {
					public void run() {
						resultMap = manager.getCardNumber();
						handler.sendEmptyMessage(1022);
					}
				}).start();
				break;
			case 1022:
				busy = false;
				cardInfo = parseTrackInfo(resultMap);
				if (cardInfo != null) {
					listener.onReturnCardInfo(cardInfo);
				}
				break;
			case 1025:
				busy = true;
				new Thread(new Runnable() {
					public void run() {
						ByteCodec.logDebug(LOG_TAG, "dealPBOCStandTrans before..." + String.valueOf(transType));
						resultMap = manager.startPbocTrans(transType, amount, sysDate, sysTime);//PBOC
						handler.sendEmptyMessage(1026);
					}
				}).start();
				break;
			case 1069:// 非接触式
				busy = true;
				new Thread(new Runnable() {
					public void run() {
						ByteCodec.logDebug(LOG_TAG, "dealPBOCStandTrans before..." + String.valueOf(transType));
						resultMap = manager.startRfPbocTrans(transType, amount, sysDate, sysTime);//PBOC
						handler.sendEmptyMessage(1026);
					}
				}).start();
				break;
			case 1026:
				busy = false;
				cardInfo = parsePbocTlv(resultMap);
				if (cardInfo != null) {
					cardInfo.put("ICCARDFLAG", "01");
					listener.onReturnCardInfo(cardInfo);
				}
				break;
			case 1028:// 执行扩展命令;
				busy = false;
				handlePbocTwoResult(resultMap);
				break;
			case 1063:
				ByteCodec.logDebug("CAFSwiperController", "AFConstant.STATE_SCAN_SUCCESS");
				listener.onDeviceListRefresh(deviceList);
				break;
			case 1064:
				ByteCodec.logDebug("CAFSwiperController", "AFConstant.STATE_SCAN_OVER");
				listener.onDeviceScanStopped();
				break;
			case 1065:
				new Thread(new Runnable() {
					public void run() {
						manager.cancelTrans();
					}
				}).start();
				break;
			case 1066:
				new Thread(new Runnable() {
					public void run() {
						manager.cancelTransSendOnly();
					}
				}).start();
				break;
			case 1068:
				busy = false;
				handleMoneyBlock(resultMap);
				break;
			case 1032:
				busy = false;
				handlePinBlock(resultMap);
				break;
			}
		}
	};

	private void handlePbocTwoResult(Map<String, String> resMap) {
		ByteCodec.logDebug("CAFSwiperController", "dealPBOCTransTwoTLV...");
		String returnCode = null;
		String df75 = null;
		Map<String, String> resultMap = null;
		returnCode = resMap.get("0000");
		if ("0001".equals(returnCode)) {
			listener.onError(ERROR_GENERAL);
			return;
		} else if ("0002".equals(returnCode)) {
			listener.onTimeout();
			return;
		} else if ("0003".equals(returnCode)) {
			listener.onError(ERROR_PBOC_FAILED);
			return;
		} else {
			String cardReturn = resMap.get("cardReturn");
			if (cardReturn == null || cardReturn.length() == 0) {
				listener.onError(ERROR_ICC_DATA_EMPTY);
				return;
			}
			byte[] cardReturnBytes = ByteCodec.hexToBytes(cardReturn);
			ArrayList<TlvEntry> pbocTlvList = ByteCodec.parseTlv(cardReturnBytes);
			resultMap = parseTlvList(pbocTlvList, 2);
			df75 = resMap.get("DF75");
			if (df75 != null){
				if (df75.equals("01")){
					listener.onPBOCTwo(1, resultMap);
				}else if (df75.equals("02")){
					listener.onPBOCTwo(2, resultMap);
				}else if (df75.equals("04")){
					listener.onPBOCTwo(2, resultMap);
				}else if (df75.equals("05")){
					listener.onError(ERROR_CARD_REJECTED);
				}else {
					listener.onError(ERROR_UNKNOWN_RESPONSE);
				}
			}

		}

	}

	private Map<String, String> parsePbocTlv(Map<String, String> resMap) {
		ByteCodec.logDebug("CAFSwiperController", "dealPBOCTransTLV...");
		String returnCode = null;
		String icData = null;
		Map<String, String> pbocResultMap = new HashMap<String, String>();
		String df75 = null;
		returnCode = resMap.get("0000");
		if ("0001".equals(returnCode)) {
			pbocResultMap = null;
			listener.onError(ERROR_GENERAL);
			return pbocResultMap;
		} else if ("0002".equals(returnCode)) {
			pbocResultMap = null;
			listener.onTimeout();
			return pbocResultMap;
		} else if ("0003".equals(returnCode)) {
			pbocResultMap = null;
			listener.onError(ERROR_PBOC_FAILED);
			return pbocResultMap;
		}
		
		icData = resMap.get("57");
		if (icData != null) {
			pbocResultMap.put("TRACK2LENGTH", String.valueOf(icData.length()));
			pbocResultMap.put("TRACK2", icData);
			String pan = resMap.get("5A");
			if (pan != null) {
				cardNumber = pan.replaceAll("F", "");
				
				if (cardNumber == null ||"".equals(cardNumber)) {
					listener.onError(ERROR_CARD_DATA);
					return null;
				}
				
				pbocResultMap.put("CARDNUMBER", cardNumber);
			}
			icData = resMap.get("5F34");
			if (icData != null &&!"".equals(icData)) {
				pbocResultMap.put("CRDSQN", icData);
			}else {
				pbocResultMap.put("CRDSQN", "00");
			}
			icData = resMap.get("5F24");
			if (icData != null &&!"".equals(icData)) {
				pbocResultMap.put("EXPIRED", icData);
			}else {
				pbocResultMap.put("EXPIRED", "00");
			}
			df75 = resMap.get("DF75");
			if (df75 != null) {
				if ("09".equals(df75)) {
					String region_55_Str = resMap.get("55");
					ByteCodec.logDebug(LOG_TAG, "region_55_Str length::" + (region_55_Str == null ? 0 : region_55_Str.length()));
					pbocResultMap.put("ICDATA", region_55_Str);
					pbocResultMap.put("NEEDPIN", "01");
					return pbocResultMap;
				} else if ("03".equals(df75)) {
					String region_55_Str = resMap.get("55");
					ByteCodec.logDebug(LOG_TAG, "region_55_Str length::" + (region_55_Str == null ? 0 : region_55_Str.length()));
					pbocResultMap.put("ICDATA", new String(ByteCodec.encodeHex(ByteCodec.hexToBytes(region_55_Str))));
					pbocResultMap.put("NEEDPIN", "00");
					return pbocResultMap;
				}else if ("02".equals(df75)) {
					pbocResultMap = null;
					listener.onError(ERROR_ICC_UNSUPPORTED);
					return pbocResultMap;
				} else if ("05".equals(df75)) {
					pbocResultMap = null;
					listener.onError(ERROR_CARD_REJECTED);
					return pbocResultMap;
				}else {
					pbocResultMap = null;
					listener.onError(ERROR_UNKNOWN_RESPONSE);
					return pbocResultMap;
				}
			}
		} else {
			pbocResultMap = null;
			listener.onError(ERROR_TRACK_DATA);
			return pbocResultMap;
		}
		return pbocResultMap;
	}

	public void reset() {
		busy = false;
		this.deviceList.clear();
		this.resultMap = null;
		this.cardInfo = null;
		this.transType = 0;
		this.amount = "";
		this.cardNumber = "";
		this.manager.release();
		this.manager = null;
		this.bluetoothAdapter = null;
		this.context = null;
	}

	public void startPinEntry(int totalPinLimit) {
		ByteCodec.logDebug(LOG_TAG, "enter getPinBlock ......");
		if (!manager.isConnected()) { // 未连接;
			this.listener.onWaitingForDevice();
			return;
		} else {
			if (busy) {
				this.listener.onError(ERROR_BUSY);
				return;
			}else if (this.transType != 2 && this.transType != 4){
				this.listener.onError(ERROR_WRONG_STATE);
				return;
			} else {
				if (amount == null || amount.length() == 0) {
					this.listener.onError(ERROR_WRONG_STATE);
					return;
				}
				busy = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (manager != null) {
							threadBusy = true;
							resultMap = manager.inputPin(totalPinLimit, cardType.ordinal(), transType, amount);
							threadBusy = false;
							handler.sendEmptyMessage(1032);
						} else {
							ByteCodec.logError(LOG_TAG, "startCSwiper... m_blueManager is null");
						}
					}
				}).start();
			}
		}
		
	}

	//set参数;
	public void setParameter(int type, Object param) {
		ByteCodec.logDebug(LOG_TAG, "enter setSwiperParameters ......");
		
		switch (type) {
		case 1:
			this.transType = Integer.parseInt(String.valueOf(param));
			break;
		case 2:
			this.sysDate = String.valueOf(param);
			break;
		case 3:
			this.sysTime = String.valueOf(param);
			break;
		}
	
	}

	//执行命令;
	public void executeCommand(int commandType, String commandBuffer) {
		if (commandBuffer == null || "".compareTo(commandBuffer)==0) {
			listener.onError(ERROR_INVALID_PARAM);
		}else {
			if (busy) {
				this.listener.onError(ERROR_BUSY);
			} else {
				busy = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						resultMap = manager.executeCommand(commandType, commandBuffer);
						handler.sendEmptyMessage(1028);
					}
				}).start();
			}
		}
	}

	public void connectDevice(String address, long timeout) {
		ByteCodec.logDebug(LOG_TAG, "enter connectDevice ......");
		if (!this.bluetoothAdapter.isEnabled()) {
			this.listener.onError(ERROR_BLUETOOTH_OFF);
			return;
		} else {
			this.manager.connect(address, timeout*1000);
		}
	}

	public void startScan(String[] serviceUUIDs) {
		ByteCodec.logDebug(LOG_TAG, "enter startScanDevice ......");
		List<String> filterList = null;
		if (this.bluetoothAdapter == null) {
			return;
		} else {
			if (!this.bluetoothAdapter.isEnabled()) {
				ByteCodec.logDebug(LOG_TAG, "please Open blueTooth...");
				listener.onError(ERROR_BLUETOOTH_OFF);
				return;
			} else {
				if (serviceUUIDs == null || serviceUUIDs.length == 0) {
					filterList = null;
				} else {
					filterList = new ArrayList<String>();
					for (int i = 0; i < serviceUUIDs.length; i++) {
						filterList.add(serviceUUIDs[i]);
					}
				}
				listener.onDeviceScanning();
				manager.setScanFilter(filterList);
				manager.startScan();
			}
		}
	}

	public boolean importMainKey(String mainKey) {
		ByteCodec.logDebug(LOG_TAG, "enter importMainKey ......");
		boolean result = false;
		boolean isValid = false;
		if (!this.manager.isConnected()) {
			this.listener.onWaitingForDevice();
			return result;
		} else {
			if (busy) {
				this.listener.onError(ERROR_BUSY);
				return result;
			} else if (mainKey == null || mainKey.length() == 0) {
				this.listener.onError(ERROR_INVALID_PARAM);
				return result;
			} else {
				byte[] pbDataBuffer = null;
				int dataLen = mainKey.length() / 2;
				byte[] buffer = ByteCodec.hexToBytes(mainKey);
				pbDataBuffer = new byte[dataLen];
				System.arraycopy(buffer, 0, pbDataBuffer, 0, dataLen);
				busy = true;
				isValid = this.manager.importMainKey(0, pbDataBuffer, null);
				busy = false;
				result = isValid;
			}
		}
		return result;
	}

	public boolean importSessionKey(String pinKey, String macKey, String rfu) {
		ByteCodec.logDebug(LOG_TAG, "enter importSessionKey ......");
		boolean result = false;
		boolean isValid = false;
		if (!this.manager.isConnected()) {
			this.listener.onWaitingForDevice();
		} else {
			if (busy) {
				this.listener.onError(ERROR_BUSY);
			} else {

				byte[] pbEncryptPinKeyBuffer = null;
				int nPinKeyLen = 0;
				byte[] pbEncryptmacKeyBuffer = null;
				int nMacKeyLen = 0;
				byte[] pbEncryptTrackKeyBuffer = null;
				int nTrackKeyLen = 0;
				byte[] buffer = null;

				int totalLen = 0;

				if (pinKey != null) {
					nPinKeyLen = pinKey.length() / 2;
					buffer = ByteCodec.hexToBytes(pinKey);
					pbEncryptPinKeyBuffer = new byte[nPinKeyLen];
					pbEncryptPinKeyBuffer = buffer;
				}
				if (macKey != null) {
					nMacKeyLen = macKey.length() / 2;
					buffer = ByteCodec.hexToBytes(macKey);
					pbEncryptmacKeyBuffer = new byte[nMacKeyLen];
					pbEncryptmacKeyBuffer = buffer;
				}
				if (rfu != null) {
					nTrackKeyLen = rfu.length() / 2;
					buffer = ByteCodec.hexToBytes(rfu);
					pbEncryptTrackKeyBuffer = new byte[nTrackKeyLen];
					pbEncryptTrackKeyBuffer = buffer;
				}

				if (nTrackKeyLen == 0 && nPinKeyLen == 0 && nMacKeyLen == 0) {
					this.listener.onError(ERROR_INVALID_PARAM);
					return result;
				} else {
					totalLen = nPinKeyLen + nMacKeyLen + nTrackKeyLen;
					byte[] buff = new byte[totalLen];
					int pos = 0;
					if (nPinKeyLen != 0) {
						System.arraycopy(pbEncryptPinKeyBuffer, 0, buff, pos, nPinKeyLen);
						pos += nPinKeyLen;
					}
					if (nMacKeyLen != 0) {
						System.arraycopy(pbEncryptmacKeyBuffer, 0, buff, pos, nMacKeyLen);
						pos += nMacKeyLen;
					}
					if (nTrackKeyLen != 0) {
						System.arraycopy(pbEncryptTrackKeyBuffer, 0, buff, pos, nTrackKeyLen);
						pos += nTrackKeyLen;
					}

					busy = true;
					isValid = this.manager.importSessionKey(1, buff, null);
					busy = false;
					result = isValid;
				}
			}
		}

		return result;
	}

	public String getMac(String MessageBlock) {
		ByteCodec.logDebug(LOG_TAG, "enter getMac ......");
		String MAC = null;
		Map<String, String> resMap = null;
		if (!this.manager.isConnected()) {
			this.listener.onWaitingForDevice();
			return MAC;
		} else {
			if (busy) {
				this.listener.onError(ERROR_BUSY);
				return MAC;
			} else if (MessageBlock == null || MessageBlock.length() == 0 || MessageBlock.length() % 2 != 0) {
				this.listener.onError(ERROR_GENERAL);
				return MAC;
			} else {
				byte[] macBuffer = ByteCodec.hexToBytes(MessageBlock);
				busy = true;
				resMap = this.manager.calculateMac(1, macBuffer, true);
				busy = false;
				MAC = parseMac(resMap);
			}
		}
		return MAC;
	}

	public void stopScan() {
		ByteCodec.logDebug(LOG_TAG, "enter stopScanDevice ......");
		if (manager != null) {
			manager.stopScan();
		}
	}

	public void getMoney(int totalLengthTimeOut) {
		ByteCodec.logDebug(LOG_TAG, "enter getMoney ......");
		// connected
		if (!manager.isConnected()) {
			this.listener.onWaitingForDevice();
			return;
		} else {
			if (busy) {
				this.listener.onError(ERROR_BUSY);
				return;
			} else {
				busy = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (manager != null) {
							resultMap = manager.getMoney(totalLengthTimeOut);
							handler.sendEmptyMessage(1068);
						} else {
							ByteCodec.logError(LOG_TAG, "startCSwiper... m_blueManager is null");
						}
					}
				}).start();
			}
		}
	}

	public void startPos(String amount, long timeOut) {
		// connected
		ByteCodec.logDebug(LOG_TAG, "enter startPos ......");
		if (!manager.isConnected()) {
			this.listener.onWaitingForDevice();
			return;
		} else {
			if (busy) {
				this.listener.onError(ERROR_BUSY);
				return;
			} else {
				if(sysDate == null || sysDate.length() != 6){
					this.listener.onError(ERROR_INVALID_PARAM);
					return;
				}
				if (sysTime == null || sysTime.length() != 6) {
					this.listener.onError(ERROR_INVALID_PARAM);
					return;
				}
				if (amount == null || "".equals(amount)) {
					amount = "0.00";
				}
				this.amount = amount;
				busy = true;
				this.listener.onWaitingForCardSwipe();
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (manager != null) {
							threadBusy = true;
							resultMap = manager.startSwiper(3, SwiperController.this.amount, (int) timeOut, transType);
							threadBusy = false;
							ByteCodec.logDebug(LOG_TAG, "startCSwiper end......");
							handler.sendEmptyMessage(1014);
						} else {
							ByteCodec.logError(LOG_TAG, "startCSwiper... m_blueManager is null");
						}
					}
				}).start();
			}
		}
	}

	public String getPinBlock(String cardNo) {
		ByteCodec.logDebug(LOG_TAG, "enter getPinBlock ......");
		String pinBlock = null;
		Map<String, String> resMap = null;
		if (!manager.isConnected()) {
			this.listener.onWaitingForDevice();
			return pinBlock;
		} else {
			if (busy) {
				this.listener.onError(ERROR_BUSY);
				return pinBlock;
			}else if (cardType != CardType2.MAGNETIC_CARD&&cardType != CardType2.IC_CARD&&cardType != CardType2.RF_CARD){
				this.listener.onError(ERROR_WRONG_STATE);
				return pinBlock;
			} else {
				cardNo = PinFormatter.formatCardNumber(cardNo);
				busy = true;
				resMap = manager.getPinBlock(ByteCodec.hexToBytes(cardNo), cardType.ordinal());
				busy = false;
				pinBlock = parsePinBlockValue(resMap);
			}
		}
		return pinBlock;
	}
	
	//断开设备;
	public void disconnectDevice() {
		ByteCodec.logDebug(LOG_TAG, "enter disconnectDevice ......");
		if (manager != null) {
			manager.cancelTrans();
			manager.disconnect();
		}
	}

	//设备是否准备好;
	public boolean isDeviceReady() {
		if (manager != null) {
			return manager.isConnected();
		}
		return false;
	}

	//获取设备信息;
	public Map<String, String> getDeviceInfo() {
		ByteCodec.logDebug(LOG_TAG, "enter getDeviceInfo ......");
		String returnCode = "";
		Map<String, String> target = null;
		Map<String, String> resMap = null;

		if (!this.manager.isConnected()) {
			this.listener.onWaitingForDevice();// 未连接
			return target;
		}

		if (this.busy) {
			this.listener.onError(ERROR_BUSY);
			return target;
		} else {
			this.busy = true;
			resMap = this.manager.getDeviceInfo();
			this.busy = false;
			if (resMap == null) {
				ByteCodec.logDebug(LOG_TAG, "dealOpenDevice...resMap is null");
				this.listener.onError(ERROR_GENERAL);
				return target;
			}

			returnCode = (String) resMap.get("0000");
			if ("0001".equals(returnCode)) {
				this.listener.onError(ERROR_GENERAL);
				return target;
			} else if ("0002".equals(returnCode)) {
				this.listener.onTimeout();
				return target;
			} else {
				target = new HashMap<String, String>();
				target.put("TERMINALSN", resMap.get("01"));
				target.put(KEY_INIT, resMap.get("02"));
				target.put(KEY_KSN, resMap.get("06"));
				return target;
			}
		}
	}

	//取消操作;
	public void cancelOperation(){
		if (threadBusy || busy) {
			scheduleReset();
		}else {
			stopPending = true;
		}
	}
}
