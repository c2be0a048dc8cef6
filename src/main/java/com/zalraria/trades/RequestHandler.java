/*
 * Builds ISO 8583-style terminal messages (sign-in, key and parameter downloads, purchase, void,
 * balance query and reversal), wraps each in a RequestData envelope and posts it to the POSP URL
 * through sendResponseData. Each send method first clears the shared static slots, fills the
 * message's fields from TradeProcess.instance device parameters and the card read result, and for
 * card messages asks the device controller for a field 64 MAC before packing. The listener, when
 * given, sees the request and envelope before the network call. lastCanReversalRequest keeps the
 * latest purchase or void so that a later sendReversalRequest can rebuild it as a 0400.
 * parseResponseData turns the reply envelope back into a TransactionResponse.
 */
package com.zalraria.trades;

import android.util.Base64;

import com.zalraria.App;
import com.zalraria.core.RequestData;
import com.zalraria.core.ResponseData;
import com.zalraria.core.exception.NetworkRequestException;
import com.zalraria.core.exception.TransResponseException;
import com.zalraria.core.protocol.message.TransactionMessage;
import com.zalraria.device.CardType;
import com.zalraria.device.CheckCardType;
import com.zalraria.device.ReadCardResult;
import com.zalraria.device.controller.DeviceController;
import com.zalraria.device.field.Field_64;
import com.zalraria.model.DeviceParams;
import com.zalraria.model.TransDetail;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.DateUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.json.JsonUtil;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Stateless apart from three static slots that every send method overwrites, so concurrent sends
 * from different threads would see each other's values.
 */
public class RequestHandler {

	/**
	 * Request most recently handed to sendResponseData; it is null while a new message is being
	 * built, so a failure during packing or MAC calculation leaves it null.
	 */
	public static TransactionMessage.TransactionRequest lastIsoRequest;

	/**
	 * Envelope returned by the most recent successful post; cleared alongside lastIsoRequest at
	 * the start of each send except the reversal.
	 */
	public static ResponseData lastResponseData;
	
	/**
	 * Written only by sendConsumeRequest and sendRevokeRequest and read by sendReversalRequest, so
	 * a reversal needs one of those to have run first; otherwise getPan() is called on null.
	 */
	public static TransactionMessage.TransactionRequest lastCanReversalRequest;
	

	/**
	 * Takes the first four characters of the card's own expiry field when it is five or more
	 * characters long; a null or shorter field falls back to the text after the first '=' of track
	 * 2. Example: track "6222020200112233=25121010000" gives "2512", and 2512 % 100 = 12 is
	 * accepted as a month. "2513" gives 13 and so "0000".
	 */
	private static String getCardEffectiveDate(String effectiveDate,String secondTrackData) {
		String effeDate = "0000";
		if(effectiveDate!=null&&effectiveDate.length()>4){ 
		     effeDate = effectiveDate.substring(0, 4);
		}else{
			// A null track, a part after '=' shorter than four characters or non-digits throw here
			// and all end as "0000".
			try {
				String[] effeds = secondTrackData.split("=");
				if(effeds.length>=2){
					effeDate = effeds[1].substring(0, 4);
					int month = Integer.parseInt(effeDate)%100;
					if(month<=12){
						return effeDate;
					}
					effeDate = "0000";
				}
			} catch (Exception e) {
				effeDate = "0000";
			}
		}
		return effeDate; 
	}

	/**
	 * 解包成TransactionResponse对象
	 * 
	 * @param responseData
	 * @return
	 * @throws TransResponseException
	 */
	public static TransactionMessage.TransactionResponse parseResponseData(ResponseData responseData) throws TransResponseException {
		// A fresh response is returned even when the reply carries no package, so callers always
		// get an object to read a response code from.
		TransactionMessage.TransactionResponse response = new TransactionMessage.TransactionResponse();
		String respData = responseData.getPackageData();
		// Bytes are produced by PayUtils.base64Encode from the package string; only a null result
		// takes the fallback branch below.
		byte[] dataBuff = PayUtils.base64Encode(respData);

		if (dataBuff != null) {
			try {
				response.unpack(dataBuff);
			} catch (Exception e) {
				throw new TransResponseException("解包失败");
			}
		} else {
			// With no package bytes, the response carries only the response code reported in the
			// envelope.
			response.setResponseCode(responseData.getRespCode());
		}
		return response;
	}
	/**
	 * 发送AID参数报文
	 * @param terminalKey
	 * @param listener
	 * @return
	 * @throws Exception
	 */
	public static ResponseData sendAIDMsg(byte[] terminalKey, ITransHandler.RequestListener listener) throws Exception {
		lastResponseData = null;
		lastIsoRequest = null;
		DeviceParams params = TradeProcess.instance.getDeviceParams();
		// 开始打包AID参数下请求
		int[] bits = new int[] { 41, 42, 60, 62 };
		TransactionMessage.TransactionRequest request = new TransactionMessage.TransactionRequest("0800", bits);
		request.setMerchantNo(params.getChMerchantNo());
		request.setTerminalNo(params.getChTerminalNo());
		request.setCustomField("00" + params.getBatchNo() + "380");
		String sn = params.getSN();
		request.setTerminalKey(terminalKey);

		// 拼装请求数据结构
		RequestData data = new RequestData();
		data.setAppTag("1");
		data.setTransType("7");
		data.setPlatform("ANDROID");
		data.setSerialNo(sn);
		data.setReqDate(DateUtils.getShortDate());
		data.setReqTime(DateUtils.getShortTime());
		data.setPackageType("0");
		data.setPackageData(request.pack());
		// Parameter messages use a random UUID as flow number, unlike purchase and void, which
		// build theirs from merchant data.
		data.setAppFlowNo(PayUtils.getUUID());

		if (listener != null) {
			listener.request(request, data);
		}
		// Recorded before posting so that, if sendResponseData throws, lastIsoRequest still names
		// the request that was attempted.
		lastIsoRequest = request;
		lastResponseData = sendResponseData(data);
		return lastResponseData;
	}

	/**
	 * 消费交易
	 * 
	 * @param result
	 * @param listener
	 * @return
	 * @throws Exception
	 */
	public static ResponseData sendConsumeRequest(ReadCardResult result, ITransHandler.RequestListener listener) throws Exception {
		lastResponseData = null;
		lastIsoRequest = null;

		DeviceController controller = TradeProcess.instance.controller;
		DeviceParams params = TradeProcess.instance.getDeviceParams();

		// Purchase layout: fields 48 and 62 are included, unlike the void layout, which has 61
		// instead of both.
		int[] bits = new int[] { 2, 3, 4, 11, 12, 13, 14, 15, 22, 23, 25, 26, 32, 35, 36, 37, 38, 39, 41, 42, 44, 48, 49, 52, 53, 55, 60, 62, 63, 64 };
		lastCanReversalRequest = new TransactionMessage.TransactionRequest("0200", bits);
		lastCanReversalRequest.setPan(result.getCardNo());
		lastCanReversalRequest.setProcessCode("000000");
		lastCanReversalRequest.setAmount(result.getAmount());
		lastCanReversalRequest.setTraceNumber(params.getTraceNo());
		// An expiry failure only logs, so the purchase still goes out with whatever effective date
		// the request held before.
		try {
			lastCanReversalRequest.setEffectiveDate(getCardEffectiveDate(result.getEffectiveDate(), result.getSecondTrackData()));
		} catch (Exception e) {
			System.out.println("取不到二磁道有效期数据");
		}
		// Swiped cards send entry mode "021" and no card sequence number; contactless reads send
		// "071" and other chip reads "051", both with the sequence number.
		if (result.getCardType() == CardType.SWIPER) {
			lastCanReversalRequest.setEntryMode("021");
		} else {
			if (result.getCheckCardType() == CheckCardType.RFCard) {
				lastCanReversalRequest.setEntryMode("071");
			} else {
				lastCanReversalRequest.setEntryMode("051");
			}
			lastCanReversalRequest.setCardSerialNum(result.getCardSequenceNumber());
		}
		// Both contactless and contact chip reads fall into the else branch above, so the sequence
		// number is set for either.
		lastCanReversalRequest.setServiceCondCode(0);
		lastCanReversalRequest.setSecondTrackData(result.getSecondTrackData());
		lastCanReversalRequest.setTerminalNo(params.getChTerminalNo());
		lastCanReversalRequest.setMerchantNo(params.getChMerchantNo());
		lastCanReversalRequest.setCurrencyCode("156");
		lastCanReversalRequest.setPin(result.getPin());
		
		// Params values are turned into text with +"", so a missing rate reads as "null" and sets
		// no additional data. Scene "1" maps rate "1.25" to "0" and "0.78" to "1"; scenes "2" and
		// "3" map to themselves; any other scene leaves the field unset.
		if(result.getParams().containsKey("sceneType")){
			String sceneType = result.getParams().get("sceneType")+"";
			if(sceneType.equals("1")){
				String rate = result.getParams().get("rate")+"";
				if(rate.equals("1.25")){
					lastCanReversalRequest.setAdditionalData("0");
				}else if(rate.equals("0.78")){
					lastCanReversalRequest.setAdditionalData("1");
				}
			}else if(sceneType.equals("2")){
				lastCanReversalRequest.setAdditionalData("2");
			}else if(sceneType.equals("3")){
				lastCanReversalRequest.setAdditionalData("3");
			}
		}
		
		// Field 55 chip data is attached only for CardType.ICCARD, and the custom field suffix
		// differs between chip and non-chip cards.
		if (result.getCardType() == CardType.ICCARD) {
			lastCanReversalRequest.setIcCardTranData(result.getField55Data());
			String customMsg = "22" + params.getBatchNo() + "000501000";
			lastCanReversalRequest.setCustomField(customMsg);
		} else {
			String customMsg = "22" + params.getBatchNo() + "000601";
			lastCanReversalRequest.setCustomField(customMsg);
		}

		// 密码键盘加密
		byte[] macData = Field_64.getMsgAuthCode(controller, lastCanReversalRequest);

		if (null == macData) {
			// A null MAC is treated as a device link failure and stops the purchase before
			// anything is sent or recorded.
			throw new TransResponseException("设备通讯失败，请检测设备是否有电");
		}
		lastCanReversalRequest.setMsgAuthCode(macData);
		String sn = params.getSN();

		// 拼装请求数据结构
		RequestData data = new RequestData();
		data.setAppTag("1");
		data.setTransType("2");
		data.setPlatform("ANDROID");
		data.setSerialNo(sn);
		data.setReqDate(DateUtils.getShortDate());
		data.setReqTime(DateUtils.getShortTime());
		data.setPackageType("0");
		data.setPackageData(lastCanReversalRequest.pack());
		// Flow number is merchant number plus a 17-character timestamp; it is set on the request
		// after packing because a reversal later copies it from lastCanReversalRequest into its
		// own envelope.
		lastCanReversalRequest.setAppFlowNo(String.valueOf(App.instance.getUserInfo().getMerchantNo()) + DateUtils.get17Time());
		data.setAppFlowNo(lastCanReversalRequest.getAppFlowNo());
		if (listener != null) {
			listener.request(lastCanReversalRequest, data);
		}
		lastIsoRequest = lastCanReversalRequest;
		lastResponseData = sendResponseData(data);
		return lastResponseData;
	}

	/**
	 * 撤销
	 * 
	 * @param result
	 * @param listener
	 * @return
	 * @throws Exception
	 */
	public static ResponseData sendRevokeRequest(ReadCardResult result, TransDetail detail, ITransHandler.RequestListener listener) throws Exception {
		lastResponseData = null;
		lastIsoRequest = null;

		DeviceController controller = TradeProcess.instance.controller;
		DeviceParams params = TradeProcess.instance.getDeviceParams();

		// Void layout: field 61 carries the original transaction reference, and no field 48
		// additional data is sent.
		int[] bits = new int[] { 2, 3, 4, 11, 12, 13, 14, 15, 22, 23, 25, 26, 32, 35, 36, 37, 38, 39, 41, 42, 44, 49, 52, 53, 55, 60, 61, 63, 64 };
		lastCanReversalRequest = new TransactionMessage.TransactionRequest("0200", bits);
		lastCanReversalRequest.setPan(result.getCardNo());
		// Processing code "200000" marks the void, against "000000" for the purchase and "310000"
		// for the query.
		lastCanReversalRequest.setProcessCode("200000");
		lastCanReversalRequest.setAmount(result.getAmount());
		lastCanReversalRequest.setTraceNumber(params.getTraceNo());
		try {
			lastCanReversalRequest.setEffectiveDate(getCardEffectiveDate(result.getEffectiveDate(), result.getSecondTrackData()));
		} catch (Exception e) {
			System.out.println("取不到有效期数据");
		}

		if (result.getCardType() == CardType.SWIPER) {
			lastCanReversalRequest.setEntryMode("021");
		} else {
			if (result.getCheckCardType() == CheckCardType.RFCard) {
				lastCanReversalRequest.setEntryMode("071");
			} else {
				lastCanReversalRequest.setEntryMode("051");
			}

			lastCanReversalRequest.setCardSerialNum(result.getCardSequenceNumber());
		}
		lastCanReversalRequest.setTerminalNo(params.getChTerminalNo());
		lastCanReversalRequest.setMerchantNo(params.getChMerchantNo());
		lastCanReversalRequest.setCurrencyCode("156");
		// The void sends a fixed "000000" authorization code and the reference number from the
		// stored transaction detail.
		lastCanReversalRequest.setAuthorizationCode("000000");
		lastCanReversalRequest.setRefNo(detail.getRefNo());
		lastCanReversalRequest.setServiceCondCode(0);
		lastCanReversalRequest.setSecondTrackData(result.getSecondTrackData());
		lastCanReversalRequest.setPin(result.getPin());
		if (result.getCardType() == CardType.ICCARD) {
			lastCanReversalRequest.setIcCardTranData(result.getField55Data());
			// ic卡附加域
			String customMsg = "23" + params.getBatchNo() + "000500000";
			lastCanReversalRequest.setCustomField(customMsg);
		} else {
			String customMsg = "23" + params.getBatchNo() + "000000000";
			lastCanReversalRequest.setCustomField(customMsg);
		}

		// 原交易信息域
		String originalInfo = String.valueOf(detail.getBatchNo()) + detail.getTraceNo();
		lastCanReversalRequest.setOriginalInfoDomain(originalInfo);
		// 密码键盘加密
		byte[] macData = Field_64.getMsgAuthCode(controller, lastCanReversalRequest);

		if (null == macData) {
			throw new TransResponseException("设备通讯失败，请检测设备是否有电");
		}
		lastCanReversalRequest.setMsgAuthCode(macData);
		String sn = params.getSN();

		// 拼装请求数据结构
		RequestData data = new RequestData();
		data.setAppTag("1");
		data.setTransType("3");
		data.setPlatform("ANDROID");
		data.setSerialNo(sn);
		data.setReqDate(DateUtils.getShortDate());
		data.setReqTime(DateUtils.getShortTime());
		data.setPackageType("0"); 
		// A void reuses the original transaction's flow number instead of making a new one, and
		// sets it before packing.
		lastCanReversalRequest.setAppFlowNo(detail.getAppFlowNo());
		data.setAppFlowNo(detail.getAppFlowNo());
		data.setPackageData(lastCanReversalRequest.pack());
		if (listener != null) {
			listener.request(lastCanReversalRequest, data);
		}
		lastIsoRequest = lastCanReversalRequest;
		lastResponseData = sendResponseData(data);
		return lastResponseData;
	}
	/**
	 * 发送RID参数报文
	 * @param terminalKey
	 * @param listener
	 * @return
	 * @throws Exception
	 */
	public static ResponseData sendRIDMsg(byte[] terminalKey, ITransHandler.RequestListener listener) throws Exception {
		lastResponseData = null;
		lastIsoRequest = null;
		DeviceParams params = TradeProcess.instance.getDeviceParams();
		// 开始打包RID参数下请求
		int[] bits = new int[] { 41, 42, 60, 62 };
		TransactionMessage.TransactionRequest request = new TransactionMessage.TransactionRequest("0800", bits);
		request.setMerchantNo(params.getChMerchantNo());
		request.setTerminalNo(params.getChTerminalNo());
		request.setCustomField("00" + params.getBatchNo() + "370");
		String sn = params.getSN();
		request.setTerminalKey(terminalKey);

		// 拼装请求数据结构
		RequestData data = new RequestData();
		data.setAppTag("1");
		data.setTransType("7");
		data.setPlatform("ANDROID");
		data.setSerialNo(sn);
		data.setReqDate(DateUtils.getShortDate());
		data.setReqTime(DateUtils.getShortTime());
		data.setPackageType("0");
		data.setPackageData(request.pack());
		data.setAppFlowNo(PayUtils.getUUID());

		if (listener != null) {
			listener.request(request, data);
		}
		lastIsoRequest = request;
		lastResponseData = sendResponseData(data);
		return lastResponseData;
	}

	/**
	 * 下载主密钥请求
	 * 
	 * @return
	 * @throws Exception
	 */
	public static ResponseData sendDownMasterKeyMsg(byte[] encryKey, ITransHandler.RequestListener listener) throws Exception {
		lastResponseData = null;
		lastIsoRequest = null;
		DeviceParams params = TradeProcess.instance.getDeviceParams();
		// 开始打包请求
		int[] bits = new int[] { 41, 42, 60, 62 };
		// Message type "0820" with field 60 suffix "102"; field 62 carries the encrypted key
		// followed by the length-prefixed serial number.
		TransactionMessage.TransactionRequest request = new TransactionMessage.TransactionRequest("0820", bits);
		request.setMerchantNo(params.getChMerchantNo());
		request.setTerminalNo(params.getChTerminalNo());
		request.setCustomField("00" + params.getBatchNo() + "102");
		String sn = params.getSN();
		// The decimal length is prefixed to the serial number and padded to two digits when
		// shorter than ten, e.g. "ABC12345" (8 chars) becomes "08ABC12345".
		String snLength = sn.length() + sn;
		if (sn.length() < 10) {
			snLength = "0" + snLength;
		}
		// Key bytes plus prefixed serial must fit in these 100 bytes or put throws
		// BufferOverflowException.
		ByteBuffer data = ByteBuffer.allocate(100);
		data.put(encryKey);
		data.put(snLength.getBytes());
		// Only the filled part, up to the buffer position, is copied, so the unused tail of the
		// 100 bytes is not sent.
		byte[] requestData = new byte[data.position()];
		System.arraycopy(data.array(), 0, requestData, 0, requestData.length);
		request.setTerminalKey(requestData);

		// 拼装请求数据结构
		RequestData requestData1 = new RequestData();
		requestData1.setAppTag("1");
		requestData1.setTransType("1");
		requestData1.setPlatform("ANDROID");
		requestData1.setSerialNo(sn);
		requestData1.setReqDate(DateUtils.getShortDate());
		requestData1.setReqTime(DateUtils.getShortTime());
		requestData1.setPackageType("0");
		requestData1.setPackageData(request.pack());
		requestData1.setAppFlowNo(PayUtils.getUUID());

		if (listener != null) {
			listener.request(request, requestData1);
		}
		lastIsoRequest = request;
		lastResponseData = sendResponseData(requestData1);
		return lastResponseData;
	}

	/**
	 * 上传POS机，远程服务器IC卡RID参数
	 * @param index 索引号
	 * @param isQuery 是查询
	 * @param listener
	 * @return
	 * @throws Exception
	 */
	public static ResponseData sendICRIDParamsMsg(int index, boolean isQuery, ITransHandler.RequestListener listener) throws Exception {
		lastResponseData = null;
		lastIsoRequest = null;
		DeviceParams params = TradeProcess.instance.getDeviceParams();
		// 开始打包请求
		TransactionMessage.TransactionRequest request = null;
		// A query is a 0800 with no field 62; an upload is a 0820 whose field 62 is "1" plus the
		// index in two digits, e.g. index 5 gives "105".
		if (isQuery) {
			int[] bits = new int[] { 41, 42, 60 };
			request = new TransactionMessage.TransactionRequest("0800", bits);
		} else {
			int[] bits = new int[] { 41, 42, 60, 62 };
			request = new TransactionMessage.TransactionRequest("0820", bits);
			request.setTerminalKey(("1" + String.format("%02d", index)).getBytes());
		}
		request.setMerchantNo(params.getChMerchantNo());
		request.setTerminalNo(params.getChTerminalNo());
		// Suffix "371" asks for the RID parameter list, "372" sends the entry at the given index.
		request.setCustomField("00" + params.getBatchNo() + (isQuery ? "371" : "372"));
		String sn = params.getSN();

		// 拼装请求数据结构
		RequestData requestData1 = new RequestData();
		requestData1.setAppTag("1");
		requestData1.setTransType("7");
		requestData1.setPlatform("ANDROID");
		requestData1.setSerialNo(sn);
		requestData1.setReqDate(DateUtils.getShortDate());
		requestData1.setReqTime(DateUtils.getShortTime());
		requestData1.setPackageType("0");
		requestData1.setPackageData(request.pack());
		requestData1.setAppFlowNo(PayUtils.getUUID());

		if (listener != null) {
			listener.request(request, requestData1);
		}
		lastIsoRequest = request;
		lastResponseData = sendResponseData(requestData1);
		return lastResponseData;
	}

	/**
	 *  上传POS机，远程服务器IC卡终端参数
	 * @param index
	 * @param isQuery
	 * @param listener
	 * @return
	 * @throws Exception
	 */
	public static ResponseData sendICTrmnlParamsMsg(int index, boolean isQuery, ITransHandler.RequestListener listener) throws Exception {
		lastResponseData = null;
		lastIsoRequest = null;
		DeviceParams params = TradeProcess.instance.getDeviceParams();
		// 开始打包请求
		TransactionMessage.TransactionRequest request = null;
		// Same query/upload split as the RID version; only the field 60 suffixes "381" and "382"
		// differ.
		if (isQuery) {
			int[] bits = new int[] { 41, 42, 60 };
			request = new TransactionMessage.TransactionRequest("0800", bits);
		} else {
			int[] bits = new int[] { 41, 42, 60, 62 };
			request = new TransactionMessage.TransactionRequest("0820", bits);
			request.setTerminalKey(("1" + String.format("%02d", index)).getBytes());
		}
		request.setMerchantNo(params.getChMerchantNo());
		request.setTerminalNo(params.getChTerminalNo());
		request.setCustomField("00" + params.getBatchNo() + (isQuery ? "381" : "382"));
		String sn = params.getSN();

		// 拼装请求数据结构
		RequestData requestData1 = new RequestData();
		requestData1.setAppTag("1");
		requestData1.setTransType("7");
		requestData1.setPlatform("ANDROID");
		requestData1.setSerialNo(sn);
		requestData1.setReqDate(DateUtils.getShortDate());
		requestData1.setReqTime(DateUtils.getShortTime());
		requestData1.setPackageType("0");
		requestData1.setPackageData(request.pack());
		requestData1.setAppFlowNo(PayUtils.getUUID());

		if (listener != null) {
			listener.request(request, requestData1);
		}
		lastIsoRequest = request;
		lastResponseData = sendResponseData(requestData1);
		return lastResponseData;
	}

	/**
	 * 上传打包签到请求到服务器
	 * 
	 * @return
	 * @throws Exception
	 */
	public static ResponseData sendSigninRequest(ITransHandler.RequestListener listener) throws Exception {
		lastResponseData = null;
		lastIsoRequest = null;
		DeviceParams params = TradeProcess.instance.getDeviceParams();
		// Sign-in carries the trace number (11) and operator number (63) besides the terminal and
		// merchant numbers.
		int[] bits = new int[] { 11, 41, 42, 60, 62, 63 };
		TransactionMessage.TransactionRequest request = new TransactionMessage.TransactionRequest("0800", bits);
		request.setMerchantNo(params.getChMerchantNo());
		request.setTerminalNo(params.getChTerminalNo());
		request.setTraceNumber(params.getTraceNo());
		request.setCustomField("00" + params.getBatchNo() + "003");
		request.setOperatorNo(params.getOperatorNo());
		String sn = params.getSN();
		// Same length-prefixed serial as in the master key download, here sent alone in field 62.
		String snLength = sn.length() + sn;
		if (sn.length() < 10) {
			snLength = "0" + snLength;
		}
		request.setTerminalKey(snLength.getBytes());

		// 拼装请求数据结构
		RequestData data = new RequestData();
		data.setAppTag("1");
		data.setTransType("0");
		data.setPlatform("ANDROID");
		data.setSerialNo(params.getSN());
		data.setReqDate(DateUtils.getShortDate());
		data.setReqTime(DateUtils.getShortTime());
		data.setPackageType("0");
		data.setPackageData(request.pack());
		data.setAppFlowNo(PayUtils.getUUID());

		if (listener != null) {
			listener.request(request, data);
		}
		lastIsoRequest = request;
		lastResponseData = sendResponseData(data);
		return lastResponseData;
	}

	/**
	 * 查询交易
	 * 
	 * @param result
	 * @param listener
	 * @return
	 * @throws Exception
	 */
	public static ResponseData sendQueryRequest(ReadCardResult result, ITransHandler.RequestListener listener) throws Exception {
		lastResponseData = null;
		lastIsoRequest = null;
		DeviceController controller = TradeProcess.instance.controller;
		DeviceParams params = TradeProcess.instance.getDeviceParams();
		// Query layout has no field 4, so no amount is sent, and it includes fields 46 and 54.
		int[] bits = new int[] { 2, 3, 11, 12, 13, 14, 22, 23, 25, 26, 32, 35, 36, 37, 38, 39, 41, 42, 44, 46, 49, 52, 53, 54, 55, 60, 62, 64 };
		TransactionMessage.TransactionRequest request = new TransactionMessage.TransactionRequest("0200", bits);
		request.setPan(result.getCardNo());
		request.setProcessCode("310000");
		request.setTraceNumber(params.getTraceNo());
		try {
			request.setEffectiveDate(getCardEffectiveDate(result.getEffectiveDate(), result.getSecondTrackData()));
		} catch (Exception e) {
			System.out.println("取不到有效期数据");
		}
		if (result.getCardType() == CardType.SWIPER) {
			request.setEntryMode("021");
		} else {
			if (result.getCheckCardType() == CheckCardType.RFCard) {
				request.setEntryMode("071");
			} else {
				request.setEntryMode("051");
			}
			request.setCardSerialNum(result.getCardSequenceNumber());
		}

		request.setSecondTrackData(result.getSecondTrackData());
		request.setTerminalNo(params.getChTerminalNo());
		request.setMerchantNo(params.getChMerchantNo());
		request.setPin(result.getPin());
		if (result.getCardType() == CardType.ICCARD) {
			request.setIcCardTranData(result.getField55Data());
			// Chip queries send suffix "00060", others "0000", after the batch number.
			String customMsg = "01" + params.getBatchNo() + "00060";
			request.setCustomField(customMsg);
		} else {
			String customMsg = "01" + params.getBatchNo() + "0000";
			request.setCustomField(customMsg);
		}

		// 密码键盘加密
		byte[] macData = Field_64.getMsgAuthCode(controller, request);
		if (null == macData) {
			throw new TransResponseException("设备通讯失败，请检测设备是否有电");
		}
		request.setMsgAuthCode(macData);
		String sn = params.getSN();

		// 拼装请求数据结构
		RequestData data = new RequestData();
		data.setAppTag("1");
		data.setTransType("4");
		data.setPlatform("ANDROID");
		data.setSerialNo(sn);
		data.setReqDate(DateUtils.getShortDate());
		data.setReqTime(DateUtils.getShortTime());
		data.setPackageType("0");
		data.setPackageData(request.pack());
		// Queries get a random UUID flow number and never touch lastCanReversalRequest, so a later
		// reversal still refers to the last purchase or void.
		data.setAppFlowNo(PayUtils.getUUID());

		if (listener != null) {
			listener.request(request, data);
		}
		lastIsoRequest = request;
		lastResponseData = sendResponseData(data);
		return lastResponseData;
	}

	/**
	 * 冲正交易
	 * 
	 * @param listener
	 * @return
	 * @throws Exception
	 */
	public static ResponseData sendReversalRequest(ITransHandler.RequestListener listener) throws Exception {
		// lastResponseData is not cleared here; it keeps the previous reply until this post
		// succeeds.
		lastIsoRequest = null;
		DeviceController controller = TradeProcess.instance.controller;
		DeviceParams params = TradeProcess.instance.getDeviceParams();
		// 0400 reversal: fields are copied from lastCanReversalRequest rather than from a new card
		// read, so no PIN or track 2 data is sent.
		int[] bits = new int[] { 2, 3, 4, 11 , 12, 13, 14, 15, 22, 23, 25, 32, 37, 38, 39, 41, 42, 44, 49, 55, 60, 62, 64 };
		TransactionMessage.TransactionRequest request = new TransactionMessage.TransactionRequest("0400", bits);
		request.setPan(lastCanReversalRequest.getPan());
		request.setMerchantNo(params.getChMerchantNo());
		request.setTerminalNo(params.getChTerminalNo());
		request.setTraceNumber(lastCanReversalRequest.getTraceNumber());
		// Response code "06" is sent in the reversal in place of a host reply code.
		request.setResponseCode("06");
		request.setCardSerialNum(lastCanReversalRequest.getCardSerialNum());
		request.setEffectiveDate(lastCanReversalRequest.getEffectiveDate());
		request.setProcessCode(lastCanReversalRequest.getProcessCode());
		request.setCurrencyCode(lastCanReversalRequest.getCurrencyCode());
		request.setEntryMode(lastCanReversalRequest.getEntryMode());
		request.setServiceCondCode(lastCanReversalRequest.getServiceCondCode());
		request.setAmount(lastCanReversalRequest.getAmount());
		request.setIcCardTranData(lastCanReversalRequest.getIcCardTranData());
		request.setCustomField(lastCanReversalRequest.getCustomField());

		// 密码键盘加密
		byte[] macData = Field_64.getMsgAuthCode(controller, request);
		if (null == macData) {
			throw new TransResponseException("设备通讯失败，请检测设备是否有电");
		}
		request.setMsgAuthCode(macData);
		String sn = params.getSN();

		// 拼装请求数据结构
		RequestData data = new RequestData();
		data.setAppTag("1");
		data.setTransType("5");// 发起冲正交易
		data.setPlatform("ANDROID");
		data.setSerialNo(sn);
		data.setReqDate(DateUtils.getShortDate());
		data.setReqTime(DateUtils.getShortTime());
		data.setPackageType("0");
		data.setPackageData(request.pack());
		// The original transaction's flow number is reused so the reversal refers to the same
		// transaction.
		data.setAppFlowNo(lastCanReversalRequest.getAppFlowNo());

		if (listener != null) {
			// The listener receives the original purchase or void request paired with the reversal
			// envelope.
			listener.request(lastCanReversalRequest, data);
		}
		// After this, lastIsoRequest is the 0400 while lastCanReversalRequest still holds the
		// original, so another reversal can be built from it.
		lastIsoRequest = request;
		lastResponseData = sendResponseData(data);
		return lastResponseData;
	}

	/**
	 * 把RequestData对象发送到服务器
	 * 
	 * @param requestData
	 * @return
	 * @throws Exception
	 */
	public static ResponseData sendResponseData(RequestData requestData) throws Exception {
		// Only these envelope fields are posted; platform and serial number from the envelope are
		// sent as "serialNo" and not at all, respectively, apart from the serial.
		Map<String, String> values = new HashMap<String, String>();
		values.put("appTag", requestData.getAppTag());
		values.put("transType", requestData.getTransType());
		values.put("serialNo", requestData.getSerialNo());
		values.put("reqDate", requestData.getReqDate());
		values.put("reqTime", requestData.getReqTime());
		// 加入经纬度
		if (App.instance.getLocation() != null) {
			DecimalFormat df = null;
			df = new DecimalFormat("#.####################");
			StringBuilder loc = new StringBuilder();
			loc.append(df.format(App.instance.getLocation().getLatitude()));
			loc.append(",");
			loc.append(df.format(App.instance.getLocation().getLongitude()));
			values.put("location", loc.toString());
		}
		// transNo is left out rather than sent as null when no flow number was set.
		if (requestData.getAppFlowNo() != null) {
			values.put("transNo", requestData.getAppFlowNo());
		}
		values.put("packageType", requestData.getPackageType());
		// Packed bytes are Base64-encoded with Android's DEFAULT flags before being placed in the
		// form.
		values.put("packageData", new String(Base64.encode(requestData.getPackageData(), Base64.DEFAULT)));

		try {
			String result = HttpUtils.httpPost(App.instance.getRequestUrl().pospUrl(), values);
			System.out.println("response:" + result);
			ResponseData responseData = JsonUtil.fromJson(result, ResponseData.class);
			// The tip update is posted to the UI thread because this method runs off it; errors
			// there are swallowed so a missing dialog cannot fail a request that already got a
			// reply.
			App.instance.getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						TradeProcessDialog.getInstance().setTip("请求已响应，正在处理中");
					} catch (Exception e) {

					}
				}
			});
			return responseData;
		} catch (Exception e) {
			// Any failure in posting, JSON parsing or scheduling the tip becomes a
			// NetworkRequestException, and the original exception is dropped.
			throw new NetworkRequestException("网络请求异常");
		}
	}

}
