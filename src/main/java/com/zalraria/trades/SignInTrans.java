/*
 * Signs the terminal in. Once the device connects, SignInTask sends the sign-in request in the
 * background. On response code "00" it installs the returned working key, advances the trace
 * number, takes a batch number from the custom field and marks the device signed in. The bundle
 * flags isShowFailMessage and isShowSuccessMessage, which default to true and also count as true
 * for a null bundle, decide whether messages are shown. The listener is told the outcome after
 * TradeProcess finishes.
 */
package com.zalraria.trades;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalraria.core.RequestData;
import com.zalraria.core.ResponseData;
import com.zalraria.core.exception.NetworkRequestException;
import com.zalraria.core.exception.TransResponseException;
import com.zalraria.core.protocol.message.TransactionMessage;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.PayUtils;

public class SignInTrans extends BaseTrans {

  private static final String TAG = SignInTrans.class.getName();
  /**
   * Written by doInBackground and read by updateWorkKey, so it must be set before that call.
   */
  ResponseData responseData = null;

  public SignInTrans(Bundle bundle, Handler handler) {
    super(bundle, handler);
  }

  @Override
  public void deviceConnected() {
    // Sign-in begins only after the device reports that it is connected.
    new SignInTask().execute();
  }

  @Override
  public String getTransName() {
    return "签到";
  }

  class SignInTask extends AsyncTask<String, String, Boolean> {

    /**
     * 更新工作密钥
     */
    private void updateWorkKey() {
      try {
        TransactionMessage.TransactionResponse response = RequestHandler.parseResponseData(responseData);
        //交易密钥
        byte[] termKey = response.getTerminalKey();
        getController().updateWorkingKey(termKey);
        //更新流水号和批次号
        String cfield = response.getCustomField();
        // A custom field of at least 8 characters supplies the batch number from characters 2–7.
        // For example, "01000123" gives "000123", and the trace number is advanced with it.
        if (cfield != null && cfield.length() >= 8) {
          String tranSerial = getDeviceParams().getTraceNo();
          tranSerial = PayUtils.adderIncrease(tranSerial);
          getDeviceParams().setTraceNo(tranSerial);
          String batchNo = cfield.substring(2, 8);
          getDeviceParams().setBatchNo(batchNo);
        }
      } catch (TransResponseException ex) {
        ex.printStackTrace();
        // The error is rethrown unchecked so that doInBackground's generic catch reports the
        // failure and the device is not marked signed in.
        throw new IllegalStateException(ex.getMessage(), ex);
      }
    }

    @Override
    protected Boolean doInBackground(String... params) {
      try {
        //执行签到交易
        responseData = RequestHandler.sendSigninRequest(new ITransHandler.RequestListener() {
          @Override
          public void request(TransactionMessage.TransactionRequest request, RequestData requestData) {
            TradeProcessDialog.startCountdown();
          }
        });
        // A code other than "00" fails with no message shown. The working key is installed before
        // sign-in is marked, so a key error leaves sign-in unset.
        if (!"00".equals(responseData.getRespCode())) {
          return false;
        }
        //更新工作密钥
        updateWorkKey();
        //标记已签到
        TradeProcess.instance.getDeviceParams().setSignIn(true);

        Log.i(TAG,
            "签到响应码：" + (responseData != null ? responseData.getRespCode() : "返回码为空"));
        return true;
      } catch (NetworkRequestException e) {
        // Each catch posts message 49 with "trans_msg" to the handler unless the bundle sets
        // isShowFailMessage to false.
        if (bundle == null || bundle.getBoolean("isShowFailMessage", true)) {
          //提示签到失败
          Message msg = handler.obtainMessage(49);
          Bundle b = new Bundle();
          b.putString("trans_msg", "签到失败," + e.getMessage());
          msg.setData(b);
          msg.sendToTarget();
        }
      } catch (TransResponseException e) {
        if (bundle == null || bundle.getBoolean("isShowFailMessage", true)) {
          //提示签到失败
          Message msg = handler.obtainMessage(49);
          Bundle b = new Bundle();
          b.putString("trans_msg", "签到失败," + e.getMessage());
          msg.setData(b);
          msg.sendToTarget();
        }
      } catch (Exception e) {
        if (bundle == null || bundle.getBoolean("isShowFailMessage", true)) {
          //提示签到失败
          Message msg = handler.obtainMessage(49);
          Bundle b = new Bundle();
          b.putString("trans_msg", "签到失败," + e.getMessage());
          msg.setData(b);
          msg.sendToTarget();
        }
      }
      return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      TradeProcess.instance.finish();
      try {
        if (result) {
          // The success text can be turned off, but the listener is notified either way.
          if (bundle == null || bundle.getBoolean("isShowSuccessMessage", true)) {
            //提示签到成功
            transSuccess("签到成功");
          }
          if (SignInTrans.this.transHandlerListener != null) {
            SignInTrans.this.transHandlerListener.onTransSucceed();
          }
        } else {
          if (SignInTrans.this.transHandlerListener != null) {
            SignInTrans.this.transHandlerListener.onTransFailed();
          }
        }
      } catch (Exception e) {
        if (SignInTrans.this.transHandlerListener != null) {
          SignInTrans.this.transHandlerListener.onTransFailed();
        }
      }
    }

    @Override
    protected void onPreExecute() {
      TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.NETWORK, "正在签到");
      super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(String... values) {
      getApp().getSoundUtils().requstVoice();
      super.onProgressUpdate(values);
    }
  }
}
