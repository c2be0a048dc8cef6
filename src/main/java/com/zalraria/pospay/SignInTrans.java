/*
 * Signs the terminal in with the host. deviceConnected starts SignInTask, which sends the request
 * in the background. On success it installs the PIN key from the reply, may advance the trace
 * number and set a new batch number, and marks the session as signed in. The bundle flags
 * isShowFailMessage and isShowSuccessMessage, both on unless set false, decide whether the user
 * sees each outcome.
 */
package com.zalraria.pospay;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalraria.core.exception.RequestException;
import com.zalraria.core.exception.ResponseException;
import com.zalraria.protocol.message.ProtocolMessage.ProtocolResponse;
import com.zalraria.ui.App;
import com.zalraria.ui.dialog.LoadingDialogs;
import com.zalraria.utils.ActivityUtils;
import com.zalraria.utils.FormatUtils;

public class SignInTrans extends BaseTrans  {
	private static final String TAG = SignInTrans.class.getName();
	class SignInTask extends AsyncTask<String, String, Boolean> {

		@Override
		protected void onPreExecute() {
			LoadingDialogs.show(getContext(), LoadingDialogs.DialogType.NETWORK, "正在签到");
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			onSignInResult(success);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return performSignIn(params);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			updateSignInProgress(values);
		}

		/**
		 * Any of the three exception kinds posts message 49 with the reason under "trans_msg",
		 * unless the bundle turns failure messages off, and then returns false.
		 */
		protected Boolean performSignIn(String... params) {
			try {
				response = getRequestHandler().signIn();
				// A code other than "00" returns false without a user message; the keys and
				// session stay unchanged.
				if(!"00".equals(response.getResponseCode())){
					return false;
				}
				saveSignInData();
				// The session is marked signed in only after the keys have been saved.
				App.getInstance().getSession().setSignIn(true);
				Log.i(TAG, "签到响应码："+(response!=null?response.getResponseCode():"返回码为空"));
				return true;
			} catch (RequestException e) {
				if(bundle == null || bundle.getBoolean("isShowFailMessage", true)){
					Message errorMsg = handler.obtainMessage(49);
					Bundle dataBundle = new Bundle();
					dataBundle.putString("trans_msg", "签到失败,"+e.getMessage());
					errorMsg.setData(dataBundle);
					errorMsg.sendToTarget();
				}
			}catch (ResponseException e) {
				if(bundle == null || bundle.getBoolean("isShowFailMessage", true)){
					Message errorMsg = handler.obtainMessage(49);
					Bundle dataBundle = new Bundle();
					dataBundle.putString("trans_msg","签到失败,"+e.getMessage());
					errorMsg.setData(dataBundle);
					errorMsg.sendToTarget();
				}
			} catch (Exception e) {
				if(bundle == null || bundle.getBoolean("isShowFailMessage", true)){
					Message errorMsg = handler.obtainMessage(49);
					Bundle dataBundle = new Bundle();
					dataBundle.putString("trans_msg", "签到失败,"+e.getMessage());
					errorMsg.setData(dataBundle);
					errorMsg.sendToTarget();
				}
			}
			return false;
		}

		/**
		 * 签到完成
		 */
		protected void onSignInResult(Boolean success) {
			// The success message depends on the bundle flag, but the listener is called either
			// way.
			super.onPostExecute(success);
			App.getInstance().setTransRunning(false);
			try {
				if(success){
					if(bundle == null || bundle.getBoolean("isShowSuccessMessage", true)){
						transSuccess("签到成功");
					}
					if(transHandlerListener != null){
						transHandlerListener.onSuccess();
					}
				}else{
					if(transHandlerListener != null){
						transHandlerListener.onFailure();
					}
				}
			} catch (Exception e) {
				if(transHandlerListener != null){
					transHandlerListener.onFailure();
				}
			}
		}

		/**
		 * 签到进度更新
		 */
		protected void updateSignInProgress(String... values) {
			ActivityUtils.showProgress();
			super.onProgressUpdate(values);
		}

		/**
		 * 保存签到数据
		 */
		private void saveSignInData() {
			// The new PIN key from the reply goes to the controller before the batch data is
			// handled.
			byte[] pinKey = response.getPinKey();
			getController().updatePinKey(pinKey);
			String merchNo = response.getBatchInfo();
			// Batch info shorter than 8 characters is ignored, so trace and batch numbers stay as
			// they were. For "0100012345", the trace number advances and substring(2, 8) stores
			// "000123" as the batch number.
			if (null != merchNo && merchNo.length() >= 8) {
				String traceNo = getDeviceParams().getTraceNo();
				getDeviceParams().setTraceNo(FormatUtils.nextTraceNo(traceNo));
				merchNo = merchNo.substring(2, 8);
				getDeviceParams().setBatchNo(merchNo);
			}
		}
	}
	/**
	 * Filled on the background thread by performSignIn and read by saveSignInData during that same
	 * call.
	 */
	ProtocolResponse response;

	public SignInTrans(Bundle bundle, Handler handler) {
		super(bundle, handler);
	}

	@Override
	public String getTransName() {
		return "签到";
	}

	@Override
	public void deviceConnected() {
		// Sign-in starts as soon as the device reports a connection; no card read is involved.
		new SignInTask().execute();
	}
}
