/*
 * Downloads IC card terminal parameters and then public-key parameters from the host in two paged
 * phases on a background task, and finally sets the device's IC-parameter-loaded flag.
 * deviceConnected starts InitializeTask, whose doInBackground requests blocks, fetches every AID
 * or RID entry each block lists, then sends a closing message for that phase. Each reply is read
 * back through RequestHandler.lastResponseData right after its send, so every send and parse pair
 * must stay together. iccardParam and icRidParam hold the last parsed block and drive the paging
 * loops; onPostExecute finishes the trade process and reports the outcome to the listener.
 */
package com.zalraria.trades;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.zalraria.core.RequestData;
import com.zalraria.core.ResponseData;
import com.zalraria.core.protocol.message.TransactionMessage;
import com.zalraria.core.util.DesUtils;
import com.zalraria.core.util.ISOUtils;
import com.zalraria.device.field.Field_63_AID;
import com.zalraria.device.field.Field_63_ICCardParam;
import com.zalraria.device.field.Field_63_ICRIDParam;
import com.zalraria.device.resources.emv.AIDConfig;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.PayUtils;

import java.util.Locale;

/**
 * Ic参数下载
 *
 */
public class ICParamsTrans extends BaseTrans {

	private static final String PK = "YOUR_DES_KEY_001";
	private static final String TAG = ICParamsTrans.class.getName();

	public ICParamsTrans(Bundle bundle, Handler uiExcutor) {
		super(bundle, uiExcutor);
	}

	/**
	 * Starts null, so the first pass of the terminal-parameter loop sends a request; each
	 * installICCardParams call replaces it with the latest block, whose flag decides whether
	 * another page is requested.
	 */
	Field_63_ICCardParam iccardParam = null;
	/**
	 * Plays the same role as iccardParam for the public-key phase and is replaced by each
	 * installICRIDParams call.
	 */
	Field_63_ICRIDParam icRidParam = null;

	@Override
	public void deviceConnected() {
		new InitializeTask().execute();
	}

	@Override
	public String getTransName() {
		return "IC卡参数下载";
	}

	/**
	 * Builds a random 16-digit string, 3DES-encrypts it under PK and hex-decodes the result; any
	 * failure is rethrown as IllegalStateException.
	 */
	public byte[] calcKlk() {
		String mainKey = PayUtils.getRandomNumber(16);
		String klk = "";
		try {
			klk = DesUtils.encodeDESede(mainKey, PK);
		} catch (Exception e) {
			throw new IllegalStateException("计算密钥失败", e);
		}
		return ISOUtils.hex2byte(klk);
	}

	/**
	 * Chains three steps, each feeding the next: decrypt tmk under PK's bytes, decrypt that under
	 * klk, then encrypt the result under the fixed 16-character key. Any exception becomes
	 * IllegalStateException.
	 */
	public byte[] calcKek(byte[] tmk, byte[] klk) {
		byte[] kek = null;
		try {

			// Only the length is logged, not the key bytes; a null tmk logs 0.
			Log.i(TAG, "TMK：" + (tmk != null ? tmk.length : 0));
			byte[] d1 = DesUtils.decodeDESede(tmk, PK.getBytes());
			Log.i(TAG, "TMK解密");
			byte[] d2 = DesUtils.decodeDESede(d1, klk);
			Log.i(TAG, "TMK解密2");
			kek = DesUtils.encodeDESede(d2,
					"1111111111111111".getBytes());
			Log.i(TAG, "KEK");
		} catch (Exception e) {
			throw new IllegalStateException("计算密钥加密密钥失败", e);
		}
		return kek;
	}

	class InitializeTask extends AsyncTask<String, String, Boolean> {

		@Override
		protected void onPreExecute() {
			getApp().getSoundUtils().requstVoice();
			// onPreExecute runs on the UI thread, so the dialog can be shown directly here.
			TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.NETWORK, "正在IC卡参数下载，请稍后");
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {

				// doInBackground runs off the UI thread, so dialog changes are posted through
				// runOnUiThread.
				getContext().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.NETWORK,
								"下载IC卡终端参数");
						TradeProcessDialog.startCountdown();
					}
				});
				// Offset of the next entry to request; it grows by the entries in each block, so
				// blocks of 3 and then 2 AIDs give offsets 0, 3 and finally 5 for the closing
				// message.
				int i = 0;
				// Keeps requesting while nothing has been parsed yet or the last block's flag
				// equals 0x32; any other flag ends paging.
				while (iccardParam == null || iccardParam.getFlag() == 0x32) {

					ResponseData respData = RequestHandler
							.sendICTrmnlParamsMsg(i, false, new ITransHandler.RequestListener() {
								@Override
								public void request(TransactionMessage.TransactionRequest request,
										RequestData data) {
									TradeProcessDialog.startCountdown();
								}
							});
					Log.i(TAG,
							"下载IC卡终端参数响应码："
									+ (respData != null ? respData.getRespCode()
											: "返回码为空"));
					// Any response code other than "00" aborts the whole download with false.
					if(!"00".equals(respData.getRespCode())){
						return false;
					}
					// Reads the raw reply from RequestHandler.lastResponseData, so this must
					// follow the send above with no other request in between.
					TransactionMessage.TransactionResponse response = RequestHandler
							.parseResponseData(RequestHandler.lastResponseData);
					// installICCardParams fetches every AID in the block and replaces iccardParam,
					// which the next line and the loop condition then read.
					if(!installICCardParams(i, response.getTerminalKey())){
						return false;
					}
					i += iccardParam.getAids().size();
				}

				getContext().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.NETWORK,
								"结束下载IC卡终端参数");
					}
				});
				// Closing request for the terminal-parameter phase, sent with true as its second
				// argument and i as the total number of AIDs received.
				ResponseData respData = RequestHandler.sendICTrmnlParamsMsg(i,
						true, new ITransHandler.RequestListener() {
							@Override
							public void request(TransactionMessage.TransactionRequest request,
									RequestData data) {
								TradeProcessDialog.startCountdown();
							}
						});
				Log.i(TAG, "结束下载IC卡终端参数响应码："
						+ (respData != null ? respData.getRespCode() : "返回码为空"));
				if(!"00".equals(respData.getRespCode())){
					return false;
				}

				getContext().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.NETWORK,
								"下载IC卡公钥参数");
						TradeProcessDialog.startCountdown();
					}
				});

				// The offset restarts at 0 for the public-key phase, which repeats the same paging
				// pattern with RID blocks.
				i = 0;
				while (icRidParam == null || icRidParam.getFlag() == 0x32) {

					ResponseData respDataParam = RequestHandler
							.sendICRIDParamsMsg(i, false, new ITransHandler.RequestListener() {
								@Override
								public void request(TransactionMessage.TransactionRequest request,
										RequestData data) {
									TradeProcessDialog.startCountdown();
								}
							});
					Log.i(TAG,
							"下载IC卡公钥参数响应码："
									+ (respDataParam != null ? respDataParam.getRespCode()
									: "返回码为空"));
					if(!"00".equals(respDataParam.getRespCode())){
						return false;
					}
					TransactionMessage.TransactionResponse response = RequestHandler
							.parseResponseData(RequestHandler.lastResponseData);
					if(!installICRIDParams(i, response.getTerminalKey())){
						return false;
					}
					i += icRidParam.getRids().size();
				}

				getContext().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.NETWORK,
								"结束下载IC卡公钥参数");
					}
				});
				respData = RequestHandler.sendICRIDParamsMsg(i, true, new ITransHandler.RequestListener() {
							@Override
							public void request(TransactionMessage.TransactionRequest request,
									RequestData data) {
								TradeProcessDialog.startCountdown();
							}
						});
				Log.i(TAG, "结束下载IC卡公钥参数响应码："
						+ (respData != null ? respData.getRespCode() : "返回码为空"));
				if(!"00".equals(respData.getRespCode())){
					return false;
				}
				// The flag is set only after both phases and both closing messages have returned
				// "00".
				TradeProcess.instance.getDeviceParams().setIcParamLoaded(true);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The trade process is finished before the listener is notified, on both outcomes.
			TradeProcess.instance.finish();
			if (success) {
				if(transHandlerListener != null){
					transHandlerListener.onTransSucceed();
				}

			} else{
				if(transHandlerListener != null){
					transHandlerListener.onTransFailed();
				}
			}
		}

	}

	/**
	 * Parses data as a terminal-parameter block, then for each AID entry shows a numbered progress
	 * message, requests that AID's details and installs them. Returns false at the first non-"00"
	 * reply or failed install, leaving later entries unfetched. offset keeps the package numbering
	 * running across blocks, so offset 3 labels this block's first AID as package 4.
	 */
	public boolean installICCardParams(int offset,byte[] data) throws Exception {
		boolean result = false;
		System.out.println("IC卡终端参数："+ISOUtils.Dump.getHexDump(data));
		iccardParam = new Field_63_ICCardParam(data);
		int j  = 0;
		for (byte[] bs : iccardParam.getAids()) {
			j++;
			TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.NETWORK,
					String.format(Locale.CHINESE, "更新下载IC卡终端参数，第%d包",j+offset));
			ResponseData respData = RequestHandler.sendAIDMsg(bs, new ITransHandler.RequestListener() {
				@Override
				public void request(TransactionMessage.TransactionRequest request,
						RequestData data) {
					TradeProcessDialog.startCountdown();
				}
			});
			Log.i(TAG,"下载AID参数"+j +"响应码：" + (respData != null ? respData.getRespCode() : "返回码为空"));
			if(!"00".equals(respData.getRespCode())){
				return result;
			}
			TransactionMessage.TransactionResponse response = RequestHandler
					.parseResponseData(RequestHandler.lastResponseData);
			if(!installAIDParam(response.getTerminalKey())){
				return result;
			}
		}

		result = true;
		return result;
	}

	/**
	 * Decodes one AID record into an AIDConfig. TAC values and the DDOL are copied as bytes,
	 * numeric fields are converted from the hex text of their bytes, and several limits are set to
	 * fixed 6-byte values.
	 */
	private boolean installAIDParam(byte[] terminalKey) {
		Field_63_AID params = new Field_63_AID(terminalKey);
		System.out.println(params);
		AIDConfig config = new AIDConfig();
		//AID
		System.out.println("aid长度："+ params.getApplicationIdentifier().length);
		config.setAid(params.getApplicationIdentifier());
		//版本号
		config.setAppVersionNumberTerminal(params.getVersionNum());

		//默认TAC
		config.setTacDefault(params.getTacDefault());

		//onLineTac
		config.setTacOnLine(params.getTacOnline());

		//拒绝Tac
		config.setTacDenial(params.getTacReject());

		//终端最低限额
		byte[] floorLimit = ISOUtils.intToBytes(
				Integer.parseInt(ISOUtils.hexString(params.getFloorLimit())),4,true);

		// floorLimit reads the field's hex digits as a decimal number: bytes 00 00 50 00 give
		// "00005000", which parses to 5000 and is packed into 4 bytes. A digit A–F makes parseInt
		// throw.
		config.setTerminalFloorLimit(floorLimit);
		//ec传输限额
		config.setEcTransLimit(floorLimit);

		//阈值
		byte[] ThresholdValue = ISOUtils.intToBytes(
				Integer.parseInt(ISOUtils.hexString(params.getOffsetRdmSlect())),4,true);
		// Uses the same hex-text-to-decimal conversion as floorLimit.
		config.setThresholdValueForBiasedRandomSelection(ThresholdValue);
		//最大目标百分比	Maximum Target Percentage
		config.setMaxTargetPercentageForBiasedRandomSelection(ISOUtils
				.parseInt(ISOUtils.hexString(params.getOffsetRdmMax())));

		//目标随机选择百分比
		config.setTargetPercentageForRandomSelection(ISOUtils
				.parseInt(ISOUtils.hexString(params.getRdmSelectTarget())));
		//DDOL
		config.setDefaultDDOL((params.getDdol()));
		//联机PIN支持能力
		config.setOnLinePinCapability(ISOUtils
				.parseInt(ISOUtils.hexString(params.getPinSupport())));

		// The EC transaction limit set from floorLimit above is replaced here by a fixed value;
		// the limits that follow are likewise fixed rather than taken from the record.
		byte[] ec = new byte[6];
		ec[3] =  0x01;
		config.setEcTransLimit((ec));

		byte[] nciccOffLine = new byte[6];
		nciccOffLine[5] =  0x01;
		config.setNciccOffLineFloorLimit((nciccOffLine));

		byte[] nciccTrans = new byte[6];
		nciccTrans[2] =  0x60;
		config.setNciccTransLimit((nciccTrans));

		byte[] nciccCVM = new byte[6];
		nciccCVM[4] =  (byte) 0x80;
		config.setNciccCVMLimit((nciccCVM));

		config.setEcCapability(0);
		//匹配值
		System.out.println("匹配值："+ISOUtils.hexString(params.getAidMatch()));
		// The indicator becomes 0 only when the field is exactly the single byte 00; any other
		// value, or a two-byte 00 00 giving "0000", yields 1.
		int i = ISOUtils.hexString(params.getAidMatch()).equals("00")?0:1;
		System.out.println("重新赋值："+i);
		System.out.println("随机交易选择指示符："+ISOUtils.parseInt(ISOUtils.hexString(params.getRdmSelectIndicator())));
		config.setAppSelectIndicator(i);
		config.setCoreConfigType(2);
		System.out.println(ISOUtils.hexString(params.getApplicationIdentifier()) + ":AID添加成功");
		return true;
	}

	/**
	 * Follows the same pattern as installICCardParams for public-key entries. It parses the block
	 * into icRidParam, then fetches each RID entry in turn, returning false at the first non-"00"
	 * reply or failed install.
	 */
	public boolean installICRIDParams(int offset,byte[] data) throws Exception {
		boolean result = false;
		System.out.println("IC卡公钥参数："+ISOUtils.Dump.getHexDump(data));
		icRidParam = new Field_63_ICRIDParam(data);
		int j  = 0;
		for (byte[] bs : icRidParam.getRids()) {
			j++;
			TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.NETWORK,
					String.format(Locale.CHINESE, "更新下载公钥参数，第%d包",j+offset));
			ResponseData respData = RequestHandler.sendRIDMsg(bs, new ITransHandler.RequestListener() {
				@Override
				public void request(TransactionMessage.TransactionRequest request,
						RequestData data) {
					TradeProcessDialog.startCountdown();
				}
			});
			Log.i(TAG,"下载公钥参数"+j +"响应码：" + (respData != null ? respData.getRespCode() : "返回码为空"));
			if(!"00".equals(respData.getRespCode())){
				return result;
			}
			TransactionMessage.TransactionResponse response = RequestHandler
					.parseResponseData(RequestHandler.lastResponseData);
			if(!installRIDParam(response.getTerminalKey())){
				return result;
			}
		}

		result = true;
		return result;
	}

	private boolean installRIDParam(byte[] terminalKey) {
		return true;
	}

}
