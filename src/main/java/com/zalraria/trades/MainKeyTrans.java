/*
 * Downloads a terminal master key and loads it into the device on a background task.
 * deviceConnected starts InitializeTask, which generates a transport key with calcKlk and sends it
 * in the download request. It then reads the reply from RequestHandler.lastResponseData and passes
 * the same key bytes to installMasterKey, which unwraps the returned key with calcKek and loads it
 * with its check value. onPostExecute finishes the trade process and notifies the listener.
 */
package com.zalraria.trades;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.newland.mtype.DeviceRTException;
import com.newland.mtype.util.ISOUtils;
import com.zalraria.core.RequestData;
import com.zalraria.core.ResponseData;
import com.zalraria.core.protocol.message.TransactionMessage;
import com.zalraria.core.util.DesUtils;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.PayUtils;

public class MainKeyTrans extends BaseTrans {

	private static final String PK = "YOUR_DES_KEY_002";
	private static final String TAG = MainKeyTrans.class.getName();

	public MainKeyTrans(Bundle bundle, Handler uiExcutor) {
		super(bundle, uiExcutor);
	}

	@Override
	public void deviceConnected() {
		new InitializeTask().execute();
	}

	/**
	 * Produces a fresh random 16-digit value on each call, 3DES-encrypted under PK and
	 * hex-decoded. The caller must keep this exact array, because calcKek decrypts the reply with
	 * it.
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
	 * Removes two layers of 3DES, first under PK's bytes and then under klk, and returns the
	 * result. Any failure, including a null tmk at the log line, becomes DeviceRTException 1010.
	 */
	public byte[] calcKek(byte[] tmk, byte[] klk) {
		try {
			Log.i(TAG, "TMK长度：" + tmk.length);
			byte[] d1 = DesUtils.decodeDESede(tmk, PK.getBytes());
			Log.i(TAG, "TMK解密");
			byte[] d2 = DesUtils.decodeDESede(d1, klk);
			Log.i(TAG, "TMK解密2");
			return d2;
		} catch (Exception e) {
			throw new DeviceRTException(1010, "主密钥写入失败");
		}
	}

	/**
	 * 安装主密钥
	 * @param klk
     * @param terminalMainKeyResp
     */
	private void installMasterKey(byte[] klk, byte[] terminalMainKeyResp){
		// Reply layout used here: byte 0 is skipped, bytes 1–16 hold the encrypted key and bytes
		// 17–24 the check value. A reply shorter than 25 bytes throws, which the task turns into
		// failure.
		byte[] mainkey = new byte[16];
		byte[] kcv = new byte[8];
		System.arraycopy(terminalMainKeyResp, 1, mainkey, 0, mainkey.length);
		System.arraycopy(terminalMainKeyResp, 17, kcv, 0, kcv.length);
		System.out.println("mainkey length:" + mainkey.length);
		System.out.println("klk length:" + klk.length);
		System.out.println("kcv length:" + kcv.length);
		byte[] tmkKek = calcKek(mainkey, klk);
		//写入主密钥
		getController().loadMainKey(tmkKek, kcv);
	}

	class InitializeTask extends AsyncTask<String, String, Boolean> {

		@Override
		protected void onPreExecute() {
			getApp().getSoundUtils().requstVoice();
			TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.NETWORK, "正在下载主密钥，请稍后");
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// The same klk is sent in the request and later used to unwrap the reply, so it is
				// generated once per run.
				byte[] klk = calcKlk();
				
				ResponseData downMKRespData = RequestHandler.sendDownMasterKeyMsg(klk,
						new ITransHandler.RequestListener() {
							@Override
							public void request(TransactionMessage.TransactionRequest request,
									RequestData data) {
								TradeProcessDialog.startCountdown();
							}
						});
				Log.i(TAG,
						"下载主密钥响应码："
								+ (downMKRespData != null ? downMKRespData.getRespCode()
										: "返回码为空"));
				if (!"00".equals(downMKRespData.getRespCode())) {
					return false;
				}
				// Must follow the send directly, since it reads the shared last response.
				TransactionMessage.TransactionResponse response = RequestHandler
						.parseResponseData(RequestHandler.lastResponseData);
				installMasterKey(klk, response.getTerminalKey());
				// The flags change only after loadMainKey returns without throwing; the sign-in
				// flag is cleared whenever a new master key is loaded.
				TradeProcess.instance.getDeviceParams().setMainKeyLoaded(true);
				TradeProcess.instance.getDeviceParams().setSignIn(false);
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The trade process is finished before either listener callback runs.
			TradeProcess.instance.finish();
			if (success) {
				if(transHandlerListener != null){
					transHandlerListener.onTransSucceed();
				}
			} else {
				transFails("主密钥下载失败");
				if(transHandlerListener != null){
					transHandlerListener.onTransFailed();
				}
			}
		}
	}

	@Override
	public String getTransName() {
		return "主密钥下载";
	}
}
